package com.xh.photoplus.core

import android.graphics.Bitmap

/**
 * Each call creates a new 100x100 ARGB_8888 bitmap of about 40,000 bytes.
 */
internal object DefaultImageBitmap : () -> Bitmap {
    override fun invoke(): Bitmap {
        return Bitmap.createBitmap(
            100,
            100,
            Bitmap.Config.ARGB_8888
        )
    }
}
