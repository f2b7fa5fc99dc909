/*
 * Builds a new anti-aliased fill paint on each call, colored from the hex string parsed by
 * Color.parseColor.
 */
package com.xh.photoplus.core

import android.graphics.Color
import android.graphics.Paint

internal object AnswerNormalBgPaint : () -> Paint {
    override fun invoke(): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#d9eeeeee")
            style = Paint.Style.FILL
        }
    }
}
