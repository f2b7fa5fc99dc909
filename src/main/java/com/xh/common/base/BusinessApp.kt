/*
 * Puts the application instance into the static mContext in onCreate. Reading mContext before that
 * throws UninitializedPropertyAccessException.
 */
package com.xh.common.base

import android.content.Context
import com.xh.xhcore.common.base.XhBaseApplication

/**
 * 业务应用基类：onCreate 时记住应用 Context
 */
open class BusinessApp : XhBaseApplication() {

    override fun onCreate() {
        super.onCreate()
        mContext = this
    }

    companion object {
        @JvmStatic
        lateinit var mContext: Context
    }
}
