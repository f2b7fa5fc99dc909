package com.xh.photoplus.core

import android.graphics.Paint

internal object DebugPaint : () -> Paint {
    override fun invoke(): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // No colour or width is set, so it draws default black hairline outlines.
            style = Paint.Style.STROKE
        }
    }
}
