/*
 * Hosts a screen where the user marks question regions on a photo, either starting from regions
 * passed in through the intent or from automatic recognition run by PPRecognizeCutViewModel4, then
 * edits them in IMGView4 and hands the result to the PhotoPlus config listener. initView registers
 * the LiveData observers and the click listeners before it asks the view model to load the bitmap.
 * Those observers push the bitmap and the answers into editIMG and drive the progress bar. When
 * the user taps complete, the view model builds results whose observer notifies the listener,
 * releases the config and closes both this screen and PPImageEditActivity.
 */
package com.xh.photoplus.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.xh.photoplus.PPAction
import com.xh.photoplus.PPListener2
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.R
import com.xh.photoplus.base.PPAbsBaseActivity
import com.xh.photoplus.bean.PPActionData
import com.xh.photoplus.bean.RecognizeCutBean
import com.xh.photoplus.bean.RecognizeCutCompleteResult
import com.xh.photoplus.bean.AnswerBean
import com.xh.photoplus.ext.myViewModels
import com.xh.photoplus.ext.onClick
import com.xh.photoplus.ext.toast
import com.xh.photoplus.helper.PPImageHelper
import com.xh.photoplus.log.PPLog
import com.xh.photoplus.util.PPToastUtils
import com.xh.photoplus.viewmodel.PPRecognizeCutViewModel4
import com.xh.photoplus.widget.DeleteAnswerDialog
import com.xh.photoplus.widget.EditSelectAreaInfoDialog
import com.xh.photoplus.widget.IMGView4
import com.xh.photoplus.widget.PressEffectTextView
import com.xh.view.TipDialogHelper
import com.xh.view.XHAlertDialog
import java.io.File

class PPRecognizeCutActivity4 : PPAbsBaseActivity() {
    companion object {
        const val IS_USE_OPTIMIZE_CUT = true
        const val TAG = "PPRecognizeCutActivity"
        /**
         * Wraps the path in a file Uri and delegates to the Uri overload.
         */
        fun open(context: Context, sourceImagePath: String, maskResultData: List<RecognizeCutBean>? = null) {
            val uri = Uri.fromFile(File(sourceImagePath))
            open(context, uri, maskResultData)
        }
        fun open(context: Context, uri: Uri, maskResultData: List<RecognizeCutBean>?) {
            val intent = Intent(context, PPRecognizeCutActivity4::class.java)
            intent.putExtra("pp_image_uri", uri)
            // A null maskResultData puts a null extra, so initView reads back null and starts
            // automatic recognition instead of showing given regions.
            intent.putParcelableArrayListExtra(RECOGNIZE_CUT_BEAN_LIST, maskResultData?.toCollection(ArrayList()))
            context.startActivity(intent)
        }
        const val RECOGNIZE_CUT_BEAN_LIST = "recognize_cut_bean_list"
    }

    override fun getLayoutResId(): Int {
        return R.layout.pp_act_recognize_cut4
    }

    internal val mViewModel by myViewModels<PPRecognizeCutViewModel4>()

    /**
     * Stays null when the screen was opened without prior regions, which also makes
     * hasContentChanged report no change.
     */
    private var recognizeCutBeanList: List<RecognizeCutBean>? = null

    private val editIMG: IMGView4 by lazy { findViewById(R.id.editIMG) }
    /**
     * Read from the config's extra in initView and passed both to the edit dialog and to
     * setRecognizeList2.
     */
    private var maxNumCount = 0

    private val recognizeActionData: PPActionData? by lazy {
        PhotoPlus.ppConfig()?.getActionData(PPAction.PP_RECOGNIZE_EDU_CUT_ACTION)
    }

    /**
     * When no image Uri or path is available this is null, and initView finishes the activity at
     * once.
     */
    private val localPath: String? by lazy {
        PPImageHelper.getImageUri(this)?.path
    }

