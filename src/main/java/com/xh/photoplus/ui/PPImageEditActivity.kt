/*
 * Runs the photo edit screen. The view model loads a bitmap into an IMGView, and taps on a
 * horizontal action list are sent to crop, doodle, enhance, rotate, eraser and recognize handlers.
 * A ViewSwitcher swaps between the normal toolbar (child 0) and the crop toolbar (child 1). Crop
 * works either as a rectangle clip on the IMGView or as a free crop on a separate CropView.
 * mEditBitmap is the current base image; it is replaced after a crop, or when earlier edits are
 * baked in before cropping, and the adapter's selection state is reset each time it is replaced.
 * Complete and confirmed exit both either return a result or report through the global config and
 * release it.
 */
package com.xh.photoplus.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.xh.photoplus.PPAction
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.R
import com.xh.photoplus.adapter.PPActionAdapter
import com.xh.photoplus.base.PPAbsBaseImageEditActivity
import com.xh.photoplus.bean.PPActionData
import com.xh.photoplus.core.IMGMode
import com.xh.photoplus.core.IMGViewEnhanceListener
import com.xh.photoplus.ext.gone
import com.xh.photoplus.ext.invisible
import com.xh.photoplus.ext.myViewModels
import com.xh.photoplus.ext.onClick
import com.xh.photoplus.ext.showView
import com.xh.photoplus.ext.visible
import com.xh.photoplus.helper.PPImageHelper
import com.xh.photoplus.log.PPLog
import com.xh.photoplus.util.PPToastUtils
import com.xh.photoplus.viewmodel.PPImageEditViewModel
import com.xh.photoplus.widget.CropView
import com.xh.photoplus.widget.IMGView
import com.xh.photoplus.widget.PressEffectTextView
import com.xh.view.TipDialogHelper
import com.xh.view.XHAlertDialog

class PPImageEditActivity : PPAbsBaseImageEditActivity() {

    /**
     * Lazily read once; decides whether Complete and confirmed exit answer via setResult or go
     * through the config listener, bury data and PhotoPlus.releaseConfig.
     */
    private val isEditForResult: Boolean by lazy { PPImageHelper.isEditForResult(this@PPImageEditActivity) }

    /**
     * 埋点数据
     */
    private var enhanceBuryNum = 0
    /**
     * Like enhanceBuryNum, each counter is pre-incremented at a counted tap, so the first rotate
     * reports 1 and the second reports 2; they last as long as the activity.
     */
    private var rotateBuryNum = 0
    private var clipBuryNum = 0
    private var doodleBuryNum = 0
    private var wipeBuryNum = 0
    private var eduCutBuryNum = 0

    /**
     * Lazy, so getImageActions (which can throw) runs on first use; tv is the tapped item's text
     * view, which enhance and eraser toggle.
     */
    private val ppActionAdapter: PPActionAdapter by lazy {
        PPActionAdapter(getImageActions()) { _, actionData, tv ->
            val action = actionData.getAction()
            // 识题不消耗次数，直接处理
            if (action == PPAction.PP_RECOGNIZE_EDU_CUT_ACTION) {
                // Recognize skips the canDo gate and never calls consumeDoNum.
                onRecognizeEduCutClick(actionData)
                return@PPActionAdapter
            }

            // 为消耗次数的操作，在此处判断
            if (!actionData.canDo()) {
                PPToastUtils.showShort(actionData.getCantDoMsg())
                return@PPActionAdapter
            }
            // Uses are consumed inside each handler, not here; enhance and eraser consume only
            // when switching on.
            when (action) {
                PPAction.PP_CLIP_ACTION -> onClipClick(actionData)
                PPAction.PP_DOODLE_ACTION -> onDoodleClick(actionData)
                PPAction.PP_ENHANCE_ACTION -> onEnhanceClick(actionData, tv)
                PPAction.PP_ROTATE_ACTION -> onRotateClick(actionData)
                PPAction.PP_WIPE_STROKE_ACTION -> onEraserClick(actionData, tv)
                else -> {
                    // Any other action is only logged and has no effect.
                    PPLog.w(TAG, "未实现的图片操作！ $action")
                }
            }
        }
    }

    /**
     * 编辑后的 bitmap
     */
    internal lateinit var mEditBitmap: Bitmap
    /**
     * Set by onClipClick when earlier edits were baked into a new base; read by onClipCancelClick
     * to resync the action states even when the crop is cancelled.
     */
    private var isClipBitmapChanged: Boolean = false

