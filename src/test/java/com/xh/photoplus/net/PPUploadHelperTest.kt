/*
 * Checks that uploadRecognize packs an image and its recognition boxes into a zip, and that the
 * zip reaches the local test server. It also checks that the config's upload folder is emptied
 * afterwards.
 */
package com.xh.photoplus.net

import android.graphics.Bitmap
import android.graphics.RectF
import com.xh.photoplus.PPConfig
import com.xh.photoplus.PhotoPlus
import com.zalnerex.xiaohai.TestPlatform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class PPUploadHelperTest {

    @Test
    fun recognitionTrainingDataIsZippedUploadedAndDeleted() {
        val server = TestPlatform.startServer()
        try {
            val config = PPConfig(emptyList())
            PhotoPlus.config = config
            PPUploadHelper.uploadRecognize(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888), listOf(RectF(1f, 2f, 3f, 4f) to true))
            val stored = File(server.uploadDir(), "Recognize")
            // The upload finishes in the background, so the test polls until the server has stored
            // a file and the local upload folder is empty.
            TestPlatform.waitFor { stored.list()?.isNotEmpty() == true && File(config.uploadAIDir()).list()?.isEmpty() == true }

            ZipFile(stored.listFiles()!!.single()).use { zip ->
                val names = zip.entries().toList().map { it.name }.sorted()
                // The zip holds a .jpg and a .json with the same base name; the JSON lists each
                // box as left,top,right,bottom with its selected flag.
                assertTrue(names[0].endsWith(".jpg") && names[1] == names[0].replace(".jpg", ".json"))
                assertEquals("""[{"recognize":"1.0,2.0,3.0,4.0","selected":true}]""",
                    zip.getInputStream(zip.getEntry(names[1])).reader().readText())
            }
        } finally {
            // Config, server and xh.server are reset even when an assertion fails.
            PhotoPlus.releaseConfig()
            server.stop()
            System.clearProperty("xh.server")
        }
    }
}
