/*
 * Process-wide holder of the signed-in user's ids, school, token, environment and role.
 * initUserInfo fills these from a cached CPVDUser and leaves them unchanged when no valid user
 * exists. Avatar, class name, grade name and grade are never set here.
 */
package com.zalnerex.xiaohai.base

import android.content.Context
import com.xh.common.log.HLog
import com.zalnerex.provider.core.db.CPVDUserData
import com.zalnerex.provider.core.dto.CPVDUser

object UserInfoBean {
    var mUserId: String? = null
    var mSchoolId: String? = null
    var mSchoolName: String? = null
    var mToken: String? = null
    var userName: String? = null

    //谁是教师，谁是学生
    var isStudent = true

    //头像
    var avator: String = ""

    //班级名称
    var className: String = ""

    var gradeName: String = ""

    var grade: Int = 11

    var mEnvironment: Int = 1

    /**
     * 初始化用户数据
     */
    fun initUserInfo(context: Context?): Boolean {
        CPVDUserData.clearCache("user")


        // context must be non-null, because the !! throws otherwise.
        val cacheUserInfo: CPVDUser? = CPVDUserData.getUser(context!!)

        if (null == cacheUserInfo) {
            HLog.d("initUserInfo", "user 为空!")
            return false
        }
        HLog.d("initUserInfo", cacheUserInfo.toString())

        val userId = cacheUserInfo.userId.toInt()
        val schoolId = cacheUserInfo.schoolId
        val username = cacheUserInfo.username
        val accessToken = cacheUserInfo.accessToken
        val environment = cacheUserInfo.environment

        // Returns false without touching any field when either id is 0. For example, userId 5 with
        // schoolId 0 leaves all previous values in place.
        if (userId == 0 || schoolId == 0) {
            HLog.d("initUserInfo", "userId: $userId schoolId:$schoolId")
            return false
        } else {
            // Null roles count as a student; roles without "student" make isStudent false.
            this.isStudent = cacheUserInfo.roles?.contains("student") ?: true
            mUserId = userId.toString()
            mSchoolId = schoolId.toString()
            mSchoolName = cacheUserInfo.schoolName
            mToken = accessToken
            mEnvironment = environment
            userName = username
        }
        // Reached only after both ids are non-zero and the fields above have been copied.
        return true
    }
}
