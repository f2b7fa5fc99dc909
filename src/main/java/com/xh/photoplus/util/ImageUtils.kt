/*
 * Passes a bitmap and callback straight to PPImageHelper's black-and-white conversion.
 */
package com.xh.photoplus.util

import android.graphics.Bitmap
import com.xh.photoplus.helper.PPImageHelper

object ImageUtils {
    fun convertToBlackWhite(bmp: Bitmap, back: (Int) -> Unit): Bitmap = PPImageHelper.convertToBlackWhite(bmp, back)
}
