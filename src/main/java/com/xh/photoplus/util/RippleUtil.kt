/*
 * Adds a touch ripple in a given colour resource on top of a view's existing background.
 */
package com.xh.photoplus.util

import android.content.res.ColorStateList
import android.graphics.drawable.RippleDrawable
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

object RippleUtil {
    /**
     * 以点按水波纹包住控件原背景
     */
    fun convertToRippleDrawable(view: View, @ColorRes colorRes: Int) {
        val color = ColorStateList.valueOf(ContextCompat.getColor(view.context, colorRes))
        // With a null mask the ripple is clipped to the old background, or unbounded when there
        // was none.
        view.background = RippleDrawable(color, view.background, null)
        // Ripples show on press, so the view is made clickable.
        view.isClickable = true
    }
}
