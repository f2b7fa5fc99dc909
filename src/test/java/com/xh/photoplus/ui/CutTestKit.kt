package com.xh.photoplus.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.xh.xhcore.common.http.XHMicroServer
import com.xh.photoplus.R
import com.xh.xhcore.common.http.XHRequestCallBack
import com.zalnerex.stub.server.XhStubServer
import com.zalnerex.xiaohai.TestPlatform
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

/** Shared by the framing-screen tests: photos of dark marks on white, the server stand-in, touches, dialogs. */
object CutTestKit {

    fun photo(w: Int, h: Int, vararg marks: Rect): Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
        val canvas = Canvas(this)
        canvas.drawColor(Color.WHITE)
        marks.forEach { canvas.save(); canvas.clipRect(it); canvas.drawColor(Color.BLACK); canvas.restore() }
    }

    fun save(bitmap: Bitmap): String = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().cacheDir)
        .apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }.path

    /** Presses the camera screen's shutter and answers the platform camera with this photo (null: cancelled); returns the photo's path. */
    fun shoot(camera: PPCameraActivity, photo: Bitmap?): String {
        idle()
        camera.findViewById<View>(R.id.pp_camera_shutter).performClick()
        val started = shadowOf(camera).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        assertEquals(started.intent, shadowOf(camera).nextStartedActivity)
        val uri = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        photo?.let { p -> camera.contentResolver.openOutputStream(uri)!!.use { p.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        shadowOf(camera).receiveResult(started.intent, if (photo == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, null)
        return uri.path!!.removePrefix("/pp_root")
    }

    /** The server stand-in behind xh.server, with the micro-service list loaded. */
    fun startServer(): XhStubServer = TestPlatform.startServer().also {
        var loaded = false
        XHMicroServer.getInstance().getMicroServiceIPList(object : XHRequestCallBack.HttpCallBack<String>() {
            override fun success(t: String?) { loaded = true }
            override fun failed(code: Int, msg: String?) {}
        })
        TestPlatform.waitFor { loaded }
    }

    /** This view's area as its window draws it (the decor view drawn into a bitmap), row by row. */
    fun View.asShown(): IntArray {
        val shot = Bitmap.createBitmap(rootView.width, rootView.height, Bitmap.Config.ARGB_8888).also { rootView.draw(Canvas(it)) }
        val at = IntArray(2).also { getLocationInWindow(it) }
        return IntArray(width * height).also { shot.getPixels(it, 0, width, at[0], at[1], width, height) }
    }

    /** This item lies inside its bar, and the word under its icon inside the item. */
    fun TextView.wordShows() = top >= 0 && bottom <= (parent as View).height && totalPaddingTop + layout.height <= height

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Waits for the two-button question with this text, then presses its right-hand button. */
    fun answerDialog(text: String) {
        TestPlatform.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == text }
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun View.touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        SystemClock.sleep(20)
    }

    fun View.drag(x0: Float, y0: Float, x1: Float, y1: Float) {
        touch(MotionEvent.ACTION_DOWN, x0, y0)
        for (i in 1..10) touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10)
        touch(MotionEvent.ACTION_UP, x1, y1)
        idle()
    }

    fun View.tap(x: Float, y: Float, hold: Long = 0) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        Thread.sleep(hold) // the long press is timed on the wall clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold))
        touch(MotionEvent.ACTION_UP, x, y)
        idle()
    }
}
