/*
 * Robolectric tests that render the two speech widgets. WaveformView is checked through the rows
 * its blue wave fills in a real bitmap, and AudioLumpView through the texts and rectangles it
 * draws and the listener calls its touch handling makes. NATIVE graphics mode gives the bitmaps
 * real pixels for getPixel.
 */
package com.baidu.aip.asrwakeup3.uiasr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.baidu.aip.asrwakeup3.uiasr.setting.WaveformView
import com.baidu.aip.asrwakeup3.uiasr.widget.AudioLumpView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpeechViewsTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Starts from a white bitmap so only wave pixels pass the blue test. The view must already be
     * laid out, because the bitmap takes its size.
     */
    private fun WaveformView.shot(): Bitmap {
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        draw(Canvas(bmp))
        return bmp
    }

    /** Rows (from the top) that hold a pixel of the wave colour #3B82F6 in the given columns. */
    private fun Bitmap.waveRows(columns: IntRange = 0 until width) = (0 until height).filter { y ->
        columns.any { x -> getPixel(x, y).let { Color.blue(it) > 200 && Color.red(it) < 120 } }
    }

    private fun wave(): WaveformView = WaveformView(app).apply {
        // Simulated data is off, so only setAmplitude values shape the curve. The 300 by 240
        // layout puts the centre line at row 120.
        setUseSimulatedData(false)
        layout(0, 0, 300, 240)
    }

    @Test
    fun waveformDrawsAmplitudesAnimatesAndClears() {
        val view = wave()
        // A fresh view draws a flat line, so every wave pixel lies within three rows of 120.
        assertTrue(view.shot().waveRows().all { it in 117..123 })
        // 240 / 3 = 80 below the centre gives about row 200, hence the 190..205 window.
        repeat(30) { view.setAmplitude(1f) }
        // Full amplitude is drawn a third of the height below the centre line.
        assertTrue(view.shot().waveRows().any { it in 190..205 })
        view.clearData()
        assertTrue(view.shot().waveRows().all { it in 117..123 })

        view.setUseSimulatedData(true)
        view.startAnimation()
        // Advancing the paused main looper by two seconds runs the animation's posted frames; the
        // simulated wave must then reach below row 130.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        view.stopAnimation()
        assertTrue(view.shot().waveRows().any { it > 130 })
    }

    @Test
    fun waveformStartsOnTheSameScaleAsItsCurve() {
        val view = wave()
        view.setAmplitude(1f)
        // A hundred halves push the full value out; the first point is then half of a third below centre.
        repeat(100) { view.setAmplitude(0.5f) }
        // Only columns 0 and 1 are sampled, where the first point is drawn. 0.5 × 80 = 40 below
        // 120 puts it near row 160, and the "nothing past 170" check shows the full value at row
        // 200 is gone.
        val rows = view.shot().waveRows(0..1)
        assertTrue(rows.toString(), rows.any { it in 155..165 })
        assertFalse(rows.toString(), rows.any { it > 170 })
    }

    /** Records what AudioLumpView draws. */
    private class Recorder(bmp: Bitmap) : Canvas(bmp) {
        val texts = mutableListOf<String>()
        val bars = mutableListOf<RectF>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts += text
            super.drawText(text, x, y, paint)
        }
        override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
            bars += RectF(left, top, right, bottom)
            super.drawRect(left, top, right, bottom, paint)
        }
    }

    private fun AudioLumpView.record(): Recorder {
        // measure(0, 0) passes UNSPECIFIED specs, so the view chooses its own size, and the
        // recording bitmap is made that size.
        measure(0, 0)
        layout(0, 0, measuredWidth, measuredHeight)
        return Recorder(Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)).also { draw(it) }
    }

    private fun touch(view: View, action: Int, y: Float) =
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, 50f, y, 0))

    @Test
    fun lumpViewTalksOnPressAndDrawsWaveBars() {
        val view = AudioLumpView(app)
        val calls = mutableListOf<String>()
        view.setListener(object : AudioLumpView.AudioListener {
            override fun audioStart() { calls += "start" }
            override fun audioStop() { calls += "stop" }
            override fun audioIsStop(onUp: Boolean) { calls += "slide $onUp" }
        })
        touch(view, MotionEvent.ACTION_DOWN, 30f)
        touch(view, MotionEvent.ACTION_UP, 30f)
        assertEquals(listOf("start", "stop"), calls)

        val idle = view.record()
        assertEquals(listOf("按下说话"), idle.texts)
        assertTrue(idle.bars.isEmpty())

        // A non-zero first argument with ten samples switches the view from the hint text to the
        // wave bars.
        view.setWaveData(5, byteArrayOf(10, -100, 40, 0, 70, -20, 90, 5, 60, 30))
        val talking = view.record()
        assertTrue(talking.texts.isEmpty())
        // Upper half: the bars end at the centre line; the loudest is the middle one, and they taper off.
        val upper = talking.bars.filter { it.bottom == 30f && it.top < 30f }.sortedBy { it.left }
        // The bar with the smallest top is the tallest, and it must be centred within one pixel of
        // the view's middle.
        val middle = upper.minByOrNull { it.top }!!
        assertEquals(view.width / 2f, middle.centerX(), 1f)
        assertTrue(upper.first().top > middle.top && upper.last().top > middle.top)
        // The bars stand out from the background.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // Row 29 lies just above the centre line, inside the middle bar. Its summed RGB must be
        // more than 300 below the corner pixel's.
        val (bar, back) = listOf(shot.getPixel(middle.centerX().toInt(), 29), shot.getPixel(0, 0))
            .map { Color.red(it) + Color.green(it) + Color.blue(it) }
        assertTrue("$bar $back", back - bar > 300)

        // No volume: the waves go, flat bars of one height stay.
        view.setWaveData(0, null)
        val flat = view.record()
        assertTrue(flat.texts.isEmpty())
        assertEquals(1, flat.bars.map { it.top }.distinct().size)
    }

    @Test
    fun lumpViewGestureRules() {
        val view = AudioLumpView(app)
        val calls = mutableListOf<String>()
        view.setListener(object : AudioLumpView.AudioListener {
            override fun audioStart() { calls += "start" }
            override fun audioStop() { calls += "stop" }
            override fun audioIsStop(onUp: Boolean) { calls += "slide $onUp" }
        })
        // Lifted a little below the press: stop too.
        touch(view, MotionEvent.ACTION_DOWN, 30f)
        touch(view, MotionEvent.ACTION_UP, 80f)
        // Slides are reported only while waves show.
        touch(view, MotionEvent.ACTION_DOWN, 30f)
        // Before isData(true), a move far down reports nothing. After it, moving to 200 reports
        // slide true and moving back to 60 reports slide false, and the release still reports only
        // stop.
        touch(view, MotionEvent.ACTION_MOVE, 200f)
        view.isData(true)
        touch(view, MotionEvent.ACTION_MOVE, 200f)
        touch(view, MotionEvent.ACTION_MOVE, 60f)
        touch(view, MotionEvent.ACTION_UP, 200f)
        assertEquals(listOf("start", "stop", "start", "slide true", "slide false", "stop"), calls)
    }
}
