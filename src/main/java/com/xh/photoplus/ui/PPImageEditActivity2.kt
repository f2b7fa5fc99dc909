/*
 * Runs the photo editing screen. A view model loads the bitmap into an IMGView2, and a horizontal
 * list of configured actions sends each tap through actionClickListener to a handler for clip,
 * doodle or cover, enhance, eraser, rotate, restore or recognition boxes. Two ViewAnimators, top
 * and bottom, switch together between normal, clip and cover toolbars, and onBackPressed reads the
 * top one to decide what back does. Results come back through view model flows collected while
 * resumed: a saved path goes either to the caller as an activity result or to the configured
 * listener, and recognition rectangles are pushed into the view. mEditBitmap holds the current
 * base image, which is replaced on restore, on a finished clip, or when earlier edits are merged
 * in before clipping.
 */
package com.xh.photoplus.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.RectF
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.xh.photoplus.PPAction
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
import com.xh.photoplus.viewmodel.PPImageEditViewModel2
import com.xh.photoplus.widget.IMGView2
import com.xh.view.TipDialogHelper
import com.xh.view.XHAlertDialog

import kotlinx.android.synthetic.main.pp_act_image_edit2.*

class PPImageEditActivity2 : PPAbsBaseImageEditActivity() {
    // Child indices shared by editTopRootVa and editBottomRootVa; both animators must keep the
    // same child order so that one index selects matching top and bottom bars.
    companion object {
        const val TAG = "PPImageEditActivity2"
        const val VA_NOR_INDEX = 0
        const val VA_CLIP_INDEX = 1
        const val VA_COVER_INDEX = 2
    }

    // Per-action counters that are pre-incremented before each bury-data call, so the first clip
    // reports 1, the second reports 2, and so on for the life of this screen.
    private var clipBuryNum = 0
    private var rotateBuryNum = 0
    private var eduCutBuryNum = 0
    private var wipeBuryNum = 0
    private var enhanceBuryNum = 0
    private var doodleBuryNum = 0

    // Computed once, on first use. When true, completion and exit are reported to the caller
    // through setResult instead of the listener, and the shared config is not released here.
    internal val isEditForResult by lazy {
        PPImageHelper.isEditForResult(this)
    }

    // A tap on edu-cut is handled before the canDo check, so it runs even when canDo would refuse.
    // Every other action must pass canDo; if it fails, its cantDoMsg is shown as a toast and
    // nothing changes. position and tv are passed only to handlers that toggle selection from the
    // tapped view.
    private val actionClickListener: (position: Int, ppActionData: PPActionData, tv: TextView) -> Unit =
        { position, ppActionData, tv ->
            val action = ppActionData.action
            when {
                action == PPAction.PP_RECOGNIZE_EDU_CUT_ACTION -> {
                    onRecognizeEduCutClick()
                }
                ppActionData.canDo() -> {
                    when (action) {
                        PPAction.PP_CLIP_ACTION -> onClipClick(ppActionData)
                        PPAction.PP_DOODLE_ACTION, PPAction.PP_COVER_ACTION -> onDoodleClick(ppActionData)
                        PPAction.PP_ENHANCE_ACTION -> onEnhanceClick(position, tv)
                        PPAction.PP_ROTATE_ACTION -> onRotateClick(ppActionData)
                        PPAction.PP_WIPE_STROKE_ACTION -> onEraserClick(position, tv)
                        PPAction.PP_RESTORE_ACTION -> onRestoreClick()
                        PPAction.PP_RECOGNIZE_MANUAL_ACTION -> onRecognizeManualClick(position, ppActionData, tv)
                        PPAction.PP_RECOGNIZE_AUTO_ACTION -> onRecognizeAutoClick(ppActionData, tv)
                        PPAction.PP_RECOGNIZE_CLEAR_ACTION -> onRecognizeClearClick()
                        else -> PPLog.w(TAG, "未实现的图片操作！ $action")
                    }

                }
                else -> {
                    PPToastUtils.showShort(ppActionData.cantDoMsg)
                }
            }
        }

