/*
 * Extends the base editor with three IO jobs, each wrapped in showProgress and hideProgress:
 * saving the edited bitmap, cutting selected boxes into JPEG files, and asking a recognition
 * service for question boxes. Each job reports through its own unlimited channel exposed as a
 * flow, so sends never wait for the screen. Each value goes once to a single collector.
 * autoRecognize first saves the bitmap to get a file path. If the service call throws or yields
 * null, it falls back to local recognition on the same bitmap.
 */
package com.xh.photoplus.viewmodel

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.lifecycle.viewModelScope
import com.xh.photoplus.bean.RecognizeEduPaperDataBean
import com.xh.photoplus.bean.RecognizeEduPaperDataBean.ContentBean
import com.xh.photoplus.bean.RecognizeEduPaperDataBean.PageBean
import com.xh.photoplus.bean.RecognizeEduPaperDataBean.PosBean
import com.xh.photoplus.bean.RecognizeEduPaperDataBean.SubjectBean
import com.xh.photoplus.common.thread.PPThreadPlugins
import com.xh.photoplus.helper.PPImageHelper
import com.xh.photoplus.log.PPLog
import com.xh.photoplus.model.PPRecognizeCutModel4
import com.xh.photoplus.net.PPUploadHelper
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * 带框选的图片编辑：保存编辑结果、裁出框选区、智能框选（组件服务，失败时用本机识别）。
 * 结果在页面恢复后才收集，所以先存在通道里。
 */
class PPImageEditViewModel2 : PPImageEditViewModel() {
    companion object {
        const val TAG = "PPImageEditViewModel2"
    }

    /**
     * Carries the saved path, or null when saving failed; nothing else marks a failure.
     */
    private val _bmpEditResult = Channel<String?>(Channel.UNLIMITED)
    val bmpEditResult: Flow<String?> = _bmpEditResult.receiveAsFlow()

    private val _recognizeSuccess = Channel<RecognizeEduPaperDataBean>(Channel.UNLIMITED)
    val recognizeSuccess: Flow<RecognizeEduPaperDataBean> = _recognizeSuccess.receiveAsFlow()

    private val _recognizeLocalResult = Channel<List<RectF>?>(Channel.UNLIMITED)
    val recognizeLocalResult: Flow<List<RectF>?> = _recognizeLocalResult.receiveAsFlow()

    private val _recognizeError = Channel<String>(Channel.UNLIMITED)
    val recognizeError: Flow<String> = _recognizeError.receiveAsFlow()

    private val _bmpRecognizeResults = Channel<ArrayList<String>>(Channel.UNLIMITED)
    val bmpRecognizeResults: Flow<ArrayList<String>> = _bmpRecognizeResults.receiveAsFlow()

    /**
     * Created on first recognition request and reused for later ones.
     */
    private val recognizeCutModel by lazy { PPRecognizeCutModel4() }

    fun saveEditBitmap(bitmap: Bitmap) {
        showProgress("处理中...")
        viewModelScope.launch(PPThreadPlugins.ioDispatcher) {
            val path = PPImageHelper.saveBitmap(bitmap)
            hideProgress()
            // A null path is sent as is, so collectors must read null as a failed save.
            _bmpEditResult.send(path)
        }
    }

    /**
     * 裁出选中的框（[bitmap] 的像素坐标，超出图片的部分截掉）各存一张 JPEG，发出路径列表；
     * 有结果时上传识别训练数据
     */
    fun generateResults(bitmap: Bitmap, maskResultData: List<Pair<RectF, Boolean>>) {
        showProgress("处理中...")
        viewModelScope.launch(PPThreadPlugins.ioDispatcher) {
            val results = arrayListOf<String>()
            // Only pairs flagged true are cut; index counts within the filtered list, so skipped
            // boxes leave gaps in the file numbering.
            maskResultData.filter { it.second }.forEachIndexed { index, (rect, _) ->
                if (!rect.intersect(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()) || rect.width() < 1 || rect.height() < 1) {
                    PPLog.e(TAG, "选中的框题编辑区域有误，无法框题！$rect")
                    return@forEachIndexed
                }
                // toInt truncates the fractional edges, so a crop can be up to one pixel smaller
                // than the box.
                val item = Bitmap.createBitmap(
                    bitmap, rect.left.toInt(), rect.top.toInt(), rect.width().toInt(), rect.height().toInt()
                )
                val (path, saved) = PPImageHelper.saveBitmapToFile(item, PPImageHelper.getSavedClipImageFile(index))
                if (saved) results.add(path) else PPLog.d(TAG, "图片压缩失败")
                // createBitmap can hand back the source itself when the region covers it whole,
                // and recycling that would break the caller's bitmap.
                if (item !== bitmap) item.recycle()
            }
            if (results.isNotEmpty()) {
                // Upload happens only when at least one crop was saved.
                PPUploadHelper.uploadRecognize(bitmap, maskResultData)
            }
            hideProgress()
            // An empty list is still sent, so the screen always hears back after the progress is
            // hidden.
            _bmpRecognizeResults.send(results)
        }
    }

    /**
     * 智能框选：组件服务的结果按页、题、内容块发出；服务失败时提示原因，改用本机识别
     */
    fun autoRecognize(bitmap: Bitmap) {
        showProgress("智能框选中...")
        viewModelScope.launch(PPThreadPlugins.ioDispatcher) {
            // The service takes a file path, so the bitmap is written out first.
            val path = PPImageHelper.saveBitmap(bitmap)
            if (path == null) {
                hideProgress()
                _recognizeError.send("图片保存失败")
                return@launch
            }
            recognizeCutModel.reqRecognizeCutByFlowWithError(path)
                .catch {
                    PPLog.e(TAG, it.localizedMessage ?: "")
                    _recognizeError.send(it.localizedMessage ?: "智能框选失败")
                    emit(null)
                }
                .collect { bean ->
                    if (bean != null) {
                        // Each bbox with at least four numbers is read as left, top, right,
                        // bottom, and entries beyond four are ignored. It becomes a one-content
                        // subject whose corners run clockwise from top-left; e.g. [10, 20, 110,
                        // 60] gives (10,20), (110,20), (110,60), (10,60).
                        val subjects = bean.answers.orEmpty().mapNotNull { it.bbox }.filter { it.size >= 4 }.map { (l, t, r, b) ->
                            SubjectBean(listOf(ContentBean(listOf(PosBean(l.toFloat(), t.toFloat()),
                                PosBean(r.toFloat(), t.toFloat()), PosBean(r.toFloat(), b.toFloat()), PosBean(l.toFloat(), b.toFloat())))))
                        }
                        hideProgress()
                        // No usable boxes gives an empty page list rather than one empty page.
                        _recognizeSuccess.send(RecognizeEduPaperDataBean(if (subjects.isEmpty()) emptyList() else listOf(PageBean(subjects))))
                    } else {
                        // Progress is hidden and a result sent for every emission of the local
                        // flow.
                        PPImageHelper.doLocalRecognizeFlow(bitmap).collect {
                            hideProgress()
                            _recognizeLocalResult.send(it)
                        }
                    }
                }
        }
    }
}
