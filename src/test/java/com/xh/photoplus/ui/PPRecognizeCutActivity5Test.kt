/*
 * Runs PPRecognizeCutActivity5 the way the camera launches it. open() starts PPCameraActivity
 * through PhotoPlus.openCamera with a single-question config and shoots a given bitmap through
 * CutTestKit.shoot. It then builds the framing screen from the intent the camera starts,
 * optionally without the "pp_rectf" frame extra, and waits until the view holds a box. done()
 * presses complete, waits for the single PPListener callback and returns each crop's width and
 * height. Tests cover the detected box, a frame reaching past the photo, the no-frame fallback,
 * what the view draws, and rotation.
 */
package com.xh.photoplus.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.xh.photoplus.PPAction
import com.xh.photoplus.PPConfig
import com.xh.photoplus.PPListener
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.R
import com.xh.photoplus.bean.PPActionData
import com.xh.photoplus.ui.CutTestKit.answerDialog
import com.xh.photoplus.ui.CutTestKit.asShown
import com.xh.photoplus.ui.CutTestKit.drag
import com.xh.photoplus.ui.CutTestKit.wordShows
import com.xh.photoplus.ui.CutTestKit.idle
import com.xh.photoplus.widget.IMGView5
import com.zalnerex.xiaohai.TestPlatform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

