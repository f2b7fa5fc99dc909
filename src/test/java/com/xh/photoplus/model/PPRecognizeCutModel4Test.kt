/*
 * Runs PPRecognizeCutModel4's box recognition against the local test server, then again after the
 * server is stopped. The second call should fail as an exception with a readable message.
 */
package com.xh.photoplus.model

import com.xh.xhcore.common.http.XHMicroServer
import com.xh.xhcore.common.http.XHRequestCallBack
import com.zalnerex.xiaohai.TestPlatform
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PPRecognizeCutModel4Test {

    @Test
    fun recognizesBoxOnServerAndFailsReadably() {
        val server = TestPlatform.startServer()
        try {
            var loaded = false
            // The micro-service list is loaded, and its success awaited, before any model request
            // is made.
            XHMicroServer.getInstance().getMicroServiceIPList(object : XHRequestCallBack.HttpCallBack<String>() {
                override fun success(t: String?) { loaded = true }
                override fun failed(code: Int, msg: String?) {}
            })
            TestPlatform.waitFor { loaded }
            val image = BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB)
            // A black block from (20,10) to (60,50) on white; the answer's single bbox must be
            // [20, 10, 60, 50] and rect_img must be null.
            for (x in 0 until 100) for (y in 0 until 80) image.setRGB(x, y, if (x in 20 until 60 && y in 10 until 50) 0 else 0xFFFFFF)
            val file = File.createTempFile("pp_cut", ".png").apply { ImageIO.write(image, "png", this) }
            val model = PPRecognizeCutModel4()

            val bean = runBlocking { model.reqRecognizeCutByFlowWithError(file.path).first() }!!
            assertEquals(listOf(20, 10, 60, 50), bean.answers!!.single().bbox)
            assertNull(bean.rect_img)

            server.stop()
            // With the server stopped, first() throws rather than emitting null, and the message
            // starts with a fixed prefix.
            val error = runCatching { runBlocking { model.reqRecognizeCutByFlowWithError(file.path).first() } }.exceptionOrNull()
            assertTrue(error!!.message!!.startsWith("框题请求失败"))
        } finally {
            // stop() runs again here so the server goes down even if an assertion fails early;
            // clearing xh.server keeps later tests from reaching this server.
            server.stop()
            System.clearProperty("xh.server")
        }
    }
}
