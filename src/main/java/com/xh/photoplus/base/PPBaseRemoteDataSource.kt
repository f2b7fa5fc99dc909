/*
 * Base for remote data sources: url() resolves the service address, and subclasses send an
 * LRequest through RequestHelper. Each call returns one LResponse as an Rx Observable, as a
 * blocking result, or as a Flow that runs the blocking call on the request dispatcher.
 */
package com.xh.photoplus.base

import com.xh.photoplus.common.http.LRequest
import com.xh.photoplus.common.http.LResponse
import com.xh.photoplus.common.http.RequestHelper
import com.xh.photoplus.common.thread.PPThreadPlugins
import com.xh.xhcore.common.http.XHMicroServer
import io.reactivex.Observable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

open class PPBaseRemoteDataSource {
    companion object {
        /**
         * 拍照增强组件程序的 ip
         * 需调用方在适当的时机，启动组件后台微服务
         */
        fun url(): String {
            val url = XHMicroServer.getInstance().getActualIp("CB010014")
            // Both null and empty are rejected, so callers get a non-empty address or an
            // IllegalArgumentException.
            if (url.isNullOrEmpty()) {
                throw IllegalArgumentException("拍照增强组件url不能为空！请首先调用该组件的微服务！")
            }
            return url
        }
    }

    /**
     * 通过rx方式请求
     */
    protected fun requestWithRestfulByRx(request: LRequest): Observable<LResponse> {
        return RequestHelper.requestWithRestfulByRx(request)
    }

    /**
     * 同步调用
     * 阻塞方法，注意列队管理
     */
    protected fun requestWithRestfulSync(request: LRequest): LResponse {
        return RequestHelper.requestWithRestfulSync(request)
    }

    /**
     * Flow 请求
     */
    protected fun requestByFlow(
            request: LRequest
    ): Flow<LResponse> = flowOf(request).map {
        // flowOn moves this blocking call onto requestDispatcher, so the collector's context is
        // not blocked. The Flow emits exactly one response or the call's exception.
        requestWithRestfulSync(request)
    }.flowOn(PPThreadPlugins.requestDispatcher)
}
