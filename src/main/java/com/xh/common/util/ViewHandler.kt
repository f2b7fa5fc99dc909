/*
 * Creates one main-looper Handler on first use and queues each block on it.
 */
package com.xh.common.util

import android.os.Handler
import android.os.Looper

/**
 * 主线程 Handler
 */
object ViewHandler {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * 投递到主线程执行（总是投递，不在当前调用栈中直接执行）
     */
    @JvmStatic
    fun runOnMain(block: () -> Unit) {
        mainHandler.post(block)
    }
}