    override fun initView() {
        recognizeCutBeanList =
            intent?.getParcelableArrayListExtra(RECOGNIZE_CUT_BEAN_LIST)
        // Falls back to 0 when extra is missing or not an Int, for example a String extra gives 0.
        maxNumCount = PhotoPlus.ppConfig()?.extra as? Int ?: 0
        val localPath = localPath
        if (localPath != null) {
            setObserver()
            initListener()
            editIMG.reset2ClipManual()
            // Copied to a local val so the null check smart-casts the mutable property.
            val recognizeCutBeanList = recognizeCutBeanList
            if (recognizeCutBeanList == null) {
                mViewModel.setLocalBmp(localPath)
                val autoView = findViewById<TextView>(R.id.tv_auto_select_area)
                // Passing the auto button lets realAutoRecognizeClick disable and dim it once
                // recognition starts.
                autoRecognizeClick(autoView)
            } else {
                // Only bbox, num and text are carried over into the AnswerBean list that the view
                // model draws on the bitmap.
                val list = recognizeCutBeanList.map {
                    AnswerBean(it.bbox, it.num, it.text)
                }
                Log.d(TAG, "initView: localPath=$localPath answers=$list")
                mViewModel.setBmp(false, localPath, list)
            }
        } else {
            finish()
        }
    }

    private fun initListener() {
        // The three callbacks handle copy, edit and delete in that order; each one calls the
        // view's callback only after the user confirms in a dialog, so cancelling leaves the
        // region list unchanged.
        editIMG.setImageListener({ item, callback ->
            showTwoButtonDialog("复制当前框选内容") {
                callback.invoke()
            }
        }, { item, numList, callback ->
            val dialog = EditSelectAreaInfoDialog()
            dialog.mConfirmEditObserver = {
                callback(it)
            }
            val bundle = Bundle()
            bundle.putParcelable("EditAnswerBean", item)
            bundle.putIntegerArrayList("EditAnswerIndexList", numList)
            bundle.putInt("maxNumCount", maxNumCount)
            dialog.removeAndShowDialog(supportFragmentManager, "EditSelectAreaInfoDialog", bundle)

        }, { item, callback ->
            val dialog = DeleteAnswerDialog()
            dialog.mConfirmDeleteObserver = {
                callback(it)
            }
            val bundle = Bundle()
            bundle.putParcelable("EditAnswerBean", item)
            dialog.removeAndShowDialog(supportFragmentManager, "DeleteAnswerDialog", bundle)
        })

        // The listener type picks the path: PPListener2 goes through generateResults2 and the
        // bmpResults2 observer, any other listener through generateResults and bmpResults.
        findViewById<PressEffectTextView>(R.id.completeTv)?.onClick {
            if (ppConfig.listener is PPListener2) {
                mViewModel.generateResults2(editIMG.getRecognizeResultList2())
            } else {
                mViewModel.generateResults(editIMG.getRecognizeResultList())
            }
        }
        findViewById<ImageView>(R.id.iv_exit)?.onClick {
            finish()
        }
        findViewById<TextView>(R.id.tv_select_area)?.onClick {
            onRecognizeManualClick(it)
        }
        findViewById<TextView>(R.id.tv_auto_select_area)?.onClick {
            autoRecognizeClick(it)
        }
        findViewById<PressEffectTextView>(R.id.reOpenCameraTv)?.onClick {
            showReOpenCameraConfirm()
        }
        // isSelected records whether manual mode is on: an unselected button turns manual marking
        // on and becomes selected, and a second tap reverses both.
        findViewById<AppCompatImageView>(R.id.btn_add_a_clip)?.onClick {
            val flag = it.isSelected
            if (flag) {
                editIMG.onRecognizeManual(false)
            } else {
                editIMG.onRecognizeManual(true)
            }
            it.isSelected = !flag
        }
    }

    private fun showReOpenCameraConfirm() {
        // Only the positive button has an effect, reopening the camera and finishing this screen;
        // the other two just dismiss.
        TipDialogHelper.showNoTitleDialog(this, "重拍将清除之前所有编辑内容，是否继续选择重拍？", "取消", "确定", object :
            XHAlertDialog.DialogActionListener {
            override fun onNegativeAction(dialog: Dialog) {
                dialog.dismiss()
            }

            override fun onPositiveAction(dialog: Dialog) {
                dialog.dismiss()
                PhotoPlus.openCamera(this@PPRecognizeCutActivity4)
                finish()
            }

            override fun onReportAction(dialog: Dialog) {
                dialog.dismiss()
            }
        })
    }

