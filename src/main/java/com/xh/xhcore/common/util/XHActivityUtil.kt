/*
 * Points the caller's Intent at the target class. A context that is not an Activity has no task of
 * its own, so the new page is started in a new task.
 */
package com.xh.xhcore.common.util

import android.app.Activity
import android.content.Context
import android.content.Intent

object XHActivityUtil {

    /** 以 intent（附带参数）打开 clazz 页面；非 Activity 的 Context 另开任务栈 */
    @JvmStatic
    fun startActivity(context: Context, clazz: Class<*>, intent: Intent) {
        intent.setClass(context, clazz)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
