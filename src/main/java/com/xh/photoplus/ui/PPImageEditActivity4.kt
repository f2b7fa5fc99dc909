/*
 * Hosts the photo editing screen. It loads a bitmap through PPImageEditViewModel4, shows it in
 * IMGView2 and lists the configured actions in a horizontal RecyclerView, whose clicks
 * actionClickListener routes to one handler per action. Two ViewAnimators, top and bottom, always
 * switch together between the normal, clip and cover panels. Clipping uses either IMGView2's
 * rectangle clip or a separate CropView for free crop, and isClipRec decides which one reset,
 * rotate and done act on. mEditBitmap is the base image that free crop and resets start from.
 * Results leave through view-model flows collected while resumed, which hand a path or path list
 * back, release the PhotoPlus config and finish the page.
 */
package com.xh.photoplus.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewAnimator

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.xh.photoplus.PPAction.*
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.R
import com.xh.photoplus.adapter.PPActionAdapter
import com.xh.photoplus.base.PPAbsBaseActivity
import com.xh.photoplus.base.PPAbsBaseImageEditActivity
import com.xh.photoplus.bean.PPActionData
import com.xh.photoplus.core.IMGMode
import com.xh.photoplus.core.IMGViewEnhanceListener
import com.xh.photoplus.dialog.PPRecognizeManualGuideDialog
import com.xh.photoplus.ext.gone
import com.xh.photoplus.ext.invisible
import com.xh.photoplus.ext.myViewModels
import com.xh.photoplus.ext.onClick
import com.xh.photoplus.ext.showView
import com.xh.photoplus.ext.visible
import com.xh.photoplus.helper.PPImageHelper
import com.xh.photoplus.log.PPLog
import com.xh.photoplus.util.PPToastUtils
import com.xh.photoplus.util.SharePreferencesUtil
import com.xh.photoplus.viewmodel.PPImageEditViewModel4
import com.xh.photoplus.widget.CropView
import com.xh.photoplus.widget.IMGView2
import com.xh.photoplus.widget.PressEffectTextView
import com.xh.view.TipDialogHelper
import com.xh.view.XHAlertDialog

class PPImageEditActivity4 : PPAbsBaseImageEditActivity() {
    companion object {
        val TAG: String = PPImageEditActivity4::class.java.simpleName
        /**
         * These indexes are set as displayedChild on both editTopRootVa and editBottomRootVa, so
         * both layouts must order their children the same way: normal, clip, cover.
         */
        const val VA_NOR_INDEX = 0      // 普通
        const val VA_CLIP_INDEX = 1     // 裁剪
        const val VA_COVER_INDEX = 2    // 涂鸦
    }

    // 调用埋点自增统计---------------------start
    private var eduCutBuryNum = 0
    /**
     * Each counter is pre-incremented at its call site before it goes to ppBuryData, so the first
     * rotate reports 1, the second 2, and so on; the counts start at zero for each activity
     * instance.
     */
    private var rotateBuryNum = 0
    private var doodleBuryNum = 0
    private var clipBuryNum = 0
    private var enhanceBuryNum = 0
    private var wipeBuryNum = 0
    // 调用埋点自增统计---------------------end

    private val isEditForResult by lazy { PPImageHelper.isEditForResult(this) }
    /**
     * Chooses the view that clip reset, rotate and done work on: true means IMGView2 in CLIP mode,
     * false means CropView. doSwitch2Clip always enters the clip panel with this false.
     */
    private var isClipRec = false   // 当前裁剪模式，true-规则裁剪，false-自由裁剪

    /**
     * First assigned when editBitmap emits a non-null bitmap, then replaced by resetEditBitmap
     * after a clip, a restore or a flatten before clipping. Free-crop reset reloads CropView from
     * it, so reading it before the first emission throws UninitializedPropertyAccessException.
     */
    lateinit var mEditBitmap: Bitmap
    /**
     * Set by onClipClick when rotation, doodle, enhance or wipe is present. Once confirmed, those
     * effects are flattened into mEditBitmap before the clip panel opens, and onClipCancelClick
     * reads this flag to reset the action states.
     */
    var isClipBitmapChanged = false // 裁剪时原图Bitmap是否发生了变化

    override fun getLayoutResId(): Int {
        return R.layout.pp_act_image_edit4
    }

