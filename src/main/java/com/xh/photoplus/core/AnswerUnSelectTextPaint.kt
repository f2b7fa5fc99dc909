package com.xh.photoplus.core

import android.graphics.Color
import android.graphics.Paint
import com.xh.xhcore.common.util.DensityUtil

internal object AnswerUnSelectTextPaint : () -> Paint {
    override fun invoke(): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // This is the same colour and size as the normal answer text, at half opacity.
            color = Color.parseColor("#80333333")
            style = Paint.Style.FILL
            // With LEFT alignment, the x value passed to drawText marks where the text starts.
            textAlign = Paint.Align.LEFT
            textSize = DensityUtil.dp2px(15F).toFloat()
        }
    }
}
