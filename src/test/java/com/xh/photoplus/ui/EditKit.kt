/*
 * Shared helpers for the edit-screen tests. They cover generated photos, a PPConfig wired to a
 * listener that records its callbacks, activity launch, main-looper idling, the server, dialogs
 * and touch gestures. calls is process-wide state that config() clears each time it installs a
 * config. A test should therefore call config() before opening a screen and read calls afterwards.
 * Photos go into the cache directory under names built from their size and left colour, so
 * repeated calls with the same arguments overwrite one file.
 */
package com.xh.photoplus.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.xh.photoplus.PPAction
import com.xh.photoplus.PPConfig
import com.xh.photoplus.PPListener
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.R
import com.xh.photoplus.bean.PPActionData
import com.xh.xhcore.common.http.XHMicroServer
import com.xh.xhcore.common.http.XHRequestCallBack
import com.zalnerex.stub.server.XhStubServer
import com.zalnerex.xiaohai.TestPlatform
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

/** Helpers for the edit-screen tests: a photo (red left half, blue right half), the config with a recording listener, taps. */
object EditKit {
    val app = RuntimeEnvironment.getApplication()
    /**
     * Each listener callback appends a (kind, payload) pair: "complete" with the local path, "cut"
     * with the cut list, "album" with the paths.
     */
    val calls = mutableListOf<Pair<String, Any?>>()

    val listener = object : PPListener {
        override fun onComplete(localPath: String?, extra: Any?) { calls += "complete" to localPath }
        override fun onRecognizeCutComplete(cutList: MutableList<String>, extra: Any?) { calls += "cut" to cutList }
        override fun onAlbumComplete(paths: MutableList<String>?, extra: Any?) { calls += "album" to paths }
    }

    /**
     * The right half starts at w/2, so with the default width of 200 every pixel from x=100 on is
     * the right colour; the name uses the colour's int value.
     */
    fun photo(w: Int = 200, h: Int = 100, left: Int = Color.RED, right: Int = Color.BLUE): File = File(app.cacheDir, "photo_${w}x${h}_$left.png").apply {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply { drawColor(left); clipRect(w / 2, 0, w, h); drawColor(right) }
        outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** White, with a black block at (40, 20)-(120, 60). */
    fun page(): File = File(app.cacheDir, "page.png").apply {
        val bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply { drawColor(Color.WHITE); clipRect(40, 20, 120, 60); drawColor(Color.BLACK) }
        outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Each action gets a fresh PPActionData; single turns on both isCameraXOnlySingleQuestion and
     * isAutoCropEnhance, and training upload is always off. PhotoPlus.init runs before the config
     * is set.
     */
    fun config(vararg actions: PPAction, version: Int = 1, single: Boolean = false, selected: Boolean = true) = PPConfig(
        actions.map { PPActionData(it) }, listener = listener, usedVersion = version, isRecognizeAutoSelected = selected,
        isCameraXOnlySingleQuestion = single, isAutoCropEnhance = single, isUploadRecognizeAIModelTraining = false
    ).also { PhotoPlus.init(app); PhotoPlus.config = it; calls.clear() }

    fun <T : Activity> open(cls: Class<T>, file: File?, forResult: Boolean = false): T {
        // The image Uri is added only when a file is given, so a null file opens the screen
        // without one.
        val intent = Intent(app, cls).putExtra("pp_image_edit_for_result", forResult)
        if (file != null) intent.putExtra("pp_image_uri", Uri.fromFile(file))
        // Idling after setup and visible lets work the screen posted while starting run before the
        // test acts on it.
        return Robolectric.buildActivity(cls, intent).setup().visible().get().also { idle() }
    }

    /**
     * idleFor advances the main looper's clock by this many seconds, running every delayed task
     * due within that time.
     */
    fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun waitFor(condition: () -> Boolean) = TestPlatform.waitFor(condition)

    /** The stand-in server behind xh.server with the micro-service list loaded; stopped after [block]. */
    fun withServer(block: (XhStubServer) -> Unit) {
        val server = TestPlatform.startServer()
        try {
            var loaded = false
            XHMicroServer.getInstance().getMicroServiceIPList(object : XHRequestCallBack.HttpCallBack<String>() {
                override fun success(t: String?) { loaded = true }
                override fun failed(code: Int, msg: String?) {}
            })
            // Blocks until the micro-service list has arrived, so requests made in block can find
            // their service.
            waitFor { loaded }
            block(server)
        } finally {
            // Stopping and clearing xh.server in finally keeps a failing block from leaving the
            // server up for later tests.
            server.stop()
            System.clearProperty("xh.server")
        }
    }

    /** The action bar's item with this label. */
    fun Activity.action(label: String): TextView {
        val rv = findViewById<RecyclerView>(R.id.actionRv)
        // Only children currently laid out are searched, and first throws NoSuchElementException
        // when no item's text matches.
        return (0 until rv.childCount).map { rv.getChildAt(it) as TextView }.first { it.text == label }
    }

    fun View.click() {
        performClick()
        SystemClock.sleep(1)
        idle()
    }

    /** The latest question dialog's text, answered with its right (positive) or left button. */
    fun answer(positive: Boolean = true): String {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The text is read before the click, because pressing a button dismisses the dialog.
        val text = shadowOf(dialog).message.toString()
        dialog.getButton(if (positive) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        return text
    }

    fun View.drag(x0: Float, y0: Float, x1: Float, y1: Float) {
        val t = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
        // Eight moves 20ms apart cover the path in equal steps, and the up event at 200ms ends the
        // gesture; the event times are set explicitly instead of sleeping.
        for (i in 1..8) dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8, 0))
        dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x1, y1, 0))
        idle()
    }

    /**
     * A null path fails at the !! with a NullPointerException.
     */
    fun decode(path: String?): Bitmap = BitmapFactory.decodeFile(path!!)

    /** Mostly red / mostly blue, whatever JPEG did to it. */
    fun Int.isRed() = Color.red(this) > 180 && Color.blue(this) < 80
    /**
     * Green is not checked, so a pixel with red 30, green 200 and blue 200 still counts as blue.
     */
    fun Int.isBlue() = Color.blue(this) > 180 && Color.red(this) < 80
}
