/*
 * Writes a bitmap as a JPEG file, creating missing parent folders; any thrown exception turns the
 * result into false.
 */
package com.xh.photoplus.util

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

object BitmapUtils {
    /**
     * 以 JPEG 写入 dir/fileName
     */
    fun saveBitmapFile(bmp: Bitmap, dir: String, fileName: String, quality: Int): Boolean = runCatching {
        val file = File(dir, fileName)
        file.parentFile?.mkdirs()
        // The result is compress's own success flag, and use closes the stream even when compress
        // throws.
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }.getOrDefault(false)
}
