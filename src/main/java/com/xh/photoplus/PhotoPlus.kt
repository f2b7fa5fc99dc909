/*
 * Holds the Application and the current PPConfig in static fields. The overload that takes a
 * config stores it before starting the camera page, and the other overload reuses whatever is
 * stored.
 */
package com.xh.photoplus

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import com.xh.photoplus.ui.PPCameraActivity

/**
 * PhotoPlus 拍照增强组件入口：宿主 Application 调用 [init]；
 * 当前配置从打开相机起保存，直到 [releaseConfig]。
 */
object PhotoPlus {

    /**
     * Until init runs, reading this or calling application() throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sApplication: Application

    internal var config: PPConfig? = null

    fun init(application: Application) {
        sApplication = application
    }

    fun application(): Context = sApplication

    fun ppConfig(): PPConfig? = config

    /**
     * 保存配置后打开相机页
     */
    fun openCamera(activity: Activity, config: PPConfig) {
        // The config is stored first so the camera page can read it through ppConfig as soon as it
        // is created.
        this.config = config
        openCamera(activity)
    }

    /**
     * 重拍：沿用当前配置（不释放）打开相机页
     */
    fun openCamera(activity: Activity) {
        activity.startActivity(Intent(activity, PPCameraActivity::class.java))
    }

    fun releaseConfig() {
        // After this, PPAbsBaseActivity.ppConfig throws IllegalStateException until a config is
        // stored again.
        config = null
    }
}
