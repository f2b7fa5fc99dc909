/*
 * Supplies the one typeface text views use: the platform default.
 */
package com.xh.xhcore.common.adaptation

import android.graphics.Typeface

object TextViewAdaptationUtil {

    /** 适配后的整套字体：系统默认字体 */
    @JvmStatic
    fun getFullTypeface(): Typeface = Typeface.DEFAULT
}
