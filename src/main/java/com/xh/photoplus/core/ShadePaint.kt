package com.xh.photoplus.core

import android.graphics.Paint

internal object ShadePaint : () -> Paint {
    override fun invoke(): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The colour comes from IMGImage4.COLOR_SHADE, so changing that constant restyles the
            // shade.
            color = IMGImage4.COLOR_SHADE
            style = Paint.Style.FILL
        }
    }
}
