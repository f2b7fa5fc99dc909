/*
 * Exercises the version-2 box editor on EditKit's test pages: smart boxes from the server or, with
 * the server stopped, from the device; drawing, clearing and restoring boxes; covering with undo;
 * and the questions that rotate and crop ask. Each test sets the config through EditKit.config
 * with the actions it needs, opens the editor, presses actions by their labels and answers the
 * dialogs that follow. Results land in EditKit.calls: a "cut" call holding one path per box, or
 * the edited photo's path as a single string when no boxes remain. The first test sets the guide
 * preference to false and sees the guide; the others set it to true.
 */
package com.xh.photoplus.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.widget.ViewAnimator
import com.xh.photoplus.PPAction.PP_CLIP_ACTION
import com.xh.photoplus.PPAction.PP_COVER_ACTION
import com.xh.photoplus.PPAction.PP_RECOGNIZE_AUTO_ACTION
import com.xh.photoplus.PPAction.PP_RECOGNIZE_CLEAR_ACTION
import com.xh.photoplus.PPAction.PP_RECOGNIZE_MANUAL_ACTION
import com.xh.photoplus.PPAction.PP_RESTORE_ACTION
import com.xh.photoplus.PPAction.PP_ROTATE_ACTION
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.R
import com.xh.photoplus.dialog.PPRecognizeManualGuideDialog
import com.xh.photoplus.ui.CutTestKit.wordShows
import com.xh.photoplus.ui.EditKit.action
import com.xh.photoplus.ui.EditKit.answer
import com.xh.photoplus.ui.EditKit.click
import com.xh.photoplus.ui.EditKit.drag
import com.xh.photoplus.ui.CutTestKit.tap
import com.xh.photoplus.util.SharePreferencesUtil
import com.xh.photoplus.widget.IMGView2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
class PPImageEditActivity2Test {

    /**
     * All four box actions, passed together so every box label pressed below has a button.
     */
    private val boxActions = arrayOf(PP_RECOGNIZE_AUTO_ACTION, PP_RECOGNIZE_MANUAL_ACTION, PP_RECOGNIZE_CLEAR_ACTION, PP_RESTORE_ACTION)

    private fun open() = EditKit.open(PPImageEditActivity2::class.java, EditKit.page())

    /**
     * Every guide dialog shown so far; ShadowDialog.reset empties the list between the two
     * openings of the first test.
     */
    private fun guides() = ShadowDialog.getShownDialogs().filterIsInstance<PPRecognizeManualGuideDialog>()

    private fun img(a: PPImageEditActivity2) = a.findViewById<IMGView2>(R.id.editIMG2)

    /** The one box in photo pixels, rounded (float steps depend on the screen's size). */
    private fun box(a: PPImageEditActivity2) = Rect().also { img(a).recognizeResultList.single().first.round(it) }

    @Test
    fun showsTheGuideOnceAndCutsTheServersBoxesOnComplete() = EditKit.withServer {
        // With this key false, opening the editor shows the guide once.
        SharePreferencesUtil.put("pp_recognize_manual_guide_key", false)
        EditKit.config(*boxActions, version = 2)
        val a = open()
        guides().single().findViewById<View>(R.id.tv_guide_confirm).performClick()
        // The smart action starts enabled; once the server's box arrives it is disabled and the
        // manual action is selected.
        assertTrue(a.action("智能框选").isEnabled)
        a.action("智能框选").click()
        EditKit.waitFor { img(a).recognizeList.isNotEmpty() }
        // The single box found on the page spans 40..120 by 20..60 in photo pixels, so it is
        // 80x40.
        assertEquals(Rect(40, 20, 120, 60), box(a))
        assertTrue(a.action("框选").isSelected && !a.action("智能框选").isEnabled)

        a.findViewById<View>(R.id.completeTv).click()
        EditKit.waitFor { EditKit.calls.isNotEmpty() }
        val (call, paths) = EditKit.calls.single()
        assertEquals("cut", call)
        // The cut is that box's area, 80x40, and (40, 20) is its middle, where the dark block
        // gives red below 60.
        val cut = EditKit.decode((paths as List<*>).single() as String)
        assertEquals(80 to 40, cut.width to cut.height)
        assertTrue(Color.red(cut.getPixel(40, 20)) < 60)
        // Completing drops PhotoPlus's config, so the config is set again before the second
        // opening.
        assertNull(PhotoPlus.ppConfig())

        ShadowDialog.reset()
        EditKit.config(*boxActions, version = 2)
        open()
        // The guide confirmed earlier is not shown again.
        assertTrue(guides().isEmpty())
    }

