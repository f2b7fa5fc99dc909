/*
 * Checks that PPImageHelper decodes from a file path, an asset Uri and a content Uri, each sampled
 * down toward the screen width, and that it saves into the configured camera folder.
 * PhotoPlus.init runs before each test and releaseConfig after it, so a config set in one test
 * does not carry into the next.
 */
package com.xh.photoplus.helper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import com.xh.photoplus.PPConfig
import com.xh.photoplus.PhotoPlus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PPImageHelperTest {

    private val app = RuntimeEnvironment.getApplication()

    /** White, with a black block over a quarter of each side. */
    private val picture = Bitmap.createBitmap(1280, 64, Bitmap.Config.ARGB_8888).apply {
        // clipRect limits the second drawColor, so only (320,16)-(640,32) turns black; the Canvas
        // is dropped but its drawing stays in the bitmap.
        Canvas(this).apply { drawColor(Color.WHITE); clipRect(320, 16, 640, 32); drawColor(Color.BLACK) }
    }

    @Before
    fun setUp() {
        PhotoPlus.init(app)
    }

    @After
    fun tearDown() {
        PhotoPlus.releaseConfig()
    }

    @Test
    fun loadsFromAFileAnAssetAndAContentUriSampledDownToTheScreen() {
        val file = File(app.cacheDir, "picture.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The screen is 320px wide, so a 1280px picture is decoded at a quarter.
        assertEquals(320 to 16, PPImageHelper.getBitmap(file.path)!!.let { it.width to it.height })
        // An asset of the framework, 640×576: decoded at half.
        assertEquals(320 to 288, PPImageHelper.getBitmap(app, Uri.parse("asset:///images/clock_font.png"))!!.let { it.width to it.height })
        val uri = Uri.parse("content://photos/picture.png")
        // The shadow ContentResolver opens this content Uri from the file written above, so the
        // decode must match the file-path case.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        assertEquals(320 to 16, PPImageHelper.getBitmap(app, uri)!!.let { it.width to it.height })
        // An http Uri and a missing file both give null rather than an exception.
        assertNull(PPImageHelper.getBitmap(app, Uri.parse("http://photos/picture.png")))
        assertNull(PPImageHelper.getBitmap(File(app.cacheDir, "none.png").path))
    }

    @Test
    fun savesIntoTheCameraDir() {
        PhotoPlus.config = PPConfig(emptyList())
        // Saving keeps the full size: the width is still 1280, unlike the sampled loads above.
        val path = PPImageHelper.saveBitmap(picture)!!
        assertEquals(PhotoPlus.ppConfig()!!.cameraDir(), File(path).parent)
        assertEquals(1280, BitmapFactory.decodeFile(path).width)
    }
}
