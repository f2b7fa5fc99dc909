/*
 * Reports whether a path names an existing regular file; directories give false.
 */
package com.xh.photoplus.util

import java.io.File

object FileUtil {
    fun isFileExist(path: String): Boolean = File(path).isFile
}
