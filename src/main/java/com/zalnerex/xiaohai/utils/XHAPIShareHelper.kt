/*
 * Builds the XHAPI client at the first request and reuses it for later ones. initXHAPI must run
 * before request, because request builds the client from the stored context and handler and throws
 * if they were never set. onRequest and onResponse only log.
 */
package com.zalnerex.xiaohai.utils

import android.content.Context
import com.xh.common.log.HLog
import com.zalnerex.open.api.IXHAPIEventHandler
import com.zalnerex.open.api.XHAPI
import com.zalnerex.open.base.BaseRequest
import com.zalnerex.open.base.BaseResponse
import com.zalnerex.open.base.ShareImageRequest

/**
 * 分享到平台应用（open API）：先 initXHAPI，再用 shareImageRequest 建请求、request 发出，
 * 平台的答复经 IXHAPIEventHandler 回来。
 */
class XHAPIShareHelper {

    private var context: Context? = null
    private var handler: IXHAPIEventHandler? = null
    private var api: XHAPI? = null

    /** 可在 Activity 构造时调用：只记下，不使用 Context（那时还没有 attach），用到时才建 API */
    fun initXHAPI(context: Context, handler: IXHAPIEventHandler) {
        this.context = context
        this.handler = handler
    }

    /** 图片分享请求 */
    fun shareImageRequest(imagePath: String, width: Int, height: Int): ShareImageRequest =
        ShareImageRequest(imagePath, width, height)

    fun request(request: BaseRequest) {
        // The application context is taken only here, once the Activity is attached, so the client
        // gets the application rather than the Activity.
        val xhapi = api ?: XHAPI(context!!.applicationContext, handler!!).also { api = it }
        HLog.d(TAG, "request: $request")
        xhapi.sendReq(request)
    }

    fun onRequest(request: BaseRequest) {
        HLog.d(TAG, "onRequest: $request")
    }

    fun onResponse(response: BaseResponse) {
        HLog.d(TAG, "onResponse: errCode= ${response.errCode}, errorStr= ${response.errorStr}")
    }

    companion object {
        private const val TAG = "XHAPIShareHelper"
    }
}
