package com.xh.photoplus

import android.app.Application
import android.content.Context

/**
 * PhotoPlus 拍照增强组件入口：宿主 Application 调用 [init]；
 * 当前配置从打开相机起保存，直到 [releaseConfig]。
 */
object PhotoPlus {

    lateinit var sApplication: Application

    internal var config: PPConfig? = null

    fun init(application: Application) {
        sApplication = application
    }

    fun application(): Context = sApplication

    fun ppConfig(): PPConfig? = config

    fun releaseConfig() {
        config = null
    }
}