    // Counts the action, saves the image currently rendered by editIMG2 to a file, and opens
    // PPRecognizeCutActivity4 with that path. If saveBitmap returns null, the screen stays as it
    // is.
    private fun onRecognizeEduCutClick() {
        ppConfig.ppBuryData.addActionEduCut(++eduCutBuryNum)
        val path = PPImageHelper.saveBitmap(editIMG2.saveBitmap())
        if (path != null) {
            PPRecognizeCutActivity4.open(this, path)
        }
    }


    // Lazy, so imageActions is read only on first access; imageActions throws if the config has no
    // actions.
    private val ppActionAdapter: PPActionAdapter by lazy {
        PPActionAdapter(imageActions, actionClickListener)
    }

    // Set by onClipClick when rotate, cover, enhance or eraser edits exist. onClipCancelClick
    // reads it to reset every action state, because those edits were merged into mEditBitmap
    // before clipping.
    internal var isClipBitmapChanged = false

    /** 被编辑图片 */
    internal lateinit var mEditBitmap: Bitmap

    private val mViewModel2 by myViewModels<PPImageEditViewModel2>()
    override fun getLayoutResId(): Int = R.layout.pp_act_image_edit2

    override fun initView() {
        super.initView()
        mViewModel2.loadBitmap(this)
        reOpenCameraTv?.showView(ppConfig.isShowReOpenCamera)

        ppConfig.completeTvText?.let {
            completeTv?.text = it
        }

        actionRv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        actionRv.adapter = ppActionAdapter

        initListener()
        initShowRecognizeManualGuide()

        // The progress dialog is shown before collecting and hidden on each emission. A null
        // bitmap ends the screen. Each non-null bitmap resets the image, the pen colour and the
        // doodle listener.
        lifecycleScope.launchWhenResumed {
            showProgress("图片加载中...")
            mViewModel2.editBitmap.collect {
                hideProgress()
                if (it == null) {
                    showToast("缺少图片信息")
                    finish()
                    return@collect
                }
                mEditBitmap = it
                editIMG2.setImageBitmap(it)
                editIMG2.setPenColor(ContextCompat.getColor(editIMG2.context, R.color.color_white))
                // Keeps the cover undo button's enabled state in step with the current doodle
                // paths.
                editIMG2.setDoodlePathListener {
                    updateCoverUndoEnable()
                }

                //只有剪裁操作，直接进入剪裁
                if (imageActions.size == 1 && imageActions.first().action == PPAction.PP_CLIP_ACTION) {
                    onClipClick(imageActions.first())
                }

            }

        }

        lifecycleScope.launchWhenResumed {
            // Receives the path of the saved edit. A caller waiting for a result gets it under
            // "pp_image_path". Otherwise the session is reported as submitted, the listener gets
            // the path and extra, and the shared config is released before finishing.
            mViewModel2.bmpEditResult.collect {
                if (isEditForResult) {
                    val intent = Intent().apply {
                        putExtra("pp_image_path", it)
                    }
                    setResult(Activity.RESULT_OK, intent)

                } else {
                    ppConfig.apply {
                        ppBuryData.addActionSubmit(true)
                        ppBuryData.buryAction()
                        listener?.onComplete(it, extra)
                    }
                    PhotoPlus.releaseConfig()

                }
                finish()
            }
        }


        lifecycleScope.launchWhenResumed {
            mViewModel2.recognizeSuccess.collect {
                //是否有识别结果
                if (it.page_list.isEmpty()) {
                    return@collect
                }

                // Each recognised entity becomes a rectangle with pos[0] and pos[2] as opposite
                // corners. For example, pos[0]=(10,20) and pos[2]=(110,80) give
                // RectF(10,20,110,80). Each pos must hold at least three points.
                val list = mutableListOf<RectF>()
                it.page_list.forEach { pageBean ->
                    for (subject in pageBean.subject_list) {
                        for (entity in subject.content_list_info) {
                            val rectF = RectF(
                                entity.pos[0].x, entity.pos[0].y,
                                entity.pos[2].x, entity.pos[2].y
                            )
                            list.add(rectF)
                        }
                    }
                }
                // setRecognizeList is called only if at least one rectangle was built, so a result
                // with no entities leaves the existing boxes as they are.
                if (list.size > 0) {
                    findViewById<IMGView2>(R.id.editIMG2)?.apply {
                        setRecognizeList(list)
                    }
                }
            }
        }

        lifecycleScope.launchWhenResumed {
            // The local result already holds rectangles. If it is null or empty, a toast is shown
            // and the current boxes stay unchanged.
            mViewModel2.recognizeLocalResult.collect {
                //是否有识别结果
                if (it.isNullOrEmpty()) {
                    PPToastUtils.showShort("智能框选结果为空")
                    return@collect
                }

                findViewById<IMGView2>(R.id.editIMG2)?.apply {
                    setRecognizeList(it)
                }
            }
        }

        lifecycleScope.launchWhenResumed {
            mViewModel2.recognizeError.collect {
                PPToastUtils.showShort(it)
            }
        }


        lifecycleScope.launchWhenResumed {
            // A non-empty list of cut results goes to the listener together with success bury
            // data. The config is then released, and both any open PPImageEditActivity and this
            // screen are finished. An empty list only shows a toast.
            mViewModel2.bmpRecognizeResults.collect {
                if (it.isNotEmpty()) {
                    PhotoPlus.ppConfig()?.apply {
                        // 教育切题 添加埋点
                        ppBuryData.addActionSubmit(true)
                        ppBuryData.buryAction()
                        listener?.onRecognizeCutComplete(it, extra)
                    }
                    PhotoPlus.releaseConfig()
                    //关闭PPImageEditActivity
                    PPAbsBaseActivity.finishTargetActivity(PPImageEditActivity::class.java)
                    finish()
                } else {
                    PPToastUtils.showShort("请添加框选区")
                }
            }
        }
    }

