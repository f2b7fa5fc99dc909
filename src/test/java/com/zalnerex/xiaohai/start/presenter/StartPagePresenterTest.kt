package com.zalnerex.xiaohai.start.presenter

import android.app.AlertDialog
import android.os.Looper
import com.xh.xhcore.common.http.XHMicroServer
import com.zalnerex.stub.server.XhStubServer
import com.zalnerex.xiaohai.App
import com.zalnerex.xiaohai.TestPlatform
import com.zalnerex.xiaohai.base.FrameActivity
import com.zalnerex.xiaohai.base.UserInfoBean
import com.zalnerex.xiaohai.start.ui.IStartPageView
import com.zalnerex.zhenzhen.utils.SiteWhiteListUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartPagePresenterTest {

    private lateinit var server: XhStubServer
    private val activity = Robolectric.buildActivity(FrameActivity::class.java).setup().get()
    private val calls = mutableListOf<String>()
    private val presenter = StartPagePresenter()

    /** The start screen's part of the chain, as IStartPageView's callers expect it. */
    private val view = object : IStartPageView {
        override fun afterLoginCheck() { calls += "afterLoginCheck"; presenter.requestMicroService() }
        override fun enterMainPage(b: Boolean) { calls += "enterMainPage $b"; presenter.requestWhiteSites() }
        override fun openWebActivity() { calls += "openWebActivity" }
        override fun hideProgress() { calls += "hideProgress" }
        override fun checkControlAndShow() { calls += "checkControlAndShow" }
    }

    @Before
    fun setUp() {
        TestPlatform.resetUserInfo()
        SiteWhiteListUtil.clear()
        server = TestPlatform.startServer()
        presenter.attachView(view)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("xh.server")
    }

    private fun start(userId: Long, vararg roles: String) {
        TestPlatform.storeUser(userId, 1001, *roles)
        (RuntimeEnvironment.getApplication() as App).onCreate()
        presenter.checkLoginStatus()
    }

    @Test
    fun studentGoesThroughWhitelistAndControlServer() {
        start(2001, "student")
        TestPlatform.waitFor { "checkControlAndShow" in calls }
        assertEquals(listOf("afterLoginCheck", "enterMainPage true", "hideProgress", "checkControlAndShow"), calls)
        assertEquals("http://cb010014.cloudtasks.example", XHMicroServer.getInstance().getActualIp("CB010014"))
        assertTrue(SiteWhiteListUtil.allows("https://chat.example/essay/7"))
        assertTrue(SiteWhiteListUtil.allows("https://math.questions.example/q/1"))
        assertFalse(SiteWhiteListUtil.allows("https://contest.example/"))
        assertFalse(SiteWhiteListUtil.allows("https://other.example/"))
    }

    @Test
    fun teacherOpensTheWebScreen() {
        start(3001, "teacher")
        TestPlatform.waitFor { "openWebActivity" in calls }
        assertEquals(listOf("afterLoginCheck", "enterMainPage true", "openWebActivity"), calls)
    }

    @Test
    fun noPlatformUserAsksToSignInThenExits() {
        presenter.checkLoginStatus()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("请从平台登陆", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(calls.isEmpty())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failingServiceListOffersRetry() {
        server.stop()
        start(3001, "teacher")
        TestPlatform.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(listOf("afterLoginCheck"), calls)
        server = TestPlatform.startServer()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        TestPlatform.waitFor { "openWebActivity" in calls }
    }

    @Test
    fun userInfoFillsClassAndGradeOrToastsOnFailure() {
        TestPlatform.storeUser(2001, 1001, "student")
        presenter.requestUserInfo()
        TestPlatform.waitFor { UserInfoBean.className.isNotEmpty() }
        assertEquals("初二(3)班", UserInfoBean.className)
        assertEquals("初二", UserInfoBean.gradeName)

        TestPlatform.storeUser(2002, 1001, "student")
        presenter.requestUserInfo()
        TestPlatform.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("获取用户信息失败！", ShadowToast.getTextOfLatestToast())
    }
}
