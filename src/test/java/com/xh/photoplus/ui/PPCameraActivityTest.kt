/*
 * Drives the camera screen configured for the question-cut action, with CutTestKit.shoot playing
 * the platform camera, and checks where each shot goes. A host activity calls
 * PhotoPlus.openCamera, and the intent it starts builds the camera screen, so PhotoPlus.init must
 * run first in setUp. Cut results reach the test only through the listener's
 * onRecognizeCutComplete, which appends to results; the other two callbacks do nothing. The three
 * tests cover a single-question shot forwarded to the cut screen, a cancelled camera, and
 * composition mode, which collects a title shot and content shots.
 */
package com.xh.photoplus.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.xh.photoplus.PPAction
import com.xh.photoplus.PPConfig
import com.xh.photoplus.PPListener
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.R
import com.xh.photoplus.bean.PPActionData
import com.xh.photoplus.helper.RectOverlapHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The camera screen with the platform camera played by the test: a photo of dark marks on white, 960 wide. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
class PPCameraActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * One entry per onRecognizeCutComplete call, as (paths, extra); composition expects exactly
     * one entry holding every shot.
     */
    private val results = mutableListOf<Pair<List<String>, Any?>>()
    private val listener = object : PPListener {
        override fun onComplete(localPath: String?, extra: Any?) {}
        override fun onRecognizeCutComplete(cutList: MutableList<String>, extra: Any?) { results += cutList to extra }
        override fun onAlbumComplete(paths: MutableList<String>?, extra: Any?) {}
    }

    /**
     * Runs before every test, because open calls PhotoPlus.openCamera, which needs the library
     * initialised with the application.
     */
    @Before
    fun setUp() = PhotoPlus.init(app)

    private fun open(config: PPConfig): PPCameraActivity {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        PhotoPlus.openCamera(host, config)
        // openCamera only starts an intent from the host; that intent is what builds the camera
        // screen under test.
        val intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(PPCameraActivity::class.java, intent).setup().visible().get()
    }

    private fun config(single: Boolean = false, composition: Boolean = false) = PPConfig(
        listOf(PPActionData(PPAction.PP_RECOGNIZE_EDU_CUT_ACTION)), listener = listener,
        isCameraXOnlySingleQuestion = single, compositionModel = composition
    )

    /**
     * RESULT_OK answers with a 960x1280 photo carrying one dark mark; any other result answers
     * with no photo, which CutTestKit.shoot delivers as RESULT_CANCELED.
     */
    private fun shoot(activity: PPCameraActivity, result: Int = Activity.RESULT_OK) = CutTestKit.shoot(
        activity, if (result == Activity.RESULT_OK) CutTestKit.photo(960, 1280, Rect(200, 500, 700, 700)) else null
    )

    @Test
    fun singleQuestionPhotoOpensScreen5WithTheFrameInPhotoPixels() {
        val activity = open(config(single = true))
        val path = shoot(activity)
        val next: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(PPRecognizeCutActivity5::class.java.name, next.component!!.className)
        assertEquals(Uri.fromFile(java.io.File(path)), next.getParcelableExtra<Uri>("pp_image_uri"))
        // the 480-wide screen shows the 960-wide photo at half size: the frame (40dp margins, 240dp high) doubles
        val frame = activity.findViewById<View>(R.id.pp_camera_frame)
        val rect = next.getParcelableExtra<RectOverlapHelper.ParcelableRectF>("pp_rectf")!!
        // Worked numbers: the screen is 480 px wide (480dp at mdpi) and the photo 960, so the
        // scale is 2; left 40*2 = 80, right (480-40)*2 = 880, height 240*2 = 480 below twice the
        // frame's top.
        assertEquals(RectOverlapHelper.ParcelableRectF(80f, frame.top * 2f, 880f, frame.top * 2f + 480f), rect)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancelledCameraLeavesTheScreenAndKeepsTheConfig() {
        val config = config(single = true)
        val activity = open(config)
        shoot(activity, Activity.RESULT_CANCELED)
        // A cancel starts nothing and finishes the screen, yet PhotoPlus still holds the very same
        // config object.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.isFinishing)
        assertSame(config, PhotoPlus.ppConfig())
    }

    @Test
    fun compositionHandsBackTitleThenContents() {
        val activity = open(config(single = true, composition = true))
        val done = activity.findViewById<View>(R.id.pp_camera_done)
        // The done button starts hidden in composition mode.
        assertEquals(View.GONE, done.visibility)
        val title = shoot(activity)
        val contents = listOf(shoot(activity), shoot(activity))
        assertEquals(View.VISIBLE, done.visibility)
        // Composition shots are collected on this screen, not forwarded to another one.
        assertNull(shadowOf(activity).nextStartedActivity)
        done.performClick()
        // The first shot is the title and the next two the contents: the listener gets all three
        // paths in shot order, and the extra maps COMPOSITION_TITLE and COMPOSITION_CONTENT to
        // those lists.
        assertEquals(listOf(listOf(title) + contents to hashMapOf("COMPOSITION_TITLE" to listOf(title), "COMPOSITION_CONTENT" to contents)), results)
        // Unlike the cancel case, handing back makes PhotoPlus drop its config.
        assertNull(PhotoPlus.ppConfig())
        assertTrue(activity.isFinishing)
    }
}
