/*
 * Helpers shared by the app tests. storeUser writes the user file that App reads at start and
 * clears the cached user. resetUserInfo restores UserInfoBean's defaults. startServer starts
 * XhStubServer and puts its URL in xh.server. waitFor polls a condition while draining the main
 * looper.
 */
package com.zalnerex.xiaohai

import android.os.Looper
import com.zalnerex.provider.core.db.CPVDUserData
import com.zalnerex.stub.server.XhStubServer
import com.zalnerex.xiaohai.base.UserInfoBean
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Test helpers: the platform's stored user, the stand-in server behind xh.server, waiting on the main looper. */
object TestPlatform {

    fun storeUser(userId: Long, schoolId: Int, vararg roles: String) {
        val app = RuntimeEnvironment.getApplication()
        // Writes JSON with the given ids, and with the roles quoted into an array; the other
        // fields are fixed.
        File(app.filesDir, CPVDUserData.USER_FILE).writeText(
            """{"userId":$userId,"schoolId":$schoolId,"username":"u$userId","accessToken":"t",""" +
                """"environment":1,"schoolName":"第一中学","roles":[${roles.joinToString(",") { "\"$it\"" }}]}"""
        )
        // The cached user is cleared after the write, so a later read does not return an earlier
        // user.
        CPVDUserData.clearCache("user")
    }

    /** UserInfoBean is a process-wide object: back to its defaults. */
    fun resetUserInfo() = with(UserInfoBean) {
        mUserId = null; mSchoolId = null; isStudent = true; className = ""; gradeName = ""
    }

    /**
     * Starts the server with start(0) and puts its URL in xh.server; callers stop the server and
     * clear the property themselves.
     */
    fun startServer(): XhStubServer = XhStubServer.start(0).also { System.setProperty("xh.server", it.url()) }

    fun waitFor(condition: () -> Boolean) {
        // Gives up after ten seconds, with check throwing IllegalStateException.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Between checks, sleeps 5 ms of real time, then runs everything pending on the main
            // looper so callbacks posted from other threads are delivered.
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