/**
 * Framing screen 5 as the camera opens it: the 480-wide camera screen frames photo pixels x 80..880, y 504..984
 * (its 240dp frame centred below the action bar, doubled for a 960-wide photo); the on-device detector stand-in finds the dark mark.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
class PPRecognizeCutActivity5Test {

    private val host by lazy { Robolectric.buildActivity(AppCompatActivity::class.java).setup().get() }
    /**
     * One entry per onRecognizeCutComplete callback; done() expects exactly one.
     */
    private val results = mutableListOf<List<String>>()
    private val listener = object : PPListener {
        override fun onComplete(localPath: String?, extra: Any?) {}
        override fun onRecognizeCutComplete(cutList: MutableList<String>, extra: Any?) { results += cutList.toList() }
        override fun onAlbumComplete(paths: MutableList<String>?, extra: Any?) {}
    }

    @Before
    fun setUp() = PhotoPlus.init(RuntimeEnvironment.getApplication())

    private fun open(photo: Bitmap, frame: Boolean = true): PPRecognizeCutActivity5 {
        // isCameraXOnlySingleQuestion is what routes the camera's shot to this single-question
        // framing screen.
        val config = PPConfig(listOf(PPActionData(PPAction.PP_RECOGNIZE_EDU_CUT_ACTION)), listener = listener, isCameraXOnlySingleQuestion = true)
        PhotoPlus.openCamera(host, config)
        val camera = Robolectric.buildActivity(PPCameraActivity::class.java, shadowOf(host).nextStartedActivity).setup().visible().get()
        CutTestKit.shoot(camera, photo)
        // Dropping the frame extra makes the screen choose its target without a camera frame.
        val intent = shadowOf(camera).nextStartedActivity.apply { if (!frame) removeExtra("pp_rectf") }
        return Robolectric.buildActivity(PPRecognizeCutActivity5::class.java, intent).setup().visible().get()
            .also { TestPlatform.waitFor { it.view.getRecognizeList().isNotEmpty() } }
    }

    private val PPRecognizeCutActivity5.view get() = findViewById<IMGView5>(R.id.editIMG)

    private fun PPRecognizeCutActivity5.done(): List<Pair<Int, Int>> {
        findViewById<View>(R.id.completeTv).performClick()
        TestPlatform.waitFor { results.isNotEmpty() }
        // Decodes every returned crop file only to read its size.
        return results.single().map { BitmapFactory.decodeFile(it).let { b -> b.width to b.height } }
    }

    @Test
    fun keepsTheDetectedBoxInTheFrameAndHandsBackItsCrop() {
        val a = open(CutTestKit.photo(960, 1280, Rect(300, 600, 700, 800)))
        // The mark Rect(300, 600, 700, 800) lies inside the frame (x 80..880, y 504..984), so the
        // detected box is exactly the mark.
        assertEquals(listOf(300, 600, 700, 800), a.view.getRecognizeResultList2().single().bbox)
        // 400 × 200 is 700 − 300 by 800 − 600.
        assertEquals(listOf(400 to 200), a.done())
        assertNull(PhotoPlus.ppConfig())
        assertTrue(a.isFinishing)
    }

    @Test
    fun aFrameOverNothingDetectedPastThePhotoEdgeIsCroppedToThePartInside() {
        // The 960×900 photo's only mark sits at y 100..300, above the frame, and the frame's
        // bottom (984) is past the photo's 900 px height.
        val a = open(CutTestKit.photo(960, 900, Rect(100, 100, 300, 300)))
        // The box reported is the whole frame, unclipped.
        assertEquals(listOf(80, 504, 880, 984), a.view.getRecognizeResultList2().single().bbox)
        // The crop is cut to the part inside the photo: 880 − 80 = 800 wide and 900 − 504 = 396
        // high.
        assertEquals(listOf(800 to 396), a.done())
    }

    @Test
    fun withoutAFrameTheMiddleThirdIsTheTarget() {
        // Without a frame the middle third of the 1280 px height (about 427..853) is searched, and
        // the mark at y 600..800 lies inside it.
        val a = open(CutTestKit.photo(960, 1280, Rect(300, 600, 700, 800)), frame = false)
        assertEquals(listOf(300, 600, 700, 800), a.view.getRecognizeResultList2().single().bbox)
    }

    @Test
    fun theWindowShowsThePhotoTheBoxAndTheBarsWords() {
        val a = open(CutTestKit.photo(960, 1280, Rect(300, 600, 700, 800)))
        val w = a.view.width
        // px is the view's drawn pixels in row-major order, w per row.
        val px = a.view.asShown()
        // The box's white outline around the black mark, on the shaded photo (lighter than the screen).
        val white = px.indices.filter { px[it] == Color.WHITE }
        assertTrue(white.isNotEmpty())
        // x is the mean column of all white outline pixels, roughly the box's horizontal centre.
        val x = white.sumOf { it % w } / white.size
        val (top, bottom) = white.minOf { it / w } to white.maxOf { it / w }
        // Halfway between the outline's top and bottom rows at that column lies the black mark.
        assertEquals(Color.BLACK, px[(top + bottom) / 2 * w + x])
        // Twenty rows above the outline the photo is shaded, yet still lighter than the screen
        // background colour.
        assertTrue(Color.red(px[(top - 20) * w + x]) > Color.red(a.getColor(R.color.pp_camera_bg)))
        assertTrue(a.findViewById<TextView>(R.id.rotateActionTv).wordShows())
    }

    @Test
    fun rotatingAsksClearsTheBoxesAndABoxDrawnOnTheTurnedPhotoIsCutAsDrawn() {
        // A second, smaller mark at x 100..300, y 100..200 gives the turned photo something to
        // frame by hand.
        val a = open(CutTestKit.photo(960, 1280, Rect(300, 600, 700, 800), Rect(100, 100, 300, 200)))
        a.findViewById<View>(R.id.rotateActionTv).performClick()
        // Rotating only happens once this prompt is confirmed, and it empties the box list.
        answerDialog("旋转将清除所有选区，是否继续选择旋转？")
        idle()
        val v = a.view
        assertTrue(v.getRecognizeList().isEmpty())
        // The turned photo (1280×960, the small mark at x 100..200, y 660..860) fits the view, centred;
        // a box 30 px round that mark is drawn.
        val s = minOf(v.width / 1280f, v.height / 960f)
        // Maps photo pixels to view points about the view's centre. With the example scale, photo
        // (70, 630) lands at (26.25, 376.25).
        fun at(x: Int, y: Int) = v.width / 2f + (x - 640) * s to v.height / 2f + (y - 480) * s
        a.findViewById<View>(R.id.btn_add_a_clip).performClick()
        val (x0, y0) = at(70, 630)
        val (x1, y1) = at(230, 890)
        v.drag(x0, y0, x1, y1)
        // The drawn box comes back in photo pixels within 3 px, the slack for float mapping and
        // rounding.
        v.getRecognizeResultList2().single().bbox.zip(listOf(70, 630, 230, 890)).forEach { (b, e) -> assertEquals(e.toFloat(), b.toFloat(), 3f) }
        val (w, h) = a.done().single()
        // Expected crop about 230 − 70 = 160 by 890 − 630 = 260.
        assertTrue(abs(w - 160) <= 3 && abs(h - 260) <= 3)
        val cut = BitmapFactory.decodeFile(results.single().single())
        // Crop (15, 130) is photo (85, 760), left of the mark, so it is light. Crop (80, 130) is
        // photo (150, 760), inside the mark. Crop (80, 245) is photo (150, 875), below the mark's
        // bottom at 860.
        assertTrue(Color.red(cut.getPixel(15, 130)) > 200 && Color.red(cut.getPixel(80, 130)) < 60 && Color.red(cut.getPixel(80, 245)) > 200)
    }
}
