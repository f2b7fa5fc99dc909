package com.xh.photoplus.core

import android.graphics.Color
import android.graphics.Paint
import com.xh.xhcore.common.util.DensityUtil

internal object ErrorNumTextPaint : () -> Paint {
    override fun invoke(): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#ffffff")
            style = Paint.Style.FILL
            // With CENTER alignment, the x value passed to drawText is the text's horizontal
            // middle.
            textAlign = Paint.Align.CENTER
            // The size is 15dp in pixels, matching the other number and answer paints.
            textSize = DensityUtil.dp2px(15F).toFloat()
        }
    }
}
