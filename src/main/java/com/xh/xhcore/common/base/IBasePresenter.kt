package com.xh.xhcore.common.base

/**
 * Presenter 接口的根
 */
interface IBasePresenter
