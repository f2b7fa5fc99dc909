/*
 * Builds a two-button AlertDialog, with the title used as the content, on AppManager's current
 * activity. Each getInstance call returns a new helper, so settings never carry over between
 * dialogs.
 */
package com.xh.common.dialog

import android.app.AlertDialog
import android.app.Dialog
import com.xh.common.base.AppManager

/**
 * 每次新建的两按钮对话框（标题即内容），在当前 Activity 上显示
 */
class CommonNewInstanceDialogHelper private constructor() {

    interface IDialogButtonOnClickListener {
        fun firstButtonClick()

        fun secButtonClick()
    }

    private var title: String? = null
    private var firstButtonText = "确定"
    private var secButtonText = "取消"
    private var listener: IDialogButtonOnClickListener? = null

    fun setTitle(title: String?) = apply { this.title = title }

    fun setFirstButtonText(text: String) = apply { firstButtonText = text }

    fun setSecButtonText(text: String) = apply { secButtonText = text }

    fun setCallBackListener(listener: IDialogButtonOnClickListener?) = apply { this.listener = listener }

    /**
     * The button lambdas read listener at click time, so calling setCallBackListener on this
     * instance after show still changes which listener is called. A null listener only closes the
     * dialog.
     */
    fun show(cancelable: Boolean): Dialog =
        AlertDialog.Builder(AppManager.getAppManager().currentActivity())
            .setTitle(title)
            .setCancelable(cancelable)
            .setPositiveButton(firstButtonText) { _, _ -> listener?.firstButtonClick() }
            .setNegativeButton(secButtonText) { _, _ -> listener?.secButtonClick() }
            .show()

    companion object {
        // Every call creates a new object, unlike the singleton helper.
        @JvmStatic
        fun getInstance() = CommonNewInstanceDialogHelper()
    }
}