    /**
     * The edu-cut action is checked before canDo(), so it runs whatever its use state is. Every
     * other action runs only when canDo() is true and otherwise shows its cantDoMsg. Unknown
     * actions are only logged.
     */
    private val actionClickListener: (position: Int, actionData: PPActionData, tv: TextView) -> Unit =
            { position, actionData, tv ->
                val action = actionData.action
                if (action == PP_RECOGNIZE_EDU_CUT_ACTION) {
                    onRecognizeEduCutClick()
                } else if (actionData.canDo()) {
                    when (action) {
                        PP_CLIP_ACTION -> onClipClick(actionData)
                        PP_DOODLE_ACTION,
                        PP_COVER_ACTION -> onDoodleClick(actionData)
                        PP_ROTATE_ACTION -> onRotateClick(actionData)
                        PP_WIPE_STROKE_ACTION -> onEraserClick(position, tv)
                        PP_ENHANCE_ACTION -> onEnhanceClick(position, tv)
                        PP_RESTORE_ACTION -> onRestoreClick()

                        PP_RECOGNIZE_MANUAL_ACTION -> onRecognizeManualClick(position, actionData, tv)
                        PP_RECOGNIZE_AUTO_ACTION -> onRecognizeAutoClick(actionData, tv)
                        PP_RECOGNIZE_CLEAR_ACTION -> onRecognizeClearClick()

                        else -> PPLog.w(TAG, "未实现的图片操作！ $action")
                    }
                } else {
                    // 操作不可用时提示原因
                    PPToastUtils.showShort(actionData.cantDoMsg)
                }
            }


    /**
     * Flattens IMGView2 with saveBitmap, writes the bitmap through PPImageHelper and opens
     * PPRecognizeCutActivity4 with the path when the save returns one. finish() runs either way,
     * so a null path closes the editor without opening the next screen.
     */
    private fun onRecognizeEduCutClick() {
        ppConfig.ppBuryData.addActionEduCut(++eduCutBuryNum)
        PPImageHelper.saveBitmap(findViewById<IMGView2>(R.id.editIMG).saveBitmap())
                ?.let { path ->
                    PPRecognizeCutActivity4.open(this@PPImageEditActivity4, path)
                }
        finish()
    }


    /**
     * Built lazily from the list imageActions returns on first access. That getter throws
     * IllegalArgumentException when the config has no action list, so the first adapter access
     * fails in that case.
     */
    private val ppActionAdapter: PPActionAdapter by lazy {
        PPActionAdapter(imageActions, actionClickListener)
    }


    // 图片操作 VM [初始化数据]
    private val mViewModel4 by myViewModels<PPImageEditViewModel4>()

    override fun initView() {
        super.initView()

        // Only starts the load; the bitmap arrives through the editBitmap collector launched
        // below.
        mViewModel4.loadBitmap(this)

        // 设置重新拍照按钮显隐
        findViewById<PressEffectTextView>(R.id.reOpenCameraTv)
                ?.showView(ppConfig.isShowReOpenCamera)
        // 设置完成按钮文字
        ppConfig.completeTvText?.let { text ->
            findViewById<PressEffectTextView>(R.id.completeTv)?.text = text
        }
        // 设置图像操作列表
        findViewById<RecyclerView>(R.id.actionRv).run {
            // Horizontal and not reversed, so actions appear left to right in config order.
            layoutManager = LinearLayoutManager(this@PPImageEditActivity4, RecyclerView.HORIZONTAL, false)
            adapter = ppActionAdapter
        }

        initListener()
        // Runs during initView, so the guide dialog can appear before the image has loaded.
        initShowRecognizeManualGuide()
        // 监听图像并处理
        lifecycleScope.launchWhenResumed {
            // The progress shows when the collector first resumes and is hidden on every emission,
            // including a null one.
            showProgress("图片加载中...")
            mViewModel4.editBitmap.collect() {
                hideProgress()
                // A null bitmap means there is nothing to edit, so the page closes after the
                // toast.
                if (it == null) {
                    showToast("缺少图片信息")
                    finish()
                    return@collect
                }

                // Becomes the base image for free crop and for later resets.
                mEditBitmap = it
                // 设置编辑图像
                findViewById<IMGView2>(R.id.editIMG).run {
                    setImageBitmap(it)
                    // 设置涂鸦画笔颜色
                    setPenColor(ContextCompat.getColor(context, R.color.color_white))
                    // 设置涂鸦轨迹回调监听
                    setDoodlePathListener {
                        // Each new doodle stroke re-evaluates the undo button through the default
                        // argument of updateCoverUndoEnable.
                        updateCoverUndoEnable()
                    }
                }

                // 如果只有裁剪操作，则默认打开裁剪界面
                if (imageActions.size == 1) {
                    // When clip is the only action left after edu-cut is filtered out, the clip
                    // flow starts at once. It goes through onClipClick, so its confirmation rules
                    // still apply, and it runs again on every emission.
                    imageActions.first().run {
                        if (action == PP_CLIP_ACTION) onClipClick(this)
                    }
                }
            }
        }

        // 监听编辑图像并处理
        lifecycleScope.launchWhenResumed {
            // In result mode the path goes back under the "pp_image_path" extra and the config is
            // left alone. Otherwise the submit is recorded, the listener gets the path with
            // pp.extra and the global config is released. Both paths finish the page.
            mViewModel4.bmpEditResult.collect { bmpPath ->
                if (isEditForResult) {
                    // 通过Result返回图片路径
                    val data = Intent()
                    data.putExtra("pp_image_path", bmpPath)
                    setResult(Activity.RESULT_OK, data)
                } else {
                    // 通过事件返回图片路径，并关闭页面
                    ppConfig.let { pp ->
                        pp.ppBuryData.addActionSubmit(true)
                        pp.ppBuryData.buryAction()
                        pp.listener?.onComplete(bmpPath, pp.extra)
                    }
                    PhotoPlus.releaseConfig()
                }
                finish()
            }
        }

        // 通过监听事件处理识别操作结果
        lifecycleScope.launchWhenResumed {
            mViewModel4.recognizeSuccess.collect() {
                // Empty or null answers are ignored, and non-empty ones are only logged; no UI
                // changes here.
                if (it.answers.isNullOrEmpty()) return@collect

                Log.d(TAG, "initView: it.answers.size=${it.answers?.size}")
            }
        }
        // 通过监听事件处理识别操作异常
        lifecycleScope.launchWhenResumed {
            mViewModel4.recognizeError.collect() {
                PPToastUtils.showShort(it)
            }
        }

        lifecycleScope.launchWhenResumed {
            // A non-empty list reports success, passes the paths to onRecognizeCutComplete,
            // releases the config and closes PPImageEditActivity as well as this page. An empty
            // list keeps the editor open and asks for a selection box.
            mViewModel4.bmpRecognizeResults.collect { bmpList: ArrayList<String> ->
                if (bmpList.isNotEmpty()) {
                    PhotoPlus.ppConfig()?.let { pp ->
                        pp.ppBuryData.addActionSubmit(true)
                        pp.ppBuryData.buryAction()
                        pp.listener?.onRecognizeCutComplete(bmpList, pp.extra)
                    }
                    PhotoPlus.releaseConfig()

                    PPAbsBaseActivity.finishTargetActivity(PPImageEditActivity::class.java)
                    finish()
                } else {
                    PPToastUtils.showShort("请添加框选区")
                }
            }
        }
    }

