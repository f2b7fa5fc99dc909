/*
 * Loads the micro-service list through XHRequestProxy and keeps a code-to-address map in the
 * single shared instance, which getActualIp answers from. Until getMicroServiceIPList has
 * succeeded once, every lookup returns null. The map is a ConcurrentHashMap, so lookups from other
 * threads see the entries the main-thread callback writes.
 */
package com.xh.xhcore.common.http

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.xh.networkclient.HttpRequest
import com.xh.xhcore.common.http.strategy.xh.request.XHRequestProxy
import java.util.concurrent.ConcurrentHashMap

/**
 * 微服务：取得微服务列表（服务编码 → 地址），之后按编码答出服务地址。
 */
class XHMicroServer private constructor() {

    private class MicroService(val code: String?, val ip: String?)

    private val ipMap = ConcurrentHashMap<String, String>()

    /** 加载微服务列表；成功时回调列表原文 */
    fun getMicroServiceIPList(callback: XHRequestCallBack.HttpCallBack<String>) {
        XHRequestProxy.createOkHttp()
            .setUrl(MICRO_SERVICE_LIST_URL)
            .setMethod(HttpRequest.RequestMethod.GET.name)
            .setCallback(object : XHRequestCallBack.HttpCallBack<String>() {
                override fun success(t: String?) {
                    // A malformed body ends in failed(-1, …) instead of filling the map. So does a
                    // null body or the JSON literal null, because Gson returns null for both.
                    val list = runCatching {
                        Gson().fromJson<List<MicroService>>(t, object : TypeToken<List<MicroService>>() {}.type)
                    }.getOrNull()
                    if (list == null) {
                        callback.failed(-1, "微服务列表解析失败")
                        return
                    }
                    // Entries with no code or no address are skipped. A repeated code keeps the
                    // last address in the list, and entries from an earlier load stay unless they
                    // are overwritten.
                    list.forEach { if (it.code != null && it.ip != null) ipMap[it.code] = it.ip }
                    callback.success(t)
                }

                override fun failed(code: Int, msg: String?) {
                    callback.failed(code, msg)
                }
            })
            .request()
    }

    /** 服务的地址；列表未加载或没有该服务时为 null */
    fun getActualIp(code: String): String? = ipMap[code]

    companion object {
        const val MICRO_SERVICE_LIST_URL = "https://admin.cloudtasks.example/api/microService/list"

        private val instance = XHMicroServer()

        @JvmStatic
        fun getInstance(): XHMicroServer = instance
    }
}
