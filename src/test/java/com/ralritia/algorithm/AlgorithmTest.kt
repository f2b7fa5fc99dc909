/*
 * Exercises the document-cleaning and document-locating wrappers against files in the app's cache
 * directory. The first test checks that DocCleaner lays out its two model files under
 * cacheDir/model/1.0/. It then checks that cleaning and graying each return a new path whose bytes
 * equal the input, and these files are read only after release(). The second test checks that
 * DocLocator fills the caller's point list with the corners of the given Rect, then crops to a
 * sibling file with a _crop suffix.
 */
package com.ralritia.algorithm

import android.graphics.PointF
import android.graphics.Rect
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.ByteBuffer

/** The native wrappers run through the stand-in libraries (stubs/native) on java.library.path. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlgorithmTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun cleanerAndGrayAnswerNewFilesHoldingTheImage() {
        val img = File(app.cacheDir, "page.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val cleaner = DocCleaner(app)
        // Each asset path must be a real file under the versioned model folder; the path itself
        // serves as the assertion message.
        cleaner.assetPaths.forEach { assertTrue(it, File(it).isFile && it.startsWith(app.cacheDir.path + "/model/1.0/")) }
        assertEquals(listOf("gcnet.aes", "dmrnet.aes"), cleaner.assetPaths.map { File(it).name })

        val cleaned = cleaner.invoke1(img.path)
        val gray = ImageUtil.grayUtil.toGray(cleaned)
        cleaner.release()
        listOf(cleaned, gray).forEach {
            assertNotEquals(img.path, it)
            assertArrayEquals(img.readBytes(), File(it).readBytes())
        }
    }

    @Test
    fun locatorAnswersTheFrameCornersAndCropsToANewFile() {
        val locator = DocLocator(app)
        val pts = arrayListOf(PointF(9f, 9f))
        // The list starts with one unrelated point, so the assertion below shows invoke1 replaces
        // the contents; corners come out clockwise from top-left: (10,20), (110,20), (110,220),
        // (10,220).
        locator.invoke1(pts, arrayOf(ByteBuffer.allocateDirect(4)), intArrayOf(1, 1, 4), intArrayOf(1, 1, 4), 640, 480, Rect(10, 20, 110, 220))
        assertEquals(listOf(PointF(10f, 20f), PointF(110f, 20f), PointF(110f, 220f), PointF(10f, 220f)), pts)

        val img = File(app.cacheDir, "doc.png").apply { writeBytes(byteArrayOf(5, 6)) }
        val cropped = locator.crop(img.path, pts)
        locator.release()
        assertEquals(File(app.cacheDir, "doc_crop.png").path, cropped)
        assertArrayEquals(img.readBytes(), File(cropped).readBytes())
    }
}
