/*
 * Checks RecognizePageMask's hit tests. After one draw on a 400×200 canvas, for a bean covering
 * that area, taps at the centres of editArea and addArea reach onMaskClickListener. A tap at (1,
 * 1) is reported as not handled.
 */
package com.xh.photoplus.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import com.xh.photoplus.bean.PPRecognizeSelectBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecognizePageMaskTest {

    /**
     * A DOWN event at the exact centre of r, with zero meta state.
     */
    private fun tap(r: Rect) = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0)

    @Test
    fun tapsEditAndToggleSelection() {
        val bean = PPRecognizeSelectBean(imgPoints = RectF(), points = RectF(0f, 0f, 400f, 200f))
        val mask = RecognizePageMask(RuntimeEnvironment.getApplication(), bean)
        val clicks = mutableListOf<Pair<Int, Boolean>>()
        mask.onMaskClickListener = { b, isEdit -> clicks += b.selectState to isEdit }
        // editArea and addArea are read only after this draw.
        mask.draw(Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)))

        mask.checkOnClick(tap(mask.editArea))
        mask.checkOnClick(tap(mask.addArea))
        mask.checkOnClick(tap(mask.addArea))
        assertFalse(mask.checkOnClick(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)))
        // Edit reports the initial state 0 with isEdit true; the two add taps toggle to SELECT and
        // back to UNSELECT, each with isEdit false.
        assertEquals(listOf(0 to true, RecognizePageMask.SELECT to false, RecognizePageMask.UNSELECT to false), clicks)
    }
}
