package com.xh.photoplus.core

import android.graphics.Color
import android.graphics.Paint
import com.xh.xhcore.common.util.DensityUtil

internal object ErrorUnSelectNumTextBgPaint : () -> Paint {
    override fun invoke(): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // White text at alpha 0x80 is drawn centred at 15dp over the faded error background.
            color = Color.parseColor("#80ffffff")
            style = Paint.Style.FILL
            textAlign = Paint.Align.CENTER
            textSize = DensityUtil.dp2px(15F).toFloat()
        }
    }
}
