/*
 * Static wrappers over android.util.Log. @JvmStatic lets Java call PPLog.d directly, and print
 * logs at verbose level.
 */
package com.xh.photoplus.log

import android.util.Log

/**
 * PhotoPlus 日志
 */
object PPLog {

    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    @JvmStatic
    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    @JvmStatic
    fun print(tag: String, msg: String) {
        Log.v(tag, msg)
    }
}