    private fun initShowRecognizeManualGuide() {
        // The guide shows only when manual recognition is configured and the preference flag is
        // still false. The flag is written only when the dialog calls its callback, so the guide
        // reappears on each visit until that happens.
        val isShow = imageActions.find {
            it.action == PP_RECOGNIZE_MANUAL_ACTION
        } != null && !SharePreferencesUtil.get("pp_recognize_manual_guide_key", false)
        if (isShow) {
            PPRecognizeManualGuideDialog(this) {
                SharePreferencesUtil.put("pp_recognize_manual_guide_key", true)
            }.show()
        }
    }

    private fun initListener() {
        // 初始化顶部Bar
        findViewById<ImageView>(R.id.iv_exit).onClick { //关闭
            // Goes through onBackPressed, so in the clip panel the close button cancels the clip
            // instead of asking to exit.
            onBackPressed()
        }
        findViewById<ImageView>(R.id.clipCancelIv)?.onClick { // 取消裁剪
            onClipCancelClick()
        }
        findViewById<TextView>(R.id.clipResetTv)?.onClick { // 还原编辑或直接还原原图
            onClipResetClick()
        }
        findViewById<TextView>(R.id.clipRotateTv)?.onClick { // 裁剪时旋转图片
            onClipRotateClick()
        }
        findViewById<TextView>(R.id.clipRecTv)?.onClick { // 切换为规则裁剪
            // Tapping the tab that is already selected is ignored, because switchClipType would
            // reset the current crop through onClipResetClick.
            if (!it.isSelected) {
                switchClipType(true)
            }
        }
        findViewById<TextView>(R.id.clipAnyTv)?.onClick { // 切换为自由裁剪
            if (!it.isSelected) {
                switchClipType(false)
            }
        }
        findViewById<ImageView>(R.id.clipSureIv)?.onClick {
            onClipDoneClick()
        }

        // A confirmation appears only when the current doodle has strokes; an empty doodle is
        // cancelled at once.
        findViewById<ImageView>(R.id.coverCancelIv)?.onClick {
            // 取消涂鸦状态
            if (findViewById<IMGView2>(R.id.editIMG).isCurDoodleNotEmpty()) {
                // 有涂鸦
                showCancelCoverConfirm()
            } else {
                // 无涂鸦
                cancelCover()
            }
        }
        findViewById<ImageView>(R.id.coverSureIv)?.onClick {
            // 保存涂鸦状态
            saveCover()
        }
        findViewById<TextView>(R.id.coverUndoTv)?.onClick {
            // 撤销涂鸦轨迹
            if (findViewById<IMGView2>(R.id.editIMG).isDoodleMode) {
                // Undo works only in doodle mode, and the undo button is refreshed afterwards so
                // it disables once the last stroke is gone.
                findViewById<IMGView2>(R.id.editIMG).undoCurDoodle()
                updateCoverUndoEnable()
            }
        }

        findViewById<PressEffectTextView>(R.id.reOpenCameraTv)?.onClick {
            showReOpenCameraConfirm()
        }
        findViewById<PressEffectTextView>(R.id.completeTv)?.onClick {
            // The complete button takes the same path as the edu-cut action: flatten, save, open
            // the cut screen, finish.
            onRecognizeEduCutClick()
        }
        // Every callback posts its view work with runOnUiThread, so IMGView2 may call these from a
        // background thread.
        findViewById<IMGView2>(R.id.editIMG)?.setEnhanceListener(object : IMGViewEnhanceListener {
            override fun onStart(max: Int) {
                findViewById<ProgressBar>(R.id.progressPb)?.let { pb ->
                    runOnUiThread {
                        // 重置进度条
                        if (pb.max != max) {
                            // max is reassigned only when it differs, and progress restarts at 0
                            // on every start.
                            pb.max = max
                        }
                        pb.progress = 0
                        // 显示进度条根布局
                        findViewById<LinearLayout>(R.id.progressRoot).visibility = View.VISIBLE
                    }
                }
            }

            override fun onProgress(current: Int, max: Int) {
                runOnUiThread {
                    // 更新进度条
                    findViewById<ProgressBar>(R.id.progressPb)?.progress = current
                }
            }

            // Counters and consumeDoNum run only for a flag that is true, while both items'
            // selection is set from the flags every time. For example, onEnd(true, true, false)
            // counts one enhance, selects enhance and deselects wipe.
            override fun onEnd(success: Boolean, isEnhance: Boolean, isNowrite: Boolean) {
                runOnUiThread {
                    // 隐藏进度条根布局
                    findViewById<LinearLayout>(R.id.progressRoot).visibility = View.GONE
                    if (isEnhance) {
                        ppConfig.ppBuryData.addActionSideAndCut(++enhanceBuryNum)
                        ppActionAdapter.getPPActionData(PP_ENHANCE_ACTION)?.consumeDoNum()
                    }
                    if (isNowrite) {
                        ppConfig.ppBuryData.addActionClear(++wipeBuryNum)
                        ppActionAdapter.getPPActionData(PP_WIPE_STROKE_ACTION)?.consumeDoNum()
                    }
                    ppActionAdapter.notifyItemSelected(PP_ENHANCE_ACTION, isEnhance)
                    ppActionAdapter.notifyItemSelected(PP_WIPE_STROKE_ACTION, isNowrite)
                }
            }
        })
    }


