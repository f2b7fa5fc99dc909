/*
 * Both folders prefer app-specific external storage and fall back to internal storage when
 * external storage is unavailable. mkdirs runs on every call and its result is ignored, so the
 * path is returned either way.
 */
package com.zalnerex.xiaohai.utils

import android.os.Environment
import com.xh.common.base.BusinessApp
import java.io.File

/**
 * 应用的文件目录（不存在时创建）
 */
object FilePathUtil {

    /** 缓存目录（分享的截图等） */
    @JvmStatic
    fun getCachePath(): String = BusinessApp.mContext.run { folder(externalCacheDir ?: cacheDir) }

    /** 下载目录（压缩后的照片等） */
    @JvmStatic
    fun getDownLoadPath(): String = BusinessApp.mContext.run {
        folder(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(filesDir, Environment.DIRECTORY_DOWNLOADS))
    }

    private fun folder(dir: File): String = dir.apply { mkdirs() }.absolutePath
}
