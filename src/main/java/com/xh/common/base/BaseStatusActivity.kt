/*
 * Looks up the platform dimen status_bar_height before the base onCreate runs. The value is stored
 * only when the resource id exists, that is, when it is greater than 0.
 */
package com.xh.common.base

import android.os.Bundle
import com.xh.common.util.StatusBarUtil
import com.xh.xhcore.common.base.XhBasePresenter

/**
 * 带状态栏的页面基类：记下系统状态栏高度（StatusBarUtil.statusBarHeight）
 */
abstract class BaseStatusActivity<V, P : XhBasePresenter<V>> : BaseActivity<V, P>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (id > 0) {
            StatusBarUtil.statusBarHeight = resources.getDimensionPixelSize(id)
        }
        // The height is stored first, so initView, which runs inside super.onCreate, already sees
        // it.
        super.onCreate(savedInstanceState)
    }
}
