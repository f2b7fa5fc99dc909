package com.xh.photoplus.core

import android.graphics.Color
import android.graphics.Paint

internal object AnswerSelectBgPaint : () -> Paint {
    override fun invoke(): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The alpha byte 0xe5 is 229 of 255, so the white is about 90% opaque.
            color = Color.parseColor("#e5ffffff")
            style = Paint.Style.FILL
        }
    }
}
