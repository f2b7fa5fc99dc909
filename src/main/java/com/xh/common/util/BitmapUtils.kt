/*
 * Writes a bitmap as JPEG into a directory, creating the directory if needed, and reports the
 * outcome as a Boolean.
 */
package com.xh.common.util

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

object BitmapUtils {

    /** 以 JPEG（quality 0-100）存到 dir/fileName，目录不存在时创建 */
    @JvmStatic
    fun saveBitmapFile(bitmap: Bitmap, dir: String, fileName: String, quality: Int): Boolean {
        val folder = File(dir)
        // Returns false when the path exists as a file or the directories cannot be created.
        if (!folder.isDirectory && !folder.mkdirs()) return false
        // Any exception while opening or writing becomes false. Otherwise the result of compress
        // is returned.
        return runCatching {
            FileOutputStream(File(folder, fileName)).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        }.getOrDefault(false)
    }
}
