/*
 * Loads the bitmap handed to the editing screen on the IO dispatcher and keeps it as the restore
 * source. It then publishes the bitmap through a flow that hands the latest value to collectors
 * that arrive later.
 */
package com.xh.photoplus.viewmodel

import android.app.Activity
import android.graphics.Bitmap
import androidx.lifecycle.viewModelScope
import com.xh.photoplus.base.PPAbsViewModel
import com.xh.photoplus.common.thread.PPThreadPlugins
import com.xh.photoplus.helper.PPImageHelper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * 图片编辑：载入页面传入的图片；页面恢复后才收集，所以图片流保留最近一张
 */
open class PPImageEditViewModel : PPAbsViewModel() {

    /**
     * Replay of 1: each new collector first gets the last emitted bitmap, including null.
     */
    private val _editBitmap = MutableSharedFlow<Bitmap?>(1)

    /** 载入的图片，没有图片时为 null */
    val editBitmap: Flow<Bitmap?> = _editBitmap

    /** 最初载入的图片（还原用） */
    var srcBitmap: Bitmap? = null
        private set

    fun loadBitmap(activity: Activity) {
        viewModelScope.launch(PPThreadPlugins.ioDispatcher) {
            val bitmap = PPImageHelper.getBitmap(activity)
            // srcBitmap is set before the emit, so code reacting to the emission can already read
            // it.
            srcBitmap = bitmap
            _editBitmap.emit(bitmap)
        }
    }
}
