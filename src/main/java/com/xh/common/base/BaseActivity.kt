/*
 * Sets up each MVP page in a fixed order: layout, then presenter creation and attach, then
 * registration in AppManager, then initView. onDestroy reverses the attach and the registration
 * before the framework teardown.
 */
package com.xh.common.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.xh.xhcore.common.base.XhBasePresenter

/**
 * MVP 页面基类：设置布局（getLayoutResId 为 0 时不设）、把页面交给 Presenter、入 Activity 栈，再 initView。
 */
abstract class BaseActivity<V, P : XhBasePresenter<V>> : AppCompatActivity() {

    protected lateinit var presenter: P

    abstract fun initPresenter(): P

    abstract fun getLayoutResId(): Int

    abstract fun initView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (getLayoutResId() != 0) {
            setContentView(getLayoutResId())
        }
        presenter = initPresenter()
        // V is erased at runtime, so this cast cannot fail here. A subclass that does not
        // implement V fails only later, when the presenter uses the view.
        @Suppress("UNCHECKED_CAST")
        presenter.attachView(this as V)
        AppManager.getAppManager().addActivity(this)
        // initView runs last so it can use both the layout and the attached presenter.
        initView()
    }

    override fun onDestroy() {
        // The presenter is detached before super.onDestroy, so it drops the view while the
        // activity is still intact.
        presenter.detachView()
        AppManager.getAppManager().removeActivity(this)
        super.onDestroy()
    }
}
