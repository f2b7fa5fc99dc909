/*
 * File helpers that report the outcome as a Boolean instead of throwing: delete, create with
 * parent folders, and write text. Writing goes through createOrExistsFile first.
 */
package com.xh.xhcore.common.util

import java.io.File

object XHFileUtil {

    /** 删除文件或目录（连同其内容）；不存在也算成功 */
    @JvmStatic
    fun deleteFile(file: File?): Boolean = file == null || !file.exists() || file.deleteRecursively()

    @JvmStatic
    fun deleteFile(path: String?): Boolean = path.isNullOrEmpty() || deleteFile(File(path))

    /** 文件已存在，或连同上级目录创建成功时为 true */
    @JvmStatic
    fun createOrExistsFile(file: File?): Boolean {
        if (file == null) return false
        // An existing directory at the path gives false, because a file is wanted.
        if (file.exists()) return file.isFile
        val parent = file.parentFile
        if (parent != null && !parent.isDirectory && !parent.mkdirs()) return false
        // createNewFile can throw, for example without write permission; the exception becomes
        // false.
        return runCatching { file.createNewFile() }.getOrDefault(false)
    }

    /** 把字符串写入文件（append 为 true 时追加） */
    @JvmStatic
    fun writeFileFromString(file: File?, content: String?, append: Boolean): Boolean {
        if (content == null || !createOrExistsFile(file)) return false
        return runCatching {
            if (append) file!!.appendText(content) else file!!.writeText(content)
            true
        }.getOrDefault(false)
    }
}
