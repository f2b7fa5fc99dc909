/*
 * Hosts a screen that loads a photo, finds question boxes in it, lets the user adjust them in an
 * IMGView5 editor and hands the final crops to the PhotoPlus listener. initView reads the target
 * rectangle and the count setting, then attaches observers and listeners before asking the view
 * model to load the local image. Each bitmap arriving on currentBmp starts auto-recognition and is
 * shown in the editor. Local results are reduced to the box that overlaps the target rectangle
 * most, while online results arrive through recognizeSuccess and currentAnswers. Results seen on
 * bmpResults, or on bmpResults2 when the listener is a PPListener2, go to the listener; the config
 * is then released and both this screen and PPImageEditActivity are finished.
 */
package com.xh.photoplus.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import com.xh.photoplus.PPAction
import com.xh.photoplus.PPListener2
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.R
import com.xh.photoplus.base.PPAbsBaseActivity
import com.xh.photoplus.bean.PPActionData
import com.xh.photoplus.bean.RecognizeCutCompleteResult
import com.xh.photoplus.ext.customViewModels
import com.xh.photoplus.ext.onClick
import com.xh.photoplus.ext.toast
import com.xh.photoplus.helper.PPImageHelper
import com.xh.photoplus.helper.RectOverlapHelper
import com.xh.photoplus.log.PPLog
import com.xh.photoplus.util.PPToastUtils
import com.xh.photoplus.viewmodel.PPRecognizeCutViewModel5
import com.xh.photoplus.widget.DeleteAnswerDialog
import com.xh.photoplus.widget.EditSelectAreaInfoDialog
import com.xh.photoplus.widget.IMGView5
import com.xh.photoplus.widget.PressEffectTextView
import com.xh.view.TipDialogHelper
import com.xh.view.XHAlertDialog
import com.xh.xhcore.common.util.DensityUtil
import kotlinx.coroutines.flow.collect
import java.io.File

/**
 * 识别切边界面，分为：加载图片、显示矩形框、识别切边，进行编辑等
 */
class PPRecognizeCutActivity5 : PPAbsBaseActivity()  {

