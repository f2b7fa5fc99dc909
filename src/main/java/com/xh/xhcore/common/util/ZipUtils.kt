/*
 * Each entry is named by the bare file name. Two inputs with the same name cause a duplicate-entry
 * exception, so the call returns false.
 */
package com.xh.xhcore.common.util

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipUtils {

    /** 把文件压进一个 zip（各自以文件名为条目）；有文件不存在或写入出错时为 false */
    @JvmStatic
    fun zipFiles(files: Collection<File>, zipFile: File, comment: String?): Boolean {
        // Every input is checked before the zip is created, so a missing input leaves no zip
        // behind. createOrExistsFile also makes the parent folders.
        if (files.any { !it.isFile } || !XHFileUtil.createOrExistsFile(zipFile)) return false
        return runCatching {
            ZipOutputStream(zipFile.outputStream()).use { zos ->
                files.forEach { file ->
                    zos.putNextEntry(ZipEntry(file.name))
                    file.inputStream().use { it.copyTo(zos) }
                    zos.closeEntry()
                }
                if (comment != null) zos.setComment(comment)
            }
            true
        }.getOrDefault(false)
    }
}
