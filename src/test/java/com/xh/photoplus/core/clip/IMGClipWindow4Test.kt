/*
 * Checks the clip window's geometry inside a 400×400 window. It covers fitting a rotated clip
 * rectangle with reset, picking a resize handle by touch point, and limiting drags by the minimum
 * frame width and by a bound.
 */
package com.xh.photoplus.core.clip

import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IMGClipWindow4Test {

    private val win = IMGClipWindow4().apply { setClipWinSize(400f, 400f) }

    @Test
    fun resetFitsTheRotatedClipIntoTheWindowArea() {
        win.reset(RectF(0f, 0f, 200f, 100f), 90f)
        // 100×200 after turning, fitted into the 360×360 area left by a 20px margin.
        assertEquals(RectF(110f, 20f, 290f, 380f), win.targetFrame)
        assertTrue(win.isResetting)
    }

    @Test
    fun handlesAndMovesKeepTheMinimumSizeAndTheBound() {
        assertNull(win.getAnchor(0f, 0f))
        win.resetSrc(RectF(100f, 100f, 200f, 200f), 0f)
        // Around the frame 100..200, a touch just past the bottom-right corner picks R_B and one
        // 5px left of the left edge picks L; the centre and a far point pick no handle.
        assertEquals(IMGClip4.Anchor.R_B, win.getAnchor(210f, 205f))
        assertEquals(IMGClip4.Anchor.L, win.getAnchor(95f, 150f))
        assertNull(win.getAnchor(150f, 150f))
        assertNull(win.getAnchor(300f, 300f))
        // Dragging the right edge 90px left would leave 10px, so the width stops at
        // CLIP_FRAME_WIDTH_MIN.
        assertEquals(RectF(100f, 100f, 100f + IMGClip4.CLIP_FRAME_WIDTH_MIN, 200f), win.onScroll(IMGClip4.Anchor.R, -90f, 0f))
        val bound = RectF(0f, 0f, 250f, 250f)
        // Moving the whole frame by 100 across and -150 down would give (200,-50)-(300,50); the
        // 0..250 bound pushes it back to (150,0)-(250,100), which getOffsetFrame then reports.
        assertEquals(RectF(150f, 0f, 250f, 100f), win.onScroll(bound, IMGClip4.Anchor.L_T_R_B, 0f, 100f, -150f))
        assertEquals(RectF(150f, 0f, 250f, 100f), win.getOffsetFrame(0f, 0f))
    }
}