    /**
     * Read from the config extra in initView; it stays 0 when the extra is missing or not an Int.
     * It is passed to the edit dialog and to setRecognizeList2.
     */
    private var maxNumCount: Int = 0
    /**
     * 目标框选区域，用于从识别结果中取重叠最大的矩形
     */
    var mTargetRect: RectF? = null
    companion object {
        const val TAG = "PPRecognizeCutActivity"
        /**
         * The source path is sent as a file Uri under "pp_image_uri", and the rectangle under
         * "pp_rectf", which initView reads back into mTargetRect.
         */
        fun open(activity: Activity, sourceImagePath: String, rectF: RectOverlapHelper.ParcelableRectF) {
            val intent = Intent(activity, PPRecognizeCutActivity5::class.java)
            val bundle = Bundle()
            intent.putExtra("pp_image_uri", Uri.fromFile(File(sourceImagePath)))
            intent.putExtras(bundle)
            intent.putExtra("pp_rectf", rectF)
            activity.startActivity(intent)
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.pp_act_recognize_cut5
    }

    private val mViewModel: PPRecognizeCutViewModel5 by customViewModels()

    private val editIMG: IMGView5 by lazy {
        findViewById(R.id.editIMG)
    }
    
    /**
     * Null when there is no config or no action data for this action; autoRecognizeClick then only
     * logs a warning and no recognition starts.
     */
    private val recognizeActionData: PPActionData? by lazy {
        PhotoPlus.ppConfig()?.getActionData(PPAction.PP_RECOGNIZE_EDU_CUT_ACTION)
    }

    //图像地址
    private val localPath: String? by lazy {
        // Null when no image Uri can be resolved, and initView then closes the screen.
        PPImageHelper.getImageUri(this)?.path
    }

    /**
     * Set only when an online rect_img URL arrives; it is sent as the second argument of
     * onRecognizeCutComplete2 and stays empty otherwise.
     */
    private var imageUrl: String = ""

    override fun initView() {
        val readParcelableExtra =
            intent.getParcelableExtra<RectOverlapHelper.ParcelableRectF>("pp_rectf")
        // Null when no rectangle was passed; the recognizeLocalResult collector then builds a
        // default one from the bitmap size.
        this.mTargetRect = readParcelableExtra?.let { RectF(it.left, it.top, it.right, it.bottom) }
        maxNumCount = PhotoPlus.ppConfig()?.extra as? Int?:0
        localPath?.let {
            // Observers are attached before setLocalBmp starts loading, so the bitmap it produces
            // reaches the currentBmp observer.
            setObserver()
            initListener()
            //初始化裁切框
            editIMG.reset2ClipManual()
            mViewModel.setLocalBmp(it)
        }?:let {
            // Without a readable local path there is nothing to edit, so the screen closes at
            // once.
            finish()
        }

    }

    /**
     * Each editor action goes through a dialog, and the callback supplied by the view is invoked
     * only when the user confirms.
     */
    private fun initListener() {
        editIMG.setImageListener(
            copyListener = { item, callback ->
                showTwoButtonDialog(content = "复制当前框选内容",
                    onRightButtonClick = {
                        callback.invoke()
                    }
                )
            }, editListener = { item, numList, callback ->
                val mEditSelectAreaInfoDialog = EditSelectAreaInfoDialog()
                mEditSelectAreaInfoDialog.mConfirmEditObserver = {
                callback.invoke(it)
            }
            mEditSelectAreaInfoDialog.removeAndShowDialog(
                supportFragmentManager, "EditSelectAreaInfoDialog", Bundle().apply {
                    // The item, its index list and maxNumCount are handed to the edit dialog under
                    // these keys.
                    putParcelable("EditAnswerBean", item)
                    putIntegerArrayList("EditAnswerIndexList", numList)
                    putInt("maxNumCount", maxNumCount)
                }
            )
        }, deleteListener = { item, callback ->
            val deleteAnswerDialog = DeleteAnswerDialog()
            deleteAnswerDialog.mConfirmDeleteObserver = {
                callback.invoke(it)
            }
            deleteAnswerDialog.removeAndShowDialog(
                supportFragmentManager,
                "DeleteAnswerDialog",
                Bundle().apply {
                    putParcelable("EditAnswerBean", item)
                }
            )
        })

        findViewById<PressEffectTextView>(R.id.completeTv)?.onClick {
            //完成按钮
            mViewModel.currentBmp.value ?: return@onClick // 图片未加载
            // The manual crop and the current box list are both read at the moment of the tap.
            mViewModel.generateResults2(editIMG.saveClipManualBitmap(), editIMG.getRecognizeResultList2())
        }

        findViewById<AppCompatTextView>(R.id.iv_exit)?.onClick {
            finish()
        }

        findViewById<AppCompatTextView>(R.id.restoreActionTv)?.onClick {
            showReOpenCameraConfirm()
        }

        findViewById<AppCompatTextView>(R.id.rotateActionTv)?.onClick {
            onRotateClick()
        }
        findViewById<AppCompatImageView>(R.id.btn_add_a_clip)?.onClick {
            // The button's selected state tracks manual framing: an unselected button turns it on
            // and becomes selected, and the next tap turns it off.
            val isSelected = it.isSelected
            if (isSelected){
                editIMG.onRecognizeManual(false)
            }else{

                editIMG.onRecognizeManual(true)
            }
            it.isSelected = !isSelected
        }
    }

    /**
     * 重拍的提示框
     */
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
                    // On confirm the camera is opened and this screen is finished, so any edits
                    // made here are dropped.
                    PhotoPlus.openCamera(this@PPRecognizeCutActivity5)
                    finish()
                }