    private lateinit var progressRoot: View
    private lateinit var clipCancel: TextView
    private lateinit var clipReset: TextView
    private lateinit var clipRotate: TextView
    private lateinit var clipRec: TextView
    private lateinit var clipAny: TextView
    private lateinit var clipDone: TextView
    /**
     * True means rectangle clip on the IMGView, false means free crop on the CropView; it steers
     * the reset, rotate and done handlers.
     */
    private var isClipRec = false
    private val mViewModel: PPImageEditViewModel by myViewModels()

    companion object {
        const val TAG: String = "PPImageEditActivity"
    }

    override fun getLayoutResId(): Int = R.layout.pp_act_image_edit

    override fun initView() {
        super.initView()

        mViewModel.loadBitmap(this)
        // Collection runs only while the activity is resumed; every emission replaces the base
        // image, and a null emission shows a toast and closes the screen.
        lifecycleScope.launchWhenResumed {
            mViewModel.editBitmap.collect {
                if (it == null) {
                    showToast("缺少图片信息")
                    finish()
                    return@collect
                }
                // mEditBitmap is lateinit, so crop code that reads it depends on this first
                // emission having arrived.
                mEditBitmap = it
                val editIMG = findViewById<IMGView>(R.id.editIMG)
                editIMG.setImageBitmap(it)
                editIMG.setPenColor(ContextCompat.getColor(editIMG.context, R.color.color_white))

                // 如果只有一个选项并且这个选项是裁剪，那么直接进入裁剪
                val actions = getImageActions()
                // Example: actions = [clip] opens crop straight away through onClipClick, which
                // also counts and consumes one use.
                if (actions.size == 1) {
                    val target = actions.first()
                    if (target.getAction() == PPAction.PP_CLIP_ACTION) {
                        onClipClick(target)
                    }
                }
            }
        }

        clipCancel = findViewById(R.id.ib_clip_cancel)
        clipReset = findViewById(R.id.tv_clip_reset)
        clipRotate = findViewById(R.id.tv_clip_rotate)
        clipRec = findViewById(R.id.tv_clip_rec)
        clipAny = findViewById(R.id.tv_clip_any)
        clipDone = findViewById(R.id.ib_clip_done)
        progressRoot = findViewById(R.id.progress_root)

        // 配置提交按钮的文案
        val completeText = getPpConfig().completeTvText
        // A null text keeps the layout's default label.
        if (completeText != null) {
            findViewById<PressEffectTextView>(R.id.completeTv)?.text = completeText
        }

        // Must run after the clip views above are assigned, because it attaches listeners to those
        // lateinit fields.
        initListener()

        val actionRv = findViewById<RecyclerView>(R.id.actionRv)
        actionRv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        actionRv.adapter = ppActionAdapter
    }

    /**
     * Keeps the field and the IMGView's default image pointing at the same bitmap.
     */
    private fun resetEditBitmap(bitmap: Bitmap) {
        mEditBitmap = bitmap
        findViewById<IMGView>(R.id.editIMG).resetDef(bitmap)
    }

    internal fun getImageActions(): List<PPActionData> {
        // Throws when there is no config or its action list is null, which also breaks the lazy
        // adapter and the bitmap collector.
        return PhotoPlus.ppConfig()?.actions ?: throw IllegalArgumentException("图片没有操作权限！")
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.iv_exit).onClick { onBackPressed() }
        clipCancel.onClick { onClipCancelClick() }
        clipReset.onClick { onClipResetClick() }
        clipRotate.onClick { onClipRotateClick() }
        // The isSelected check stops a tap on the current crop type from rerunning switchClipType
        // and wiping the crop in progress.
        clipRec.onClick { if (!it.isSelected) switchClipType(true) }
        clipAny.onClick { if (!it.isSelected) switchClipType(false) }
        clipDone.onClick { onClipDoneClick() }
        findViewById<ImageButton>(R.id.btn_undo).onClick { onUndoClick() }

