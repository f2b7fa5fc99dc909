package com.xh.common.simple

import com.xh.xhcore.common.base.XhBasePresenter

/**
 * 不做业务的 Presenter
 */
class SimplePresenter : XhBasePresenter<ISimpleView>()