                override fun onReportAction(dialog: Dialog) {
                    dialog.dismiss()
                }
            }
        )
    }

    /**
     * 两个按钮的提示框
     */
    private fun showTwoButtonDialog(
        content: String,
        leftText: String = "取消",
        rightText: String = "确定",
        onRightButtonClick: () -> Unit
    ) {
         TipDialogHelper.showNoTitleDialog(
            this,
            content,
            leftText,
            rightText,
            object : XHAlertDialog.DialogActionListener {
                override fun onNegativeAction(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onPositiveAction(dialog: Dialog) {
                    // The action runs before the dialog is dismissed.
                    onRightButtonClick()
                    dialog.dismiss()
                }

                override fun onReportAction(dialog: Dialog) {
                    dialog.dismiss()
                }
            }
        )
    }


    private fun setObserver() {
        mViewModel.run {
            // An empty answer list only hides the progress. If answers come with a rect_img URL,
            // the URL is stored and the online bitmap is loaded along with the answers; without
            // one, the answers are posted straight to currentAnswers.
            recognizeSuccess.observe(this@PPRecognizeCutActivity5) {
                if (it.answers.isNullOrEmpty()) {
                    //自动识别框失败了
                    mViewModel.hideProgress()
                }else{
                    Log.d(TAG, "setObserver: recognizeSuccess it.answers.size=${it.answers?.size}  it.rect_img=${it.rect_img}")
                    it.rect_img?.let { url ->
                        imageUrl = url
                        mViewModel.setOnlineBmp(url, it.answers)
                    } ?: run {
                        mViewModel.hideProgress()
                        mViewModel.currentAnswers.postValue(it.answers)
                    }
                }
            }
            // Collection is suspended whenever the screen is not resumed.
            lifecycleScope.launchWhenResumed {
                recognizeLocalResult.collect {
                    if (mTargetRect == null) {//如果传入的参数为空，默认给个矩形框
                        currentBmp.value?.let { value ->
                            val spaceValue = DensityUtil.dp2px(40f)
                            mTargetRect = RectF(
                                spaceValue.toFloat(),
                                (value.height / 3).toFloat(),
                                (value.width - spaceValue).toFloat(),
                                (value.height - (value.height / 3)).toFloat()
                            )
                        }?:let {
                            // A result that arrives before any bitmap exists is skipped.
                            return@collect
                        }
                    }
                    //取与目标区域重叠最大的识别框
                    val maxOverlapRect = RectOverlapHelper.getMaxOverlapRect(mTargetRect!!, it)
                    // The list is set inside post, so it runs on the view's message queue.
                    editIMG.post {
                        editIMG.setRecognizeList(maxOverlapRect)
                        mViewModel.hideProgress()
                    }
                }
            }

            recognizeError.observe(this@PPRecognizeCutActivity5) {
                //自动识别框失败了
                mViewModel.hideProgress()
                // On error the message is shown, and "retry" calls autoRecognize, not the local
                // autoRecognizeLocal.
                showTwoButtonDialog(
                    content = it,
                    leftText = "取消",
                    rightText = "重试",
                    onRightButtonClick = {
                        mViewModel.autoRecognize()
                    }
                )
            }

            // A non-empty list is reported with config.extra. The config is released only after
            // the callback, because the callback reads it. An empty list shows a toast asking the
            // user to add questions.
            bmpResults.observe(this@PPRecognizeCutActivity5) { it ->
                Log.d(TAG, "onRecognizeCutComplete: it.size=${it.size} it=${it}")
                //调用回调
                if (it.isNotEmpty()) {
                    PhotoPlus.ppConfig()?.let { config ->
                        config.ppBuryData.addActionSubmit(true)
                        config.ppBuryData.buryAction()
                        config.listener?.onRecognizeCutComplete(
                            it,
                            config.extra
                        )
                    }
                    PhotoPlus.releaseConfig()
                    finishTargetActivity(PPImageEditActivity::class.java)
                    finish()
                } else {
                    PPToastUtils.showShort("请添加题目")
                }
            }

            // Whether the listener is a PPListener2 is checked once, here, at setup time.
            if (this@PPRecognizeCutActivity5.ppConfig.listener is PPListener2) {
                bmpResults2.observe(this@PPRecognizeCutActivity5) { it ->
                    Log.d(TAG, "onRecognizeCutComplete: imgPath=${it.imgPath} size=${it.maskResultData.size} it=${it.maskResultData}")
                    //调用回调
                    if (it.maskResultData.isNotEmpty()) {
                        onCallback(it)
                    } else {
                        PPToastUtils.showShort("请添加题目")
                    }
                }
            }

            currentBmp.observe(this@PPRecognizeCutActivity5){
                // autoRecognizeClick runs before the new bitmap is set on the editor, so its check
                // for existing boxes sees the editor's state as it was before this bitmap.
                autoRecognizeClick()
                editIMG.imageBitmap = it
            }

            // Null or empty lists are ignored, so the boxes already shown stay in place.
            currentAnswers.observe(this@PPRecognizeCutActivity5) {
                if (!it.isNullOrEmpty()){
                    editIMG.post {
                        editIMG.setRecognizeList2(maxNumCount,it)
                    }
                }

            }

            // 0 shows the bar with max 120, and 120 hides it; any other value is drawn as
            // progress, for example 60 fills half the bar.
            showHandleProgress.observe(this@PPRecognizeCutActivity5){
                when(it) {
                    0 -> {
                        //开始显示进度条
                        findViewById<ProgressBar>(R.id.pb_enhance).max = 120
                        findViewById<LinearLayout>(R.id.progressRoot).visibility = View.VISIBLE
                    }
                    120 -> {
                        //隐藏进度条
                        findViewById<LinearLayout>(R.id.progressRoot).visibility = View.GONE
                    }else -> {
                        //进度条移动
                        val targetProgressBar = findViewById<ProgressBar>(R.id.pb_enhance)
                        targetProgressBar.progress = it
                    }
                }
            }
        }
    }

    /**
     * Follows the same steps as the bmpResults path, but calls onRecognizeCutComplete2 with the
     * local image path, the online URL and the mask data. A listener that is not a PPListener2
     * only gets a toast.
     */
    private fun onCallback(result: RecognizeCutCompleteResult) {
        PhotoPlus.ppConfig()?.let { config ->
            config.ppBuryData.addActionSubmit(true)
            config.ppBuryData.buryAction()
            val listener = config.listener
            if (listener is PPListener2) {
                listener.onRecognizeCutComplete2(
                    result.imgPath, imageUrl, result.maskResultData
                )
            } else {
                toast("使用PPListener2接口回调")
            }
        }
        finishTargetActivity(PPImageEditActivity::class.java)
        PhotoPlus.releaseConfig()
        finish()

    }

    /**
     * "手动框题"点击事件
     */
    private fun onRecognizeManualClick(tv: View) {
        // Gated by the same action data as auto-recognition; nothing happens when that data is
        // absent.
        recognizeActionData?.let {
            if (it.canDo()) {
                editIMG.reset2ClipManual()
            } else {
                PPToastUtils.showShort(it.cantDoMsg)
            }
        }
    }


    /**
     * 自动框题
     */
    private fun autoRecognizeClick() {
        // When the action is allowed, recognition runs at once on an empty editor and asks for
        // confirmation otherwise; when it is not allowed, the configured message is shown.
        recognizeActionData?.let {
            if (it.canDo()) {
                //如果之前有框题，则要提示
                if (editIMG.getRecognizeList().isNullOrEmpty()) {
                    realAutoRecognizeClick(it)
                } else {
                    showAutoRecognizeConfirm(it)
                }

            } else {
                PPToastUtils.showShort(it.cantDoMsg)
            }
        } ?: also {
            // Reached only when the action data is null.
            PPLog.w(TAG, "未配置“框题”功能！")
        }
    }

    /**
     * 真实的点击执行开始
     */
    private fun realAutoRecognizeClick(actionData: PPActionData) {
        // One use is consumed for each recognition run started here, including runs started from
        // the confirm dialog.
        actionData.consumeDoNum()
       mViewModel.autoRecognizeLocal()
    }

    /**
     * 清空手动框题的内容，使用自动切边
     */
    private fun showAutoRecognizeConfirm(actionData: PPActionData) {
        TipDialogHelper.showNoTitleDialog(this,
            "使用智能框题将清空手动框题的内容，是否确认清空？", "取消", "清空并使用",
            object : XHAlertDialog.DialogActionListener {
                override fun onNegativeAction(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onPositiveAction(dialog: Dialog) {
                    dialog.dismiss()
                    // Existing boxes are cleared first, so the new results do not mix with
                    // manually framed ones.
                    editIMG.clearRecognize()
                    realAutoRecognizeClick(actionData)
                }

                override fun onReportAction(dialog: Dialog) {
                    dialog.dismiss()
                }
            })
    }


    //旋转按钮
    private fun onRotateClick() {
        // Rotation asks for confirmation only when boxes exist, because confirming clears them
        // before the image is turned.
        if (editIMG.getRecognizeList().isNotEmpty()) {
            TipDialogHelper.showNoTitleDialog(
                this,
                "旋转将清除所有选区，是否继续选择旋转？",
                "取消",
                "确定",
                object : XHAlertDialog.DialogActionListener {
                    override fun onNegativeAction(dialog: Dialog) {
                        dialog.dismiss()
                    }

                    override fun onPositiveAction(dialog: Dialog) {
                        dialog.dismiss()
                         editIMG.clearRecognize()
                        doRealRotate()
                    }

                    override fun onReportAction(dialog: Dialog) {
                        dialog.dismiss()
                    }
                }
            )
        } else {
            doRealRotate()
        }
    }

    /**
     * 执行旋转
     */
    private fun doRealRotate() {
        // Rotation is counter-clockwise, one step per click. The view gets the turned photo itself,
        // so framing goes on unturned, as on a new photo.
        val bmp = editIMG.imageBitmap ?: return
        // Width and height swap, so a 1200x900 bitmap becomes 900x1200. The filter flag smooths
        // the resampled pixels.
        editIMG.imageBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { setRotate(-90f) }, true)
    }
}