    /**
     * 设置编辑图像Bitmap，并设置ImageView的原始图像Bitmap
     */
    internal fun resetEditBitmap(bitmap: Bitmap) {
        // Keeps mEditBitmap and IMGView2's base image in step without touching action states.
        // onClipClick calls it directly for that reason.
        mEditBitmap = bitmap
        findViewById<IMGView2>(R.id.editIMG).reset2Bitmap(bitmap)
    }

    /**
     * 1，还原编辑图像Bitmap
     * 2，重置所有操作可用状态
     */
    private fun resetEdit(bitmap: Bitmap) {
        // Replaces the base image and also clears every action's state. Clip done and restore use
        // this because the new image becomes the new starting point.
        resetEditBitmap(bitmap)
        // 重置操作
        ppActionAdapter.resetAllActionState()
    }

    /**
     * 获取图片操作列表
     */
    internal val imageActions: List<PPActionData>
        get() = PhotoPlus.ppConfig()?.actions?.filter { it.action != PP_RECOGNIZE_EDU_CUT_ACTION }
                ?: throw IllegalArgumentException("图片没有操作权限！")

    /**
     * Leaves IMGView2 alone when it is already in NONE mode.
     */
    private fun resetIMGMode() {
        findViewById<IMGView2>(R.id.editIMG)?.let { imgView ->
            if (imgView.imgMode != IMGMode.NONE) {
                imgView.setIMGMode(IMGMode.NONE, false)
            }
        }
    }

    /**
     * 手动识别取消选中状态
     */
    private fun notifyActionRecognizeManualUnSelected() {
        // Most action handlers call this first, so starting another action ends manual
        // recognition's highlighted state.
        ppActionAdapter.notifyItemSelected(PP_RECOGNIZE_MANUAL_ACTION, false)
    }

    /**
     * 根据当前状态切换操作列表选中状态
     *
     * @return 返回切换后的状态
     * */
    private fun notifyActionSelected(position: Int, view: View): Boolean {
        // The new state is the opposite of the clicked view's current selection and goes to the
        // adapter as the payload of notifyItemChanged. A selected item returns false and an
        // unselected one returns true.
        val isSelect = !view.isSelected
        ppActionAdapter.notifyItemChanged(position, isSelect)
        return isSelect
    }

