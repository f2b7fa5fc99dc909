/*
 * Stores the Application as a static context once onCreate runs, so getXHUserId can look up the
 * signed-in user without a caller passing a context.
 */
package com.xh.xhcore.common.base

import android.app.Application
import android.content.Context
import com.zalnerex.provider.core.db.CPVDUserData

/**
 * XH 应用基类：记住应用 Context，给出平台登录用户的 id。
 */
open class XhBaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        sContext = this
    }

    companion object {
        private var sContext: Context? = null

        /** 平台登录用户的 id；没有登录用户时为空串 */
        @JvmStatic
        fun getXHUserId(): String {
            // Before onCreate has run there is no context, so the id is empty.
            val context = sContext ?: return ""
            return CPVDUserData.getUser(context)?.userId?.toString() ?: ""
        }
    }
}
