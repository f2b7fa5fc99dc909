/*
 * Drives PPRecognizeCutActivity4 under Robolectric on a saved 400×300 photo with one dark mark. It
 * checks recognized and hand-drawn boxes, the copy, edit and delete dialogs, retrying after a
 * failed recognition, completing with no boxes, earlier boxes and retake. Every test enters
 * through open(), which sets PhotoPlus.config, launches the screen from the intent the host
 * started, and then either waits for recognition or just idles. done() presses complete and waits
 * for a result, a toast or finishing. at() turns photo pixels into screen points by scaling from
 * the first recognized box, so it needs recognition to have produced a box. A local server runs
 * around each test.
 */
package com.xh.photoplus.ui

import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.xh.photoplus.PPAction
import com.xh.photoplus.PPConfig
import com.xh.photoplus.PPListener
import com.xh.photoplus.PPListener2
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.R
import com.xh.photoplus.bean.PPActionData
import com.xh.photoplus.bean.RecognizeCutBean
import com.xh.photoplus.ui.CutTestKit.answerDialog
import com.xh.photoplus.ui.CutTestKit.drag
import com.xh.photoplus.ui.CutTestKit.wordShows
import com.xh.photoplus.ui.CutTestKit.idle
import com.xh.photoplus.ui.CutTestKit.tap
import com.xh.photoplus.widget.EditSelectAreaInfoDialog
import com.xh.photoplus.widget.DeleteAnswerDialog
import com.xh.photoplus.widget.IMGView4
import com.zalnerex.stub.server.XhStubServer
import com.zalnerex.xiaohai.TestPlatform
import org.junit.After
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import kotlin.math.abs
import kotlin.math.roundToInt

