/*
 * Loads an image from an activity, passes it through an enhancement flow, and publishes each
 * resulting bitmap together with one region chosen from local recognition; it also saves an edited
 * bitmap and publishes the saved path. Every output is a shared flow replaying its latest value,
 * so late collectors still receive it, and getSrcBitmap reads the bitmap flow's replay cache. Each
 * job shows progress, runs on the IO dispatcher and hides progress before or while emitting.
 */
package com.xh.photoplus.viewmodel

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.RectF
import androidx.lifecycle.viewModelScope
import com.xh.photoplus.base.PPAbsViewModel
import com.xh.photoplus.common.thread.PPThreadPlugins
import com.xh.photoplus.helper.PPImageHelper
import com.xh.photoplus.log.PPLog
import com.xh.xhcore.common.util.DensityUtil
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

open class PPSingleQuestionImageEditViewModel : PPAbsViewModel() {

    /**
     * Replay of one keeps the latest bitmap for getSrcBitmap; a null emission means no image was
     * obtained.
     */
    private val _editBitmap = MutableSharedFlow<Bitmap?>(1)
    val editBitmap: Flow<Bitmap?> = _editBitmap

    private val _recognizeLocalResult = MutableSharedFlow<RectF>(1)
    val recognizeLocalResult: Flow<RectF> = _recognizeLocalResult

    private val _bmpClipResult = MutableSharedFlow<String?>(1)
    val bmpClipResult: Flow<String?> = _bmpClipResult

    fun loadBitmap(activity: Activity) {
        showProgress("智能框选中...")
        viewModelScope.launch(PPThreadPlugins.ioDispatcher) {
            val bitmap = PPImageHelper.getBitmap(activity)
            if (bitmap == null) {
                // 没有图片：关掉加载框，页面收到 null 后提示并关闭
                hideProgress()
                _editBitmap.emit(null)
                return@launch
            }
            val enhanceFlow = PPImageHelper.reqEnhanceBitmapByDecompileFlow(bitmap)
            // Each item from the enhancement flow repeats emit, recognize and pick, so several
            // items yield several bitmap and region emissions.
            enhanceFlow.collect {
                // Fall back to the original bitmap when enhancement yields nothing
                var bmp = it ?: bitmap
                _editBitmap.emit(bmp)
                val localResult = PPImageHelper.doLocalRecognize(bmp)
                hideProgress()
                val rect = if (localResult.isNullOrEmpty()) {
                    PPLog.w("[PP]::single_question", "框选结果为空，生成默认框选区域！")
                    // Default region: inset horizontally, middle third vertically
                    val spaceValue = DensityUtil.dp2px(40f)
                    // For a bitmap 900 pixels high the top is 300 and the bottom 600.
                    RectF(
                        spaceValue.toFloat(),
                        (bitmap.height / 3).toFloat(),
                        (bitmap.width - spaceValue).toFloat(),
                        (bitmap.height - (bitmap.height / 3)).toFloat()
                    )
                } else if (localResult.size == 1) {
                    localResult[0]
                } else {
                    // With several candidates the middle one wins: 5 results pick index 2, and 4
                    // results also pick index 2.
                    val position = localResult.size / 2
                    localResult[position]
                }
                PPLog.i("[PP]::single_question", "框选结果：$rect")
                _recognizeLocalResult.emit(rect)
            }
        }
    }

    fun getSrcBitmap(): Bitmap? {
        // Empty until loadBitmap has emitted, so this returns null before then and after a null
        // emission.
        val bitmaps = _editBitmap.replayCache
        if (bitmaps.isEmpty()) return null
        return bitmaps[0]
    }

    fun saveBitmap(bitmap: Bitmap) {
        showProgress("处理中...")
        viewModelScope.launch(PPThreadPlugins.ioDispatcher) {
            val savePath = bitmap.let {
                PPImageHelper.saveBitmap(it)
            }
            hideProgress()
            // The path from saveBitmap is emitted unchanged, null included.
            _bmpClipResult.emit(savePath)
        }
    }

}
