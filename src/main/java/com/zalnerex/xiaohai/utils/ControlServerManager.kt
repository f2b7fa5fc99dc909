/*
 * Starts the control client with the application context, so no Activity is handed to it.
 */
package com.zalnerex.xiaohai.utils

import android.content.Context
import com.zalnerex.service.control.ControlServer

/**
 * 网管（学生机管控）客户端的初始化
 */
object ControlServerManager {

    @JvmStatic
    fun init(context: Context) {
        ControlServer.getInstance().init(context.applicationContext)
    }
}
