/*
 * Builds image file names from the current time to the millisecond plus a process-wide counter, so
 * two calls within the same millisecond still differ.
 */
package com.xh.photoplus.album.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

object DateUtils {
    private val seq = AtomicInteger()

    /**
     * 按时间生成的图片文件名，如 IMG_20240101_120000123_1.jpg
     */
    fun getCreateFileName(): String =
        "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault()).format(Date()) + "_" + seq.incrementAndGet() + ".jpg"
}
