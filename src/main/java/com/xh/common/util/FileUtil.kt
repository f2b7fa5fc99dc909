/*
 * A null or empty path, or a path to a directory, counts as not existing. Its size is then 0.
 */
package com.xh.common.util

import java.io.File

object FileUtil {

    @JvmStatic
    fun isFileExist(path: String?): Boolean = !path.isNullOrEmpty() && File(path).isFile

    /** 文件字节数；不存在时为 0 */
    @JvmStatic
    fun getFileSize(path: String?): Long = if (isFileExist(path)) File(path!!).length() else 0L
}