    /**
     * 还原之前状态
     */
    private fun onRestoreClick() {
        TipDialogHelper.showNoTitleDialog(
                this,
                "还原将清除之前所有编辑内容，是否继续还原？",
                "取消",
                "确定",
                object : XHAlertDialog.DialogActionListener {
                    override fun onNegativeAction(dialog: Dialog) {
                        dialog.dismiss()
                    }

                    override fun onPositiveAction(dialog: Dialog) {
                        dialog.dismiss()
                        // The original bitmap comes from the view model; when srcBitmap is null,
                        // confirming only dismisses the dialog. Otherwise manual clip state is
                        // reset and resetEdit restores the original image and all action states.
                        mViewModel4.srcBitmap?.let {
                            findViewById<IMGView2>(R.id.editIMG)?.resetClipManual()
                            resetEdit(it)
                        }
                    }

                    override fun onReportAction(dialog: Dialog) {
                        dialog.dismiss()
                    }
                })
    }

    /**
     * 点击手动识别
     * */
    private fun onRecognizeManualClick(position: Int, actionData: PPActionData, tv: TextView) {
        // Selecting consumes one use, resets IMGView2's manual clip state and turns manual
        // recognition on. Deselecting only returns IMGView2 to NONE mode and keeps the boxes.
        val isSelect = notifyActionSelected(position, tv)
        if (isSelect) {
            // 每进入手动识别就刷新识别区状态
            actionData.consumeDoNum()
            findViewById<IMGView2>(R.id.editIMG)?.reset2ClipManual()
            // IMGView2 adds the boxes drawn by hand only while manual recognition is on
            findViewById<IMGView2>(R.id.editIMG)?.onRecognizeManual(true)
        } else {
            findViewById<IMGView2>(R.id.editIMG)?.setIMGMode(IMGMode.NONE)
        }
    }

    /**
     * 点击自动识别
     * */
    private fun onRecognizeAutoClick(actionData: PPActionData, tv: TextView?) {
        // Existing boxes would be cleared, so the user must confirm first; with no boxes the auto
        // run starts at once.
        if (findViewById<IMGView2>(R.id.editIMG).recognizeList.isNotEmpty()) {
            // 有识别区操作
            showAutoRecognizeConfirm(actionData, tv)
        } else {
            // 无识别区操作

            realAutoRecognizeClick(actionData, tv)
        }


    }

    /**
     * 点击清除识别
     * */
    private fun onRecognizeClearClick() {
        // Deselects manual recognition and leaves any mode before removing the boxes.
        notifyActionRecognizeManualUnSelected()
        resetIMGMode()
        findViewById<IMGView2>(R.id.editIMG).clearRecognize()
    }

    /**
     * 点击增强
     * */
    private fun onEnhanceClick(position: Int, tv: TextView) {
        // The toggled state goes straight to updateEnhance. Counting and consumeDoNum happen later
        // in the listener's onEnd, and only when it reports isEnhance.
        notifyActionRecognizeManualUnSelected()
        val isSelect = notifyActionSelected(position, tv)
        resetIMGMode()
        findViewById<IMGView2>(R.id.editIMG)?.updateEnhance(isSelect)
    }

    /**
     * 点击擦除
     * */
    private fun onEraserClick(position: Int, tv: TextView) {
        // Same order as enhance. The wipe use is counted in onEnd when it reports isNowrite.
        notifyActionRecognizeManualUnSelected()
        val isSelect = notifyActionSelected(position, tv)
        resetIMGMode()
        findViewById<IMGView2>(R.id.editIMG)?.updateEraser(isSelect)
    }

    override fun onBackPressed() {
        // In clip mode (the clip panel is shown), back cancels the clip instead of asking to leave
        // the page.
        val curPanel = findViewById<ViewAnimator>(R.id.editTopRootVa).displayedChild
        when (curPanel) {
            VA_CLIP_INDEX -> {
                onClipCancelClick()

            }
            else -> {
                // Normal and cover panels both go to the exit confirmation, so back in the cover
                // panel does not just cancel the doodle.
                showBackConfirm()
            }
        }

    }

    /**
     * Consumes one use, clears the boxes, resets manual clip state, then sends IMGView2's current
     * image to the view model. The manual item is marked selected, and the auto item is dimmed to
     * 0.3 alpha and disabled; tv may be null, and then only the view is skipped.
     */
    private fun realAutoRecognizeClick(actionData: PPActionData, tv: TextView?) {
        actionData.consumeDoNum()
        findViewById<IMGView2>(R.id.editIMG)?.run {
            clearRecognize()
            reset2ClipManual()
        }
        // 调用自动识别查询
        mViewModel4.autoRecognize(findViewById<IMGView2>(R.id.editIMG).imageBitmap)
        // 切换为选中状态
        ppActionAdapter.notifyItemSelected(PP_RECOGNIZE_MANUAL_ACTION, true)
        // 设置自动识别为不可选
        tv?.isEnabled = false
        tv?.alpha = 0.3F
    }

