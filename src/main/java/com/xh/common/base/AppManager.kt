/*
 * Keeps one process-wide stack of open activities. Callers add and remove activities, the last one
 * added is treated as current, and finishAllActivity closes them all.
 */
package com.xh.common.base

import android.app.Activity
import java.util.Stack

/**
 * Activity 栈：BaseActivity 创建时入栈、销毁时出栈
 */
class AppManager private constructor() {

    private val activityStack = Stack<Activity>()

    fun addActivity(activity: Activity) {
        activityStack.add(activity)
    }

    fun removeActivity(activity: Activity) {
        // Removes only the first matching entry, so an activity added twice stays once.
        activityStack.remove(activity)
    }

    /** 当前（最后入栈的）Activity */
    fun currentActivity(): Activity = activityStack.lastElement()

    /** 结束所有 Activity */
    fun finishAllActivity() {
        // The loop runs over a copy, so the stack can change without breaking it. Activities that
        // are already finishing are skipped.
        ArrayList(activityStack).forEach { if (!it.isFinishing) it.finish() }
        // The stack is emptied right away instead of waiting for each onDestroy to remove its
        // entry.
        activityStack.clear()
    }

    companion object {
        private val instance = AppManager()

        @JvmStatic
        fun getAppManager(): AppManager = instance
    }
}