        // 完成
        findViewById<PressEffectTextView>(R.id.completeTv)?.onClick {
            // The saved path goes out unchanged: as the "pp_image_path" extra with RESULT_OK, or
            // to the listener together with config.extra after the submit is recorded and bury
            // data is sent.
            val resultPath = PPImageHelper.saveIMGBitmap(findViewById(R.id.editIMG))
            if (isEditForResult) {
                val data = Intent()
                    .apply {
                        putExtra("pp_image_path", resultPath)
                    }
                setResult(Activity.RESULT_OK, data)
            } else {
                // 提交统计
                getPpConfig().let { config ->
                    config.ppBuryData.apply { addActionSubmit(true);buryAction() }
                    config.listener?.onComplete(resultPath, config.extra)
                }
                PhotoPlus.releaseConfig()
            }
            finish()
        }

        // 边缘清晰/消除笔处理的监听
        findViewById<IMGView>(R.id.editIMG)?.run {
            setEnhanceListener(object : IMGViewEnhanceListener {
                override fun onStart(totalCount: Int) {
                    // The bar is looked up before posting. max changes only when the total
                    // differs, and progress restarts at 0 for every run.
                    this@PPImageEditActivity.findViewById<ProgressBar>(R.id.pb_enhance)?.also { pb ->
                        runOnUiThread {
                            if (pb.max != totalCount) {
                                pb.max = totalCount
                            }
                            pb.progress = 0
                            progressRoot.visibility = View.VISIBLE
                        }
                    }
                }

                override fun onProgress(current: Int, total: Int) {
                    runOnUiThread {
                        this@PPImageEditActivity.findViewById<ProgressBar>(R.id.pb_enhance)?.also { pb ->
                            pb.progress = current
                        }
                    }
                }

                // Selection of the enhance and eraser items follows the flags the view reports,
                // whatever the value of success.
                override fun onEnd(success: Boolean, isEnhance: Boolean, isEnhanceNowrite: Boolean) {
                    runOnUiThread {
                        progressRoot.visibility = View.GONE
                        ppActionAdapter.notifyItemSelected(PPAction.PP_ENHANCE_ACTION, isEnhance)
                        ppActionAdapter.notifyItemSelected(PPAction.PP_WIPE_STROKE_ACTION, isEnhanceNowrite)
                    }
                }
            })
        }
    }

    /**
     * 智能识图
     */
    internal fun onRecognizeEduCutClick(actionData: PPActionData) {
        // Counted but not consumed; the recognize screen opens only when saving returns a non-null
        // path.
        getPpConfig().ppBuryData.addActionEduCut(++eduCutBuryNum)
        PPImageHelper.saveIMGBitmap(findViewById<IMGView>(R.id.editIMG))?.also {
            PPRecognizeCutActivity4.open(this@PPImageEditActivity, it)
        }
    }

    /**
     * 边缘清晰操作
     */
    internal fun onEnhanceClick(actionData: PPActionData, tv: TextView) {
        val action = actionData.getAction()
        // Turning the effect off neither counts nor consumes; turning it on does both before the
        // view is updated.
        if (tv.isSelected) {
            tv.isSelected = false
            tv.text = action.norStr
            findViewById<IMGView>(R.id.editIMG)?.updateEnhance(false)
        } else {
            getPpConfig().ppBuryData.addActionSideAndCut(++enhanceBuryNum)
            actionData.consumeDoNum()

            tv.isSelected = true
            tv.text = action.selStr
            findViewById<IMGView>(R.id.editIMG)?.updateEnhance(true)
        }
    }

    /**
     * 消除笔操作
     */
    internal fun onEraserClick(actionData: PPActionData, tv: TextView) {
        val action = actionData.getAction()
        // Same toggle rule as onEnhanceClick, applied to the eraser effect.
        if (tv.isSelected) {
            tv.isSelected = false
            tv.text = action.norStr
            findViewById<IMGView>(R.id.editIMG)?.updateEraser(false)
        } else {
            getPpConfig().ppBuryData.addActionClear(++wipeBuryNum)
            actionData.consumeDoNum()

            tv.isSelected = true
            tv.text = action.selStr
            findViewById<IMGView>(R.id.editIMG)?.updateEraser(true)
        }
    }

    private fun onUndoClick() {
        val editIMG = findViewById<IMGView>(R.id.editIMG)
        // Undo acts only in doodle mode; in every other mode the tap is ignored.
        if (editIMG.getIMGMode() == IMGMode.DOODLE) {
            editIMG.undoCurDoodle()
        }
    }

    override fun onBackPressed() {
        // In clip mode (the clip toolbar is shown), back cancels the crop instead of asking whether
        // to exit.
        when (findViewById<ViewSwitcher>(R.id.vs_tool).displayedChild) {
            // Child 1 is the crop toolbar, so back leaves crop mode and stays on the screen.
            1 -> {
                onClipCancelClick()
            }
            else -> {
                showBackConfirm()
            }
        }
    }

    private fun showBackConfirm() {
        TipDialogHelper.showNoTitleDialog(this@PPImageEditActivity, "是否要退出图片编辑？", "取消", "退出",
            object : XHAlertDialog.DialogActionListener {
                override fun onNegativeAction(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onPositiveAction(dialog: Dialog) {
                    dialog.dismiss()
                    // In result mode the caller gets RESULT_CANCELED with an empty intent;
                    // otherwise submit(false) is recorded, bury data is sent and the config is
                    // released.
                    if (isEditForResult) {
                        val data = Intent()
                        setResult(Activity.RESULT_CANCELED, data)
                    } else {
                        // 提交统计
                        getPpConfig().ppBuryData.also { ppBuryData ->
                            ppBuryData.addActionSubmit(false)
                            ppBuryData.buryAction()
                        }
                        PhotoPlus.releaseConfig()
                    }
                    finish()
                }

                override fun onReportAction(dialog: Dialog) {
                    dialog.dismiss()
                }
            })
    }

    /**
     * 旋转操作
     */
    internal fun onRotateClick(ppActionData: PPActionData) {
        // Every rotate tap counts and consumes one use.
        getPpConfig().ppBuryData.addActionRotate(++rotateBuryNum)
        ppActionData.consumeDoNum()
        findViewById<IMGView>(R.id.editIMG).doRotateCCW()
    }

    private fun onClipCancelClick() {
        // 隐藏裁剪的布局
        findViewById<CropView>(R.id.editCrop).setImageBitmap(null)
        findViewById<CropView>(R.id.editCrop).gone()

        // 如果是裁剪模式，取消裁剪
        if (findViewById<IMGView>(R.id.editIMG).getIMGMode() == IMGMode.CLIP) {
            findViewById<IMGView>(R.id.editIMG).cancelClip()
        }

        findViewById<IMGView>(R.id.editIMG).visible()
        // The base was already replaced when crop opened, so the action states and doodle controls
        // are reset to match, even on cancel.
        if (isClipBitmapChanged) {
            // 位图发生了变化，需要重置
            ppActionAdapter.resetAllActionState()
            updateDoodleLayout(false)
        }

        switchToolMode(0)
    }

    private fun onClipResetClick() {
        // Rectangle mode re-enters CLIP mode and resets the clip; free mode clears the CropView's
        // scale and rotation and reloads mEditBitmap.
        if (isClipRec) {
            findViewById<IMGView>(R.id.editIMG).setIMGMode(IMGMode.CLIP, false)
            findViewById<IMGView>(R.id.editIMG).resetClip()
        } else {
            findViewById<CropView>(R.id.editCrop).scaleX = 1f
            findViewById<CropView>(R.id.editCrop).scaleY = 1f
            findViewById<CropView>(R.id.editCrop).rotation = 0f
            findViewById<CropView>(R.id.editCrop).setImageToCrop(mEditBitmap)
        }
    }

    private fun onClipRotateClick() {
        if (isClipRec) {
            findViewById<IMGView>(R.id.editIMG).doRotateCCW()
        } else {
            findViewById<CropView>(R.id.editCrop).rotate()
        }
    }

    /**
     * The IMGView is made invisible rather than gone in free mode, so its layout space stays. The
     * reset at the end starts each type fresh.
     */
    private fun switchClipType(isRec: Boolean) {
        isClipRec = isRec
        clipRec.isSelected = isRec
        clipAny.isSelected = !isRec
        val editIMG = findViewById<IMGView>(R.id.editIMG)
        if (isRec) {
            editIMG.visible()
        } else {
            editIMG.invisible()
        }
        findViewById<CropView>(R.id.editCrop).showView(!isRec)
        onClipResetClick()
    }

    private fun onClipDoneClick() {
        val newBitmap: Bitmap?
        if (isClipRec) {
            // A false doClip returns at once, leaving the crop toolbar open.
            if (findViewById<IMGView>(R.id.editIMG).doClip()) {
                // 矩形裁剪
                newBitmap = findViewById<IMGView>(R.id.editIMG).saveBitmap()
            } else {
                return
            }
        } else {
            // 手动裁剪
            newBitmap = findViewById<CropView>(R.id.editCrop).crop()
            findViewById<CropView>(R.id.editCrop).gone()
            findViewById<IMGView>(R.id.editIMG).visible()
            findViewById<IMGView>(R.id.editIMG).setIMGMode(IMGMode.NONE)
        }

        // With a null result the old base stays, but the toolbar still returns to normal.
        if (newBitmap != null) {
            resetEditBitmap(newBitmap)
            ppActionAdapter.resetAllActionState()
        }

        switchToolMode(0)
    }

    /**
     * 裁切操作
     */
    internal fun onClipClick(actionData: PPActionData) {
        // The tap is counted before a use is consumed.
        getPpConfig().ppBuryData.addActionClip(++clipBuryNum)

        /**
         * 裁剪操作，如果前面做过
         *  1:旋转
         *  2:涂鸦
         *  3:边缘清晰
         *  4:消除笔
         *  ==》那么需要重新生成一个新的Bitmap(执行转换)
         */
        actionData.consumeDoNum()
        // A rotation other than 0, doodle strokes or an active doodle, enhance or eraser effect
        // means the shown image no longer matches mEditBitmap, so the rendered result must be
        // baked into a new bitmap before cropping.
        isClipBitmapChanged = if (findViewById<IMGView>(R.id.editIMG).getIMGRotate() == 0f
            && !ppActionAdapter.isTargetActionSelected(PPAction.PP_DOODLE_ACTION)
            && !findViewById<IMGView>(R.id.editIMG).isDoodleNotEmpty()
            && !ppActionAdapter.isTargetActionSelected(PPAction.PP_ENHANCE_ACTION)
            && !ppActionAdapter.isTargetActionSelected(PPAction.PP_WIPE_STROKE_ACTION)
        ) {
            // 前面不曾操作
            false
        } else {
            // 前面做过其他操作
            true
        }

        // Example: after one rotate, getIMGRotate is not 0, so the rendered image is saved and
        // becomes the new base before cropping.
        if (isClipBitmapChanged) {
            resetEditBitmap(findViewById<IMGView>(R.id.editIMG).saveBitmap())
            PPLog.w(TAG, "裁剪时原图Bitmap发生了变化！")
        }

        // Switching the toolbar first and then switchClipType(false) means crop always opens in
        // free mode, loaded with the possibly baked base.
        switchToolMode(1)
        switchClipType(false)
    }

    /**
     * 涂鸦操作
     */
    internal fun onDoodleClick(actionData: PPActionData) {
        // Tapping doodle again leaves doodle mode and keeps its strokes. Only entering it consumes a
        // use.
        val newMode = if (findViewById<IMGView>(R.id.editIMG).getIMGMode() == IMGMode.DOODLE) {
            // Strokes in progress are kept before doodle mode is left; leaving consumes no use.
            findViewById<IMGView>(R.id.editIMG).saveCurDoodle()
            IMGMode.NONE
        } else {
            getPpConfig().ppBuryData.addActionDoodle(++doodleBuryNum)
            actionData.consumeDoNum()
            IMGMode.DOODLE
        }
        findViewById<IMGView>(R.id.editIMG).setIMGMode(newMode)
        updateDoodleMode(newMode == IMGMode.DOODLE)
    }

    /**
     * Shows the doodle hint and undo button and syncs the doodle item's selection with the
     * IMGView's mode.
     */
    private fun updateDoodleMode(isSelected: Boolean) {
        updateDoodleLayout(isSelected)
        ppActionAdapter.notifyItemSelected(PPAction.PP_DOODLE_ACTION, isSelected)
    }

    private fun updateDoodleLayout(isSelected: Boolean) {
        findViewById<TextView>(R.id.tv_eraser_hint).showView(isSelected)
        findViewById<ImageButton>(R.id.btn_undo).showView(isSelected)
    }

    /**
     * 切换工具栏：0 常规操作，1 裁剪操作
     */
    private fun switchToolMode(toolMode: Int) {
        // Negative values are ignored; only 0 and 1 are ever passed here.
        if (toolMode < 0) {
            return
        }
        findViewById<ViewSwitcher>(R.id.vs_tool).displayedChild = toolMode
    }
}
