/*
 * Opens PPSingleQuestionImageEditActivity by decoding a photo and starting it from a host
 * activity, then builds the screen from the started intent. EditKit supplies the config, the
 * photos, the waits and the record of listener calls. Tests follow the path from detection through
 * clip mode to a returned crop, the retake prompt, a launch with no photo, the default frame when
 * nothing is detected, and IMGView2 keeping a clip area set before its first layout.
 */
package com.xh.photoplus.ui

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.xh.photoplus.PPAction.PP_CLIP_ACTION
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.R
import com.xh.photoplus.core.IMGMode
import com.xh.photoplus.ui.EditKit.answer
import com.xh.photoplus.ui.EditKit.click
import com.xh.photoplus.widget.IMGView2
import com.xh.xhcore.common.util.DensityUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
class PPSingleQuestionImageEditActivityTest {

    /**
     * Defaults to EditKit.page(); the photo file is decoded to a bitmap before being passed to
     * open().
     */
    private fun open(photo: File = EditKit.page()): PPSingleQuestionImageEditActivity {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        PPSingleQuestionImageEditActivity.open(host, BitmapFactory.decodeFile(photo.path))
        val intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(PPSingleQuestionImageEditActivity::class.java, intent).setup().visible().get()
    }

    @Test
    fun enhancesFramesTheDetectedQuestionAndHandsBackItsCrop() {
        EditKit.config(PP_CLIP_ACTION, single = true)
        val a = open()
        val v = a.findViewById<IMGView2>(R.id.editIMG2)
        // The view reaching CLIP mode marks the end of processing. The two extra idles let any
        // pending posts after it settle before confirming.
        EditKit.waitFor { v.imgMode == IMGMode.CLIP }
        EditKit.idle(2)
        // The document cleaner ran through the native stand-in: its model assets were prepared.
        assertTrue(File(EditKit.app.cacheDir, "model").walk().any { it.name == "gcnet.aes" })
        a.findViewById<View>(R.id.sureTv).click()
        EditKit.waitFor { EditKit.calls.isNotEmpty() }
        // Exactly one listener call is recorded: a "complete" carrying the crop's path.
        val (call, path) = EditKit.calls.single()
        assertEquals("complete", call)
        val cut = EditKit.decode(path as String)
        // The same 80 × 40 size that the last test gets from the explicit clip area (40, 20, 120,
        // 60) on this page.
        assertEquals(80 to 40, cut.width to cut.height)
        assertTrue(Color.red(cut.getPixel(40, 20)) < 60)
        assertNull(PhotoPlus.ppConfig())
    }

    @Test
    fun retakeOpensTheCameraAndAMissingPhotoClosesTheScreen() {
        // The returned config is kept so retake can be checked to pass the very same object on.
        val config = EditKit.config(PP_CLIP_ACTION, single = true)
        val a = open()
        a.findViewById<View>(R.id.reOpenCameraTv).click()
        assertEquals("重拍将清除之前所有编辑内容，是否继续选择重拍？", answer())
        assertEquals(PPCameraActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing && PhotoPlus.ppConfig() === config)

        // Built with no intent, so no photo reaches the screen; it shows a toast and finishes.
        val none = Robolectric.buildActivity(PPSingleQuestionImageEditActivity::class.java).setup().visible().get()
        EditKit.waitFor { none.isFinishing }
        assertEquals("缺少图片信息", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withNoQuestionFoundTheDefaultFrameIsCut() {
        EditKit.config(PP_CLIP_ACTION, single = true)
        val a = open(EditKit.photo(400, 300, Color.WHITE, Color.WHITE))
        val v = a.findViewById<IMGView2>(R.id.editIMG2)
        EditKit.waitFor { v.imgMode == IMGMode.CLIP }
        EditKit.idle(2)
        a.findViewById<View>(R.id.sureTv).click()
        EditKit.waitFor { EditKit.calls.isNotEmpty() }
        // 40dp in from each side, the middle third of the height.
        val inset = DensityUtil.dp2px(40f)
        assertEquals(400 - 2 * inset to 100, EditKit.decode(EditKit.calls.single().second as String).let { it.width to it.height })
    }

    @Test
    fun aFrameGivenBeforeThePhotoIsLaidOutIsKept() {
        EditKit.config(PP_CLIP_ACTION, single = true)
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val v = IMGView2(host)
        // The order the screen uses when the detected box arrives before the first layout.
        v.setImageBitmap(BitmapFactory.decodeFile(EditKit.page().path))
        // Clip area in photo pixels, set after the bitmap but before the view is laid out.
        v.setClipArea(android.graphics.RectF(40f, 20f, 120f, 60f))
        v.setIMGMode(IMGMode.CLIP)
        // Layout happens only here, after the bitmap, the clip area and the mode are set; the test
        // checks that the area survives it.
        host.setContentView(v, android.view.ViewGroup.LayoutParams(400, 400))
        EditKit.idle(2)
        assertTrue(v.doClip())
        // 120 − 40 by 60 − 20 gives 80 × 40.
        assertEquals(80 to 40, v.saveBitmap().let { it.width to it.height })
    }
}
