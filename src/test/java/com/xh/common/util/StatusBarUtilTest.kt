/*
 * Checks that StatusBarUtil holds back its status-bar adjustments while the height is 0, then
 * applies the height to padding, margin and view height once it is known. statusBarHeight is
 * shared static state, so reset() sets it back to 0 after each test.
 */
package com.xh.common.util

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import android.os.Looper
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatusBarUtilTest {

    private val context = RuntimeEnvironment.getApplication()

    @After
    fun reset() {
        StatusBarUtil.statusBarHeight = 0
    }

    @Test
    fun waitsForTheHeightThenAppliesIt() {
        val padded = View(context).apply { setPadding(1, 2, 3, 4) }
        val margined = View(context).apply { layoutParams = ViewGroup.MarginLayoutParams(10, 10).apply { topMargin = 5 } }
        val space = View(context).apply { layoutParams = FrameLayout.LayoutParams(10, 10) }
        StatusBarUtil.statusBarHeight = 0
        StatusBarUtil.setPaddingWithStatusBarView(padded)
        StatusBarUtil.setMarginWithStatusBarView(margined)
        StatusBarUtil.setHeightWithStatusBarView(space)
        val looper = shadowOf(Looper.getMainLooper())
        // With the height still 0, three main-looper tasks run and the views stay as they were:
        // paddingTop 2, layout height 10.
        repeat(3) { looper.runOneTask() }
        assertEquals(2, padded.paddingTop)
        assertEquals(10, space.layoutParams.height)

        StatusBarUtil.statusBarHeight = 24
        repeat(3) { looper.runOneTask() }
        // With the height at 24 the pending work applies it: paddingTop 2+24=26 and topMargin
        // 5+24=29, while the spacer's height is replaced by 24, not added to; left and bottom
        // padding are untouched.
        looper.idle()
        assertEquals(26, padded.paddingTop)
        assertEquals(1, padded.paddingLeft)
        assertEquals(4, padded.paddingBottom)
        assertEquals(29, (margined.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
        assertEquals(24, space.layoutParams.height)
    }
}
