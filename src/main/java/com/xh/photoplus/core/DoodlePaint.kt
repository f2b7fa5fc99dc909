package com.xh.photoplus.core

import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint

internal object DoodlePaint : () -> Paint {
    override fun invoke(): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            // IMGPath.BASE_DOODLE_WIDTH sets both the stroke width and the corner radius below, so
            // a change to that constant moves both together.
            strokeWidth = IMGPath.BASE_DOODLE_WIDTH
            color = Color.RED
            pathEffect = CornerPathEffect(IMGPath.BASE_DOODLE_WIDTH)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
    }
}
