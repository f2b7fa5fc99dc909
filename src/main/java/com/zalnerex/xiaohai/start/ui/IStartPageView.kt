package com.zalnerex.xiaohai.start.ui

/**
 * function      : Start页面的 view 接口（StartPagePresenter 的回调）
 */
interface IStartPageView {

    /** 登录校验通过 */
    fun afterLoginCheck()

    /** 微服务列表已加载 */
    fun enterMainPage(b: Boolean)

    /** 教师：打开主页面 */
    fun openWebActivity()

    /** 隐藏启动等待框 */
    fun hideProgress()

    /** 学生：按管控数据决定是否进入 */
    fun checkControlAndShow()
}
