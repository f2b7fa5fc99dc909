/*
 * Screen for cropping one photographed question before handing the result back. The bitmap arrives
 * wrapped in a binder in the launch bundle. initView asks the view model to load it, then collects
 * three of the model's flows while resumed. The first shows the bitmap in the editor, or closes
 * the screen on null. The second applies a recognized rectangle as the crop frame. The third
 * delivers the saved file path to the configured listener, releases the config and finishes. The
 * confirm button clips and forwards the cropped bitmap for saving; retake asks first, reopens the
 * camera and closes.
 */
package com.xh.photoplus.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.R
import com.xh.photoplus.base.PPAbsBaseActivity
import com.xh.photoplus.bean.PPBitmapBinder
import com.xh.photoplus.core.IMGMode
import com.xh.photoplus.ext.myViewModels
import com.xh.photoplus.ext.onClick
import com.xh.photoplus.ext.setRippleColor
import com.xh.photoplus.log.PPLog
import com.xh.photoplus.viewmodel.PPSingleQuestionImageEditViewModel
import com.xh.photoplus.widget.IMGView2
import com.xh.view.TipDialogHelper
import com.xh.view.XHAlertDialog

/**
 * @Description: 单题模式图片编辑界面
 */
class PPSingleQuestionImageEditActivity : PPAbsBaseActivity() {

    companion object {
        fun open(activity: Activity, bitmap: Bitmap) {
            val intent = Intent(activity, PPSingleQuestionImageEditActivity::class.java)
            val bundle = Bundle().apply {
                // A binder lets the Bitmap object itself travel in the bundle instead of its
                // serialized pixels, which only works within the same process.
                putBinder("pp_bitmap_binder", PPBitmapBinder(bitmap))
            }
            intent.putExtras(bundle)
            activity.startActivity(intent)
        }
    }

    private val mViewModel by myViewModels<PPSingleQuestionImageEditViewModel>()


    override fun getLayoutResId() = R.layout.pp_act_image_edit_single_question

    override fun initView() {

        // Loading starts here, but the result reaches the screen only through the editBitmap
        // collector below, once the activity is resumed.
        mViewModel.loadBitmap(this)


        findViewById<TextView>(R.id.reOpenCameraTv)?.apply {
            setRippleColor()
            onClick {
                showReOpenCameraConfirm()
            }
        }

        findViewById<TextView>(R.id.sureTv)?.apply {
            setRippleColor()
            onClick {
                val img = this@PPSingleQuestionImageEditActivity.findViewById<IMGView2>(R.id.editIMG2) ?: return@onClick
                // The cropped bitmap is saved only when doClip reports success; otherwise the tap
                // has no effect.
                if (img.doClip()){
                    mViewModel.saveBitmap(img.saveBitmap())
                }
            }
        }

        lifecycleScope.launchWhenResumed {
            mViewModel.editBitmap.collect { bmp ->
                if (bmp == null) {
                    showToast("缺少图片信息")
                    finish()
                    return@collect
                }
                val view = findViewById<IMGView2>(R.id.editIMG2)
                view?.setImageBitmap(bmp)
            }
        }

        lifecycleScope.launchWhenResumed {
            mViewModel.recognizeLocalResult.collect { rectF ->
                PPLog.i("[PP]::single_question", "框选区域：${rectF} ${findViewById<IMGView2>(R.id.editIMG2)}")
                findViewById<IMGView2>(R.id.editIMG2)?.apply {
                    // The recognized rectangle becomes the crop frame, and clip mode then lets the
                    // user adjust it before confirming.
                    setClipArea(rectF)
                    setIMGMode(IMGMode.CLIP)
                }
            }
        }

        lifecycleScope.launchWhenResumed {
            mViewModel.bmpClipResult.collect { path ->
                ppConfig.listener?.let { listener ->
                    listener.onComplete(path, ppConfig.extra)
                }
                // The config is released only after the listener has read ppConfig.extra, and this
                // happens even when no listener is set.
                PhotoPlus.releaseConfig()
                finish()
            }
        }
    }

    private fun showReOpenCameraConfirm() {
        TipDialogHelper.showNoTitleDialog(
            this,
            "重拍将清除之前所有编辑内容，是否继续选择重拍？",
            "取消",
            "确定",
            object : XHAlertDialog.DialogActionListener {
                override fun onNegativeAction(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onPositiveAction(dialog: Dialog) {
                    dialog.dismiss()
                    // The camera is started from this activity before it finishes, so the edits
                    // made here are discarded.
                    PhotoPlus.openCamera(this@PPSingleQuestionImageEditActivity)
                    finish()
                }

                // The report action does nothing beyond closing the dialog.
                override fun onReportAction(dialog: Dialog) {
                    dialog.dismiss()
                }

            }
        )
    }

}
