/*
 * Receives three kinds of component result, each paired with an untyped extra value.
 */
package com.xh.photoplus

/**
 * 组件结果回调
 */
interface PPListener {
    fun onComplete(localPath: String?, extra: Any?)

    fun onRecognizeCutComplete(cutList: MutableList<String>, extra: Any?)

    fun onAlbumComplete(paths: MutableList<String>?, extra: Any?)
}
