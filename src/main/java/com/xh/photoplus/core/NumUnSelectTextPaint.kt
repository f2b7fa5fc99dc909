package com.xh.photoplus.core

import android.graphics.Color
import android.graphics.Paint
import com.xh.xhcore.common.util.DensityUtil

internal object NumUnSelectTextPaint : () -> Paint {
    override fun invoke(): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // This is the same colour as the normal number text, at alpha 0x80, so it is half
            // opaque.
            color = Color.parseColor("#80333333")
            style = Paint.Style.FILL
            textAlign = Paint.Align.CENTER
            textSize = DensityUtil.dp2px(15F).toFloat()
        }
    }
}
