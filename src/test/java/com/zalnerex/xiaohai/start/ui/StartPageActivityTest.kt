/*
 * Launches the app from its manifest launcher and follows start-up to HomeActivity for a student,
 * a teacher, no user, and a server that fails at first. Each test clears the user info and the
 * whitelist and starts the TestPlatform server; the xh.server property is cleared afterwards.
 * Start-up finishes asynchronously, so results are awaited with TestPlatform.waitFor.
 */
package com.zalnerex.xiaohai.start.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import com.xh.xhcore.common.http.XHMicroServer
import com.zalnerex.stub.server.XhStubServer
import com.zalnerex.xiaohai.App
import com.zalnerex.xiaohai.TestPlatform
import com.zalnerex.xiaohai.base.UserInfoBean
import com.zalnerex.xiaohai.home.ui.HomeActivity
import com.zalnerex.zhenzhen.utils.SiteWhiteListUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartPageActivityTest {

    private val app = RuntimeEnvironment.getApplication() as App
    private lateinit var server: XhStubServer

    @Before
    fun setUp() {
        TestPlatform.resetUserInfo()
        SiteWhiteListUtil.clear()
        server = TestPlatform.startServer()
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("xh.server")
    }

    /** The manifest's launcher, built as the platform starts it. */
    private fun launch(): Activity {
        // Runs the application's onCreate again so start-up sees the state this test set up before
        // the launcher is built.
        app.onCreate()
        // The launcher is found through the package manager rather than by naming a class, so the
        // test follows whatever the manifest marks as the launcher.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Home counts as reached when the launcher has finished after starting HomeActivity and its
     * progress dialog is closed.
     */
    private fun waitForHome(activity: Activity) {
        TestPlatform.waitFor { activity.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun studentGoesThroughServicesWhitelistAndControlToHome() {
        TestPlatform.storeUser(2001, 1001, "student")
        val activity = launch()
        assertTrue(ShadowDialog.getLatestDialog() is ProgressDialog)
        waitForHome(activity)
        // Class info arrives after Home starts, so it is awaited separately. The student's class
        // is 初二(3)班 in grade 初二, the CB010014 service resolves to its address, and only sites
        // valid now end up whitelisted.
        TestPlatform.waitFor { UserInfoBean.className.isNotEmpty() }
        assertEquals("初二(3)班" to "初二", UserInfoBean.className to UserInfoBean.gradeName)
        assertEquals("http://cb010014.cloudtasks.example", XHMicroServer.getInstance().getActualIp("CB010014"))
        assertTrue(SiteWhiteListUtil.allows("https://chat.example/essay/7"))
        assertTrue(SiteWhiteListUtil.allows("https://math.questions.example/q/1"))
        assertFalse(SiteWhiteListUtil.allows("https://contest.example/"))
        // A site with no end time is dropped, and start-up goes on.
        assertFalse(SiteWhiteListUtil.allows("https://library.example/"))
    }

    @Test
    fun teacherOpensHomeAndMissingUserInfoToasts() {
        TestPlatform.storeUser(3002, 1001, "teacher")
        waitForHome(launch())
        // For this teacher the user-info request fails, yet Home still opens and the failure shows
        // only as a toast.
        TestPlatform.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("获取用户信息失败！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noPlatformUserAsksToSignInThenExits() {
        // With no stored user, a dialog asks the user to sign in from the platform; confirming it
        // finishes the screen without starting Home.
        val activity = launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("请从平台登陆", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestPlatform.waitFor { activity.isFinishing }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun failingServiceListOffersRetry() {
        // With the server down, the service list fails and an alert replaces the progress dialog
        // while the activity stays open.
        server.stop()
        TestPlatform.storeUser(3001, 1001, "teacher")
        val activity = launch()
        TestPlatform.waitFor { ShadowAlertDialog.getLatestAlertDialog() !is ProgressDialog }
        assertFalse(activity.isFinishing)
        // The server is restarted before the negative button is pressed, so the retry succeeds;
        // tearDown stops this new server.
        server = TestPlatform.startServer()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitForHome(activity)
    }
}
