/*
 * Closes every registered page through AppManager; this does not end the process.
 */
package com.xh.common.util

import com.xh.common.base.AppManager

object ExitApp {

    /** 退出应用：结束所有页面 */
    @JvmStatic
    fun exitApp() {
        AppManager.getAppManager().finishAllActivity()
    }
}
