/*
 * Supplies absolute paths of cache and picture folders and creates each folder on every read.
 * App-specific external storage is used when available, otherwise internal storage.
 */
package com.xh.photoplus.util

import android.os.Environment
import com.xh.photoplus.PhotoPlus
import java.io.File

/**
 * 组件目录，取用时创建
 */
object PPFileUtils {

    val xhCacheDir: String
        @JvmName("xhCacheDirPath") get() = mkdirs(PhotoPlus.sApplication.externalCacheDir ?: PhotoPlus.sApplication.cacheDir, "xh_cache")

    val localImageCacheDir: String
        get() = mkdirs(PhotoPlus.sApplication.externalCacheDir ?: PhotoPlus.sApplication.cacheDir, "local_image")

    fun getXhCacheDir(): String = xhCacheDir

    fun getCameraXPictureDir(): String = mkdirs(pictureDir(), "camerax")

    fun getCameraPictureDir(): String = mkdirs(pictureDir(), "camera")

    private fun pictureDir(): File =
        PhotoPlus.sApplication.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: PhotoPlus.sApplication.filesDir

    private fun mkdirs(parent: File, name: String): String = File(parent, name).apply { mkdirs() }.absolutePath
}
