/*
 * Only the scheme-and-host prefix matched by origin is replaced; a relative URL has no such prefix
 * and passes through unchanged.
 */
package com.xh.xhcore.common.http

/**
 * 服务器地址设置：系统属性 xh.server（如 http://127.0.0.1:18080）设置时，
 * 所有请求改发到它的协议、主机和端口，路径与参数不变；未设置时用代码里的地址。
 */
object XHServer {

    const val PROPERTY = "xh.server"

    private val origin = Regex("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*")

    @JvmStatic
    fun redirect(url: String): String {
        val server = System.getProperty(PROPERTY)?.trimEnd('/')
        if (server.isNullOrEmpty()) return url
        // escapeReplacement keeps a $ or a backslash in the property value literal.
        return origin.replaceFirst(url, Regex.escapeReplacement(server))
    }
}
