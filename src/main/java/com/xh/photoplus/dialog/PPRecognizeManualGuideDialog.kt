/*
 * Guide dialog for manual selection. It closes through its confirm button, which calls onConfirm
 * before dismissing.
 */
package com.xh.photoplus.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import com.xh.photoplus.R

/**
 * 手动框选引导，点"我知道了"后回调 [onConfirm]
 */
class PPRecognizeManualGuideDialog(activity: Activity, private val onConfirm: () -> Unit) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pp_dialog_recognize_manual_guide)
        // Back presses and outside taps cannot close it, so the user leaves through the confirm
        // button.
        setCancelable(false)
        findViewById<TextView>(R.id.tv_guide_confirm).setOnClickListener {
            onConfirm()
            dismiss()
        }
    }
}
