/*
 * The two standard buttons forward to a listener, passing the dialog itself so the receiver can
 * dismiss it or read from it.
 */
package com.xh.view

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface

/**
 * 提示对话框：左（取消类）按钮回调 onNegativeAction，右（确认类）按钮回调 onPositiveAction。
 */
class XHAlertDialog(context: Context) : AlertDialog(context) {

    interface DialogActionListener {
        fun onNegativeAction(dialog: Dialog)

        fun onPositiveAction(dialog: Dialog)

        fun onReportAction(dialog: Dialog)
    }

    fun setActions(negativeText: String, positiveText: String, listener: DialogActionListener?) {
        // A null listener still adds both buttons; a tap then only closes the dialog, which is
        // AlertDialog's default for these buttons.
        setButton(DialogInterface.BUTTON_NEGATIVE, negativeText) { _, _ -> listener?.onNegativeAction(this) }
        setButton(DialogInterface.BUTTON_POSITIVE, positiveText) { _, _ -> listener?.onPositiveAction(this) }
    }
}
