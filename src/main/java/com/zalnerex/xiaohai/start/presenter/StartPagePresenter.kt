/*
 * Drives the start screen's startup steps when the view calls them, going through the nullable
 * mView so that callbacks arriving after the view is gone do nothing. checkLoginStatus loads
 * UserInfoBean from the app context, then either lets the view continue or blocks with a dialog
 * that has one button. requestWhiteSites and requestUserInfo read the stored user from
 * CPVDUserData, ask a new StartModel for data and write the results into SiteWhiteListUtil or
 * UserInfoBean. The whitelist step then branches on the student flag: students get the control
 * server and everyone else gets the web page. requestMicroService ends in the main page or a retry
 * dialog.
 */
package com.zalnerex.xiaohai.start.presenter

import android.content.Context
import com.xh.common.base.BusinessApp
import com.xh.common.dialog.CommonDialogHelper
import com.xh.common.dialog.CommonNewInstanceDialogHelper
import com.xh.common.log.HLog
import com.xh.common.util.ExitApp
import com.xh.common.util.ToastUtils
import com.xh.xhcore.common.base.XhBasePresenter
import com.xh.xhcore.common.http.XHMicroServer
import com.xh.xhcore.common.http.XHRequestCallBack
import com.xh.xhcore.common.http.strategy.LogUtils
import com.zalnerex.provider.core.db.CPVDUserData
import com.zalnerex.service.control.ControlServer
import com.zalnerex.service.control.ForbidTime
import com.zalnerex.xiaohai.base.UserInfoBean
import com.zalnerex.xiaohai.base.UserInfoResBean
import com.zalnerex.xiaohai.start.model.StartModel
import com.zalnerex.xiaohai.start.ui.IStartPageView
import com.zalnerex.zhenzhen.utils.SiteWhiteListUtil

/**
 * package name  : com.zalnerex.xiaohai.start.presenter
 * function      : Start页面的presenter实现
**/
class StartPagePresenter : XhBasePresenter<IStartPageView>() , IStartPagePresenter{

    /**
     * 校验登录状态
     */
    override fun checkLoginStatus() {
        // 初始化用户信息
        if ( UserInfoBean.initUserInfo(BusinessApp.mContext)) {
            initLogPath()

            // 回调登录检验通过
            mView?.let{
                // This runs only when a view is attached, so with no view a passed login check has
                // no visible effect.
                it.afterLoginCheck()
            }
        }else {
            // loginFail
            showUnLogin()
        }

    }

    /**
     * 登录失败
     */
    private fun showUnLogin() {
        // The only button that is wired calls ExitApp.exitApp, so this dialog offers no way to
        // continue from this screen.
        CommonDialogHelper.getInstance()
            .setMsgContent("请从平台登陆")
            .setFirstButtonText("确定")
            .setCallBackListener(object : CommonDialogHelper.IDialogButtonOnClickListener {
                override fun firstButtonClick() {
                    ExitApp.exitApp()
                }

                override fun secButtonClick() {

                }
            })
            .showSingleDialog(false)
    }

    /**
     * 请求微服务列表
     */
    override fun requestMicroService() {
        // Success ignores the parsed body and only tells the view to enter the main page, while
        // failure hands its message to the error dialog.
        XHMicroServer.getInstance().getMicroServiceIPList(object : XHRequestCallBack.HttpCallBack<String>() {
            override fun success(parse: String?) {

                mView?.let {
                    it.enterMainPage(true)
                }
                HLog.d("xhhyj", "requestMicroService success")
            }

            override fun failed(code: Int, msg: String) {
                showErrorDialog(msg)
                HLog.d("xhhyj", "requestMicroService failed")
            }
        })
    }

    private fun initLogPath() {
    }

