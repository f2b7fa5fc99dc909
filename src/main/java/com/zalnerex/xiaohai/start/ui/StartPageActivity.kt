/*
 * Has no layout of its own (resource 0). It only shows a progress dialog while the presenter steps
 * through its checks, and each step calls back into this view to start the next one.
 */
package com.zalnerex.xiaohai.start.ui

import android.content.Intent
import com.xh.common.base.BaseStatusActivity
import com.xh.common.dialog.CommonDialogHelper
import com.zalnerex.xiaohai.home.ui.HomeActivity
import com.zalnerex.xiaohai.start.presenter.StartPagePresenter

/**
 * function      : 启动页：登录校验 → 微服务列表 → 白名单（学生再取管控数据）→ 主页
 */
class StartPageActivity : BaseStatusActivity<IStartPageView, StartPagePresenter>(), IStartPageView {

    override fun initPresenter(): StartPagePresenter = StartPagePresenter()

    override fun getLayoutResId(): Int = 0

    override fun initView() {
        CommonDialogHelper.getInstance().showProgress()
        presenter.checkLoginStatus()
    }

    override fun afterLoginCheck() {
        // Both requests start at once, without waiting for each other.
        presenter.requestMicroService()
        presenter.requestUserInfo()
    }

    override fun enterMainPage(b: Boolean) {
        presenter.requestWhiteSites()
    }

    override fun openWebActivity() {
        hideProgress()
        openHome()
    }

    override fun hideProgress() {
        CommonDialogHelper.getInstance().hideProgress()
    }

    /** 管控由管控服务执行，这里进入主页（取管控数据失败时也进入） */
    override fun checkControlAndShow() {
        openHome()
    }

    private fun openHome() {
        startActivity(Intent(this, HomeActivity::class.java))
        // finish removes the start page from the back stack, so Back from the home page does not
        // come back here.
        finish()
    }
}
