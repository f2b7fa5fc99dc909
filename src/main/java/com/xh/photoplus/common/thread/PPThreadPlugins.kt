/*
 * Holds the component's shared dispatchers and a long-lived coroutine scope. Work sent to
 * ioDispatcher runs one task at a time on a single daemon thread, in submission order, while
 * requestDispatcher lets up to four requests run at once. Daemon threads do not keep the process's
 * JVM alive on their own.
 */
package com.xh.photoplus.common.thread

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.util.concurrent.Executors

/**
 * 组件线程：图片任务按提交顺序在一个线程上执行，网络请求另用线程池
 */
object PPThreadPlugins {

    @JvmField
    val ioDispatcher: CoroutineDispatcher =
        Executors.newSingleThreadExecutor { Thread(it, "pp-io").apply { isDaemon = true } }.asCoroutineDispatcher()

    val requestDispatcher: CoroutineDispatcher =
        Executors.newFixedThreadPool(4) { Thread(it, "pp-request").apply { isDaemon = true } }.asCoroutineDispatcher()

    val myScope = PPScope()

    fun getIoDispatcher(): CoroutineDispatcher = ioDispatcher

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings. launchInIO runs on
     * Dispatchers.IO, not on ioDispatcher.
     */
    class PPScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO) {
        fun launchInIO(block: suspend CoroutineScope.() -> Unit): Job = launch(block = block)
    }
}
