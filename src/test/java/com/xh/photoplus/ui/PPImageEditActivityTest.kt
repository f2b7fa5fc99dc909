/*
 * Robolectric tests that drive the image edit screen the way a user would: each test sets the
 * allowed actions with EditKit.config, opens the activity on the test photo, presses the action
 * buttons, drags on the image or crop views, and then reads pixels of the shown or saved bitmaps.
 * The asserts treat the photo as 200×100, with a red left half and a blue right half. A finished
 * edit reaches the caller in one of two ways: a single listener call named "complete", or, when
 * the screen is opened for a result, RESULT_OK with the image path. Finishing the screen clears
 * PhotoPlus.ppConfig(), so any further open in the same test needs a new config call.
 */
package com.xh.photoplus.ui

import android.app.Activity
import android.view.View
import android.widget.ImageButton
import com.xh.photoplus.PPAction.PP_CLIP_ACTION
import com.xh.photoplus.PPAction.PP_DOODLE_ACTION
import com.xh.photoplus.PPAction.PP_ENHANCE_ACTION
import com.xh.photoplus.PPAction.PP_ROTATE_ACTION
import com.xh.photoplus.PPAction.PP_WIPE_STROKE_ACTION
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.R
import com.xh.photoplus.helper.PPImageHelper
import com.xh.photoplus.ui.CutTestKit.asShown
import com.xh.photoplus.ui.CutTestKit.wordShows
import com.xh.photoplus.ui.EditKit.action
import com.xh.photoplus.ui.EditKit.answer
import com.xh.photoplus.ui.EditKit.click
import com.xh.photoplus.ui.EditKit.drag
import com.xh.photoplus.ui.EditKit.isBlue
import com.xh.photoplus.ui.EditKit.isRed
import com.xh.photoplus.widget.CropView
import com.xh.photoplus.widget.IMGView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * NATIVE graphics mode gives bitmaps real pixels, so the colour checks mean something. The mdpi
 * qualifier makes one dp one pixel, so the screen is 480×800 px.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
class PPImageEditActivityTest {

    private fun img(a: Activity) = a.findViewById<IMGView>(R.id.editIMG)

    @Test
    fun rotatesCropsByFourCornersAndCompletesToTheListener() {
        EditKit.config(PP_ROTATE_ACTION, PP_CLIP_ACTION)
        val a = EditKit.open(PPImageEditActivity::class.java, EditKit.photo())
        a.action("旋转").click()
        EditKit.idle(2)
        // The rotation is baked in: 100×200, blue on top.
        a.action("裁剪").click()
        val crop = a.findViewById<CropView>(R.id.editCrop)
        assertEquals(View.VISIBLE, crop.visibility)
        // imageMatrix maps bitmap coordinates into the crop view's coordinates. Each drag
        // therefore starts exactly on a bottom corner of the image: (0,200) and (100,200) of the
        // rotated 100×200 bitmap. Each one moves 50 bitmap rows up, which leaves rows 0..150.
        val corner = { x: Float, y: Float -> floatArrayOf(x, y).also { crop.imageMatrix.mapPoints(it) } }
        for (x in listOf(0f, 100f)) {
            val from = corner(x, 200f)
            val to = corner(x, 150f)
            crop.drag(from[0], from[1], to[0], to[1])
        }
        a.findViewById<View>(R.id.tv_clip_rotate).click()
        a.findViewById<View>(R.id.ib_clip_done).click()
        a.findViewById<View>(R.id.completeTv).click()

        // single() also checks that exactly one listener call was recorded. The call is split into
        // its name and the saved file path.
        val (call, path) = EditKit.calls.single()
        assertEquals("complete", call)
        // The top 150 rows, turned a quarter counter-clockwise with the crop view: blue left, red right.
        val out = EditKit.decode(path as String)
        // The 100×150 crop, turned a quarter, becomes 150×100. x=40 then falls in the left part
        // and x=140 in the right part.
        assertEquals(150 to 100, out.width to out.height)
        assertTrue(out.getPixel(40, 50).isBlue() && out.getPixel(140, 50).isRed())
        // Completing clears the shared config as well as closing the screen.
        assertNull(PhotoPlus.ppConfig())
        assertTrue(a.isFinishing)
    }

    @Test
    fun doodlesEnhancesErasesCropsByRectangleAndAnswersTheResult() {
        EditKit.withServer {
            EditKit.config(PP_DOODLE_ACTION, PP_ENHANCE_ACTION, PP_WIPE_STROKE_ACTION, PP_CLIP_ACTION)
            // forResult makes the screen report through setResult instead of the listener, which
            // the check at the end of this block confirms.
            val a = EditKit.open(PPImageEditActivity::class.java, EditKit.photo(), forResult = true)
            val view = img(a)
            a.action("涂鸦").click()
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_undo).visibility)
            view.drag(view.width / 4f, view.height / 2f, view.width * 3 / 4f, view.height / 2f)
            // The horizontal stroke runs through the middle of the image, so the centre pixel
            // (100,50) of the 200×100 photo takes the stroke colour.
            assertEquals(android.graphics.Color.WHITE, view.saveBitmap().getPixel(100, 50))
            a.findViewById<ImageButton>(R.id.btn_undo).click()
            // After undo the stroke is gone and the photo's blue half shows again.
            assertTrue(view.saveBitmap().getPixel(150, 50).isBlue())

