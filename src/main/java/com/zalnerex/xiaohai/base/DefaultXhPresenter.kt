package com.zalnerex.xiaohai.base

import com.xh.xhcore.common.base.XhBasePresenter

/**
 * Description :  默认的 Presenter
 */
class DefaultXhPresenter : XhBasePresenter<Any>() {


}
