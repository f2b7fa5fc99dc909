/*
 * Checks CropView's corner dragging in a Robolectric activity. A 200×100 bitmap is shown in a
 * 400×400 view. Touch points are given in bitmap coordinates and mapped to view pixels through the
 * view's imageMatrix. After each drag, the test asserts the size of the bitmap that crop()
 * returns.
 */
package com.xh.photoplus.widget

import android.app.Activity
import android.graphics.Bitmap
import android.view.ViewGroup
import com.xh.photoplus.ui.EditKit
import com.xh.photoplus.ui.EditKit.drag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CropViewTest {

    @Test
    fun cornersStayOnThePhotoAndOnlyCornersMove() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val crop = CropView(activity)
        activity.setContentView(crop, ViewGroup.LayoutParams(400, 400))
        // Before any bitmap is set, crop() yields null.
        assertNull(crop.crop())
        crop.setImageToCrop(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888))
        // The matrix is read only after EditKit.idle(), so the mapped points reflect the view
        // after the bitmap was set.
        EditKit.idle()
        // at maps a bitmap point to view pixels in place with mapPoints; for example, (200, y) and
        // (100, y) give the start and end of a drag that pulls a right corner to the middle.
        val at = { x: Float, y: Float -> floatArrayOf(x, y).also { crop.imageMatrix.mapPoints(it) } }
        // A drag from the middle moves nothing; the top-left corner dragged off the photo stops at its edge.
        val mid = at(100f, 50f)
        crop.drag(mid[0], mid[1], mid[0] + 50, mid[1] + 50)
        val corner = at(0f, 0f)
        crop.drag(corner[0], corner[1], corner[0] - 60, corner[1] - 60)
        // The crop still covers the whole 200×100 bitmap, so neither drag changed its size.
        assertEquals(200 to 100, crop.crop()!!.let { it.width to it.height })
        // Both right corners pulled in to x = 100: the left half.
        for (y in listOf(0f, 100f)) {
            val from = at(200f, y)
            val to = at(100f, y)
            crop.drag(from[0], from[1], to[0], to[1])
        }
        // Moving x from 200 to 100 halves the width, so 200×100 becomes 100×100.
        assertEquals(100 to 100, crop.crop()!!.let { it.width to it.height })
    }
}
