package com.xh.photoplus.core

import android.graphics.Color
import android.graphics.Paint
import com.xh.xhcore.common.util.DensityUtil

internal object NumNormalTextPaint : () -> Paint {
    override fun invoke(): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#333333")
            style = Paint.Style.FILL
            // Text is centred on the x value passed to drawText and drawn at 15dp.
            textAlign = Paint.Align.CENTER
            textSize = DensityUtil.dp2px(15F).toFloat()
        }
    }
}