/** Framing screen 4 on a 400×300 photo with one dark mark, the server stand-in recognizing it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
class PPRecognizeCutActivity4Test {

    /**
     * Replaced in the retry test by a freshly started server, so tearDown stops whichever server
     * is current at the end.
     */
    private lateinit var server: XhStubServer
    /**
     * Lazy, so the host is built on first use, which is after setUp has run PhotoPlus.init.
     */
    private val host by lazy { Robolectric.buildActivity(AppCompatActivity::class.java).setup().get() }
    /**
     * One entry per onRecognizeCutComplete2 call, holding path, URL and boxes; tests read it with
     * single(), so exactly one call is expected.
     */
    private val results = mutableListOf<Triple<String, String, List<RecognizeCutBean>>>()
    private val listener = object : PPListener2 {
        override fun onRecognizeCutComplete2(imgPath: String, imageUrl: String, maskResultData: MutableList<RecognizeCutBean>) {
            // toList keeps the boxes as they were at the callback, whatever the activity later
            // does to its own list.
            results += Triple(imgPath, imageUrl, maskResultData.toList())
        }
        override fun onComplete(localPath: String?, extra: Any?) {}
        override fun onRecognizeCutComplete(cutList: MutableList<String>, extra: Any?) {}
        override fun onAlbumComplete(paths: MutableList<String>?, extra: Any?) {}
    }
    /**
     * Left, top, right, bottom of the dark mark: the same Rect(100, 60, 300, 180) that open()
     * paints into the photo, in the order bbox uses.
     */
    private val mark = listOf(100, 60, 300, 180)

    @Before
    fun setUp() {
        PhotoPlus.init(RuntimeEnvironment.getApplication())
        // tearDown clears the xh.server property, the server address setting also set directly in
        // TextInUtilTest.
        server = CutTestKit.startServer()
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("xh.server")
    }

    /**
     * With recognize false the action list is empty, so no recognition runs and there is nothing
     * to wait for. wait only applies when recognizing with no earlier boxes; every other case just
     * idles. auto maps to isRecognizeAutoSelected.
     */
    private fun open(earlier: List<RecognizeCutBean>? = null, recognize: Boolean = true, wait: Boolean = true, l: PPListener = listener, auto: Boolean = false): PPRecognizeCutActivity4 {
        PhotoPlus.config = PPConfig(
            if (recognize) listOf(PPActionData(PPAction.PP_RECOGNIZE_EDU_CUT_ACTION)) else emptyList(), listener = l, extra = 4,
            isRecognizeAutoSelected = auto
        )
        // The screen's static open() only starts an intent from the host; the activity itself is
        // built on the next line from that intent.
        PPRecognizeCutActivity4.open(host, CutTestKit.save(CutTestKit.photo(400, 300, Rect(100, 60, 300, 180))), earlier)
        return Robolectric.buildActivity(PPRecognizeCutActivity4::class.java, shadowOf(host).nextStartedActivity).setup().visible().get()
            .also { if (wait && recognize && earlier == null) TestPlatform.waitFor { it.view.recognizeList.isNotEmpty() } else idle() }
    }

    private val PPRecognizeCutActivity4.view get() = findViewById<IMGView4>(R.id.editIMG)

    /** Screen position of a photo pixel, measured on the first box on screen, which covers the mark. */
    private fun IMGView4.at(x: Int, y: Int): Pair<Float, Float> {
        // Relies on recognition having put the box over the mark first in recognizeList.
        val box = recognizeList.first().handPoints
        // The mark is 200 photo pixels wide, so s is screen pixels per photo pixel. Example: a box
        // 300 px wide gives s = 1.5, so photo (20, 200) maps to (left − 120, top + 210).
        val s = box.width() / 200
        return box.left + (x - 100) * s to box.top + (y - 60) * s
    }

    /**
     * Waits on any of three outcomes, so the same helper serves both a successful completion and
     * the empty-completion toast.
     */
    private fun PPRecognizeCutActivity4.done() {
        findViewById<View>(R.id.completeTv).performClick()
        TestPlatform.waitFor { results.isNotEmpty() || ShadowToast.shownToastCount() > 0 || isFinishing }
    }

    @Test
    fun smartBoxAndAHandDrawnBoxGoBackInPhotoPixels() {
        val a = open()
        // The recognized box comes back numbered 1 with empty text and the mark's photo
        // coordinates.
        assertEquals(listOf(RecognizeCutBean(1, "", mark)), a.view.getRecognizeResultList2())
        // Puts the view into drawing mode; without it the drag would not create a box.
        a.findViewById<View>(R.id.btn_add_a_clip).performClick()
        val (x0, y0) = a.view.at(20, 200)
        val (x1, y1) = a.view.at(120, 290)
        a.view.drag(x0, y0, x1, y1)
        a.done()
        val (path, url, boxes) = results.single()
        // The photo is local, so the returned image URL is empty and the path is a file at the
        // photo's full 400×300 size.
        assertEquals("", url)
        assertEquals(400 to 300, BitmapFactory.decodeFile(path).let { it.width to it.height })
        // The drawn box is returned in photo pixels, rounded back from the screen points made by
        // at(), and numbered after the recognized one.
        assertEquals(listOf(mark, listOf(20, 200, 120, 290)), boxes.map { it.bbox })
        assertEquals(listOf(1, 2), boxes.map { it.num })
        // Completing clears the global config.
        assertNull(PhotoPlus.ppConfig())
        assertTrue(a.isFinishing)
    }

    private val cuts = mutableListOf<String>()
    private val plain = object : PPListener {
        override fun onComplete(localPath: String?, extra: Any?) {}
        override fun onRecognizeCutComplete(cutList: MutableList<String>, extra: Any?) { cuts += cutList }
        override fun onAlbumComplete(paths: MutableList<String>?, extra: Any?) {}
    }

    @Test
    fun aPlainListenerGetsACropOfEachSelectedBox() {
        // A listener without onRecognizeCutComplete2 receives cropped image files instead of
        // boxes.
        val a = open(l = plain)
        a.findViewById<View>(R.id.btn_add_a_clip).performClick()
        val (x0, y0) = a.view.at(50, 30)
        val (x1, y1) = a.view.at(150, 90)
        a.view.drag(x0, y0, x1, y1)
        a.findViewById<View>(R.id.completeTv).performClick()
        TestPlatform.waitFor { cuts.isNotEmpty() }
        // Only the drawn box is selected; the smart box over the mark is not.
        val cut = BitmapFactory.decodeFile(cuts.single())
        // Expected size (150 − 50) × (90 − 30) = 100 × 60, with 1 px of slack for screen-to-photo
        // rounding.
        assertTrue(abs(cut.width - 100) <= 1 && abs(cut.height - 60) <= 1)
        // Crop pixel (25, 15) is photo (75, 45), outside the mark, so it is light. Crop pixel (75,
        // 45) is photo (125, 75), inside the mark, so it is dark.
        assertTrue(Color.red(cut.getPixel(25, 15)) > 200 && Color.red(cut.getPixel(75, 45)) < 60)
        assertTrue(a.isFinishing)
    }

    @Test
    fun recognizedBoxesStartSelectedWhenTheCallerAsksIt() {
        // With auto set, the recognized box starts selected, so completing straight away crops it.
        open(l = plain, auto = true).findViewById<View>(R.id.completeTv).performClick()
        TestPlatform.waitFor { cuts.isNotEmpty() }
        val cut = BitmapFactory.decodeFile(cuts.single())
        // 200 × 120 is exactly the mark (300 − 100 by 180 − 60). Crop pixel (100, 60) is photo
        // (200, 120), the mark's centre.
        assertEquals(200 to 120, cut.width to cut.height)
        assertTrue(Color.red(cut.getPixel(100, 60)) < 60)
    }

    /** Long-presses a box (it becomes the edited one), then taps one of its buttons above its right end: 87 copy, 52 edit, 17 delete. */
    private fun IMGView4.press(box: RectF, button: Int) {
        tap(box.left + 5, box.top + 5, 300)
        // Button offsets count leftward from the box's right edge, on a row 20 px above its top.
        tap(box.right - button, box.top - 20)
    }

    private fun PPRecognizeCutActivity4.edit(number: Int?, text: String) {
        // number picks adapter position number − 1 in the number list; null leaves the number as
        // it was and changes only the text.
        val edit = supportFragmentManager.findFragmentByTag("EditSelectAreaInfoDialog") as EditSelectAreaInfoDialog
        number?.let { edit.mRootView.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(it - 1)!!.itemView.performClick() }
        edit.mRootView.findViewById<EditText>(R.id.et_text).setText(text)
        edit.mRootView.findViewById<View>(R.id.btn_confirm).performClick()
        idle()
    }

    @Test
    fun copyEditAndDeleteThroughTheDialogs() {
        val a = open()
        // A copy of the box, so the positions below stay fixed even if the view changes its own
        // rect.
        val box = RectF(a.view.recognizeList.first().handPoints)
        a.view.press(box, 87)
        answerDialog("复制当前框选内容")
        // Confirming the copy prompt adds a second box.
        assertEquals(2, a.view.recognizeList.size)
        // Taps the copy's edit button. The copy sits 10 screen px right of and below the original,
        // which is why the delete below (back on the original's rect) removes the original and
        // leaves the copy.
        a.view.tap(box.right + 10 - 52, box.top + 10 - 20)
        // Renumbers the copy to 4 and sets its text.
        a.edit(4, "第四题")
        a.view.press(box, 17)
        (a.supportFragmentManager.findFragmentByTag("DeleteAnswerDialog") as DeleteAnswerDialog)
            .mRootView.findViewById<View>(R.id.btn_confirm).performClick()
        idle()
        a.done()
        // The copy's 10 screen px shift converted to photo pixels (10 × 200 / box width). Example:
        // for a 300 px box each coordinate gains 6.67, giving 107, 67, 307, 187 after rounding.
        val moved = mark.map { (it + 10 * 200 / box.width()).roundToInt() }
        assertEquals(listOf(RecognizeCutBean(4, "第四题", moved)), results.single().third)
    }

    @Test
    fun aFailedRecognitionShowsItsErrorAndRetries() {
        // Stopping the server before opening makes the first recognition request fail.
        server.stop()
        val a = open(wait = false)
        TestPlatform.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.startsWith("框题请求失败") } == true }
        // A new server must be up before the dialog's positive button retries the request.
        server = CutTestKit.startServer()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestPlatform.waitFor { a.view.recognizeList.isNotEmpty() }
        assertEquals(mark, a.view.getRecognizeResultList2().single().bbox)
    }

    @Test
    fun doneWithoutBoxesAsksForAQuestion() {
        // No recognition, so there are no boxes. Completing shows a toast, hands nothing back and
        // leaves the screen open.
        val a = open(recognize = false)
        a.done()
        assertEquals("请添加题目", ShadowToast.getTextOfLatestToast())
        assertTrue(results.isEmpty() && !a.isFinishing)
    }

    @Test
    fun earlierBoxesAreShownWithoutRecognitionAndAChangeIsConfirmed() {
        // Earlier boxes are shown as given and recognition is skipped. The auto-select button
        // stays enabled with its words shown.
        val earlier = listOf(RecognizeCutBean(1, "A", mark))
        val a = open(earlier)
        assertEquals(earlier, a.view.getRecognizeResultList2())
        assertTrue(a.findViewById<TextView>(R.id.tv_auto_select_area).run { isEnabled && wordShows() })
        a.view.press(RectF(a.view.recognizeList.first().handPoints), 52)
        a.edit(null, "B")
        // Completing after a change asks for confirmation first; the result is only handed back
        // once that dialog is answered.
        a.findViewById<View>(R.id.completeTv).performClick()
        answerDialog("回答结果有变动，是否替换")
        assertEquals(listOf(RecognizeCutBean(1, "B", mark)), results.single().third)
    }

    @Test
    fun retakeOpensTheCameraWithTheSameConfig() {
        val a = open(recognize = false)
        // Kept so the camera started by retake can be checked to use the very same config object.
        val config = PhotoPlus.ppConfig()
        a.findViewById<View>(R.id.reOpenCameraTv).performClick()
        answerDialog("重拍将清除之前所有编辑内容，是否继续选择重拍？")
        assertEquals(PPCameraActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertSame(config, PhotoPlus.ppConfig())
        assertTrue(a.isFinishing)
    }
}