    // The guide is shown only when the manual recognition action is configured and the preference
    // flag is still false. The flag is set only by the dialog's callback, so the guide keeps
    // appearing until that callback runs.
    private fun initShowRecognizeManualGuide() {
        //是否手动框选
        imageActions.find { it.action == PPAction.PP_RECOGNIZE_MANUAL_ACTION } ?: return

        val hasShow = SharePreferencesUtil.get("pp_recognize_manual_guide_key", false)
        //是否显示引导图
        if (!hasShow) {
            PPRecognizeManualGuideDialog(this) {
                SharePreferencesUtil.put("pp_recognize_manual_guide_key", true)
            }.show()
        }
    }

    // Replaces the base bitmap and clears the selected state of every action; used after restore
    // and after a finished clip.
    private fun resetEdit(bitmap: Bitmap) {
        resetEditBitmap(bitmap)
        ppActionAdapter.resetAllActionState()
    }

    // Used alone when earlier edits are baked into a new base before clipping. In that case the
    // action states are reset later, when the clip ends.
    internal fun resetEditBitmap(bitmap: Bitmap) {
        mEditBitmap = bitmap
        editIMG2.reset2Bitmap(bitmap)
    }


    // Read from the global config on every access, without caching. Throws
    // IllegalArgumentException when there is no config or no actions, so callers assume
    // configuration has already happened.
    internal val imageActions: List<PPActionData>
        get() {
            val actions = PhotoPlus.ppConfig()?.actions
            when {
                actions != null -> {
                    return actions
                }
                else -> {
                    throw IllegalArgumentException("图片没有操作权限！")
                }
            }
        }

