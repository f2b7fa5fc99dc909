package com.xh.common.luban

import java.io.File

/**
 * 压缩回调（主线程）：每张图各回调一次 onSuccess 或 onError
 */
interface OnCompressListener {
    fun onStart()

    fun onSuccess(file: File)

    fun onError(e: Throwable?)
}
