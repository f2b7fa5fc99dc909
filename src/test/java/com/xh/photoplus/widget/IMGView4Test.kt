/*
 * Drives IMGView4 through its public calls in a Robolectric activity with native graphics. show()
 * attaches a 200×100 red/blue bitmap to a 400×400 view. The touch helpers build MotionEvents by
 * hand, and the tests assert pixels of the drawn view or of saveBitmap() and getImageBitmap(). The
 * covered cases are fitting, pinch-zoom with homing, rotation, clip mode, doodling with undo,
 * black-and-white enhance reported through IMGViewEnhanceListener, and manual recognize boxes with
 * their copy, edit and delete buttons. PhotoPlus is initialised before each test, and idle() is
 * called after each action that may animate.
 */
package com.xh.photoplus.widget

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.xh.photoplus.PPConfig
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.bean.AnswerBean
import com.xh.photoplus.bean.PPRecognizeSelectBean4
import com.xh.photoplus.core.IMGImage4
import com.xh.photoplus.core.IMGMode
import com.xh.photoplus.core.IMGViewEnhanceListener
import com.zalnerex.xiaohai.TestPlatform
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
class IMGView4Test {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Each test starts with PhotoPlus initialised on the application.
        PhotoPlus.init(app)
    }

    /** A 200×100 picture, red on the left half and blue on the right, in a 400×400 view: fitted at scale 2. */
    private fun show(): IMGView4 {
        val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply {
            // clipRect limits the second drawColor to x 100..200, so only the right half turns
            // blue.
            Canvas(this).apply { drawColor(Color.RED); clipRect(100, 0, 200, 100); drawColor(Color.BLUE) }
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return IMGView4(activity).apply {
            setImageBitmap(bitmap)
            activity.setContentView(this, ViewGroup.LayoutParams(400, 400))
            // Layout and any fitting animation settle before the view is returned.
            idle()
        }
    }

    /**
     * Advances the main looper's clock by three seconds, running posted and delayed work that
     * falls due in that span.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    private fun View.screen(): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
            // Translating by the negative scroll offsets keeps the drawing in view coordinates
            // even when the view has scrolled.
            draw(Canvas(it).apply { translate(-scrollX.toFloat(), -scrollY.toFloat()) })
        }

    private fun View.touch(action: Int, x: Float, y: Float, x2: Float? = null) {
        // Uses one pointer unless x2 is given; both pointers share y, with pointer 0 at x and
        // pointer 1 at x2.
        val n = if (x2 == null) 1 else 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { this.x = if (it == 0) x else x2!!; this.y = y; pressure = 1f; size = 1f } }
        // Down time and event time are both now, and the 20 ms sleep after dispatch spaces
        // consecutive events apart in uptime.
        val now = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        SystemClock.sleep(20)
    }

    private fun View.drag(x0: Float, y0: Float, x1: Float, y1: Float) {
        touch(MotionEvent.ACTION_DOWN, x0, y0)
        // Ten equal MOVE steps; for example, a drag from 100 to 300 passes 120, 140 and so on up
        // to 300.
        for (i in 1..10) touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10)
        touch(MotionEvent.ACTION_UP, x1, y1)
    }

    private fun View.tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
    }

    @Test
    fun loadsAndFitsTheBitmap() {
        val screen = show().screen()
        // At scale 2 the picture fills 400×200, centred at y 100..300. So (10, 110) is in the red
        // half and (390, 290) in the blue half, while rows 90 and 310 fall outside the picture and
        // stay transparent.
        assertEquals(Color.RED, screen.getPixel(10, 110))
        assertEquals(Color.BLUE, screen.getPixel(390, 290))
        assertEquals(0, screen.getPixel(200, 90))
        assertEquals(0, screen.getPixel(200, 310))
    }

    @Test
    fun zoomsAndPansThenHomesBackInsideTheFrame() {
        val view = show()
        view.touch(MotionEvent.ACTION_DOWN, 120f, 200f)
        // The second finger goes down at x 280, with pointer index 1 encoded in the action. The
        // fingers then spread 20 px per step on each side, widening the gap from 160 px to 560 px.
        view.touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120f, 200f, 280f)
        for (i in 1..10) view.touch(MotionEvent.ACTION_MOVE, 120f - 20 * i, 200f, 280f + 20 * i)
        view.touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), -80f, 200f, 480f)
        view.touch(MotionEvent.ACTION_UP, -80f, 200f)
        idle()
        // Dragged far right: without homing the left of the view would show nothing.
        view.drag(-100f, 200f, 400f, 200f)
        idle()
        val screen = view.screen()
        // All four corners are painted and the left edge shows red, so the image was pulled back
        // to cover the view.
        for ((x, y) in listOf(1 to 1, 398 to 1, 1 to 398, 398 to 398)) assertTrue(screen.getPixel(x, y) != 0)
        assertEquals(Color.RED, screen.getPixel(1, 200))
    }

    @Test
    fun rotates() {
        val view = show()
        view.doRotateCW()
        idle()
        // One clockwise turn reads back as 90 degrees.
        assertEquals(90f, view.getIMGRotate())
        val saved = view.saveBitmap()
        // The saved bitmap is the rotated image at source resolution: 200×100 becomes 100×200,
        // with the red half now on top and the blue half at the bottom.
        assertEquals(100 to 200, saved.width to saved.height)
        assertEquals(Color.RED, saved.getPixel(50, 10))
        assertEquals(Color.BLUE, saved.getPixel(50, 190))
    }

    @Test
    fun cropsThroughTheClipWindow() {
        val view = show()
        view.setIMGMode(IMGMode.CLIP)
        idle()
        // The window is fitted to 360×180 at (20, 110); the image follows it at scale 1.8.
        view.drag(380f, 200f, 290f, 200f)
        // The drag moved the window's right edge from x 380 to 290. That is 90 view px, or 50
        // bitmap px at scale 1.8, so the clip keeps bitmap x 0..150.
        idle()
        assertTrue(view.doClip())
        val saved = view.saveBitmap()
        assertEquals(150 to 100, saved.width to saved.height)
        // Pixel x 140 of the 150-wide result lies in the original blue half.
        assertEquals(Color.BLUE, saved.getPixel(140, 50))
        view.setIMGMode(IMGMode.CLIP)
        idle()
        // Re-entering clip mode and then cancelling leaves the earlier clip in place, so the width
        // stays 150.
        view.cancelClip()
        assertEquals(150, view.saveBitmap().width)
    }

    @Test
    fun doodleShowsInTheSavedBitmap() {
        val view = show()
        var strokes = 0
        // The listener counts finished strokes, and one drag must report exactly one.
        view.setDoodlePathListener { strokes++ }
        view.setIMGMode(IMGMode.DOODLE)
        view.setPenColor(Color.GREEN)
        // At scale 2 with the picture starting at view y 100, this stroke covers bitmap x 50..150
        // along row 50.
        view.drag(100f, 200f, 300f, 200f)
        idle()
        assertEquals(1, strokes)
        val saved = view.saveBitmap()
        assertEquals(Color.GREEN, saved.getPixel(100, 50))
        assertEquals(Color.RED, saved.getPixel(20, 20))
        view.undoCurDoodle()
        // After undo, bitmap pixel (150, 50), which the stroke had covered, shows the blue picture
        // again.
        assertEquals(Color.BLUE, view.saveBitmap().getPixel(150, 50))
    }

    @Test
    fun enhancesToBlackAndWhite() {
        val view = show()
        val events = mutableListOf<String>()
        view.setEnhanceListener(object : IMGViewEnhanceListener {
            override fun onStart(max: Int) { events += "start $max" }
            override fun onProgress(current: Int, max: Int) {}
            override fun onEnd(success: Boolean, isEnhance: Boolean, isEraser: Boolean) { events += "end $success $isEnhance $isEraser" }
        })
        view.updateEnhance(true)
        // The callbacks arrive asynchronously, so the loop drains the main looper for up to ten
        // seconds until both start and end have been recorded.
        val deadline = System.currentTimeMillis() + 10_000
        while (events.size < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Start reports a maximum of 100; end reports success with the enhance flag set and the
        // eraser flag clear.
        assertEquals(listOf("start 100", "end true true false"), events)
        // Red is lighter than its column's average, blue darker than the 0.5 floor.
        assertEquals(Color.WHITE to Color.BLACK, view.getImageBitmap().let { it.getPixel(50, 50) to it.getPixel(150, 50) })
        // Turning enhance off restores the original colours in getImageBitmap().
        view.updateEnhance(false)
        assertEquals(Color.RED, view.getImageBitmap().getPixel(50, 50))
    }

    @Test
    fun editsBoxesInClipManual() {
        val view = show()
        val numbers = mutableListOf<ArrayList<Int>>()
        // Three callbacks. The first completes at once. The second records the numbers list it is
        // given and answers with the bean renumbered 3 with text B. The third hands the bean back
        // unchanged.
        view.setImageListener(
            { _, done -> done() },
            { bean, list, change -> numbers += list; change(bean.copy(number = 3, text = "B")) },
            { bean, done -> done(bean) }
        )
        view.reset2ClipManual()
        // One existing box A, numbered 1 and given in bitmap pixels. Manual recognize is then
        // switched on, so the next drag, from view (250, 180) to (350, 280), draws box 2.
        view.setRecognizeList2(3, listOf(AnswerBean(listOf(20, 10, 120, 60), 1, "A")))
        view.onRecognizeManual(true)
        // The frame is shrunk by 8px a side: (16, 108, 384, 292), scale 1.84.
        view.drag(250f, 180f, 350f, 280f)
        view.tap(263f, 160f) // copy button of the new box; the copy sits 10px right and down
        view.tap(308f, 170f) // edit button of the copy
        // The copy's edit callback ran once and was given the numbers already in use, 1 and 2.
        assertEquals(listOf(arrayListOf(1, 2)), numbers)
        // px turns a view coordinate into bitmap pixels for a frame offset o; for example, (250 −
        // 16) / 1.84 ≈ 127.
        val px = { v: Float, o: Float -> ((v - o) / 1.84f).roundToInt() }
        val drawn = listOf(px(250f, 16f), px(180f, 108f), px(350f, 16f), px(280f, 108f))
        // The copy's box is the drawn box moved 10 view px right and down, converted the same way.
        val copied = listOf(px(260f, 16f), px(190f, 108f), px(360f, 16f), px(290f, 108f))
        assertEquals(
            listOf(Triple(1, "A", listOf(20, 10, 120, 60)), Triple(2, null, drawn), Triple(3, "B", copied)),
            view.getRecognizeResultList2().map { Triple(it.num, it.text, it.bbox) }
        )
        // Deleting the copy leaves boxes 1 and 2.
        view.tap(343f, 170f) // delete button of the copy
        assertEquals(listOf(1, 2), view.getRecognizeResultList2().map { it.num })
    }

    @Test
    fun longPressMovesABoxWithinTheFrameAndATinyNewBoxIsRefused() {
        val view = show()
        view.reset2ClipManual()
        view.setRecognizeList2(1, listOf(AnswerBean(listOf(20, 10, 120, 60), 1, "A")))
        // Presses inside box A, holds past the long-press delay, then slides 200 px left, much
        // farther than the box's distance from the frame's left edge.
        view.touch(MotionEvent.ACTION_DOWN, 140f, 170f)
        // The real sleep plus 300 ms of looper time let the long-press timeout pass before any
        // move arrives.
        Thread.sleep(250)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        for (i in 1..10) view.touch(MotionEvent.ACTION_MOVE, 140f - 20 * i, 170f)
        view.touch(MotionEvent.ACTION_UP, -60f, 170f)
        // The box stops at x 0 and keeps its 100 px width and its vertical place.
        assertEquals(listOf(0, 10, 100, 60), view.getRecognizeResultList2().single().bbox)
        view.onRecognizeManual(true)
        view.drag(300f, 250f, 320f, 270f)
        // A drag of only 20×20 view px is refused with this toast, and no box is added.
        assertEquals("框选区域过小，请重新框选", ShadowToast.getTextOfLatestToast())
        assertEquals(1, view.getRecognizeResultList2().size)
    }

    @Test
    fun clipAreaAndPlainBoxesAreInBitmapPixels() {
        val view = show()
        // setClipArea takes bitmap pixels, so clipping to (20, 10, 120, 60) saves a 100×50 bitmap.
        view.setClipArea(RectF(20f, 10f, 120f, 60f))
        view.setIMGMode(IMGMode.CLIP)
        idle()
        assertTrue(view.doClip())
        assertEquals(100 to 50, view.saveBitmap().let { it.width to it.height })
        // The config with isRecognizeAutoSelected is set only while setRecognizeList runs and is
        // then released; the box reads back as selected.
        PhotoPlus.config = PPConfig(emptyList(), isRecognizeAutoSelected = true)
        view.reset2ClipManual()
        view.setRecognizeList(listOf(RectF(20f, 10f, 120f, 60f)))
        PhotoPlus.releaseConfig()
        val (rect, selected) = view.getRecognizeResultList().single()
        assertEquals(listOf(20, 10, 120, 60), listOf(rect.left, rect.top, rect.right, rect.bottom).map { it.roundToInt() })
        assertTrue(selected)
    }

    @Test
    fun addingABoxLeavesTheEditedBoxWhereItWas() {
        // Works on IMGImage4 directly, without a view: adding a second frame must leave the first
        // frame's handPoints unchanged.
        val image = IMGImage4()
        image.addClipManualSrcFrame(PPRecognizeSelectBean4("1", RectF(), RectF(10f, 10f, 50f, 50f)))
        image.addClipManualSrcFrame(PPRecognizeSelectBean4("2", RectF(), RectF(100f, 100f, 150f, 150f)))
        assertEquals(listOf(RectF(10f, 10f, 50f, 50f), RectF(100f, 100f, 150f, 150f)), image.getExistClipList().map { it.handPoints })
    }

    @Test
    fun anEnhanceStartedBeforeTheEraserIsCachedAsEnhanceOnly() {
        val view = show()
        val events = mutableListOf<String>()
        view.setEnhanceListener(object : IMGViewEnhanceListener {
            override fun onStart(max: Int) { events += "start" }
            override fun onProgress(current: Int, max: Int) {}
            override fun onEnd(success: Boolean, isEnhance: Boolean, isEraser: Boolean) { events += "end" }
        })
        // The eraser is switched on while enhance is still running; the finished result is cached
        // under enhance alone.
        view.updateEnhance(true)
        view.updateEraser(true)
        TestPlatform.waitFor { events.size >= 2 }
        // Eraser off again: the enhanced picture is taken from the cache, no second request.
        view.updateEraser(false)
        assertEquals(listOf("start", "end"), events)
        // The picture shown is the enhanced one: the red pixel at (50, 50) is now white.
        assertEquals(Color.WHITE, view.getImageBitmap().getPixel(50, 50))
    }
}
