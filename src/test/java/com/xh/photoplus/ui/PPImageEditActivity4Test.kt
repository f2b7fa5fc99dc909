/*
 * Checks the version-4 editor: complete forwards the edited photo to framing screen 4, the smart
 * action reports a stopped server, and back leaves the free crop. Each test sets the config, opens
 * the editor on EditKit's photo or page and drives it by action labels.
 */
package com.xh.photoplus.ui

import android.net.Uri
import android.view.View
import android.widget.ViewAnimator
import androidx.recyclerview.widget.RecyclerView
import com.xh.photoplus.PPAction.PP_CLIP_ACTION
import com.xh.photoplus.PPAction.PP_RECOGNIZE_AUTO_ACTION
import com.xh.photoplus.PPAction.PP_RECOGNIZE_EDU_CUT_ACTION
import com.xh.photoplus.PPAction.PP_ROTATE_ACTION
import com.xh.photoplus.R
import com.xh.photoplus.ui.EditKit.action
import com.xh.photoplus.ui.EditKit.click
import com.xh.photoplus.ui.EditKit.isBlue
import com.xh.view.XHAlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
class PPImageEditActivity4Test {

    @Test
    fun completeOpensFramingScreen4WithTheEditedPhoto() {
        EditKit.config(PP_ROTATE_ACTION, PP_RECOGNIZE_EDU_CUT_ACTION, version = 4)
        val a = EditKit.open(PPImageEditActivity4::class.java, EditKit.photo())
        // The question-cut action is left off this editor's bar: "完成" does it.
        assertEquals(1, a.findViewById<RecyclerView>(R.id.actionRv).adapter!!.itemCount)
        a.action("旋转").click()
        // The rotation settles before complete reads the image.
        EditKit.idle(2)
        a.findViewById<View>(R.id.completeTv).click()

        val next = shadowOf(a).nextStartedActivity
        assertEquals(PPRecognizeCutActivity4::class.java.name, next.component!!.className)
        // The forwarded Uri is a file Uri, so its path decodes directly.
        val photo = EditKit.decode(next.getParcelableExtra<Uri>("pp_image_uri")!!.path)
        // Turned a quarter counter-clockwise: 100×200, the blue right half now on top.
        assertEquals(100 to 200, photo.width to photo.height)
        // (50, 40) lies in the upper half of the 100x200 result.
        assertTrue(photo.getPixel(50, 40).isBlue())
        // Complete finishes this editor after starting the framing screen.
        assertTrue(a.isFinishing)
    }

    @Test
    fun autoSelectionShowsTheServiceError() = EditKit.withServer { server ->
        server.stop()
        EditKit.config(PP_RECOGNIZE_AUTO_ACTION, version = 4)
        val a = EditKit.open(PPImageEditActivity4::class.java, EditKit.page())
        a.action("智能框选").click()
        // The failed request shows a non-empty toast and leaves the smart action disabled.
        EditKit.waitFor { ShadowToast.shownToastCount() > 0 }
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
        assertTrue(!a.action("智能框选").isEnabled)
    }

    @Test
    fun backInTheFreeCropCancelsIt() {
        EditKit.config(PP_CLIP_ACTION, PP_ROTATE_ACTION, version = 4)
        val a = EditKit.open(PPImageEditActivity4::class.java, EditKit.photo())
        a.action("裁剪").click()
        val panel = a.findViewById<ViewAnimator>(R.id.editTopRootVa)
        assertEquals(1, panel.displayedChild)
        // Back in the crop panel returns to child 0 without finishing the editor and without
        // showing an XHAlertDialog.
        a.onBackPressed()
        assertEquals(0, panel.displayedChild)
        assertTrue(!a.isFinishing && ShadowAlertDialog.getLatestAlertDialog() !is XHAlertDialog)
    }
}
