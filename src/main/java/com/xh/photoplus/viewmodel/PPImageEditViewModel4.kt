/*
 * Image editor whose Done step leads to the question-box page. Save and crop results are empty
 * flows here, and only autoRecognize does work. It saves the bitmap, queries the recognition
 * service and reports through two unlimited channels, with no local fallback when the service
 * fails.
 */
package com.xh.photoplus.viewmodel

import android.graphics.Bitmap
import androidx.lifecycle.viewModelScope
import com.xh.photoplus.bean.RecognizeEduPaperDataBean2
import com.xh.photoplus.common.thread.PPThreadPlugins
import com.xh.photoplus.helper.PPImageHelper
import com.xh.photoplus.log.PPLog
import com.xh.photoplus.model.PPRecognizeCutModel4
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * 图片编辑（完成后进入框题页）：智能框选走组件服务。结果在页面恢复后才收集，所以先存在通道里。
 */
class PPImageEditViewModel4 : PPImageEditViewModel() {
    companion object {
        const val TAG = "PPImageEditViewModel4"
    }

    /** 此页的"完成"进入框题页，这里不保存编辑结果 */
    val bmpEditResult: Flow<String?> = emptyFlow()

    /** 此页不裁框选区（框题页裁） */
    val bmpRecognizeResults: Flow<ArrayList<String>> = emptyFlow()

    private val _recognizeSuccess = Channel<RecognizeEduPaperDataBean2>(Channel.UNLIMITED)
    val recognizeSuccess: Flow<RecognizeEduPaperDataBean2> = _recognizeSuccess.receiveAsFlow()

    private val _recognizeError = Channel<String>(Channel.UNLIMITED)
    val recognizeError: Flow<String> = _recognizeError.receiveAsFlow()

    private val recognizeCutModel by lazy { PPRecognizeCutModel4() }

    fun autoRecognize(bitmap: Bitmap) {
        showProgress("智能框选中...")
        viewModelScope.launch(PPThreadPlugins.ioDispatcher) {
            val path = PPImageHelper.saveBitmap(bitmap)
            if (path == null) {
                hideProgress()
                _recognizeError.send("图片保存失败")
                return@launch
            }
            // catch covers only the request flow; it hides progress itself because nothing is
            // emitted after it, so the collect block never runs on failure.
            recognizeCutModel.reqRecognizeCutByFlowWithError(path)
                .catch {
                    PPLog.e(TAG, it.localizedMessage ?: "")
                    hideProgress()
                    _recognizeError.send(it.localizedMessage ?: "智能框选失败")
                }
                .collect {
                    hideProgress()
                    // A null result from the service is reported as an error.
                    if (it != null) _recognizeSuccess.send(it) else _recognizeError.send("框题结果为null！")
                }
        }
    }
}
