/*
 * Feature view models get LiveData channels for closing the page, showing a message and a loading
 * indicator. showProgress and hideProgress drive the progress channel from any thread.
 */
package com.xh.photoplus.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * 组件 ViewModel 基类：关闭页面、提示与加载框经 LiveData 交给页面（见 initAbsViewModel）
 */
open class PPAbsViewModel : ViewModel() {
    private val progress = MutableLiveData<String?>()

    val _finish: LiveData<Any> = MutableLiveData()
    val _finishForResult: LiveData<Int> = MutableLiveData()
    val _showMessage: LiveData<String> = MutableLiveData()
    val _progress: LiveData<String?> = progress

    /**
     * 可在任意线程调用
     */
    fun showProgress(msg: String = "") {
        progress.postValue(msg)
    }

    fun hideProgress() {
        // Null is the hide signal. postValue delivers only the latest value pending before the
        // main thread runs, so a show followed quickly by a hide may arrive as just the hide.
        progress.postValue(null)
    }
}
