/*
 * Builds the start page's two HTTP requests with XHRequestProxy's OkHttp builder, a whitelist GET
 * by school and a user-details POST, and passes each response to the caller's callback. The host
 * of each request comes from the environment number.
 */
package com.zalnerex.xiaohai.start.model

import com.xh.networkclient.HttpRequest
import com.xh.xhcore.common.http.XHRequestCallBack
import com.xh.xhcore.common.http.strategy.xh.request.XHRequestProxy
import com.zalnerex.xiaohai.base.UserInfoResBean
import com.zalnerex.xiaohai.start.presenter.StartPagePresenter

class StartModel(var presenter : StartPagePresenter){

    val TAG = "StartModel"
    /**
     * The type=2 filter is fixed in the path string, and only schoolId is sent as a query
     * parameter.
     */
    fun requestWhiteSites(schoolId: String, environment: Int, callback: XHRequestCallBack.HttpCallBack<String>) {
        val param = hashMapOf<String, String>()
        param["schoolId"] = schoolId

        XHRequestProxy.createOkHttp()
            .setUrl(
                getUrl(environment) + "/api/info/whiteSites?type=2"
            )
            .setMethod(HttpRequest.RequestMethod.GET.name)
            .setQueryParams(param)
            .setCallback(callback)
            .request()


    }

    /**
     * The user id is sent twice, once in the path and once as a userId query parameter.
     */
    fun requestUserInfo(userId: Long, environment: Int, callback: XHRequestCallBack.HttpCallBack<UserInfoResBean>) {
        val param = hashMapOf<String, String>()
        param["userId"] = userId.toString()
        XHRequestProxy.createOkHttp()
            .setUrl(
                getAiUrl(environment) + "/api/v1/pub/agent/users/$userId"
            )
            .setMethod(HttpRequest.RequestMethod.POST.name)
            .setQueryParams(param)
            .setCallback(callback)
            .request()
    }

    private fun getAiUrl(environment: Int): String {
        // Only 1 picks the HTTPS host, and every other value goes to one plain-HTTP
        // private-network address.
        return when (environment) {
            1 -> "https://ai-assistant.cloudtasks.example"
            else -> "http://192.168.10.19:7209"
        }
    }

    private fun getUrl(environment: Int): String {
        // The default is the same as the host for 1, so 1 and unmatched values such as 0 or 5 give
        // the same URL.
        var url = "https://admin.cloudtasks.example"
        when (environment) {
            1 -> url = "https://admin.cloudtasks.example"
            2 -> url = "http://admin.learnlink.example"
            3 -> url = "http://admin.schoolnet.example"
            4 -> url = "https://admin-staging.cloudtasks.example"
        }
        return url
    }


}
