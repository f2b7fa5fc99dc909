/*
 * Drives HomeActivity as the app opens it after sign-in: its grid of four cells, voice commands,
 * the double back press and the permission request. Before each test a teacher user is stored and
 * the four asked permissions are granted. After each test the last controller is torn down, so
 * every test must call open. Launches are read back as started intents. A web page goes to
 * ShareActivity with a webViewUrl extra. The question app is reached by an action and a component
 * in its own package, and only once that package is installed.
 */
package com.zalnerex.xiaohai.home.ui

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.baidu.speech.EventManagerFactory
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.PipelineDraweeController
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequest
import com.zalnerex.xiaohai.R
import com.zalnerex.xiaohai.TestPlatform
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by open; close destroys only the controller built last, so a test that builds a second
     * screen must destroy the first one itself.
     */
    private lateinit var controller: ActivityController<HomeActivity>
    private val home get() = controller.get()

    /**
     * The permissions, in this order, that the activity is expected to request; the grants and
     * denials below all work on this array.
     */
    private val asked = arrayOf(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    @Before
    fun signIn() {
        TestPlatform.storeUser(3001, 1001, "teacher")
        shadowOf(app).grantPermissions(*asked)
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
        TestPlatform.resetUserInfo()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Home as the start screen opens it. */
    private fun open(): HomeActivity {
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        idle()
        return home
    }

    /**
     * Registers the question app's package with the shadow package manager so Home finds it
     * installed; before this, tapping that cell only shows a toast.
     */
    private fun installQa() = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = "com.xh.arespunc"
        applicationInfo = ApplicationInfo().apply { packageName = "com.xh.arespunc" }
    })

    /**
     * Takes the next intent the activity started, so each launch is seen once and the result is
     * null when nothing new was started.
     */
    private fun next(): Intent? = shadowOf(home).nextStartedActivity

    private fun assertWeb(url: String, intent: Intent?) {
        assertEquals(ShareActivity::class.java.name, intent!!.component!!.className)
        assertEquals(url, intent.getStringExtra("webViewUrl"))
    }

    private fun assertQa(subjectId: String?, intent: Intent?) {
        assertEquals("com.xh.arespunc.chatdetail", intent!!.action)
        assertEquals("com.xh.arespunc.launcher.view.ShareLauncherActivity", intent.component!!.className)
        assertEquals(subjectId, intent.getStringExtra("name"))
    }

    @Test
    fun gridOpensTheEssayPageAndTheQaApp() {
        val grid = open().findViewById<RecyclerView>(R.id.recycler_view)
        // The grid shows four cells, laid out left to right; the middle two are invisible, so only
        // the first and last can be tapped.
        val cells = (0 until grid.childCount).map { grid.getChildAt(it) }
        assertEquals(4, cells.size)
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE), cells.map { it.visibility })
        assertTrue(cells.zipWithNext().all { (a, b) -> b.left > a.left })
        assertEquals("英语作文批改(初)", cells[0].findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("答疑解惑", cells[3].findViewById<TextView>(R.id.tv_title).text.toString())

        cells[0].performClick()
        assertWeb("https://chat.example/chat/CHAT_ID_2", next())

        cells[3].performClick()
        assertNull(next())
        assertEquals("应用未安装！", ShadowToast.getTextOfLatestToast())

        installQa()
        cells[3].performClick()
        assertQa(null, next())
    }

    /**
     * Says the wake word and then the command, idling after each so the wake-up can start the
     * recognizer before the command arrives. EventManagerFactory.say hands text to a started
     * recognizer if there is one, and otherwise to the started wake-up engines.
     */
    private fun command(text: String): Intent? {
        EventManagerFactory.say("小海小海")
        idle()
        EventManagerFactory.say(text)
        idle()
        return next()
    }

    @Test
    fun voiceCommandsAfterTheWakeUp() {
        open()
        installQa()
        assertWeb("https://chat.example/chat/CHAT_ID_2", command("初中英语作文批改"))
        // The stored user's environment 1 picks the first set.
        assertWeb("https://chat.example/chat/CHAT_ID_1", command("高中英语作文批改"))
        // A subject prefix picks the id sent in the name extra: 人文地理 gives 22, plain 地理 gives 10,
        // no prefix gives null, and speech that matches no command starts nothing.
        assertQa("22", command("人文地理答疑解惑"))
        assertQa("10", command("地理答疑解惑"))
        assertQa(null, command("答疑解惑"))
        assertNull(command("今天天气怎么样"))
    }

    @Test
    fun pausedHomeDoesNotListen() {
        open()
        // While paused, Home launches nothing for a spoken command; the same command works again
        // after resume.
        controller.pause()
        assertNull(command("初中英语作文批改"))
        controller.resume()
        assertWeb("https://chat.example/chat/CHAT_ID_2", command("初中英语作文批改"))
    }

    @Test
    fun backTwiceExits() {
        open()
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // Both presses are consumed: the first only shows the toast, and the second finishes the
        // activity.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(home.isFinishing)
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertTrue(home.isFinishing)
    }

    @Test
    fun speakingGifAndMissingPermissionsAsked() {
        // With all four permissions denied, the request lists all four under code 123. Once they
        // are granted, nothing is requested. Denying only RECORD_AUDIO narrows the request to that
        // one, so only missing permissions are asked for.
        shadowOf(app).denyPermissions(*asked)
        open()
        // A controller built for the same asset URI, used to check that the speaking view shows
        // that gif.
        val gif = Fresco.newDraweeControllerBuilder()
            .setImageRequest(ImageRequest.fromUri("asset:///ic_speaking.gif")).build()
        val shown = home.findViewById<SimpleDraweeView>(R.id.speaking_img).controller as PipelineDraweeController
        assertTrue(shown.isSameImageRequest(gif))
        val request = shadowOf(home).lastRequestedPermission
        assertEquals(123, request.requestCode)
        assertEquals(asked.toList(), request.requestedPermissions.toList())
        // Destroyed by hand because open below replaces controller, and close destroys only the
        // last one.
        controller.pause().stop().destroy()

        shadowOf(app).grantPermissions(*asked)
        assertNull(shadowOf(open()).lastRequestedPermission)
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        controller.pause().stop().destroy()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(open()).lastRequestedPermission.requestedPermissions.toList())
    }
}
