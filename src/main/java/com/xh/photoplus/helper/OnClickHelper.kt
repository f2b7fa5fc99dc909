/*
 * Ignores repeat clicks on a view within 500 ms of the last accepted one. For clicks at 1000 ms
 * and 1300 ms, the second is dropped.
 */
package com.xh.photoplus.helper

import android.os.SystemClock
import android.view.View

/**
 * 防连点：同一控件 500ms 内只响应一次点击
 */
object OnClickHelper {
    private const val INTERVAL = 500L

    fun setOnClickListener(view: View, block: (View) -> Unit) {
        // Held separately for each view. Starting at -500 lets the first click pass, because
        // elapsed time is not negative.
        var last = -INTERVAL
        view.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            if (now - last >= INTERVAL) {
                last = now
                block(it)
            }
        }
    }
}
