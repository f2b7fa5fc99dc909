/*
 * Forwards debug messages to Android's Log.d under the given tag.
 */
package com.xh.xhcore.common.http.strategy

import android.util.Log

object LogUtils {

    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