            // Enhance on: black and white, labelled with its selected text; off again: the photo's colours.
            a.action("增强").performClick()
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.progress_root).visibility)
            EditKit.idle()
            // Once enhanced, the blue half turns black, and the progress overlay is expected to be
            // hidden again.
            EditKit.waitFor { view.getImageBitmap().getPixel(150, 50) == android.graphics.Color.BLACK }
            assertTrue(a.action("还原").isSelected)
            assertEquals(View.GONE, a.findViewById<View>(R.id.progress_root).visibility)
            a.action("还原").click()
            assertTrue(view.getImageBitmap().getPixel(150, 50).isBlue())
            // Erase through the TextIn stand-in, which answers the image it got.
            val before = view.getImageBitmap()
            a.action("消除笔迹").click()
            // The erase answer holds the same pixels that were sent, so the only visible change is
            // a new bitmap object. This is why the check uses identity (!==) and not pixel
            // equality.
            EditKit.waitFor { view.getImageBitmap() !== before }
            assertTrue(a.action("还原笔迹").isSelected)

            // Rectangle crop: the clip window dragged in from the right by a quarter of the photo.
            a.action("裁剪").click()
            a.findViewById<View>(R.id.tv_clip_rec).click()
            EditKit.idle(2)
            // The drag starts 17 px inside the right edge and moves left by a quarter of width −
            // 34. For a 480 px wide view, that is from 463 to 351.5.
            view.drag(view.width - 17f, view.height / 2f, view.width - 17f - (view.width - 34) / 4f, view.height / 2f)
            EditKit.idle(2)
            a.findViewById<View>(R.id.ib_clip_done).click()
            a.findViewById<View>(R.id.completeTv).click()

            // The activity's shadow exposes the code and intent passed to setResult.
            val result = shadowOf(a)
            assertEquals(Activity.RESULT_OK, result.resultCode)
            val out = EditKit.decode(PPImageHelper.getImagePath(result.resultIntent))
            // About a quarter cut off the right: the blue half is 50px narrower.
            assertTrue(out.width in 145..155 && out.height == 100)
            assertTrue(out.getPixel(out.width - 10, 50).isBlue() && out.getPixel(10, 50).isRed())
            // In result mode, nothing goes to the listener.
            assertTrue(EditKit.calls.isEmpty())
        }
    }

    @Test
    fun theWindowShowsThePhotoAndTheActionsWords() {
        EditKit.config(PP_ROTATE_ACTION)
        val a = EditKit.open(PPImageEditActivity::class.java, EditKit.photo())
        // Both colours must reach the screen, which shows the photo is drawn and not left blank.
        val px = img(a).asShown()
        assertTrue(px.any { it.isRed() } && px.any { it.isBlue() })
        assertTrue(a.action("旋转").wordShows())
    }

    @Test
    fun backAsksBeforeLeavingAndAMissingPhotoClosesTheScreen() {
        EditKit.config(PP_ROTATE_ACTION)
        val a = EditKit.open(PPImageEditActivity::class.java, EditKit.photo())
        a.onBackPressed()
        // Declining the exit dialog keeps the screen open. answer returns the dialog's message so
        // it can be checked.
        assertEquals("是否要退出图片编辑？", EditKit.answer(positive = false))
        assertTrue(!a.isFinishing)
        a.onBackPressed()
        EditKit.answer()
        assertTrue(a.isFinishing)
        assertNull(PhotoPlus.ppConfig())

        // The previous exit cleared the config, so it must be set again before the next open.
        EditKit.config(PP_ROTATE_ACTION)
        // Opening without a photo shows a toast and closes the screen at once.
        val none = EditKit.open(PPImageEditActivity::class.java, null)
        assertEquals("缺少图片信息", ShadowToast.getTextOfLatestToast())
        assertTrue(none.isFinishing)
    }

    @Test
    fun aClipOnlyConfigOpensTheCropAtOnceAndCancelGoesBack() {
        EditKit.config(PP_CLIP_ACTION)
        val a = EditKit.open(PPImageEditActivity::class.java, EditKit.photo())
        val tools = a.findViewById<android.widget.ViewSwitcher>(R.id.vs_tool)
        // With the crop as the only action, the tool switcher starts on its second child (the crop
        // tools) and the crop view is already visible.
        assertEquals(1, tools.displayedChild)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.editCrop).visibility)
        a.findViewById<View>(R.id.ib_clip_cancel).click()
        assertEquals(0, tools.displayedChild)
        assertEquals(View.GONE, a.findViewById<View>(R.id.editCrop).visibility)
        // Cancelling the crop only returns to the first tool panel. It does not leave the screen.
        assertTrue(!a.isFinishing)
    }

    @Test
    fun strokesLeftInPlaceGoIntoTheCropAndBackCancelsTheCrop() {
        EditKit.config(PP_DOODLE_ACTION, PP_CLIP_ACTION)
        val a = EditKit.open(PPImageEditActivity::class.java, EditKit.photo())
        val view = img(a)
        a.action("涂鸦").click()
        view.drag(view.width / 4f, view.height / 2f, view.width * 3 / 4f, view.height / 2f)
        // Doodle left, entered again and left: the stroke stays, and the whole-photo crop keeps it.
        repeat(3) { a.action("涂鸦").click() }
        a.action("裁剪").click()
        // Confirming without dragging crops the whole photo. The check below shows the stroke is
        // still in the result.
        a.findViewById<View>(R.id.ib_clip_done).click()
        assertEquals(android.graphics.Color.WHITE, view.saveBitmap().getPixel(100, 50))

        a.action("裁剪").click()
        val tools = a.findViewById<android.widget.ViewSwitcher>(R.id.vs_tool)
        // While cropping, back just leaves the crop. No exit dialog is shown, unlike back from the
        // main tools.
        a.onBackPressed()
        assertEquals(0, tools.displayedChild)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
