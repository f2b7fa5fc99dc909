/*
 * Posts the image file's bytes as JPEG to the recognize-cut path, collects the response flow and
 * turns it into the parsed result. The file is read only when the flow is collected. flowOn runs
 * the reading, the request and the parsing on requestDispatcher, so collectors never block on
 * them.
 */
package com.xh.photoplus.model

import com.google.gson.Gson
import com.xh.photoplus.base.PPBaseRemoteDataSource
import com.xh.photoplus.bean.RecognizeEduPaperDataBean2
import com.xh.photoplus.common.http.LRequest
import com.xh.photoplus.common.thread.PPThreadPlugins
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import java.io.File

/**
 * 框题：把本地图片发给拍照增强组件微服务 CB010014，返回各题的框、题号与文字；
 * 失败时流中抛出可读的错误。
 */
class PPRecognizeCutModel4 : PPBaseRemoteDataSource() {

    fun reqRecognizeCutByFlowWithError(localPath: String): Flow<RecognizeEduPaperDataBean2?> = flow {
        val request = LRequest.Builder()
            .url(url() + RECOGNIZE_CUT_PATH)
            .post(File(localPath).readBytes(), "image/jpeg")
            .build()
        emitAll(requestByFlow(request))
    }.map { response ->
        if (!response.isSuccessful) throw IllegalStateException("框题请求失败（${response.code}）：${response.msg}")
        // Gson returns null for a null body, and null is then emitted.
        Gson().fromJson(response.responseBody, RecognizeEduPaperDataBean2::class.java)?.apply {
            // 没有服务端图片时为 null，框即在上传图片的坐标里
            if (rect_img.isNullOrEmpty()) rect_img = null
        }
    }.flowOn(PPThreadPlugins.requestDispatcher)

    companion object {
        const val RECOGNIZE_CUT_PATH = "/photoplus/recognizeCut"
    }
}
