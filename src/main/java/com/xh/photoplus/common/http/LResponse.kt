/*
 * Result holder that RequestHelper fills. A code of 0 means no answer yet, 2xx means success, and
 * anything else, including -1, is a failure.
 */
package com.xh.photoplus.common.http

/**
 * 请求结果：code 为 0 表示尚未返回
 */
class LResponse(val request: LRequest) {
    /**
     * Volatile and written after the body or message, so a thread that sees a nonzero code also
     * sees the text stored with it.
     */
    @Volatile
    var code: Int = 0
        private set
    var responseBody: String? = null
        private set
    var msg: String? = null
        private set

    val isSuccessful: Boolean get() = code in 200..299

    fun setError(code: Int, msg: String) {
        this.msg = msg
        // 0 仍表示"未返回"，失败码为 0 时记为 -1
        this.code = if (code == 0) -1 else code
    }

    fun onSuccess(code: Int, body: String) {
        responseBody = body
        this.code = code
    }
}
