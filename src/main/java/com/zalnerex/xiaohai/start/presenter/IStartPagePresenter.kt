package com.zalnerex.xiaohai.start.presenter

import com.xh.xhcore.common.base.IBasePresenter

/**
 * package name  : com.zalnerex.xiaohai.start.presenter
 * function      : Start页面的presenter接口
**/
interface IStartPagePresenter : IBasePresenter{

    /**
     * 校验登录状态
     */
    fun checkLoginStatus() {}

    /**
     * 请求微服务列表
     */
    fun requestMicroService() {}


    /**
     * 加载白名单
     */
    fun requestWhiteSites() {}


    /**
     * 加载用户信息
     */
    fun requestUserInfo() {}

}
