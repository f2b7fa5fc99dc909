/*
 * Decodes a bitmap from a file, asset or content Uri. Subclasses only open the stream, and decode
 * closes it afterwards. A null stream gives a null bitmap. With inJustDecodeBounds set,
 * decodeStream fills only the options' size fields.
 */
package com.xh.photoplus.file

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.FileInputStream
import java.io.InputStream

/**
 * 按 Uri 解码图片（inJustDecodeBounds 时只读尺寸）
 */
abstract class IMGDecoder(val uri: Uri) {
    protected abstract fun open(): InputStream?

    fun decode(options: BitmapFactory.Options?): Bitmap? = open()?.use { BitmapFactory.decodeStream(it, null, options) }
}

/** file:// */
class IMGFileDecoder(uri: Uri) : IMGDecoder(uri) {
    override fun open(): InputStream? = uri.path?.let { FileInputStream(it) }
}

/** asset:///路径 */
class IMGAssetFileDecoder(private val context: Context, uri: Uri) : IMGDecoder(uri) {
    override fun open(): InputStream? = uri.path?.let { context.assets.open(it.removePrefix("/")) }
}

/** content:// */
class IMGContentDecoder(private val context: Context, uri: Uri) : IMGDecoder(uri) {
    override fun open(): InputStream? = context.contentResolver.openInputStream(uri)
}