    @Test
    fun aTappedSmartBoxIsSelectedAndCut() = EditKit.withServer {
        SharePreferencesUtil.put("pp_recognize_manual_guide_key", true)
        // With selected = false, a found box has to be tapped before completing cuts it, as this
        // test and the last one show.
        EditKit.config(*boxActions, version = 2, selected = false)
        val a = open()
        a.action("智能框选").click()
        EditKit.waitFor { img(a).recognizeList.isNotEmpty() }
        // handPoints is the box in the view's coordinates, so its centre is a tap point on the
        // view.
        val box = img(a).recognizeList.single().handPoints
        img(a).tap(box.centerX(), box.centerY(), 300) // held: a touch on a box waits for the long press to reach the image
        a.findViewById<View>(R.id.completeTv).click()
        EditKit.waitFor { EditKit.calls.isNotEmpty() }
        val cut = EditKit.decode((EditKit.calls.single().second as List<*>).single() as String)
        assertEquals(80 to 40, cut.width to cut.height)
        // The same 80x40 cut with a dark middle as when the box arrives already selected.
        assertTrue(Color.red(cut.getPixel(40, 20)) < 60)
    }

    @Test
    fun fallsBackToTheDeviceDrawsClearsAndRestoresBoxes() = EditKit.withServer { server ->
        server.stop()
        // With the server stopped, the smart action's request fails.
        SharePreferencesUtil.put("pp_recognize_manual_guide_key", true)
        EditKit.config(*boxActions, version = 2)
        val a = open()
        a.action("智能框选").click()
        // The service can't be reached: its error is shown and the device's detector finds the block.
        EditKit.waitFor { img(a).recognizeList.isNotEmpty() }
        assertTrue(ShadowToast.shownToastCount() > 0)
        // The device's detector finds the same box the server found.
        assertEquals(Rect(40, 20, 120, 60), box(a))
        // Clearing removes every box.
        a.action("清空选区").click()
        assertTrue(img(a).recognizeList.isEmpty())

        a.action("框选").click()
        val v = img(a)
        // A manual drag across the middle 40% of the width and 10% of the height draws exactly one
        // box.
        v.drag(v.width * 0.3f, v.height * 0.45f, v.width * 0.7f, v.height * 0.55f)
        assertEquals(1, v.recognizeList.size)
        a.action("还原").click()
        // answer returns the question's text; with the default it accepts, and the restore wipes
        // the drawn box.
        assertEquals("还原将清除之前所有编辑内容，是否继续还原？", answer())
        assertTrue(v.recognizeList.isEmpty())

        // Complete without boxes hands back the edited photo.
        a.findViewById<View>(R.id.completeTv).click()
        EditKit.waitFor { EditKit.calls.isNotEmpty() }
        // With no boxes the result is one path string, not a list, and that image is 200 wide.
        assertEquals(200, EditKit.decode(EditKit.calls.single().second as String).width)
    }

    @Test
    fun topBarButtonsShowTheirWords() {
        EditKit.config(PP_COVER_ACTION, version = 2)
        val a = open()
        val bar = a.findViewById<View>(R.id.editTopRootVa)
        val exit = a.findViewById<View>(R.id.iv_exit)
        // Draws only the top bar into a bitmap, then counts pixels with blue above 230 inside the
        // exit button's bounds.
        val shot = Bitmap.createBitmap(bar.width, bar.height, Bitmap.Config.ARGB_8888).also { bar.draw(Canvas(it)) }
        // the word "退出" is written in white over the grey placeholder square
        val white = (exit.left until exit.right).sumOf { x -> (exit.top until exit.bottom).count { y -> Color.blue(shot.getPixel(x, y)) > 230 } }
        // More than 10 such pixels means the word was drawn.
        assertTrue("white pixels: $white", white > 10)
    }

