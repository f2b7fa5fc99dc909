package com.zalnerex.xiaohai.home.ui

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import com.zalnerex.xiaohai.R
import com.zalnerex.xiaohai.App
import com.zalnerex.xiaohai.TestPlatform
import com.zalnerex.zhenzhen.utils.SiteWhiteListUtil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A web screen with no share or camera of its own. */
class PlainWebActivity : WebViewActivity() {
    override fun onShare(content: String?) {}
    override fun onRealShowFileChooser(compositionModel: Boolean) {}
}

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    private val server = TestPlatform.startServer()

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("xh.server")
        TestPlatform.resetUserInfo()
    }

    private fun open(url: String) = Robolectric.buildActivity(
        PlainWebActivity::class.java, Intent().putExtra("webViewUrl", url)
    ).setup().get()

    private fun PlainWebActivity.web() = findViewById<WebView>(R.id.web_view)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun loadsThroughTheSettingAndKeepsStudentsInTheWhitelist() {
        TestPlatform.storeUser(2001, 1001, "student")
        (RuntimeEnvironment.getApplication() as App).onCreate()
        SiteWhiteListUtil.saveWhiteSites("""[{"url":"https://chat.example/essay","isLong":1}]""")
        val activity = open("https://chat.example/chat/CHAT_ID_1")
        val web = shadowOf(activity.web())
        assertEquals(server.url() + "/chat/CHAT_ID_1", web.lastLoadedUrl)
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(activity.web(), "https://other.example/a"))
        assertEquals("该网站不在白名单内！", ShadowToast.getTextOfLatestToast())
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(activity.web(), "https://chat.example/chat/2"))

        TestPlatform.storeUser(3001, 1001, "teacher")
        (RuntimeEnvironment.getApplication() as App).onCreate()
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(activity.web(), "https://other.example/a"))
    }

    @Test
    fun pageBridgeToastOverlayBackAndRefresh() {
        val activity = open("https://chat.example/chat/CHAT_ID_1")
        val web = shadowOf(activity.web())
        activity.showToast("你好")
        assertEquals("你好", ShadowToast.getTextOfLatestToast())

        activity.refresh()
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing)
        assertEquals(1, web.reloadInvocations)
        web.webViewClient.onPageFinished(activity.web(), web.lastLoadedUrl)
        assertFalse(progress.isShowing)

        activity.setOpenState(true)
        activity.back()
        idle()
        assertEquals("javascript:closeSelection()", web.lastLoadedUrl)
        assertFalse(activity.isFinishing)
        activity.back()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backKeyGoesBackInThePageAndCancelsAPendingFileInput() {
        val activity = open("https://chat.example/chat/CHAT_ID_1")
        val web = shadowOf(activity.web())
        var answer: Array<Uri>? = null
        web.webChromeClient.onShowFileChooser(activity.web(), ValueCallback { answer = it }, null)
        web.setCanGoBack(true)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertArrayEquals(arrayOf<Uri>(), answer)
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        web.setCanGoBack(false)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun keyboardLiftsTheWebViewBottom() {
        val activity = open("https://chat.example/chat/CHAT_ID_1")
        val rect = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(rect)
        fun margin() = (activity.web().layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
        activity.mKeyBoardListenerUtil!!.setRootViewVisibleHeight(rect.height() + 600)
        activity.window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(600, margin())
        activity.mKeyBoardListenerUtil!!.setRootViewVisibleHeight(rect.height() - 600)
        activity.window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(0, margin())
    }
}
