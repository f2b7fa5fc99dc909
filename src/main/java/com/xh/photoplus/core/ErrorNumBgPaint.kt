package com.xh.photoplus.core

import android.graphics.Color
import android.graphics.Paint

internal object ErrorNumBgPaint : () -> Paint {
    override fun invoke(): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // A six-digit colour has no alpha byte, so parseColor makes this red fully opaque.
            color = Color.parseColor("#F3352F")
            style = Paint.Style.FILL
        }
    }
}
