/*
 * Base activity that supplies a default presenter and an empty view setup for subclasses to
 * override. It adds a helper for getting a ViewModelProvider and two error dialogs built through
 * the shared CommonDialogHelper. One dialog offers retry plus exit or cancel; the other has a
 * single confirm button that can finish the activity.
 */
package com.zalnerex.xiaohai.base

import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.xh.common.base.BaseActivity
import com.xh.common.dialog.CommonDialogHelper
import com.xh.xhcore.common.base.XhBasePresenter

open class FrameActivity : BaseActivity<Any, XhBasePresenter<Any>>() {
    /*** 每一个子类都一定会初始化一个 Presenter*/
    override fun initPresenter(): XhBasePresenter<Any> {
        // Returns a new DefaultXhPresenter, so subclasses that do not override this still get a
        // non-null presenter.
        return DefaultXhPresenter()
    }

    override fun initView() {

    }

    override fun getLayoutResId(): Int {
        // Returns 0 instead of a layout id; subclasses with their own screen override this.
        return 0
    }

    /**
     * 提取的统一方法，用于获取当前activity对应的ViewModelProvider对象。
     * 你可以通过调用这个方法来获取再次操作ViewModel可能需要的操作
     */
    protected fun getActivityViewModelProvider(activity: AppCompatActivity): ViewModelProvider {
        // Uses the given activity's own default factory, so the ViewModels belong to that activity
        // and not necessarily to this one.
        return ViewModelProvider(activity, activity.defaultViewModelProviderFactory)
    }

    /**
     * 获取数据报错后，显示重试dialog
     */
    @JvmOverloads
    fun getDataError(msg: String, retry: () -> Unit, isFinish: Boolean = true) {
        var message = msg
        // An empty message falls back to a generic failure text.
        if (TextUtils.isEmpty(msg)) {
            message = "获取数据失败"
        }
        // isFinish controls both the second button's label and its action: true shows 退出 and
        // finishes the activity, while false shows 取消 and does nothing further here.
        CommonDialogHelper.getInstance().setMsgContent(message)
            .setFirstButtonText("重试").setSecButtonText(if (isFinish) "退出" else "取消")
            .setCallBackListener(object : CommonDialogHelper.IDialogButtonOnClickListener {
                override fun firstButtonClick() {
                    // Retrying is left entirely to the caller's lambda; this method reloads
                    // nothing itself.
                    retry.invoke()
                }

                override fun secButtonClick() {
                    if (isFinish) {
                        finish()
                    }
                }

            }).show(false)
    }

    /**
     * 获取数据报错后，显示确认dialog
     */
    fun getGWTDataError(first: Boolean?, msg: String?, retry: () -> Unit) {
        var message = msg
        if (TextUtils.isEmpty(msg)) {
            message = "获取数据失败"
        }
        CommonDialogHelper.getInstance().setMsgContent(message)
            .setFirstButtonText("<font color='#EC742E'>确定</font> ").setSingleLine(false)
            .setCallBackListener(object : CommonDialogHelper.IDialogButtonOnClickListener {
                override fun firstButtonClick() {
                    // Only when first is true does confirming also finish the activity.
                    if (first!!) {
                        finish()
                    }
                }

                override fun secButtonClick() {

                }

            }).showSingleDialog(false)
    }

}
