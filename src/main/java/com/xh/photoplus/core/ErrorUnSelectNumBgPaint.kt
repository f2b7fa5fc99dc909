package com.xh.photoplus.core

import android.graphics.Color
import android.graphics.Paint

internal object ErrorUnSelectNumBgPaint : () -> Paint {
    override fun invoke(): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // This is the same red as ErrorNumBgPaint, with alpha 0x80, which makes it half
            // transparent.
            color = Color.parseColor("#80F3352F")
            style = Paint.Style.FILL
        }
    }
}
