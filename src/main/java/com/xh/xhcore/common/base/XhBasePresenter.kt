/*
 * Holds the attached view from attachView until detachView; outside that span mView is null.
 */
package com.xh.xhcore.common.base

/**
 * Presenter 基类：持有页面（View），页面销毁时解除。
 */
open class XhBasePresenter<V> : IBasePresenter {

    var mView: V? = null

    fun attachView(view: V) {
        mView = view
    }

    fun detachView() {
        mView = null
    }
}
