/*
 * Reports the system display size in pixels, taken from the system resources rather than from any
 * window.
 */
package com.xh.xhcore.common.util

import android.content.res.Resources

object XHScreenUtil {

    @JvmStatic
    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels
}
