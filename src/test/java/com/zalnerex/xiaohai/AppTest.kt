/*
 * Checks that App.onCreate fills the process-wide UserInfoBean from the user file written by
 * TestPlatform.storeUser. UserInfoBean is reset before each test, because its fields outlive a
 * single test.
 */
package com.zalnerex.xiaohai

import com.zalnerex.xiaohai.base.UserInfoBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val app = RuntimeEnvironment.getApplication() as App

    @Before
    fun reset() = TestPlatform.resetUserInfo()

    @Test
    fun startFillsUserInfoFromThePlatformUser() {
        TestPlatform.storeUser(3001, 1001, "teacher")
        app.onCreate()
        // The ids come back as strings, and the teacher role leaves isStudent false.
        assertEquals("3001", UserInfoBean.mUserId)
        assertEquals("1001", UserInfoBean.mSchoolId)
        assertEquals("第一中学", UserInfoBean.mSchoolName)
        assertFalse(UserInfoBean.isStudent)
    }

    @Test
    fun noUserOrZeroIdLeavesUserInfoUnfilled() {
        app.onCreate()
        assertNull(UserInfoBean.mUserId)
        // A stored user with id 0 is treated like no user at all, and isStudent keeps its default
        // true.
        TestPlatform.storeUser(0, 1001, "teacher")
        app.onCreate()
        assertNull(UserInfoBean.mUserId)
        assertEquals(true, UserInfoBean.isStudent)
    }
}