    private fun initListener() {
        // The exit icon goes through onBackPressed, so it gets the same clip-cancel or
        // exit-confirm handling.
        iv_exit.onClick {
            onBackPressed()
        }
        clipCancelIv?.onClick {
            onClipCancelClick()
        }
        clipResetTv?.onClick {
            onClipResetClick()
        }
        clipRotateTv?.onClick {
            onClipRotateClick()
        }
        // A tap on the clip type that is already selected does nothing, so the crop in progress is
        // not reset.
        clipRecTv?.onClick {
            if (!it.isSelected) {
                switchClipType(true)
            }
        }
        clipAnyTv?.onClick {
            if (!it.isSelected) {
                switchClipType(false)
            }
        }
        clipSureIv?.onClick {
            onClipDoneClick()
        }

        // Asks for confirmation before discarding only when the current doodle has strokes.
        coverCancelIv?.onClick {
            if (editIMG2.isCurDoodleNotEmpty()) {
                showCancelCoverConfirm()
            } else {
                cancelCover()
            }
        }
        coverSureIv?.onClick {
            saveCover()
        }
        coverUndoTv?.onClick {
            if (editIMG2.isDoodleMode()) {
                editIMG2.undoCurDoodle()
                updateCoverUndoEnable()
            }
        }

        reOpenCameraTv?.onClick {
            showReOpenCameraConfirm()
        }

        // With boxes drawn, the view model cuts each box out of the manual-clip bitmap, and the
        // results arrive on bmpRecognizeResults. Without boxes, the whole edited image is saved
        // and the path arrives on bmpEditResult.
        completeTv?.onClick {
            val recognizeResultList = editIMG2.recognizeResultList
            //有框选区 保存框选区结果
            if (!recognizeResultList.isEmpty()) {
                mViewModel2.generateResults(
                    editIMG2.saveClipManualBitmap(),
                    recognizeResultList
                )
            } else {
                //没有框选区 保存编辑结果
                mViewModel2.saveEditBitmap(editIMG2.saveBitmap())
            }
        }

        // These callbacks may arrive off the main thread, so each UI change is posted through
        // runOnUiThread.
        editIMG2?.setEnhanceListener(object : IMGViewEnhanceListener {

            override fun onStart(max: Int) {
                progressPb?.let {
                    runOnUiThread {
                        if (it.max != max) {
                            it.max = max
                        }
                        it.progress = 0
                        progressRoot.visibility = View.VISIBLE
                    }
                }
            }

            override fun onProgress(current: Int, max: Int) {
                runOnUiThread {
                    progressPb?.progress = current
                }
            }

            // One use is consumed and counted only for the flags that are true. Both list items
            // are then set to match the flags, so a false flag clears that item's selection.
            override fun onEnd(success: Boolean, isEnhance: Boolean, isNowrite: Boolean) {
                runOnUiThread {
                    progressRoot.visibility = View.GONE
                    if (isEnhance) {
                        ppConfig.ppBuryData.addActionSideAndCut(++enhanceBuryNum)
                        ppActionAdapter.getPPActionData(PPAction.PP_ENHANCE_ACTION)?.consumeDoNum()
                    }
                    if (isNowrite) {
                        ppConfig.ppBuryData.addActionClear(++wipeBuryNum)
                        ppActionAdapter.getPPActionData(PPAction.PP_WIPE_STROKE_ACTION)
                            ?.consumeDoNum()
                    }


                    ppActionAdapter.notifyItemSelected(PPAction.PP_ENHANCE_ACTION, isEnhance)
                    ppActionAdapter.notifyItemSelected(PPAction.PP_WIPE_STROKE_ACTION, isNowrite)

                }
            }
        })

    }

    // Moves the view to NONE only when another mode is active; if the view is already in NONE, the
    // mode is left alone.
    private fun resetIMGMode() {
        editIMG2?.apply {
            if (getIMGMode() != IMGMode.NONE) {
                setIMGMode(IMGMode.NONE, false)
            }
        }
    }

    /**
     * 其它更新操作，将手动框选置为未选中状态
     */
    private fun notifyActionRecognizeManualUnSelected() {
        ppActionAdapter.notifyItemSelected(PPAction.PP_RECOGNIZE_MANUAL_ACTION, false)
    }

    // The new state is the opposite of the tapped view's current selection. For example, an
    // unselected view makes this notify the item at position as selected and return true, which
    // callers use as the on/off value.
    private fun notifyActionSelected(position: Int, view: View): Boolean {
        val toSelect = !view.isSelected
        ppActionAdapter.notifyItemChanged(position, toSelect)
        return toSelect
    }


