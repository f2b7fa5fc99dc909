package com.xh.photoplus.core

import android.graphics.Color
import android.graphics.Paint
import com.xh.xhcore.common.util.DensityUtil

internal object AnswerNormalTextPaint : () -> Paint {
    override fun invoke(): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#333333")
            style = Paint.Style.FILL
            textAlign = Paint.Align.LEFT
            // The 15dp size is converted to pixels because Paint.textSize takes pixels, not dp.
            textSize = DensityUtil.dp2px(15F).toFloat()
        }
    }
}
