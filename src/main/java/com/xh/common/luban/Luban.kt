/*
 * Collects image paths and options through chained setters. launch posts onStart, then queues one
 * compress task per path on a shared single-thread background executor. Each task's result,
 * whether a file or an error, is posted back to the main thread. Files at or below the ignoreBy
 * size are copied unchanged. Larger files are decoded with a power-of-two sample so the long side
 * is at most MAX_SIDE, then written as JPEG at the given quality.
 */
package com.xh.common.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * 图片压缩：在后台线程把每张图按 quality 存成 JPEG（长边超过 MAX_SIDE 时先降采样）放进目标目录；
 * 不超过 ignoreBy（KB）的图原样复制过去。结果总是目标目录里的新文件，原图可由调用方删除。
 * 回调都在主线程。
 */
class Luban private constructor(private val context: Context) {

    private val paths = ArrayList<String>()
    private var quality = 60
    private var ignoreByKb = 100
    private var targetDir: String? = null
    private var renameListener: OnRenameListener? = null
    private var compressListener: OnCompressListener? = null

    fun load(path: String) = apply { paths.add(path) }

    fun load(list: List<String>) = apply { paths.addAll(list) }

    fun setQuality(quality: Int) = apply { this.quality = quality }

    fun ignoreBy(sizeKb: Int) = apply { ignoreByKb = sizeKb }

    fun setTargetDir(dir: String) = apply { targetDir = dir }

    fun setRenameListener(listener: OnRenameListener) = apply { renameListener = listener }

    fun setCompressListener(listener: OnCompressListener) = apply { compressListener = listener }

    fun launch() {
        // The listener is captured now, so setting another one after launch does not affect this
        // run.
        val listener = compressListener
        // onStart is posted before any task can post a result, and the main queue keeps order, so
        // it always arrives first.
        main.post { listener?.onStart() }
        paths.forEach { path ->
            executor.execute {
                // runCatching turns every failure, including a missing file or an undecodable
                // image, into onError for that image only.
                val result = runCatching { compress(path) }
                main.post {
                    result.onSuccess { listener?.onSuccess(it) }.onFailure { listener?.onError(it) }
                }
            }
        }
    }

    private fun compress(path: String): File {
        val source = File(path)
        require(source.isFile) { "图片不存在：$path" }
        // Without a target directory, the output goes to luban_disk_cache under the app cache
        // directory.
        val dir = File(targetDir ?: File(context.cacheDir, "luban_disk_cache").path)
        dir.mkdirs()
        val name = renameListener?.rename(path)
            ?: "${System.currentTimeMillis()}_${counter.incrementAndGet()}.jpg"
        val target = File(dir, name)
        // Sizes compare in bytes. With the default of 100 KB, a 102400-byte file is copied, while
        // a 102401-byte file is compressed.
        if (source.length() <= ignoreByKb * 1024L) {
            source.copyTo(target, overwrite = true)
            return target
        }
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, only the dimensions are read. If the file is not an image
        // they stay -1, the loop below keeps the sample at 1, and the full decode then returns
        // null.
        BitmapFactory.decodeFile(path, options)
        var sample = 1
        // For a 4000x3000 image, 4000 > 1920 and 2000 > 1920, so the loop stops at sample 4,
        // giving 1000x750.
        while (maxOf(options.outWidth, options.outHeight) / sample > MAX_SIDE) sample *= 2
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IllegalArgumentException("不是图片：$path")
        FileOutputStream(target).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        // The bitmap is recycled only after the stream has been written and closed.
        bitmap.recycle()
        return target
    }

    companion object {
        private const val MAX_SIDE = 1920
        private val counter = AtomicInteger()
        private val main by lazy { Handler(Looper.getMainLooper()) }
        /**
         * With one thread, images are compressed one at a time in load order. The daemon flag
         * keeps this thread from holding the process open.
         */
        private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "luban").apply { isDaemon = true } }

        @JvmStatic
        fun with(context: Context) = Luban(context)
    }
}