    private fun showTwoButtonDialog(
        content: String, leftText: String = "取消", rightText: String = "确定",
        onRightButtonClick: () -> Unit,
    ) {
        // The right-button action runs before the dialog is dismissed; the left button and the
        // report action only dismiss.
        TipDialogHelper.showNoTitleDialog(
            this, content, leftText, rightText,
            object : XHAlertDialog.DialogActionListener {
                override fun onNegativeAction(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onPositiveAction(dialog: Dialog) {
                    onRightButtonClick()
                    dialog.dismiss()
                }

                override fun onReportAction(dialog: Dialog) {
                    dialog.dismiss()
                }
            })
    }

    private fun setObserver() {
        mViewModel.recognizeSuccess.observe(this) {
            // A result with no answers only hides the progress, so the current regions stay as
            // they were.
            if (it.answers.isNullOrEmpty()) {
                mViewModel.hideProgress()
                return@observe
            }
            Log.d(TAG, "setObserver: recognizeSuccess it.answers.size=${it.answers?.size}  it.rect_img=${it.rect_img}")
            // Without rect_img the answers are drawn on the bitmap already shown; with it, the URL
            // is kept in imageUrl for onCallback and the view model loads that online image
            // together with the answers.
            if (it.rect_img == null) {
                mViewModel.hideProgress()
                mViewModel.currentAnswers.postValue(it.answers)
            } else {
                imageUrl = it.rect_img
                mViewModel.setOnlineBmp(it.rect_img!!, it.answers)
            }
        }

        mViewModel.recognizeError.observe(this) {
            mViewModel.hideProgress()
            // A null message shows as empty text; retry calls autoRecognize directly, without
            // going through consumeDoNum as realAutoRecognizeClick does.
            showTwoButtonDialog(it ?: "", "取消", "重试") {
                mViewModel.autoRecognize()
            }
        }

        mViewModel.bmpResults.observe(this) {
            Log.d(TAG, "onRecognizeCutComplete: it.size=${it.size} it=$it")
            if (it.isNotEmpty()) {
                // The listener is called before releaseConfig, while the config and its extra are
                // still reachable.
                PhotoPlus.ppConfig()?.apply {
                    ppBuryData.addActionSubmit(true)
                    ppBuryData.buryAction()
                    listener?.onRecognizeCutComplete(it, extra)
                }
                PhotoPlus.releaseConfig()
                PPAbsBaseActivity.finishTargetActivity(PPImageEditActivity::class.java)
                finish()
            } else {
                PPToastUtils.showShort("请添加题目")
            }
        }
        // PPListener2 接口的处理
        if (ppConfig.listener is PPListener2) {
            // Registered only if the listener is a PPListener2 at the time setObserver runs.
            mViewModel.bmpResults2.observe(this) {
                Log.d(TAG, "onRecognizeCutComplete: imgPath=${it.imgPath} size=${it.maskResultData.size} it=${it.maskResultData}")
                if (it.maskResultData.isNotEmpty()) {
                    // Only when the screen was opened with prior regions and they differ does the
                    // user confirm the replacement; otherwise the result is delivered at once.
                    if (hasContentChanged(it.maskResultData)) {
                        showTwoButtonDialog("回答结果有变动，是否替换", "取消", "替换") {
                            onCallback(it)
                        }
                    } else {
                        onCallback(it)
                    }
                } else {
                    PPToastUtils.showShort("请添加题目")
                }
            }
        }
        mViewModel.currentBmp.observe(this) {
            editIMG.setImageBitmap(it)
        }
        mViewModel.currentAnswers.observe(this) {
            it?.takeIf { it.isNotEmpty() }?.let {
                // View.post defers applying the list to a later pass on the UI thread.
                editIMG.post {
                    editIMG.setRecognizeList2(maxNumCount, it)
                }
            }
        }
        // The view model reports progress on a 0 to 120 scale: 0 shows the panel and sets max to
        // 120, 120 hides it, and any other value, such as 60, fills the bar halfway.
        mViewModel.showHandleProgress.observe(this) {
            when (it) {
                0 -> {
                    findViewById<ProgressBar>(R.id.pb_enhance).max = 120
                    findViewById<LinearLayout>(R.id.progressRoot).visibility =
                        View.VISIBLE
                }

                120 -> {
                    findViewById<LinearLayout>(R.id.progressRoot).visibility =
                        View.GONE
                }

                else -> {
                    val bar = findViewById<ProgressBar>(R.id.pb_enhance)
                    bar.progress = it
                }
            }
        }
    }

    // 使用PPListener2接口的处理
    internal fun onCallback(result: RecognizeCutCompleteResult) {
        // The activity and PPImageEditActivity are closed even when the config is null; imageUrl
        // falls back to an empty string when no online image was returned.
        val config = PhotoPlus.ppConfig()
        if (config != null) {
            config.ppBuryData.addActionSubmit(true)
            config.ppBuryData.buryAction()
            if (config.listener is PPListener2) {
                config.listener.onRecognizeCutComplete2(result.imgPath, imageUrl ?: "", result.maskResultData)
            } else {
                toast("使用PPListener2接口回调")
            }
        }
        PPAbsBaseActivity.finishTargetActivity(PPImageEditActivity::class.java)
        PhotoPlus.releaseConfig()
        finish()
    }

    /**
     * 手动框题逻辑
     */
    private fun onRecognizeManualClick(tv: View) {
        // When the recognize action is not configured, the tap does nothing.
        recognizeActionData?.apply {
            if (!canDo()) {
                PPToastUtils.showShort(cantDoMsg)
            } else {
                editIMG.reset2ClipManual()
            }
        }
    }

    /**
     * 自动手动框题逻辑
     */
    private fun autoRecognizeClick(autoView: View) {
        val actionData = recognizeActionData

        // A missing action config only logs a warning, so the auto button stays enabled.
        if (actionData != null) {
            if (!actionData.canDo()) {
                PPToastUtils.showShort(actionData.cantDoMsg)
            } else {
                //已有框题时先确认是否清空
                if (!editIMG.recognizeList.isNullOrEmpty()) {
                    showAutoRecognizeConfirm(autoView, actionData)
                } else {
                    realAutoRecognizeClick(autoView, actionData)
                }
            }
        } else {
            PPLog.w(TAG, "未配置“框题”功能！")
        }

    }

    /**
     * 真实的自动手动框题逻辑
     */
    private fun realAutoRecognizeClick(autoView: View, actionData: PPActionData) {
        // One use of the action is consumed before recognition starts; the button stays disabled
        // at 0.3 alpha because no code in this class re-enables it.
        actionData.consumeDoNum()
        mViewModel.autoRecognize()
        autoView.isEnabled = false
        autoView.alpha = 0.3f
    }

    private fun showAutoRecognizeConfirm(autoView: View, actionData: PPActionData) {
        TipDialogHelper.showNoTitleDialog(this, "使用智能框题将清空手动框题的内容，是否确认清空？", "取消", "清空并使用",
            object : XHAlertDialog.DialogActionListener {
                override fun onNegativeAction(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onPositiveAction(dialog: Dialog) {
                    dialog.dismiss()
                    //清除手动框题列表
                    editIMG.clearRecognize()
                    realAutoRecognizeClick(autoView, actionData)
                }

                override fun onReportAction(dialog: Dialog) {
                    dialog.dismiss()
                }
            })
    }

    /**
     * Set from rect_img in the recognizeSuccess observer and passed to onRecognizeCutComplete2.
     */
    private var imageUrl: String? = ""

    /**
     * Compares the regions passed in at launch with the final ones by num, text and bbox, ignoring
     * their order in the lists. For example, a launch list [num 2 "a", num 1 "b"] and a result
     * [num 1 "b", num 2 "a"] sort to the same sequence, so this returns false.
     */
    private fun hasContentChanged(maskResultData: List<RecognizeCutBean>?): Boolean {
        if (null == recognizeCutBeanList) {
            return false
        }
        if (maskResultData == null) {
            return true
        }
        val list1 = recognizeCutBeanList ?: return true
        val list2 = maskResultData

        //1.预检查
        if (list1.size != list2.size) {
            return true
        }

        //2.按num排序
        val sorted1 = list1.sortedBy { it.num }
        val sorted2 = list2.sortedBy { it.num }

        // 3. 逐对比较（单次遍历）
        for ((item1, item2) in sorted1.zip(sorted2)) {
            if (item1.num != item2.num ||
                item1.text != item2.text ||
                item1.bbox != item2.bbox) {
                return true
            }
        }
        return false
    }
}
