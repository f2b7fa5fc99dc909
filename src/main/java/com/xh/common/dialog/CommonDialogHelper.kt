/*
 * Holds a single shared set of dialog settings. Setters return the helper for chaining, create
 * builds an AlertDialog on AppManager's current activity, and reset restores the defaults after
 * each show. A separate progress dialog is tracked in its own field.
 */
package com.xh.common.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.text.Html
import android.widget.TextView
import com.xh.common.base.AppManager

/**
 * 通用对话框（单例）：在当前 Activity 上显示。先设内容、按钮文字（可带 HTML）与回调，再 show；
 * 每次显示后设置清空。另有等待框 showProgress / hideProgress。
 */
class CommonDialogHelper private constructor() {

    interface IDialogButtonOnClickListener {
        fun firstButtonClick()

        fun secButtonClick()
    }

    /**
     * These settings are shared by all callers and last only until the next show.
     */
    private var msgContent: String? = null
    private var firstButtonText = "确定"
    private var secButtonText = "取消"
    private var singleLine = false
    private var listener: IDialogButtonOnClickListener? = null
    private var progressDialog: Dialog? = null

    fun setMsgContent(msg: String?) = apply { msgContent = msg }

    fun setFirstButtonText(text: String) = apply { firstButtonText = text }

    fun setSecButtonText(text: String) = apply { secButtonText = text }

    fun setSingleLine(singleLine: Boolean) = apply { this.singleLine = singleLine }

    /**
     * A null listener lets the buttons close the dialog without any callback.
     */
    fun setCallBackListener(listener: IDialogButtonOnClickListener?) = apply { this.listener = listener }

    /** 两个按钮的对话框 */
    fun show(cancelable: Boolean): Dialog = create(cancelable, true)

    /** 只有第一个按钮的对话框 */
    fun showSingleDialog(cancelable: Boolean): Dialog = create(cancelable, false)

    private fun create(cancelable: Boolean, twoButtons: Boolean): Dialog {
        // The listener is captured before reset clears the field, so button clicks after reset
        // still reach this call's listener.
        val callback = listener
        // currentActivity throws when no activity is registered, so a dialog can only be shown
        // while some page is open.
        val builder = AlertDialog.Builder(AppManager.getAppManager().currentActivity())
            .setMessage(msgContent)
            .setCancelable(cancelable)
            .setPositiveButton(Html.fromHtml(firstButtonText, Html.FROM_HTML_MODE_LEGACY)) { _, _ ->
                callback?.firstButtonClick()
            }
        // showSingleDialog passes false, so no negative button is added and secButtonText is
        // ignored.
        if (twoButtons) {
            builder.setNegativeButton(Html.fromHtml(secButtonText, Html.FROM_HTML_MODE_LEGACY)) { _, _ ->
                callback?.secButtonClick()
            }
        }
        // show both builds and displays the dialog, and the message TextView can be found only
        // after this point.
        val dialog = builder.show()
        // A null message view leaves the line setting unapplied.
        dialog.findViewById<TextView>(android.R.id.message)?.isSingleLine = singleLine
        // Reset happens on every show, so a caller must set the content and listener again before
        // each dialog.
        reset()
        return dialog
    }

    private fun reset() {
        msgContent = null
        firstButtonText = "确定"
        secButtonText = "取消"
        singleLine = false
        listener = null
    }

    @Suppress("DEPRECATION")
    fun showProgress() {
        // Any earlier progress dialog is dismissed first, so the field tracks at most one dialog.
        hideProgress()
        progressDialog = ProgressDialog(AppManager.getAppManager().currentActivity()).apply {
            setMessage("加载中…")
            setCancelable(false)
            show()
        }
    }

    fun hideProgress() {
        // Only a showing dialog is dismissed, and the reference is cleared either way, so repeated
        // calls are harmless.
        progressDialog?.takeIf { it.isShowing }?.dismiss()
        progressDialog = null
    }

    companion object {
        private val instance = CommonDialogHelper()

        @JvmStatic
        fun getInstance(): CommonDialogHelper = instance
    }
}