    /**
     * 加载白名单
     */
    override fun requestWhiteSites() {
        val model = StartModel(this)
        val currentUser = CPVDUserData.getUser(BusinessApp.mContext)
        // Without a stored user no request is sent, so neither the control server nor the web page
        // is started.
        currentUser?.let{
            model.requestWhiteSites(currentUser.schoolId.toString(), currentUser.environment,
                object : XHRequestCallBack.HttpCallBack<String>() {
                    override fun success(t: String?) {
                        // Null and empty responses both store an empty string, so the saved
                        // whitelist is never null.
                        if (t.isNullOrEmpty()) {
                            SiteWhiteListUtil.saveWhiteSites("")
                        } else {
                            SiteWhiteListUtil.saveWhiteSites(t)
                        }
                        // The student flag picks the next step: students wait for control data,
                        // and everyone else goes straight to the web page.
                        if (UserInfoBean.isStudent) {
                            //* 3.启动监控 服务
                            startControlServer()
                        } else {
                            mView?.let {
                                mView?.openWebActivity()
                            }
                        }

                    }

                    override fun failed(code: Int, msg: String?) {
                        // A failed request is treated like an empty whitelist, so startup still
                        // follows the same branch as on success.
                        SiteWhiteListUtil.saveWhiteSites("")
                        if (UserInfoBean.isStudent) {
                            //* 3.启动监控 服务
                            startControlServer()
                        } else {
                            mView?.let {
                                mView?.openWebActivity()
                            }
                        }
                    }
                })
        }
    }



    /**
     * 加载用户信息
     */
    override fun requestUserInfo() {
        val model = StartModel(this)
        val currentUser = CPVDUserData.getUser(BusinessApp.mContext)
        currentUser?.let{
            model.requestUserInfo(currentUser.userId, currentUser.environment,
                object : XHRequestCallBack.HttpCallBack<UserInfoResBean>() {
                    // Failure only shows a toast and writes a log, so className and gradeName keep
                    // whatever values they already had.
                    override fun failed(code: Int, msg: String?) {
                        ToastUtils.showLong("获取用户信息失败！")
                        LogUtils.d(
                            "MatrixExt",
                            "获取用户信息失败!" + "code:" + code + ",msg:" + msg
                        )
                    }

                    override fun success(t: UserInfoResBean?) {
                        // A null body sets both fields to empty strings instead of leaving the old
                        // values.
                        UserInfoBean.className = t?.className ?: ""
                        UserInfoBean.gradeName = t?.gradeName ?: ""
                    }
                })
        }
    }

    private fun startControlServer() {
        // Success and failure run the same view steps, so the progress is hidden and the control
        // check runs whether or not control data arrives.
        startControlServer(BusinessApp.mContext, object : XHRequestCallBack.HttpCallBack<ForbidTime?>() {
                override fun success(t: ForbidTime?) {
                    HLog.d("xhhyj", "startControlServer:success")
                    mView?.let { mView?.hideProgress() }
                    mView?.let { mView?.checkControlAndShow() }
                }

                override fun failed(code: Int, msg: String?) {
                    HLog.d("xhhyj", "startControlServer:failed")
                    mView?.let { mView?.hideProgress() }
                    mView?.let { mView?.checkControlAndShow() }
                }
            })
    }

    private fun startControlServer(context: Context, callBack: XHRequestCallBack.HttpCallBack<ForbidTime?>) {
        try {
            // Missing ids are sent as 0. Any exception thrown while building or sending the
            // request is printed and swallowed, and in that case this method never invokes
            // callBack.
            ControlServer.getInstance().reqControlData(
                context,
                UserInfoBean.mSchoolId?.toLong() ?: 0,
                UserInfoBean.mUserId?.toLong() ?: 0,
                callBack
            )
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }



    private fun showErrorDialog(msg: String?) {
        // A null message falls back to a generic title. The retry button reruns
        // requestMicroService, so each new failure can reopen this dialog until the user exits.
        CommonNewInstanceDialogHelper.getInstance()
            .setFirstButtonText("退出应用").setSecButtonText("重试").setTitle(msg ?: "初始化失败")
            .setCallBackListener(object : CommonNewInstanceDialogHelper.IDialogButtonOnClickListener {
                override fun firstButtonClick() {
                    ExitApp.exitApp()
                }

                override fun secButtonClick() {
                    requestMicroService()
                }
            }).show(false)
    }
}
