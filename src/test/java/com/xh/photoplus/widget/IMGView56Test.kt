/*
 * Covers IMGView5, IMGView6 and their IMGImage5/IMGImage6 models with one shared 200×100 bitmap.
 * attach() initialises PhotoPlus, hosts the caller-built view as 400×400 activity content and
 * drains the main looper. Cases cover boxes read back in bitmap pixels, boxes without four bbox
 * values being dropped, and frame lists staying put when a box is added. They also cover the
 * shading of edited and other boxes, a mode set before layout surviving a new bitmap, and the
 * enhance cache when the eraser toggles mid-request.
 */
package com.xh.photoplus.widget

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.bean.AnswerBean
import com.xh.photoplus.bean.PPRecognizeSelectBean4
import com.xh.photoplus.core.IMGImage5
import com.xh.photoplus.core.IMGImage6
import com.xh.photoplus.core.IMGMode
import com.xh.photoplus.core.IMGViewEnhanceListener
import com.xh.photoplus.ui.CutTestKit.asShown
import com.zalnerex.xiaohai.TestPlatform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
class IMGView56Test {

    /**
     * JUnit makes a new instance per test, so each test gets a fresh bitmap and recolours it with
     * eraseColor as needed.
     */
    private val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)

    private fun <V : View> attach(view: (Activity) -> V): V {
        // PhotoPlus.init runs on every attach, so a test attaching two views initialises it twice.
        PhotoPlus.init(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return view(activity).also {
            activity.setContentView(it, ViewGroup.LayoutParams(400, 400))
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun view5ReadsItsBoxBackInBitmapPixels() {
        val view = attach { IMGView5(it).apply { imageBitmap = bitmap } }
        view.reset2ClipManual()
        view.setRecognizeList(RectF(20f, 10f, 120f, 60f))
        // The box is read back after one draw into an offscreen 400×400 canvas.
        view.draw(Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)))
        assertEquals(listOf(20, 10, 120, 60), view.getRecognizeResultList2().single().bbox)
    }

    @Test
    fun view6DrawsInItsWindowAndSkipsBoxesWithoutFourValues() {
        bitmap.eraseColor(Color.RED)
        val view = attach { IMGView6(it).apply { setImageBitmap(bitmap) } }
        // At least one shown pixel is red, so the bitmap is drawn inside the view's window.
        assertTrue(view.asShown().any { it == Color.RED })
        view.reset2ClipManual()
        // The bbox has only three values, so the box is skipped and the result list is empty.
        view.setRecognizeList2(2, listOf(AnswerBean(listOf(1, 2, 3), 1, "A")))
        assertTrue(view.getRecognizeResultList2().isEmpty())
    }

    @Test
    fun addingABoxLeavesTheEditedBoxWhereItWas() {
        val a = { PPRecognizeSelectBean4("1", RectF(), RectF(10f, 10f, 50f, 50f)) }
        val b = { PPRecognizeSelectBean4("2", RectF(), RectF(100f, 100f, 150f, 150f)) }
        val want = listOf(RectF(10f, 10f, 50f, 50f), RectF(100f, 100f, 150f, 150f))
        // The lambdas a and b build fresh beans for each image class, so the two lists share no
        // bean instances.
        assertEquals(want, IMGImage5().apply { addClipManualSrcFrame(a()); addClipManualSrcFrame(b()) }.getExistClipList().map { it.handPoints })
        assertEquals(want, IMGImage6().apply { addClipManualSrcFrame(a()); addClipManualSrcFrame(b()) }.getExistClipList().map { it.handPoints })
    }

    @Test
    fun boxesShowUnshadedInAWindowShadedOnce() {
        bitmap.eraseColor(Color.WHITE)
        val boxes = listOf(AnswerBean(listOf(10, 10, 60, 60), 1, "A"), AnswerBean(listOf(120, 10, 180, 60), 2, "B"))
        val v5 = attach { IMGView5(it).apply { imageBitmap = bitmap } }.apply { reset2ClipManual(); setRecognizeList2(2, boxes) }
        val v6 = attach { IMGView6(it).apply { setImageBitmap(bitmap) } }.apply { reset2ClipManual(); setRecognizeList2(2, boxes) }
        for (v in listOf<View>(v5, v6)) {
            val px = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
            // The first box is the edited one; the second is shaded only by the shade outside the edited box.
            val (edited, other, outside) = listOf(px.getPixel(75, 175), px.getPixel(296, 175), px.getPixel(200, 262)).map { Color.red(it) }
            // Red channels of pixels sampled on a white picture: inside box A, inside box B, and
            // outside both. Less red means more shade, so the edited box is brightest and the area
            // outside both is darkest.
            assertTrue("$edited $other $outside", edited > other && other > outside)
        }
    }

    @Test
    fun view5AModeAskedBeforeLayoutIsNotAskedAgainForANewBitmap() {
        // The mode is set inside the builder, before attach lays the view out.
        val view = attach { IMGView5(it).apply { imageBitmap = bitmap; setIMGMode(IMGMode.DOODLE, false) } }
        assertEquals(IMGMode.DOODLE, view.imgMode)
        view.setIMGMode(IMGMode.NONE, false)
        // A new bitmap set after switching back to NONE must not re-apply the DOODLE mode asked
        // for before layout.
        view.imageBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        assertEquals(IMGMode.NONE, view.imgMode)
    }

    @Test
    fun view6AnEnhanceStartedBeforeTheEraserIsCachedAsEnhanceOnly() {
        val view = attach { IMGView6(it).apply { setImageBitmap(bitmap) } }
        var starts = 0
        var ends = 0
        view.setEnhanceListener(object : IMGViewEnhanceListener {
            override fun onStart(max: Int) { starts++ }
            override fun onProgress(current: Int, max: Int) {}
            override fun onEnd(success: Boolean, isEnhance: Boolean, isEraser: Boolean) { ends++ }
        })
        view.updateEnhance(true)
        view.updateEraser(true)
        // Waits for the enhance request, started before the eraser, to end.
        TestPlatform.waitFor { ends >= 1 }
        // Eraser off again: the enhanced picture is taken from the cache, no second request.
        view.updateEraser(false)
        assertEquals(1 to 1, starts to ends)
    }
}
