/*
 * Fixed description of a request, built through Builder. The method is derived rather than stored:
 * any body makes it POST, and no body makes it GET.
 */
package com.xh.photoplus.common.http

/**
 * 一次 HTTP 请求：地址、方法、请求头与请求体（有请求体时为 POST）
 */
class LRequest private constructor(
    val url: String,
    val headers: Map<String, String>,
    val body: ByteArray?
) {
    val method: String get() = if (body == null) "GET" else "POST"

    class Builder {
        private var url = ""
        /**
         * Insertion-ordered. Setting a header twice keeps the last value, so post's Content-Type
         * replaces one set earlier.
         */
        private val headers = LinkedHashMap<String, String>()
        private var body: ByteArray? = null

        fun url(url: String) = apply { this.url = url }

        fun header(name: String, value: String) = apply { headers[name] = value }

        fun post(body: ByteArray, contentType: String) = apply {
            this.body = body
            headers["Content-Type"] = contentType
        }

        fun build() = LRequest(url, headers, body)
    }
}
