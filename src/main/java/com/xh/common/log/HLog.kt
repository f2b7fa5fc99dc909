/*
 * Passes debug messages unchanged to Log.d under the caller's tag.
 */
package com.xh.common.log

import android.util.Log

object HLog {

    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
