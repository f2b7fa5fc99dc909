/*
 * Exercises ShareActivity, the web screen, through its WebView and the methods the page calls. It
 * covers URL loading and the whitelist, the overlay and back handling, the keyboard margin, file
 * input through the photo screens, screenshot sharing, starting other apps and voice input. The
 * page loads from a local server that TestPlatform starts. The xh.server property and the user
 * info are cleared after each test. Every screen built is kept in screens and destroyed in
 * tearDown. Answers to the page's file input land in answer, through the callback that fileInput
 * installs.
 */
package com.zalnerex.xiaohai.home.ui

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import com.baidu.speech.EventManagerFactory
import com.xh.photoplus.ui.CutTestKit
import com.xh.photoplus.ui.PPCameraActivity
import com.xh.photoplus.ui.PPRecognizeCutActivity5
import com.xh.photoplus.widget.IMGView5
import com.zalnerex.xiaohai.App
import com.zalnerex.xiaohai.R
import com.zalnerex.xiaohai.TestPlatform
import com.zalnerex.xiaohai.utils.FilePathUtil
import com.zalnerex.zhenzhen.utils.SiteWhiteListUtil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

/** The web screen as Home opens it: ShareActivity with the "webViewUrl" extra; the page's calls go to the bridge. */
@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {

    private val app = RuntimeEnvironment.getApplication() as App
    private val server = TestPlatform.startServer()
    /**
     * What the page's file chooser callback last received: null until ShareActivity answers, and
     * an empty array when the choice is cancelled.
     */
    private var answer: Array<Uri>? = null
    private val screens = mutableListOf<ActivityController<ShareActivity>>()

    @After
    fun tearDown() {
        screens.forEach { it.destroy() } // releases the speech engines
        server.stop()
        System.clearProperty("xh.server")
        TestPlatform.resetUserInfo()
    }

    /**
     * Builds the screen with the webViewUrl extra, as Home sends it, and records the controller so
     * tearDown can destroy it.
     */
    private fun start(url: String = "https://chat.example/chat/CHAT_ID_1"): ActivityController<ShareActivity> =
        Robolectric.buildActivity(ShareActivity::class.java, Intent().putExtra("webViewUrl", url)).setup().also { screens += it }

    private fun open(url: String = "https://chat.example/chat/CHAT_ID_1") = start(url).get()

    private fun ShareActivity.web() = findViewById<WebView>(R.id.web_view)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** The page's <input type=file>: several files when [multiple]. */
    private fun ShareActivity.fileInput(multiple: Boolean) =
        shadowOf(web()).webChromeClient.onShowFileChooser(web(), ValueCallback { answer = it }, object : FileChooserParams() {
            override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = true
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })

    /** The camera screen the page's file input opened. */
    private fun camera(share: ShareActivity): PPCameraActivity {
        // The file input must have started the camera screen; that same intent is used to build
        // the camera and make it visible.
        val intent = shadowOf(share).nextStartedActivity
        assertEquals(PPCameraActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(PPCameraActivity::class.java, intent).setup().visible().get()
    }

    @Test
    fun loadsThroughTheSettingAndKeepsStudentsInTheWhitelist() {
        // A student with one long-term whitelisted site. Switching to a teacher and running
        // onCreate again lets the same unlisted host through, so the teacher is not held to the
        // whitelist.
        TestPlatform.storeUser(2001, 1001, "student")
        app.onCreate()
        SiteWhiteListUtil.saveWhiteSites("""[{"url":"https://chat.example/essay","isLong":1}]""")
        val activity = open()
        val web = shadowOf(activity.web())
        // The chat.example host is replaced by the test server's URL and only the path is kept,
        // giving server.url() + "/chat/CHAT_ID_1".
        assertEquals(server.url() + "/chat/CHAT_ID_1", web.lastLoadedUrl)
        // true means the WebView is told not to load the URL; here the refusal also shows a toast.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(activity.web(), "https://other.example/a"))
        assertEquals("该网站不在白名单内！", toast())
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(activity.web(), "https://chat.example/chat/2"))

        TestPlatform.storeUser(3001, 1001, "teacher")
        app.onCreate()
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(activity.web(), "https://other.example/a"))
    }

    @Test
    fun pageBridgeToastOverlayBackAndRefresh() {
        val activity = open()
        val web = shadowOf(activity.web())
        activity.showToast("你好")
        assertEquals("你好", toast())

        // refresh shows a progress dialog and reloads once; the dialog closes only when the client
        // reports the page finished.
        activity.refresh()
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing)
        assertEquals(1, web.reloadInvocations)
        web.webViewClient.onPageFinished(activity.web(), web.lastLoadedUrl)
        assertFalse(progress.isShowing)

        // With the overlay open, back first asks the page to close its selection and keeps the
        // screen; its effect is checked after idling the main looper.
        activity.setOpenState(true)
        activity.back()
        idle()
        assertEquals("javascript:closeSelection()", web.lastLoadedUrl)
        assertFalse(activity.isFinishing)
        // The second back finishes the screen.
        activity.back()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backKeyClosesTheOverlayThenGoesBackInThePageAndCancelsAPendingFileInput() {
        val activity = open()
        val web = shadowOf(activity.web())
        activity.setOpenState(true)
        // The back key works in order: it closes the overlay first, then cancels a pending file
        // input and goes back in the page, and finishes only when the page cannot go back.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals("javascript:closeSelection()", web.lastLoadedUrl)
        assertFalse(activity.isFinishing)
        activity.fileInput(false)
        web.setCanGoBack(true)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        // In the same press that goes back in the page, the pending file input is answered with an
        // empty array.
        assertArrayEquals(arrayOf<Uri>(), answer)
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        web.setCanGoBack(false)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun keyboardLiftsTheWebViewBottom() {
        val activity = open()
        val rect = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(rect)
        fun margin() = (activity.web().layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
        // Seeds the listener with a recorded visible height 600 above the current frame. After a
        // layout pass, the bottom margin equals the shrink, 600. A frame that has grown by 600
        // resets the margin to 0.
        activity.mKeyBoardListenerUtil!!.setRootViewVisibleHeight(rect.height() + 600)
        activity.window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(600, margin())
        activity.mKeyBoardListenerUtil!!.setRootViewVisibleHeight(rect.height() - 600)
        activity.window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(0, margin())
    }

    @Test
    fun cancelledCameraAnswersTheFileInputEmptyOnResume() {
        // The camera closing with no photo gives no answer right away; the empty answer arrives
        // when ShareActivity resumes.
        val controller = start()
        controller.get().fileInput(false)
        // Paused as it would be while the camera covers it.
        controller.pause()
        val camera = camera(controller.get())
        CutTestKit.shoot(camera, null)
        assertTrue(camera.isFinishing)
        assertNull(answer)
        controller.resume()
        assertArrayEquals(arrayOf<Uri>(), answer)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w480dp-h800dp-mdpi")
    fun oneFileGoesThroughTheCameraAndFramingScreen5ToLuban() {
        // Native graphics and a fixed screen size, so bitmaps hold real pixels and the framing
        // screen has room to lay out.
        val activity = open()
        activity.fileInput(false)
        val camera = camera(activity)
        // A 960x1280 photo with a marked region at Rect(300, 600, 700, 800), which is 400 by 200
        // pixels.
        CutTestKit.shoot(camera, CutTestKit.photo(960, 1280, Rect(300, 600, 700, 800)))
        val screen5 = Robolectric.buildActivity(PPRecognizeCutActivity5::class.java, shadowOf(camera).nextStartedActivity)
            .setup().visible().get()
        // Recognition finishes asynchronously, so the test waits for the edit view to hold regions
        // before pressing complete.
        TestPlatform.waitFor { screen5.findViewById<IMGView5>(com.xh.photoplus.R.id.editIMG).getRecognizeList().isNotEmpty() }
        screen5.findViewById<View>(com.xh.photoplus.R.id.completeTv).performClick()
        TestPlatform.waitFor { answer != null }
        // A single file comes back, in LubanCache under the download path, cropped to the region:
        // 700 - 300 by 800 - 600, which is 400x200.
        val file = File(answer!!.single().path!!)
        assertEquals(File(FilePathUtil.getDownLoadPath(), "LubanCache"), file.parentFile)
        assertEquals(400 to 200, BitmapFactory.decodeFile(file.path).let { it.width to it.height })
    }

    @Test
    fun compositionHandsTitleThenContentFilesCompressed() {
        val activity = open()
        activity.fileInput(true)
        val camera = camera(activity)
        // Three shots, in order, with the names of the files they produced; pressing done hands
        // all of them over at once.
        val photos = List(3) { File(CutTestKit.shoot(camera, CutTestKit.photo(96, 128))).name }
        camera.findViewById<View>(com.xh.photoplus.R.id.pp_camera_done).performClick()
        TestPlatform.waitFor { answer != null }
        val lubanDir = File(FilePathUtil.getDownLoadPath(), "LubanCache")
        // The first shot becomes xh_title_ plus its name and each later one becomes
        // xh_composition_ plus its name, all in LubanCache and in shooting order.
        val expected = listOf("xh_title_" + photos[0]) + photos.drop(1).map { "xh_composition_$it" }
        assertEquals(expected.map { Uri.fromFile(File(lubanDir, it)) }, answer!!.toList())
        answer!!.forEach { assertTrue(File(it.path!!).isFile) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thePageSharesItsScreenshotThroughTheBridgeFromItsOwnThread() {
        val activity = open()
        // The page sees the bridge under the name android. Each listed method must carry
        // @JavascriptInterface, or the WebView does not expose it to the page.
        val android = shadowOf(activity.web()).getJavascriptInterface("android")
        listOf("showToast", "onShare", "startOtherActivity", "setOpenState", "back", "refresh").forEach { name ->
            assertTrue(name, android.javaClass.methods.single { it.name == name }.isAnnotationPresent(JavascriptInterface::class.java))
        }
        // the WebView calls the page's methods on its own thread
        fun share(content: String) = Thread { android.javaClass.getMethod("onShare", String::class.java).invoke(android, content) }
            .apply { start(); join() }
        // A 30x20 PNG sent as a data URL is saved once in the cache directory as a .jpg, and
        // decoding that file confirms it is a JPEG.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        share("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP))
        val saved = File(FilePathUtil.getCachePath()).listFiles { f -> f.name.endsWith(".jpg") }!!.single()
        assertEquals("image/jpeg", BitmapFactory.Options().also { BitmapFactory.decodeFile(saved.path, it) }.outMimeType)
        // The toast is posted to the main thread from the calling thread, so the looper is idled
        // before reading it.
        idle()
        assertEquals("分享成功", toast())

        // This second payload ends with the error toast instead of a share.
        share("data:image/png;base64,bm90IGFuIGltYWdl")
        idle()
        assertEquals("截图异常！", toast())
    }

    @Test
    fun opensAnInstalledAppInANewTask() {
        val activity = open()
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.xh.reader"
            applicationInfo = ApplicationInfo().apply { packageName = "com.xh.reader" }
        })
        // The page passes JSON with packageName and activityPath. An installed package is started
        // with that explicit component, and its flags are exactly FLAG_ACTIVITY_NEW_TASK.
        activity.startOtherActivity("""{"packageName":"com.xh.reader","activityPath":"com.xh.reader.MainActivity"}""")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName("com.xh.reader", "com.xh.reader.MainActivity"), started.component)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags)

        // A package that is not installed only shows a toast and starts nothing.
        activity.startOtherActivity("""{"packageName":"com.xh.missing","activityPath":"com.xh.missing.A"}""")
        assertEquals("应用未安装！", toast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun voiceGoesIntoThePage() {
        val activity = open()
        val speaking = activity.findViewById<View>(R.id.cl_speaking)
        // The wake word starts the recognizer. The next utterance goes to that recognizer, and the
        // speaking view stays visible while it runs.
        EventManagerFactory.say("小海小海")
        idle()
        EventManagerFactory.say("他说\"你好\"")
        // screens left by other tests may listen too: run the queue one message at a time until this one is ready
        repeat(100) { if (speaking.visibility != View.VISIBLE) shadowOf(Looper.getMainLooper()).runOneTask() }
        assertEquals(View.VISIBLE, speaking.visibility)
        idle()
        // The text reaches the page as an escaped string argument: 他说"你好" becomes
        // javascript:recogResult("他说\"你好\""), after which the speaking view is hidden.
        assertEquals("javascript:recogResult(\"他说\\\"你好\\\"\")", shadowOf(activity.web()).lastLoadedUrl)
        assertEquals(View.INVISIBLE, speaking.visibility)
    }
}
