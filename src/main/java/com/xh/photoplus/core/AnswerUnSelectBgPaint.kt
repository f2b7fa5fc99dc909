package com.xh.photoplus.core

import android.graphics.Color
import android.graphics.Paint

internal object AnswerUnSelectBgPaint : () -> Paint {
    override fun invoke(): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The alpha byte 0x80 is 128 of 255, so the fill is about half transparent.
            color = Color.parseColor("#80eeeeee")
            style = Paint.Style.FILL
        }
    }
}
