/*
 * Built as a chain from createOkHttp. Each setter returns the same proxy, and request() should be
 * the last call because the worker reads url, method and parameters only when it runs. The parse
 * type is read from the callback's generic superclass; when no type argument can be found, String
 * is assumed.
 */
package com.xh.xhcore.common.http.strategy.xh.request

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.xh.xhcore.common.http.XHRequestCallBack
import com.xh.xhcore.common.http.XHServer
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * 请求代理：在后台线程发 HTTP 请求，响应体按回调的类型参数解析（String 给原文，其余用 Gson），
 * 结果在主线程回调；非 2xx 响应、网络异常和解析失败回调 failed。
 */
class XHRequestProxy private constructor() {

    private var url = ""
    private var method = "GET"
    private var queryParams: Map<String, String> = emptyMap()
    private var callback: XHRequestCallBack.HttpCallBack<*>? = null

    fun setUrl(url: String) = apply { this.url = url }

    fun setMethod(method: String) = apply { this.method = method }

    fun setQueryParams(params: Map<String, String>) = apply { queryParams = params }

    fun <T> setCallback(callback: XHRequestCallBack.HttpCallBack<T>) = apply { this.callback = callback }

    fun request() {
        @Suppress("UNCHECKED_CAST")
        val cb = callback as XHRequestCallBack.HttpCallBack<Any?>?
        EXECUTOR.execute {
            val result: Result<Any?> = runCatching { parse(execute(), resultType(cb)) }
            MAIN.post {
                if (cb == null) return@post
                val error = result.exceptionOrNull()
                when {
                    error == null -> cb.success(result.getOrNull())
                    // A non-2xx status reaches failed with its real code; network, URL and parse
                    // errors use -1.
                    error is HttpError -> cb.failed(error.code, error.message)
                    else -> cb.failed(-1, error.message ?: error.toString())
                }
            }
        }
    }

    private class HttpError(val code: Int, message: String) : IOException(message)

    private fun execute(): String {
        /**
         * Keys and values are form-encoded in UTF-8, so {q: "a b"} becomes q=a+b.
         */
        val query = queryParams.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        /**
         * The separator depends on the URL as given: one that already has '?' gets '&', so x?a=1
         * plus b=2 gives x?a=1&b=2.
         */
        val full = XHServer.redirect(url) + if (query.isEmpty()) "" else (if (url.contains('?')) "&" else "?") + query
        val conn = URL(full).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = TIMEOUT
            conn.readTimeout = TIMEOUT
            // A POST sends an empty body: opening and closing the output stream commits the
            // request with no content.
            if (method == "POST") {
                conn.doOutput = true
                conn.outputStream.close()
            }
            val code = conn.responseCode
            // For error codes, errorStream is read because inputStream throws on them; errorStream
            // may be null, which gives an empty body.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            // When the error body is empty, the status message becomes the failure text, and
            // failing that "HTTP <code>".
            if (code !in 200..299) throw HttpError(code, body.ifEmpty { conn.responseMessage ?: "HTTP $code" })
            return body
        } finally {
            conn.disconnect()
        }
    }

    private fun resultType(cb: XHRequestCallBack.HttpCallBack<*>?): Type {
        // Only the direct superclass is examined. An anonymous HttpCallBack<List<Foo>> yields
        // List<Foo>, so Gson keeps the element type.
        val superType = cb?.javaClass?.genericSuperclass as? ParameterizedType
        return superType?.actualTypeArguments?.get(0) ?: String::class.java
    }

    private fun parse(body: String, type: Type): Any? =
        if (type == String::class.java) body else Gson().fromJson<Any?>(body, type)

    companion object {
        private const val TIMEOUT = 15_000
        private val EXECUTOR = Executors.newCachedThreadPool { r -> Thread(r, "xh-request").apply { isDaemon = true } }
        private val MAIN by lazy { Handler(Looper.getMainLooper()) }

        @JvmStatic
        fun createOkHttp() = XHRequestProxy()
    }
}
