package com.xh.photoplus.core

import android.graphics.Color
import android.graphics.Paint

internal object NumNormalBgPaint : () -> Paint {
    override fun invoke(): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // A six-digit colour has no alpha byte, so this grey is fully opaque.
            color = Color.parseColor("#D4D4D4")
            style = Paint.Style.FILL
        }
    }
}
