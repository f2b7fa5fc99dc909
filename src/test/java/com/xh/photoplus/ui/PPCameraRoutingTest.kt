/*
 * Checks where the camera screen sends a shot under the clip action: versions 1, 2 and 4 to their
 * own editors, single-question auto-crop to the single-question editor, and multi-shot to a list
 * that is handed back at the end. camera initialises PhotoPlus, clears EditKit.calls and builds
 * the camera screen from the intent that a host's openCamera call started. shoot presses the
 * shutter, writes EditKit.photo's bytes to the camera's output Uri, delivers RESULT_OK and returns
 * the photo's path without the /pp_root prefix. Results are read from EditKit.calls, which
 * collects the listener's callbacks.
 */
package com.xh.photoplus.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.xh.photoplus.PPAction
import com.xh.photoplus.PPConfig
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.R
import com.xh.photoplus.bean.PPActionData
import com.xh.photoplus.bean.PPBitmapBinder
import com.xh.photoplus.ui.EditKit.click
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
import java.io.File

/** Where the camera screen hands a photo on; the platform camera is played by copying a photo into its output. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
class PPCameraRoutingTest {

    private fun camera(config: PPConfig): PPCameraActivity {
        PhotoPlus.init(EditKit.app)
        // Cleared here so each screen's checks see only callbacks made after it opened.
        EditKit.calls.clear()
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        PhotoPlus.openCamera(host, config)
        return Robolectric.buildActivity(PPCameraActivity::class.java, shadowOf(host).nextStartedActivity).setup().visible().get()
    }

    /**
     * isHideCameraMulti is the inverse of multi, so the shot list exists only when multi is true;
     * albumSelectNum 2 is the shot cap the multi test relies on.
     */
    private fun config(version: Int = 1, multi: Boolean = false, single: Boolean = false, enhance: Boolean = false) = PPConfig(
        listOf(PPActionData(PPAction.PP_CLIP_ACTION)), listener = EditKit.listener, usedVersion = version,
        isHideCameraMulti = !multi, isCameraXOnlySingleQuestion = single, isAutoCropEnhance = enhance, albumSelectNum = 2
    )

    /** Shutter, then the platform camera answers with the photo; the photo's path. */
    private fun shoot(a: PPCameraActivity): String {
        EditKit.idle()
        a.findViewById<View>(R.id.pp_camera_shutter).click()
        val started = shadowOf(a).nextStartedActivityForResult
        // The shutter's intent is also recorded as a plain started activity; popping it here makes
        // the caller's later nextStartedActivity read the screen's own next intent.
        shadowOf(a).nextStartedActivity
        val uri = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        EditKit.app.contentResolver.openOutputStream(uri)!!.use { it.write(EditKit.photo().readBytes()) }
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null)
        EditKit.idle()
        // Stripping the Uri's root gives the file path; the editors receive it back as
        // Uri.fromFile of that path.
        return uri.path!!.removePrefix("/pp_root")
    }

    @Test
    fun eachVersionOpensItsEditorAndAutoCropSingleQuestionTheSingleQuestionEditor() {
        // Each pair is a fresh camera screen; the shot goes on as a file Uri under pp_image_uri
        // and the camera finishes.
        for ((version, editor) in listOf(1 to PPImageEditActivity::class.java,
                2 to PPImageEditActivity2::class.java, 4 to PPImageEditActivity4::class.java)) {
            val a = camera(config(version))
            val path = shoot(a)
            val next = shadowOf(a).nextStartedActivity
            assertEquals(editor.name, next.component!!.className)
            assertEquals(Uri.fromFile(File(path)), next.getParcelableExtra<Uri>("pp_image_uri"))
            assertTrue(a.isFinishing)
        }
        // With the default version, single-question plus auto-crop enhancement goes to the
        // single-question editor, which gets a bitmap through a binder extra, 200 wide, instead of
        // a Uri.
        val a = camera(config(single = true, enhance = true))
        shoot(a)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(PPSingleQuestionImageEditActivity::class.java.name, next.component!!.className)
        assertEquals(200, (next.extras!!.getBinder("pp_bitmap_binder") as PPBitmapBinder).bitmap!!.width)
    }

    @Test
    fun multiShotListsEditsDeletesAndHandsBackTheShots() {
        val a = camera(config(multi = true))
        val first = shoot(a)
        val second = shoot(a)
        // albumSelectNum is 2: the shutter refuses a third shot.
        a.findViewById<View>(R.id.pp_camera_shutter).click()
        // The refused shutter starts nothing.
        assertNull(shadowOf(a).nextStartedActivity)
        val rv = a.findViewById<RecyclerView>(R.id.pp_camera_shots)
        assertEquals(View.VISIBLE, rv.visibility)
        // Rows follow shot order: row 1 is the second shot, as the edit intent's Uri confirms.
        val row = { i: Int -> rv.findViewHolderForAdapterPosition(i)!!.itemView }

        row(1).findViewById<View>(R.id.editImg).click()
        val edit = shadowOf(a).nextStartedActivityForResult
        assertEquals(PPImageEditActivity::class.java.name, edit.intent.component!!.className)
        // Editing from the list opens the version-1 editor for a result, marked by
        // pp_image_edit_for_result so its answer returns to this screen.
        assertTrue(edit.intent.getBooleanExtra("pp_image_edit_for_result", false))
        assertEquals(Uri.fromFile(File(second)), edit.intent.getParcelableExtra<Uri>("pp_image_uri"))
        val edited = EditKit.photo(100, 100).path
        // The editor answers with the new file in pp_image_path; that 100x100 file takes the
        // second shot's place in the list.
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, Intent().putExtra("pp_image_path", edited))
        EditKit.idle()

        // A cancelled edit keeps the shot.
        row(0).findViewById<View>(R.id.editImg).click()
        // Row 0 is edited and the edit cancelled, so the first shot stays, then it is deleted,
        // leaving only the edited second shot.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, Intent())
        row(0).findViewById<View>(R.id.deleteImg).click()
        a.findViewById<View>(R.id.pp_camera_done).click()
        // Done hands back through the album callback, not the cut one, with the single remaining
        // path.
        assertEquals(listOf("album" to listOf(edited)), EditKit.calls)
        assertTrue(first != edited && a.isFinishing)
        assertNull(PhotoPlus.ppConfig())
    }
}
