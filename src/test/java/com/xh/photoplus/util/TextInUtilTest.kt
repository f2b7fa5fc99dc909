/*
 * Runs TextInUtil.operate against a local server from TestPlatform. It is called once on a bitmap
 * with false and once on a saved JPEG path with true; both results must keep the page size. A
 * request to an unreachable address must give null. tearDown clears the xh.server property, so the
 * address set in the failure test does not carry into later tests.
 */
package com.xh.photoplus.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.zalnerex.stub.server.XhStubServer
import com.zalnerex.xiaohai.TestPlatform
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextInUtilTest {

    private lateinit var server: XhStubServer

    /**
     * A white 200×100 page with a black rectangle at x 20..60, y 20..40.
     */
    private val page = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply {
        Canvas(this).apply { drawColor(Color.WHITE); clipRect(20, 20, 60, 40); drawColor(Color.BLACK) }
    }

    @Before
    fun setUp() { server = TestPlatform.startServer() }

    @After
    fun tearDown() { server.stop(); System.clearProperty("xh.server") }

    @Test
    fun erasesAndDewarpsThroughTheServerSetting() {
        val erased = TextInUtil.operate(page, false)
        assertEquals(200 to 100, erased.width to erased.height)
        // (40, 30) is inside the black rectangle and must stay dark; (150, 80) is plain page and
        // must stay light.
        assertTrue(Color.red(erased.getPixel(40, 30)) < 64)
        assertTrue(Color.red(erased.getPixel(150, 80)) > 192)

        val file = File(RuntimeEnvironment.getApplication().cacheDir, "page.jpg")
        // Saves the same page as a JPEG at quality 100, so the path-taking overload works on the
        // same content.
        file.outputStream().use { page.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        val dewarped = TextInUtil.operate(file.path, true)
        assertEquals(200 to 100, dewarped.width to dewarped.height)
    }

    @Test
    fun aFailedRequestGivesNoImage() {
        // Port 1 on the loopback address, where the request is expected to fail.
        System.setProperty("xh.server", "http://127.0.0.1:1")
        assertNull(TextInUtil.operate(page, false))
    }
}