    @Test
    fun coversWithUndoCancelAndSureThenCropNamesTheMergedEffects() {
        EditKit.config(PP_COVER_ACTION, PP_ROTATE_ACTION, PP_CLIP_ACTION, version = 2)
        val a = open()
        val v = img(a)
        val top = a.findViewById<ViewAnimator>(R.id.editTopRootVa)
        val undo = a.findViewById<View>(R.id.coverUndoTv)
        a.action("遮盖").click()
        // Top animator children: 0 is the action bar, 1 the crop panel, 2 the cover panel.
        assertEquals(2, top.displayedChild)
        assertTrue(!undo.isEnabled)
        v.drag(v.width * 0.2f, v.height / 2f, v.width * 0.8f, v.height / 2f)
        // A stroke enables undo and makes it fully opaque.
        assertTrue(undo.isEnabled && undo.alpha == 1f)
        undo.click()
        // Undo removes the only stroke, so undo is disabled again and the current cover is empty.
        assertTrue(!undo.isEnabled && !v.isCurDoodleNotEmpty)
        v.drag(v.width * 0.2f, v.height / 2f, v.width * 0.8f, v.height / 2f)
        a.findViewById<View>(R.id.coverCancelIv).click()
        // Declining the cancel question keeps the stroke, which sure then commits.
        assertEquals("是否放弃本次遮盖？", answer(positive = false))
        a.findViewById<View>(R.id.coverSureIv).click()
        assertEquals(0, top.displayedChild)
        // Sure returns to the action bar with the committed cover kept.
        assertTrue(v.isDoodleNotEmpty)

        assertTrue(a.action("旋转").wordShows())
        a.action("旋转").click()
        // The rotation is given time to settle before cropping.
        EditKit.idle(2)
        a.action("裁剪").click()
        // Crop warns that it merges rotate and cover; accepting opens crop panel 1.
        assertEquals("剪裁将合并旋转、遮盖效果，是否继续选择剪裁？", answer())
        assertEquals(1, top.displayedChild)
        a.findViewById<View>(R.id.clipSureIv).click()
        assertEquals(0, top.displayedChild)
        // The rotated photo with the cover baked in.
        assertEquals(100 to 200, v.getImageBitmap().let { it.width to it.height })
        // After the merge the cover layer is empty.
        assertTrue(!v.isDoodleNotEmpty)
    }

    @Test
    fun boxesMustBeSelectedToCompleteAndRotateOrCropClearsThem() {
        EditKit.config(PP_ROTATE_ACTION, PP_CLIP_ACTION, version = 2, selected = false)
        val a = open()
        val v = img(a)
        // Puts one box in directly, in photo pixels, with no server.
        v.setRecognizeList(listOf(RectF(40f, 20f, 120f, 60f)))
        a.findViewById<View>(R.id.completeTv).click()
        // With the box unselected, complete only shows a toast and hands nothing back.
        EditKit.waitFor { ShadowToast.getTextOfLatestToast() == "请添加框选区" }
        assertTrue(EditKit.calls.isEmpty())

        a.action("旋转").click()
        // Declining the rotate question keeps the box.
        assertEquals("旋转将清除所有选区，是否继续选择旋转？", answer(positive = false))
        assertEquals(1, v.recognizeList.size)
        a.action("裁剪").click()
        assertEquals("剪裁将清除所有选区，是否继续选择剪裁？", answer())
        assertTrue(v.recognizeList.isEmpty())
        // Accepting crop clears the boxes and also switches the bottom animator to child 1.
        assertEquals(1, a.findViewById<ViewAnimator>(R.id.editBottomRootVa).displayedChild)
    }
}
