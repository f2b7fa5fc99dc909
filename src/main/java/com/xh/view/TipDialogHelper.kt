/*
 * Builds, shows and returns a two-button dialog in one call, so the caller can keep the instance
 * to dismiss it; the listener receives the button taps.
 */
package com.xh.view

import android.content.Context

object TipDialogHelper {

    /** 无标题的两按钮提示框，点外部不关闭 */
    @JvmStatic
    fun showNoTitleDialog(
        context: Context,
        content: String,
        negativeText: String,
        positiveText: String,
        listener: XHAlertDialog.DialogActionListener?
    ): XHAlertDialog {
        val dialog = XHAlertDialog(context)
        dialog.setMessage(content)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setActions(negativeText, positiveText, listener)
        dialog.show()
        return dialog
    }
}