    /**
     * Only the positive button continues; negative and report just dismiss.
     */
    private fun showAutoRecognizeConfirm(actionData: PPActionData, tv: TextView?) {
        TipDialogHelper.showNoTitleDialog(
                this,
                "智能框选将清除已有选区，是否继续？",
                "取消",
                "确定",
                object : XHAlertDialog.DialogActionListener {
                    override fun onNegativeAction(dialog: Dialog) {
                        dialog.dismiss()
                    }

                    override fun onPositiveAction(dialog: Dialog) {
                        dialog.dismiss()

                        realAutoRecognizeClick(actionData, tv)
                    }

                    override fun onReportAction(dialog: Dialog) {
                        dialog.dismiss()
                    }
                })
    }

    /**
     * On exit, result mode returns RESULT_CANCELED with an empty Intent. Otherwise the submit is
     * recorded as false and the config is released. The page finishes in both cases.
     */
    private fun showBackConfirm() {
        TipDialogHelper.showNoTitleDialog(
                this,
                "是否要退出图片编辑？",
                "取消",
                "退出",
                object : XHAlertDialog.DialogActionListener {
                    override fun onNegativeAction(dialog: Dialog) {
                        dialog.dismiss()
                    }

                    override fun onPositiveAction(dialog: Dialog) {
                        dialog.dismiss()
                        if (isEditForResult) {
                            setResult(Activity.RESULT_CANCELED, Intent())
                        } else {
                            ppConfig.let { ppc ->
                                ppc.ppBuryData.addActionSubmit(false)
                                ppc.ppBuryData.buryAction()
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
     * Drops the current doodle, leaves doodle mode and returns to the normal panel; saveCover
     * differs only in keeping the strokes.
     */
    private fun cancelCover() {
        findViewById<IMGView2>(R.id.editIMG)?.run {
            cancelCurDoodle()
            setIMGMode(IMGMode.NONE)
        }
        switchEditViewAnimator(VA_NOR_INDEX)
    }

    /**
     * Keeps the current strokes, then leaves doodle mode and returns to the normal panel as cancel
     * does.
     */
    private fun saveCover() {
        findViewById<IMGView2>(R.id.editIMG)?.run {
            saveCurDoodle()
            setIMGMode(IMGMode.NONE)
        }
        switchEditViewAnimator(VA_NOR_INDEX)
    }

    private fun showCancelCoverConfirm() {
        TipDialogHelper.showNoTitleDialog(
                this,
                "是否放弃本次遮盖？",
                "取消",
                "放弃",
                object : XHAlertDialog.DialogActionListener {
                    override fun onNegativeAction(dialog: Dialog) {
                        dialog.dismiss()
                    }

                    override fun onPositiveAction(dialog: Dialog) {
                        dialog.dismiss()
                        cancelCover()
                    }

                    override fun onReportAction(dialog: Dialog) {
                        dialog.dismiss()
                    }
                })
    }

    /**
     * Opens the camera and finishes this page without releasing the config or reporting a submit.
     */
    private fun showReOpenCameraConfirm() {
        // 重拍将清除之前所有编辑内容，是否继续选择重拍？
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
                        PhotoPlus.openCamera(this@PPImageEditActivity4)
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
    private fun onRotateClick(ppActionData: PPActionData) {
        // 如果存在识别区
        if (findViewById<IMGView2>(R.id.editIMG).recognizeList.isNotEmpty()) {
            // 提示清除识别框
            TipDialogHelper.showNoTitleDialog(
                    this,
                    "旋转将清除所有选区，是否继续选择旋转？",
                    "取消",
                    "确定",
                    object : XHAlertDialog.DialogActionListener {
                        override fun onNegativeAction(dialog: Dialog) {
                            dialog.dismiss()
                        }

                        // Boxes are cleared before rotating, because keeping them requires
                        // declining the dialog, which cancels the rotation too.
                        override fun onPositiveAction(dialog: Dialog) {
                            dialog.dismiss()
                            // 执行清除操作
                            findViewById<IMGView2>(R.id.editIMG)?.clearRecognize()
                            // 继续旋转操作
                            doRealRotate(ppActionData)
                        }

                        override fun onReportAction(dialog: Dialog) {
                            dialog.dismiss()
                        }
                    })
        } else {
            // 直接执行旋转操作
            doRealRotate(ppActionData)
        }
    }

    /**
     * Each tap rotates IMGView2 counterclockwise once and consumes one use of the rotate action.
     */
    private fun doRealRotate(ppActionData: PPActionData) {
        notifyActionRecognizeManualUnSelected()
        ppConfig.ppBuryData.addActionRotate(++rotateBuryNum)
        ppActionData.consumeDoNum()
        resetIMGMode()
        findViewById<IMGView2>(R.id.editIMG).doRotateCCW()
    }

    /**
     * 取消裁剪状态
     */
    private fun onClipCancelClick() {
        //清空编辑图片
        findViewById<CropView>(R.id.editCrop).setImageBitmap(null)
        // Drops the free-crop bitmap and hides CropView whichever clip type was active.
        findViewById<CropView>(R.id.editCrop).gone()
        // Only rectangle clip puts IMGView2 in CLIP mode, so only then is there a clip to cancel.
        if (findViewById<IMGView2>(R.id.editIMG).imgMode == IMGMode.CLIP) {
            findViewById<IMGView2>(R.id.editIMG).cancelClip()
        }

        // Free crop had left IMGView2 invisible, so it is shown again.
        findViewById<IMGView2>(R.id.editIMG).visible()
        // 假如裁剪时原图Bitmap发生过变化，重置操作列表
        if (isClipBitmapChanged) {
            // After a flatten, the base image already holds the earlier effects, so their action
            // states are reset to match.
            ppActionAdapter.resetAllActionState()
        }
        switchEditViewAnimator(VA_NOR_INDEX)
    }

    /**
     * 重置裁剪状态或还原原图
     */
    private fun onClipResetClick() {
        // Rectangle mode re-enters CLIP mode and resets the clip box. Free mode clears CropView's
        // scale and rotation and reloads it from mEditBitmap.
        if (isClipRec)
            findViewById<IMGView2>(R.id.editIMG).run {
                setIMGMode(IMGMode.CLIP, false)
                resetClip()
            }
        else
            findViewById<CropView>(R.id.editCrop).run {
                scaleX = 1.0f
                scaleY = 1.0f
                rotation = 0.0f
                setImageToCrop(mEditBitmap)
            }
    }

    /**
     * 图片旋转操作
     */
    private fun onClipRotateClick() {
        // Rectangle mode rotates IMGView2 itself; free mode rotates only the CropView.
        if (isClipRec)
            findViewById<IMGView2>(R.id.editIMG).doRotateCCW()
        else findViewById<CropView>(R.id.editCrop).rotate()
    }

    /**
     * 切换裁剪类型
     * @param isRec true 为 规则裁剪，false 为自由裁剪
     */
    private fun switchClipType(isRec: Boolean) {
        // The flag is set first because onClipResetClick at the end reads it to choose the view to
        // reset.
        isClipRec = isRec
        // 顶部Bar切换选中状态
        findViewById<TextView>(R.id.clipRecTv)?.run { isSelected = isRec }
        findViewById<TextView>(R.id.clipAnyTv)?.run { isSelected = !isRec }
        // 显示隐藏裁剪视图
        findViewById<IMGView2>(R.id.editIMG).also {
            // In rectangle mode IMGView2 is shown; otherwise it is made invisible while CropView
            // is shown.
            if (isRec) it.visible() else it.invisible()
        }
        findViewById<CropView>(R.id.editCrop).also {
            it.showView(!isRec)
        }
        // 重置当前裁剪状态
        onClipResetClick()
    }

    /**
     * 裁剪完成操作
     */
    private fun onClipDoneClick() {
        // In rectangle mode a false doClip ends the method early, so the clip panel stays open.
        // Otherwise the clipped view is flattened with saveBitmap. Free mode crops CropView, hides
        // it and shows IMGView2 in NONE mode.
        val bmp = if (isClipRec) {
            if (!findViewById<IMGView2>(R.id.editIMG).doClip()) {
                return
            }
            findViewById<IMGView2>(R.id.editIMG).saveBitmap()
        } else {
            findViewById<CropView>(R.id.editCrop).crop().also {
                findViewById<CropView>(R.id.editCrop).gone()
                findViewById<IMGView2>(R.id.editIMG).visible()
                // 重置裁剪为可操作状态
                findViewById<IMGView2>(R.id.editIMG).setIMGMode(IMGMode.NONE)
            }
        }
        // 同步编辑图像并重置操作列表
        bmp?.apply {
            // A non-null result becomes the new base image and clears all action states; a null
            // one keeps the old image, yet the panel still returns to normal.
            resetEdit(this)
        }

        switchEditViewAnimator(VA_NOR_INDEX)
    }

    /**
     * 点击裁剪操作
     */
    internal fun onClipClick(actionData: PPActionData) {
        // 判断是否有框选区
        val isRecognize = findViewById<IMGView2>(R.id.editIMG).recognizeList.isNotEmpty()
        // 判断是否有涂鸦数据
        val isDoodle = findViewById<IMGView2>(R.id.editIMG).isDoodleNotEmpty
        // 判断是否有旋转操作
        val isRotate = findViewById<IMGView2>(R.id.editIMG).imgRotate != 0f
        // 判断是否有增强操作
        val isEnhance = ppActionAdapter.isTargetActionSelected(PP_ENHANCE_ACTION)
        // 判断是否有擦除操作
        val isWipeStroke = ppActionAdapter.isTargetActionSelected(PP_WIPE_STROKE_ACTION)

        // Any effect besides selection boxes counts as a bitmap change. This flag is set before
        // the dialog, so it stays set even when the user declines.
        isClipBitmapChanged = isRotate || isDoodle || isEnhance || isWipeStroke
        if (isRecognize || isClipBitmapChanged) {
            // Existing boxes mean the message only mentions clearing them, even when other effects
            // will be merged too.
            val sb = StringBuilder("裁剪将")
            if (isRecognize) sb.append("清除所有选区，")
            else {
                sb.append("合并")
                if (isEnhance) sb.append("${PP_ENHANCE_ACTION.norStr}、")
                if (isWipeStroke) sb.append("${PP_WIPE_STROKE_ACTION.norStr}、")
                if (isRotate) sb.append("${PP_ROTATE_ACTION.norStr}、")
                if (isDoodle) sb.append("${PP_COVER_ACTION.norStr}、")
                // Here boxes are absent, so the bitmap must have changed and at least one item was
                // appended. The trailing separator is removed: enhance plus rotate gives enhance,
                // separator, rotate, then the ending.
                sb.deleteCharAt(sb.lastIndex) // 删除最后一个顿号
                sb.append("效果，")
            }
            sb.append("是否继续选择裁剪？")
            TipDialogHelper.showNoTitleDialog(
                    this, sb.toString(),
                    "取消", "确定",
                    object : XHAlertDialog.DialogActionListener {
                        override fun onNegativeAction(dialog: Dialog) {
                            dialog.dismiss()
                        }

                        override fun onPositiveAction(dialog: Dialog) {
                            dialog.dismiss()

                            if (isRecognize)
                                // Boxes are cleared only when there were any.
                                findViewById<IMGView2>(R.id.editIMG).resetClipManual()
                            // 假如裁剪时原图Bitmap发生过变化，重新同步编辑图像
                            if (isClipBitmapChanged) {
                                PPLog.w(TAG, "裁剪时原图Bitmap发生了变化！")
                                // Flattens IMGView2 into the new base image without clearing
                                // action states. Clip cancel or done later resets them.
                                resetEditBitmap(findViewById<IMGView2>(R.id.editIMG).saveBitmap())
                            }

                            doSwitch2Clip(actionData)
                        }

                        override fun onReportAction(dialog: Dialog) {
                            dialog.dismiss()
                        }
                    })
        } else {
            doSwitch2Clip(actionData)
        }
    }

    /**
     * 正式调用切换裁剪面板操作
     */
    internal fun doSwitch2Clip(actionData: PPActionData) {
        // Counts and consumes one clip use, switches both animators to the clip panel, then always
        // starts in free crop, which loads CropView from mEditBitmap.
        notifyActionRecognizeManualUnSelected()
        ppConfig.ppBuryData.addActionClip(++clipBuryNum)
        actionData.consumeDoNum()
        // 切换管理展示页
        switchEditViewAnimator(VA_CLIP_INDEX)
        // 切换为自由裁剪
        switchClipType(false)
    }


    /**
     * 点击涂鸦/遮盖 操作
     */
    private fun onDoodleClick(actionData: PPActionData) {
        // Enters doodle mode and the cover panel, then sets the undo button from the current
        // doodle so it starts disabled when nothing is drawn.
        notifyActionRecognizeManualUnSelected()
        ppConfig.ppBuryData.addActionDoodle(++doodleBuryNum)
        actionData.consumeDoNum()
        findViewById<IMGView2>(R.id.editIMG).setIMGMode(IMGMode.DOODLE)
        switchEditViewAnimator(VA_COVER_INDEX)
        updateCoverUndoEnable()
    }

    /**
     * The default argument is evaluated at each call, so calls without arguments read IMGView2's
     * current doodle.
     */
    private fun updateCoverUndoEnable(
            enable: Boolean = findViewById<IMGView2>(R.id.editIMG).isCurDoodleNotEmpty
    ) {
        findViewById<TextView>(R.id.coverUndoTv)?.let { tv ->
            tv.isEnabled = enable
            // A disabled undo button is dimmed to 0.3 alpha, the same dimming used for the
            // auto-recognize item.
            tv.alpha = if (enable) 1.0f else 0.3f
        }
    }

    /**
     * 切换上下ViewAnimator
     * @param index 目标管理展示页索引值
     */
    private fun switchEditViewAnimator(index: Int) {
        // Negative indexes are ignored.
        if (index < 0) {
            return
        }
        // Only negative indexes are checked; the top and bottom animators are set to the same
        // index so their panels stay paired.
        findViewById<ViewAnimator>(R.id.editTopRootVa).displayedChild = index
        findViewById<ViewAnimator>(R.id.editBottomRootVa).displayedChild = index
    }


}
