/*
 * Application entry point: initializes Fresco, MMKV and PhotoPlus, loads the cached user into
 * UserInfoBean, and initializes ControlServerManager only for student accounts.
 */
package com.zalnerex.xiaohai

import com.facebook.drawee.backends.pipeline.Fresco
import com.tencent.mmkv.MMKV
import com.xh.photoplus.PhotoPlus
import com.xh.common.base.BusinessApp
import com.zalnerex.xiaohai.base.UserInfoBean
import com.zalnerex.xiaohai.utils.ControlServerManager

class App : BusinessApp() {
    override fun onCreate() {
        super.onCreate()
        Fresco.initialize(this)
        MMKV.initialize(this)
        PhotoPlus.init(this)
        /**
         * 初始化用户数据
         */
        UserInfoBean.initUserInfo(mContext)

        /**操控网管学生机初始化 **/
        if (UserInfoBean.isStudent) {
            // If initUserInfo finds no valid user, isStudent keeps its default of true, so this
            // still runs.
            ControlServerManager.init(this)
        }

    }

    companion object {
        const val XIAOHAI_AGENT_CODE = "5adcea5b-4df9-4a5d-8a9f-fbbc90467491"
    }
}
