/*
 * Uses the system display density, and adding 0.5 rounds: 10 dp at density 2.75 gives 27.5 + 0.5 =
 * 28 px.
 */
package com.xh.xhcore.common.util

import android.content.res.Resources

object DensityUtil {

    /** dp 转 px（四舍五入） */
    @JvmStatic
    fun dp2px(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
