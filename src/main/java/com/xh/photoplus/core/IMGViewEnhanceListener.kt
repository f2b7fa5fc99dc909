package com.xh.photoplus.core

/**
 * 图片增强 / 擦除笔迹的进度回调；onProgress 可能在 io 线程回调
 */
interface IMGViewEnhanceListener {
    fun onStart(max: Int)

    fun onProgress(current: Int, max: Int)

    fun onEnd(success: Boolean, isEnhance: Boolean, isEraser: Boolean)
}
