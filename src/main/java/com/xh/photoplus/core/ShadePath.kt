package com.xh.photoplus.core

import android.graphics.Path

internal object ShadePath : () -> Path {
    override fun invoke(): Path {
        return Path().apply {
            // WINDING is also the Path default, and overlapping subpaths in the same direction
            // stay filled.
            fillType = Path.FillType.WINDING
        }
    }
}
