/*
 * Configured through chained setters from createOkHttp. request() either runs upload on the
 * calling thread or hands it to a shared daemon pool, and in both cases the callback runs on that
 * same thread, never posted to the main thread. Each upload draws a process-wide request number,
 * which success reports back.
 */
package com.xh.xhcore.common.http.strategy.xh.upload

import com.xh.xhcore.common.http.XHRequestCallBack
import com.xh.xhcore.common.http.XHServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * 文件上传代理：把本地文件以 multipart/form-data（字段 file，另带各个 aliyunExtraPath）发往文件服务器，
 * 服务器回给文件的存放路径。同步方式在调用线程上请求并回调，异步方式在后台线程。
 */
class XHUploadProxy private constructor() {

    private var url = ""
    private var localPath = ""
    private var timeout = 30_000L
    private var isAsync = true
    private var extraPath: List<String> = emptyList()
    private var callback: XHRequestCallBack.XHUploadCallBack? = null

    fun setUrl(url: String) = apply { this.url = url }

    fun setLocalPath(path: String) = apply { localPath = path }

    fun setTimeout(timeout: Long) = apply { this.timeout = timeout }

    fun setIsAsync(isAsync: Boolean) = apply { this.isAsync = isAsync }

    fun setAliyunExtraPath(paths: List<String>) = apply { extraPath = paths }

    fun setCallback(callback: XHRequestCallBack.XHUploadCallBack) = apply { this.callback = callback }

    fun request() {
        if (isAsync) EXECUTOR.execute { upload() } else upload()
    }

    private fun upload() {
        // The number is drawn before the file check, so a missing file still uses one up: the
        // first call gets 1, and the next call gets 2 even if the first failed.
        val reqId = REQ_ID.incrementAndGet()
        val file = File(localPath)
        if (!file.isFile) {
            callback?.failed(-1, "文件不存在：$localPath")
            return
        }
        val result = runCatching {
            // The boundary changes from request to request because it is built from the nano
            // clock.
            val boundary = "----xh" + System.nanoTime()
            val conn = URL(XHServer.redirect(url)).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                // The same millisecond value limits both the connection and each read; the default
                // is 30 seconds.
                conn.connectTimeout = timeout.toInt()
                conn.readTimeout = timeout.toInt()
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                // The extra-path text fields go before the file part. Each part ends with CRLF,
                // and the closing boundary carries two trailing dashes, as multipart requires.
                conn.outputStream.use { out ->
                    extraPath.forEach {
                        out.write("--$boundary\r\nContent-Disposition: form-data; name=\"aliyunExtraPath\"\r\n\r\n$it\r\n".toByteArray())
                    }
                    out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n" +
                            "Content-Type: application/octet-stream\r\n\r\n").toByteArray())
                    file.inputStream().use { it.copyTo(out) }
                    out.write("\r\n--$boundary--\r\n".toByteArray())
                }
                val code = conn.responseCode
                // On success, the response body is the stored path that is handed to success; on
                // an error status, the body becomes the failure message.
                val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                code to body
            } finally {
                conn.disconnect()
            }
        }
        // Without a callback the upload still runs, and its outcome is dropped.
        val cb = callback ?: return
        val (code, body) = result.getOrElse {
            // Connection and I/O exceptions map to code -1 with the exception's message.
            cb.failed(-1, it.message ?: it.toString())
            return
        }
        if (code in 200..299) cb.success(reqId, body) else cb.failed(code, body)
    }

    companion object {
        private val REQ_ID = AtomicInteger()
        private val EXECUTOR = Executors.newCachedThreadPool { r -> Thread(r, "xh-upload").apply { isDaemon = true } }

        @JvmStatic
        fun createOkHttp() = XHUploadProxy()
    }
}
