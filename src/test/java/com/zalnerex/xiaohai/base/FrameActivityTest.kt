/*
 * Checks the two error dialogs FrameActivity shows when data fails to load. Each case opens a
 * dialog on the same activity, presses one of its buttons, then reads the message, the button
 * labels and whether the activity is finishing. The next dialog opens only after those asserts,
 * because click always acts on the most recently shown alert dialog.
 */
package com.zalnerex.xiaohai.base

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class FrameActivityTest {

    /**
     * One activity, built through its full start-up, serves every case in a test; JUnit makes a
     * new test instance per test, so each test starts with a fresh activity.
     */
    private val activity = Robolectric.buildActivity(FrameActivity::class.java).setup().get()

    /**
     * Presses a button on the newest alert dialog, then runs the main looper so whatever the click
     * posts (the retry lambda or finish) has run before the caller asserts.
     */
    private fun click(which: Int): AlertDialog {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    @Test
    fun dataErrorRetriesOrQuits() {
        var retries = 0
        // An empty message shows the default text asserted below, and the positive button runs the
        // retry lambda exactly once.
        activity.getDataError("", { retries++ })
        val dialog = click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("获取数据失败", shadowOf(dialog).message)
        assertEquals(1, retries)
        assertFalse(activity.isFinishing)

        // With the third argument false, the negative button reads 取消 and leaves the activity
        // open; when that argument is left out, below, the button reads 退出, finishes the activity
        // and does not retry.
        activity.getDataError("网络错误", { retries++ }, false)
        assertEquals("取消", click(AlertDialog.BUTTON_NEGATIVE).getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        assertFalse(activity.isFinishing)

        activity.getDataError("网络错误", { retries++ })
        assertEquals("退出", click(AlertDialog.BUTTON_NEGATIVE).getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        assertEquals(1, retries)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun gwtDataErrorHasOneButtonThatFinishesWhenAsked() {
        activity.getGWTDataError(false, "没有数据") {}
        val dialog = click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("没有数据", shadowOf(dialog).message)
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        assertFalse(activity.isFinishing)

        activity.getGWTDataError(true, null) {}
        assertTrue(click(AlertDialog.BUTTON_POSITIVE).getButton(AlertDialog.BUTTON_POSITIVE).text.contains("确定"))
        assertTrue(activity.isFinishing)
    }
}
