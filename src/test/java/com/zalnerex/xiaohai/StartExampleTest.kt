/*
 * Walks the launch flow screen by screen. save() waits for the decor view to have a width, then
 * draws it into a PNG. next() builds each following activity from the intent the previous one
 * started, as recorded by Robolectric's shadow. The test stores a student user, runs App.onCreate
 * and starts the activity named by the launcher intent, then taps the first Home grid item and
 * expects ShareActivity. The server is stopped and xh.server cleared in finally.
 */
package com.zalnerex.xiaohai

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView
import com.zalnerex.xiaohai.home.ui.ShareActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: the app in its host here (Robolectric), signed in as a student through
 * the platform stand-in, against the server stand-in; start screen → Home → first entry (web screen).
 * Each screen is saved as a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp")
class StartExampleTest {

    /**
     * Created relative to the working directory; mkdirs does nothing if the directory already
     * exists.
     */
    private val screens = File("target/screens").apply { mkdirs() }

    private fun save(activity: Activity, name: String): File {
        // Waits for layout, because a zero width would make Bitmap.createBitmap throw.
        TestPlatform.waitFor { activity.window.decorView.width > 0 }
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value 100 has no effect.
        return File(screens, "$name.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    private fun next(from: Activity): Activity {
        // nextStartedActivity takes the most recent intent started from this activity; if there is
        // none, the !! below fails.
        val intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // The activity is built from the recorded intent, so it receives that intent's extras.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun startsToHomeAndOpensTheWebScreen() {
        val server = TestPlatform.startServer()
        try {
            TestPlatform.storeUser(2001, 1001, "student")
            val app = RuntimeEnvironment.getApplication() as App
            app.onCreate()
            // The launcher intent names the start activity from the manifest, so the test does not
            // hard-code its class.
            val launcher: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val start = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<Activity>, launcher).setup().get()
            val files = mutableListOf(save(start, "1-start"))
            // Waits until the start screen is finishing before taking the intent it started.
            TestPlatform.waitFor { start.isFinishing }

            val home = next(start)
            files += save(home, "2-home")
            val grid = home.findViewById<RecyclerView>(R.id.recycler_view)
            // Waits until position 0 has a view holder before clicking it.
            TestPlatform.waitFor { grid.findViewHolderForAdapterPosition(0) != null }
            grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

            val web = next(home)
            assertEquals(ShareActivity::class.java, web.javaClass)
            files += save(web, "3-web")
            // Every saved PNG must be non-empty.
            files.forEach { assertTrue(it.path, it.length() > 0) }
        } finally {
            server.stop()
            System.clearProperty("xh.server")
        }
    }
}
