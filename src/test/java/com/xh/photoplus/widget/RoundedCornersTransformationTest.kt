/*
 * Runs RoundedCornersTransformation through Glide's Transformation API, on bitmaps wrapped in
 * BitmapResource with a BitmapPoolAdapter pool. It checks that a radius of 20 makes the corner
 * transparent while the centre and top edge stay opaque. It also checks that a 50×50 source is
 * scaled up to fill the 100×100 output.
 */
package com.xh.photoplus.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RoundedCornersTransformationTest {

    @Test
    fun cornersBecomeTransparent() {
        val app = RuntimeEnvironment.getApplication()
        val src = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val out = RoundedCornersTransformation(20, app).transform(app, com.bumptech.glide.load.resource.bitmap.BitmapResource(src, BitmapPoolAdapter()), 100, 100).get()
        // Pixel (0, 0) lies outside the 20 px arc, so its alpha is 0; (50, 0) is on the straight
        // top edge and stays red.
        assertEquals(0, Color.alpha(out.getPixel(0, 0)))
        assertEquals(Color.RED, out.getPixel(50, 50))
        assertEquals(Color.RED, out.getPixel(50, 0))
    }

    @Test
    fun aSmallerSourceIsFittedToTheOutput() {
        val app = RuntimeEnvironment.getApplication()
        // Left half red and right half blue, split at x 25.
        val src = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED); Canvas(this).apply { clipRect(25, 0, 50, 50); drawColor(Color.BLUE) } }
        val out = RoundedCornersTransformation(20, app).transform(app, com.bumptech.glide.load.resource.bitmap.BitmapResource(src, BitmapPoolAdapter()), 100, 100).get()
        // Scaled ×2, the split moves to x 50, so x 40 is red and x 60 is blue.
        assertEquals(Color.RED to Color.BLUE, out.getPixel(40, 50) to out.getPixel(60, 50))
    }
}