    // On confirmation, reloads the view model's srcBitmap, clears the manual boxes and resets all
    // action states. If srcBitmap is null, nothing changes.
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
                    mViewModel2.srcBitmap?.let {
                        editIMG2?.resetClipManual()
                        resetEdit(it)
                    }

                }

                override fun onReportAction(dialog: Dialog) {
                    dialog.dismiss()
                }

            })
    }


    private fun onRecognizeManualClick(
        position: Int,
        ppActionData: PPActionData,
        tv: TextView
    ) {
        // Turning on consumes one use and resets the view to manual clip. Turning off returns to
        // NONE mode but keeps the boxes already drawn.
        if (notifyActionSelected(position, tv)) {
            //手动框选
            ppActionData.consumeDoNum()
            editIMG2?.reset2ClipManual()
            // IMGView2 adds the boxes drawn by hand only while manual recognition is on
            editIMG2?.onRecognizeManual(true)
        } else {
            //跳转普通编辑模式
            editIMG2?.setIMGMode(IMGMode.NONE)
        }
    }

    // Auto recognition clears existing boxes, so the user confirms first when any boxes exist.
    private fun onRecognizeAutoClick(ppActionData: PPActionData, tv: TextView) {
        //有旧的框选区
        if (editIMG2.recognizeList.isNotEmpty()) {
            showAutoRecognizeConfirm(ppActionData, tv)
        } else {
            realAutoRecognizeClick(ppActionData, tv)
        }
    }

    // Deselects manual mode, leaves any special mode and clears all boxes, without asking for
    // confirmation.
    private fun onRecognizeClearClick() {
        notifyActionRecognizeManualUnSelected()
        resetIMGMode()

        editIMG2.clearRecognize()
    }

    // Manual selection is cleared first, then enhance follows the toggle. The use is consumed
    // later, in the listener's onEnd.
    private fun onEnhanceClick(
        position: Int,
        tv: TextView
    ) {
        notifyActionRecognizeManualUnSelected()
        //增强
        val enhance = notifyActionSelected(position, tv)
        resetIMGMode()
        editIMG2?.updateEnhance(enhance)
    }

    // Follows the same order as onEnhanceClick; the eraser's use is consumed in onEnd when
    // isNowrite is true.
    private fun onEraserClick(
        position: Int,
        tv: TextView
    ) {
        notifyActionRecognizeManualUnSelected()
        val eraser = notifyActionSelected(position, tv)
        //橡皮擦
        resetIMGMode()
        editIMG2?.updateEraser(eraser)
    }

    // While the top animator shows the clip bar, back cancels the clip. In the normal or cover
    // state, back asks whether to exit.
    override fun onBackPressed() {
        //处于剪裁状态
        when (editTopRootVa.displayedChild) {
            VA_CLIP_INDEX -> onClipCancelClick()
            else -> {
                showBackConfirm()
            }
        }
    }

    // Consumes one use, clears old boxes and resets to manual clip before recognising the view's
    // current bitmap. Results arrive on recognizeSuccess or recognizeLocalResult. The manual
    // action is marked selected, and the tapped view is disabled and dimmed to 0.3.
    private fun realAutoRecognizeClick(ppActionData: PPActionData, tv: TextView) {
        ppActionData.consumeDoNum()

        //清除旧的识别结果
        editIMG2?.apply {
            clearRecognize()
            reset2ClipManual()
        }
        mViewModel2.autoRecognize(editIMG2.imageBitmap)

        //改变action的状态
        ppActionAdapter.notifyItemSelected(PPAction.PP_RECOGNIZE_MANUAL_ACTION, true)
        tv.isEnabled = false
        tv.alpha = 0.3f
    }

    private fun showAutoRecognizeConfirm(ppActionData: PPActionData, tv: TextView) {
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
                    realAutoRecognizeClick(ppActionData, tv)


                }

                override fun onReportAction(dialog: Dialog) {
                    dialog.dismiss()
                }

            })
    }


    // A caller waiting for a result gets RESULT_CANCELED. Otherwise the session is reported as not
    // submitted and the config is released before finishing.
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
                        ppConfig.ppBuryData.apply {
                            addActionSubmit(false)
                            buryAction()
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

    // Drops the current doodle, leaves doodle mode and brings back the normal toolbars.
    private fun cancelCover() {
        editIMG2?.apply {
            cancelCurDoodle()
            setIMGMode(IMGMode.NONE)
        }

        switchEditViewAnimator(VA_NOR_INDEX)
    }

    // Same as cancelCover, except the current doodle is kept.
    private fun saveCover() {
        editIMG2?.apply {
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


    // On confirmation, opens the camera through PhotoPlus and finishes this screen, dropping all
    // edits; the config is not released on this path.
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
                    //相机重拍
                    PhotoPlus.openCamera(this@PPImageEditActivity2)
                    finish()
                }

                override fun onReportAction(dialog: Dialog) {
                    dialog.dismiss()
                }

            })
    }

    // Rotation clears every box, so the user confirms first when any boxes exist.
    private fun onRotateClick(ppActionData: PPActionData) {
        if (editIMG2.recognizeList.isNotEmpty()) {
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
                        editIMG2?.clearRecognize()
                        doRealRotate(ppActionData)
                    }

                    override fun onReportAction(dialog: Dialog) {
                        dialog.dismiss()
                    }

                })
        } else {
            doRealRotate(ppActionData)
        }
    }

    // Each call counts the action, consumes one use and turns the image counter-clockwise, after
    // manual selection is cleared and the view returns to NONE mode.
    private fun doRealRotate(ppActionData: PPActionData) {
        notifyActionRecognizeManualUnSelected()

        ppConfig.ppBuryData.addActionRotate(++rotateBuryNum)
        ppActionData.consumeDoNum()

        resetIMGMode()
        editIMG2.doRotateCCW()
    }

    // Empties and hides the free-form crop view, and cancels the rectangular clip only if the view
    // is still in CLIP mode. If edits were merged before clipping, all action states are reset,
    // because those effects now live in mEditBitmap.
    private fun onClipCancelClick() {
        editCrop.setImageBitmap(null)
        editCrop.gone()
        //清除手动框选
        if (editIMG2.getIMGMode() == IMGMode.CLIP) {
            editIMG2.cancelClip()
        }
        editIMG2.visible()

        if (isClipBitmapChanged) {
            ppActionAdapter.resetAllActionState()
        }
        switchEditViewAnimator(VA_NOR_INDEX)
    }

    // In rectangular mode, resets the clip frame inside editIMG2. In free-form mode, clears the
    // crop view's scale and rotation and reloads mEditBitmap into it.
    private fun onClipResetClick() {
        if (isClipRec) {
            editIMG2.setIMGMode(IMGMode.CLIP, false)
            editIMG2.resetClip()
        } else {
            editCrop.apply {
                scaleX = 1f
                scaleY = 1f
                rotation = 0f
                setImageToCrop(mEditBitmap)
            }
        }
    }

    // Rotates whichever clip view is active.
    private fun onClipRotateClick() {
        if (isClipRec) {
            editIMG2.doRotateCCW()
        } else {
            editCrop.rotate()
        }
    }

    // True for a rectangular clip in editIMG2, false for a free-form crop in editCrop. Entering
    // clip always starts at false through doSwitch2Clip.
    private var isClipRec: Boolean = false

    // editIMG2 is made invisible rather than gone, so it keeps its layout. Each switch resets the
    // clip for the new type.
    private fun switchClipType(isRec: Boolean) {
        isClipRec = isRec
        clipRecTv?.isSelected = isRec
        clipAnyTv?.isSelected = !isRec

        editIMG2.let {
            if (isRec) it.visible() else it.invisible()
        }
        editCrop.showView(!isRec)
        onClipResetClick()
    }

    // Rectangular mode returns early when doClip gives false, leaving the clip bar on screen.
    // Free-form mode crops from editCrop and returns to NONE mode. A non-null bitmap becomes the
    // new base with all action states reset.
    private fun onClipDoneClick() {
        var bitmap: Bitmap? = null
        if (isClipRec) {
            bitmap = if (editIMG2.doClip()) {
                editIMG2.saveBitmap()
            } else {
                //未选择框选结束
                return
            }
        } else {
            bitmap = editCrop.crop()
            editCrop.gone()
            editIMG2.visible()
            editIMG2.setIMGMode(IMGMode.NONE)
        }
        if (bitmap != null) {
            resetEdit(bitmap)
        }

        switchEditViewAnimator(VA_NOR_INDEX)

    }

    // Rotation counts as an edit only when the angle is non-zero. With nothing to lose, the view
    // goes straight into clip. Otherwise the user confirms first; on confirmation, the boxes are
    // cleared and/or the rendered image becomes mEditBitmap before clipping.
    internal fun onClipClick(ppActionData: PPActionData) {
        val hasRecognize = editIMG2.recognizeList.isNotEmpty()
        val hasCover = editIMG2.isDoodleNotEmpty()
        val hasRotate = editIMG2.getIMGRotate() != 0f
        val hasEnhance = ppActionAdapter.isTargetActionSelected(PPAction.PP_ENHANCE_ACTION)
        val hasEraserStroke = ppActionAdapter.isTargetActionSelected(PPAction.PP_WIPE_STROKE_ACTION)
        isClipBitmapChanged = hasRotate || hasCover || hasEnhance || hasEraserStroke
        //没有产生任何编辑操作
        if (!hasRecognize && !isClipBitmapChanged) {
            doSwitch2Clip(ppActionData)

        } else {
            // With boxes, the list of merged edits is skipped. Otherwise, at least one edit flag
            // is true in this branch, so there is always a trailing separator for deleteCharAt to
            // remove. For example, enhance plus rotate gives
            // "剪裁将合并<enhance>、<rotate>效果，是否继续选择剪裁？".
            val sBuilder = StringBuilder("剪裁将")
            if (hasRecognize) {
                sBuilder.append("清除所有选区，")
            } else {
                sBuilder.append("合并")
                if (hasEnhance) {
                    sBuilder.append(PPAction.PP_ENHANCE_ACTION.norStr)
                    sBuilder.append("、")
                }
                if (hasEraserStroke) {
                    sBuilder.append(PPAction.PP_WIPE_STROKE_ACTION.norStr)
                    sBuilder.append("、")
                }
                if (hasRotate) {
                    sBuilder.append(PPAction.PP_ROTATE_ACTION.norStr)
                    sBuilder.append("、")
                }
                if (hasCover) {
                    sBuilder.append(PPAction.PP_COVER_ACTION.norStr)
                    sBuilder.append("、")
                }
                sBuilder.deleteCharAt(sBuilder.lastIndex)
                sBuilder.append("效果，")
            }
            sBuilder.append("是否继续选择剪裁？")


            TipDialogHelper.showNoTitleDialog(this, sBuilder.toString(),
                "取消", "确定",
                object : XHAlertDialog.DialogActionListener {
                    override fun onNegativeAction(dialog: Dialog) {
                        dialog.dismiss()
                    }

                    override fun onPositiveAction(dialog: Dialog) {
                        dialog.dismiss()
                        if (hasRecognize) {
                            editIMG2.resetClipManual()
                        }
                        if (isClipBitmapChanged) {
                            PPLog.w(TAG, "剪裁时原图Bitmap发生了变化！")
                            resetEditBitmap(editIMG2.saveBitmap())
                        }
                        //图片状态切换成剪裁模式
                        doSwitch2Clip(ppActionData)
                    }

                    override fun onReportAction(dialog: Dialog) {
                        dialog.dismiss()
                    }

                })
        }
    }

    // Counts the action, consumes one use and shows the clip bars, always starting in free-form
    // mode.
    internal fun doSwitch2Clip(ppActionData: PPActionData) {
        //其它更新操作，将手动框选置为未选中状态
        notifyActionRecognizeManualUnSelected()

        ppConfig.ppBuryData.addActionClip(++clipBuryNum)
        ppActionData.consumeDoNum()
        switchEditViewAnimator(VA_CLIP_INDEX)
        switchClipType(false)
    }

    // Doodle and cover share this handler. It enters DOODLE mode and the cover toolbars, and undo
    // is enabled only if the current doodle already has strokes.
    private fun onDoodleClick(ppActionData: PPActionData) {
        //其它更新操作，将手动框选置为未选中状态
        notifyActionRecognizeManualUnSelected()

        ppConfig.ppBuryData.addActionDoodle(++doodleBuryNum)
        ppActionData.consumeDoNum()
        val hasDoodle = editIMG2.run {
            setIMGMode(IMGMode.DOODLE)
            //切换编辑状态
            switchEditViewAnimator(VA_COVER_INDEX)
            isCurDoodleNotEmpty()
        }
        updateCoverUndoEnable(hasDoodle)

    }

    // The default value is read from the view on each call; a disabled undo button is dimmed to
    // 0.3.
    private fun updateCoverUndoEnable(enable: Boolean = editIMG2.isCurDoodleNotEmpty()) {
        coverUndoTv?.apply {
            isEnabled = enable
            alpha = if (enable) 1f else 0.3f
        }
    }



    // Negative indices are ignored. Both animators take the same index so the top and bottom bars
    // stay matched.
    private fun switchEditViewAnimator(index: Int) {
        if (index < 0) {
            return
        }

        editTopRootVa.displayedChild = index
        editBottomRootVa.displayedChild = index
    }


}
