/*
 * Uploads a file synchronously through XHUploadProxy to XhStubServer, whose address is put in the
 * xh.server system property. upload() records the callback outcome in a string and reads it right
 * after request(), which relies on setIsAsync(false). The test checks the returned path, the bytes
 * stored on the server, and the failure code for a missing file.
 */
package com.xh.xhcore.common.http.strategy.xh.upload

import com.xh.xhcore.common.http.XHRequestCallBack
import com.zalnerex.stub.server.XhStubServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class XHUploadProxyTest {

    private fun upload(path: String): String {
        var result = ""
        XHUploadProxy.createOkHttp()
            .setUrl("https://upload.example/XHFileServer/file/upload/CB010014")
            .setLocalPath(path)
            .setIsAsync(false)
            .setAliyunExtraPath(listOf("Recognize"))
            .setCallback(object : XHRequestCallBack.XHUploadCallBack() {
                override fun success(reqId: Int, filePath: String) { result = "ok $filePath" }
                override fun failed(code: Int, msg: String) { result = "failed $code" }
            })
            .request()
        return result
    }

    @Test
    fun syncUploadStoresTheFileOrFailsWithoutIt() {
        val server = XhStubServer.start(0)
        System.setProperty("xh.server", server.url())
        try {
            // 3000 bytes of a fixed pattern, so the stored copy can be compared byte for byte.
            val bytes = ByteArray(3000) { (it * 7).toByte() }
            val file = File.createTempFile("u1_", ".zip").apply { writeBytes(bytes) }
            // The reported path is the extra path segment plus the file name, and the server
            // stores the file under that same relative path.
            assertEquals("ok /Recognize/${file.name}", upload(file.path))
            assertArrayEquals(bytes, File(server.uploadDir(), "Recognize/${file.name}").readBytes())
            // A local path that does not exist fails with code -1.
            assertEquals("failed -1", upload(file.path + ".missing"))
        } finally {
            // The finally block clears the property and stops the server even when an assertion
            // fails.
            System.clearProperty("xh.server")
            server.stop()
        }
    }
}
