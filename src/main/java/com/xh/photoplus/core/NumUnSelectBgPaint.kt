package com.xh.photoplus.core

import android.graphics.Color
import android.graphics.Paint

internal object NumUnSelectBgPaint : () -> Paint {
    override fun invoke(): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // This is the same grey as NumNormalBgPaint, with alpha 0x80, which makes it half
            // transparent.
            color = Color.parseColor("#80D4D4D4")
            style = Paint.Style.FILL
        }
    }
}
