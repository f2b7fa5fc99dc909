/*
 * Shows a short toast only for a non-null, non-empty message.
 */
package com.xh.photoplus.util

import com.xh.photoplus.ext.toast

object PPToastUtils {
    fun showShort(msg: String?) {
        if (!msg.isNullOrEmpty()) toast(msg)
    }
}
