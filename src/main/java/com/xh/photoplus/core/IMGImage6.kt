/*
 * Holds one bitmap with its on-screen rectangle, crop rectangle, rotation, doodle strokes and a
 * list of hand-drawn boxes, and turns touch, scale, rotate and mode calls into updates of those
 * rectangles and into IMGHoming targets for animation. Data enters through setBitmap, which leads
 * to onWindowChanged and onInitialHoming; these fit the image into the window, and a mode
 * requested before that fit is held in futureMode and applied afterwards. Boxes are stored in view
 * coordinates, so every scale or inset maps their handPoints with the same matrix as mFrame.
 * Doodles are stored in image coordinates: addPath divides out the frame offset and scale, and
 * onDrawDoodles applies them again. While a box is being edited, mClipFrame is the working
 * rectangle, and updateCurClipManual copies it back into the list item whose onlyId matches
 * mCurClipManual.
 */
package com.xh.photoplus.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import com.xh.photoplus.bean.PPRecognizeSelectBean4
import com.xh.photoplus.core.clip.IMGClip4
import com.xh.photoplus.core.clip.IMGClipWindow6
import com.xh.photoplus.helper.PPImageHelper
import com.xh.photoplus.homing.IMGHoming
import com.xh.photoplus.log.PPLog
import com.xh.photoplus.util.IMGUtils
import com.xh.xhcore.common.util.DensityUtil
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 图片实体类
 */
internal class IMGImage6 {
    // Frame
    private var mImage: Bitmap = DEFAULT_IMAGE
    /**
     * View-space rectangle covering the whole bitmap; its width divided by the bitmap width is the
     * current scale returned by getScale.
     */
    var mFrame: RectF = RectF() //展示区域 框
        private set
    /**
     * Fitted frame computed by toBaseHoming; resetClip copies it back into mFrame.
     */
    private var mDefFrame: RectF = RectF()
    /**
     * View-space crop rectangle; in manual box mode it holds the box currently being edited.
     */
    var mClipFrame: RectF = RectF()
        private set
    /**
     * View size with origin at 0,0, set by onWindowChanged; it stays empty until the view reports
     * a non-zero size.
     */
    private var mWindow: RectF = RectF() //窗口区域

    /**
     * Deep copies taken by backupExistClipManual when leaving manual box mode, swapped back in by
     * restoreExistClipManual when the mode is entered again.
     */
    private var backupExistClipList: MutableList<PPRecognizeSelectBean4> = ArrayList() //备份的题目集合
    /**
     * Live boxes; their handPoints are in view coordinates and are mapped in place by onScale,
     * setExist and resetFrameAndClipManualList.
     */
    private var existClipList: MutableList<PPRecognizeSelectBean4> = ArrayList() //题目集合

    private val existCopyBitmap: Bitmap? by lazy { PPImageHelper.getBitmap(com.xh.photoplus.R.drawable.icon_copy_normal) }
    private val existEditBitmap: Bitmap? by lazy { PPImageHelper.getBitmap(com.xh.photoplus.R.drawable.icon_edit_normal) }
    private val existDeleteBitmap: Bitmap? by lazy { PPImageHelper.getBitmap(com.xh.photoplus.R.drawable.icon_delete_normal) }

    var onCopyListener: ((PPRecognizeSelectBean4) -> Unit)? = null
    var onEditListener: ((PPRecognizeSelectBean4, ArrayList<Int>, (PPRecognizeSelectBean4) -> Unit) -> Unit)? = null
    var onDeleteListener: ((PPRecognizeSelectBean4, (PPRecognizeSelectBean4) -> Unit) -> Unit)? = null

    /**
     * CLEAR sets the covered pixels to fully transparent whatever colour is set, so each box
     * punches a hole in the shade layer drawn by onDrawImage.
     */
    private val answerSelectBgPaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).also {
            it.color = Color.parseColor("#00000000")
            it.style = Paint.Style.FILL
            it.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
    }
    /**
     * Translucent black drawn over the whole window inside that layer, darkening everything
     * outside the boxes.
     */
    private val answerUnSelectBgPaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).also {
            it.color = Color.parseColor("#66000000")
            it.style = Paint.Style.FILL
        }
    }
    /**
     * 当前编辑的手动框选区域
     */
    var mCurClipManual: PPRecognizeSelectBean4? = null
    private var mTempClipFrame: RectF = RectF()
    /**
     * Set on touch down and cleared on touch up; while it is non-null, moves are applied to the
     * crop window.
     */
    var mAnchor: IMGClip4.Anchor? = null //裁剪锚点
        private set
    /**
     * Stored in image coordinates (frame origin removed, divided by scale), so it stays valid
     * across zoom; toBackupClip maps it back to view space.
     */
    private var mBackupClipFrame: RectF = RectF() //裁剪区域备份

    // Matrix
    private var matrix: Matrix = Matrix()
    /**
     * Used only by test, so a probe does not overwrite the shared matrix that onScroll uses right
     * after it.
     */
    private val testM: Matrix = Matrix()

    /**
     * Scale that fits the bitmap into the window; maxScale is six times this value.
     */
    private var defScale = 0f
    var maxScale = 0f
        private set //最大缩放
    /**
     * Cleared on every touch down and set again on touch up or onSteady.
     */
    var isSteady = true
        private set //是否静态
    private var mBackupClipRotate = 0f //备份的裁剪角度
    /**
     * Angle the image is drawn at now; targetRotate is the angle the next homing animation ends
     * at.
     */
    var rotate: Float
        get() = curRotate
        set(value) {
            curRotate = value
        }
    private var curRotate = 0f
    private var targetRotate = 0f //目标旋转角度
    /**
     * Box hit on the last manual touch down, read on touch up to tell whether it was tapped.
     */
    private var mTouchClickManualItem: PPRecognizeSelectBean4? = null

    // Clip Shade  阴影遮罩
    private val mShade: Path by lazy {
        Path().apply {
            fillType = Path.FillType.WINDING
        }
    }
    private val mShadePaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_SHADE //编辑页背景色
            style = Paint.Style.FILL
        }
    }

    /**
     * Crop window that supplies anchors, drag results and homing flags; reset2ClipManual and
     * resetDef replace it with a fresh instance.
     */
    private var mClipWin: IMGClipWindow6 = IMGClipWindow6()

    /**
     * 当前是否处于手动框选模式
     */
    fun isClipManual(): Boolean {
        return mMode == IMGMode.CLIP_MANUAL
    }

    /**
     * 当前是否是涂鸦模式
     */
    fun isDoodleMode(): Boolean {
        return mMode == IMGMode.DOODLE
    }

    /**
     * 当前是否是裁剪模式
     */
    fun isClipMode(): Boolean {
        return mMode == IMGMode.CLIP
    }

    // Current mode
    private var mMode: IMGMode = IMGMode.NONE

    fun getIMGMode(): IMGMode {
        return mMode
    }

    /**
     * Ignores a repeat of the current mode, and defers the change until the first fit is done.
     * isClipManual still reads the old mode here, so resetClip2Frame runs only when manual box
     * mode is being left.
     */
    fun setIMGMode(mode: IMGMode) {
        if (mMode == mode) {
            return
        }
        if (!isInitialHoming) {
            PPLog.w(TAG, "IMGImage初始化尚未完成时，调用了 setMode($mode)")
            futureMode = mode
            return
        }
        if (isClipManual()) {
            resetClip2Frame()
        }
        mMode = mode
        when (mode) {
            IMGMode.CLIP -> {
                // Saves the angle and crop rectangle to restore later. Example: frame left 100,
                // scale 2, crop left 300 gives (300 - 100) / 2 = 100 in image coordinates.
                mBackupClipRotate = rotate
                mBackupClipFrame.set(mClipFrame)

                val targetScale = 1.0f / getScale()
                matrix.setTranslate(-mFrame.left, -mFrame.top)
                matrix.postScale(targetScale, targetScale)
                matrix.mapRect(mBackupClipFrame)

                resetClipWin()
            }
            IMGMode.CLIP_MANUAL -> {
                // While clipping is on, onDrawImage clips to the whole frame instead of the crop
                // rectangle, so boxes anywhere on the image stay visible.
                mClipWin.setClipping(true)
                // 框选模式，四边各向内收缩裁剪角线宽，避免绘制超出而无法显示完全
                resetFrameAndClipManualList(
                    IMGClip4.CLIP_CORNER_STROKE_WIDTH.toFloat(),
                    IMGClip4.CLIP_CORNER_STROKE_WIDTH.toFloat()
                )
                //还原已有的手动框选区域
                restoreExistClipManual()
            }
            else -> {
                // mMode is already updated here, so only entering doodle mode drops the strokes
                // that have not been saved.
                if (isDoodleMode()) {
                    mCurDoodles.clear()
                }
                mClipWin.setClipping(false)
            }
        }
    }

    /**
     * Only a non-empty backup replaces the live list, and the backup is cleared so a later entry
     * keeps the live list.
     */
    private fun restoreExistClipManual() {
        if (backupExistClipList.isNotEmpty()) {
            existClipList.clear()
            existClipList.addAll(backupExistClipList)
            backupExistClipList.clear()
        }
    }

    /**
     * handPoints and points get new RectF objects, so mapping the live list later does not move
     * the copies; other fields are passed as they are.
     */
    private fun backupExistClipManual() {
        if (existClipList.isNotEmpty()) {
            backupExistClipList.clear()
            existClipList.forEach { clipBean ->
                backupExistClipList.add(
                    PPRecognizeSelectBean4(
                        clipBean.onlyId, clipBean.imgPoints,
                        RectF(clipBean.handPoints), RectF(clipBean.points),
                        clipBean.selectState, clipBean.number, clipBean.text, clipBean.isSelectStateClick
                    )
                )
            }
        }
    }

    private var futureMode: IMGMode? = null
    /**
     * Set by toBackupClip and used once by the next non-clip getEndHoming, which passes it to
     * fitHoming and then clears it.
     */
    private var isRequestToBaseFitting = false //Homing 是否以最大缩放比放正

    /**
     * Replacing the bitmap restarts the first fit, because onImageChanged clears isInitialHoming
     * before the window is processed again.
     */
    fun setBitmap(bitmap: Bitmap?): Boolean {
        if (bitmap == null || bitmap.isRecycled) {
            return false
        }
        mImage = bitmap
        onImageChanged()
        return true
    }

    fun getBitmap(): Bitmap {
        return mImage
    }

    /**
     * Swaps pixels but keeps every rectangle; getScale divides by the new bitmap width, so a
     * bitmap of another width changes the reported scale.
     */
    fun changeBitmap(bitmap: Bitmap?): Boolean {
        if (bitmap == null || bitmap.isRecycled) {
            return false
        }
        mImage = bitmap
        return true
    }

    /**
     * Writes the crop rectangle into the list item whose onlyId matches the current box; nothing
     * changes when no item matches.
     */
    fun updateCurClipManual() {
        existClipList.find {
            it.onlyId == mCurClipManual?.onlyId
        }?.handPoints?.set(mClipFrame)
    }

    /**
     * Flushes the window into the item being left before clipItem's rectangle is loaded.
     * mCurClipManual is switched first, so loading the rectangle does not write it into the item
     * being left.
     */
    private fun updateCurClipManual(clipItem: PPRecognizeSelectBean4) {
        updateCurClipManual()
        mCurClipManual = clipItem
        // setSrcClipFrame ends with another sync, which now writes the loaded rectangle into
        // clipItem itself.
        setSrcClipFrame(clipItem.handPoints)
        Log.d(TAG, "phoenix updateCurClipManual: mCurClipManual=$clipItem")
    }

    /**
     * 添加新的手动框选区域，并设为当前编辑的框选区域
     */
    fun addClipManualSrcFrame(clipItem: PPRecognizeSelectBean4) {
        Log.d(TAG, "phoenix addClipManualSrcFrame: 有新的框选区域加入")
        updateCurClipManual(clipItem)
        // Appended after the switch, so the sync inside setSrcClipFrame looks for clipItem before
        // it is in the list.
        existClipList.add(clipItem)
    }

    /**
     * Loads a rectangle as the crop window at the target angle, clears the window's resetting flag
     * and writes the rectangle back to the current box. onClipManualTouchMove feeds every drag
     * result through here.
     */
    fun setSrcClipFrame(srcClipRectF: RectF) {
        mClipFrame.set(srcClipRectF)
        resetSrcClipWin()
        mClipWin.setResetting(false)
        updateCurClipManual()
        PPLog.d(TAG, "phoenix 手动指定的原始裁剪区域：$srcClipRectF，mFrame = $mFrame")
    }

    /**
     * Flushes the pending edit first, so callers see the latest rectangle; the live list itself is
     * returned.
     */
    fun getExistClipList(): List<PPRecognizeSelectBean4> {
        updateCurClipManual()
        return existClipList
    }

    /**
     * Drops the current box and both lists; the crop rectangle and window are left as they are.
     */
    fun clearExistClip() {
        Log.d(TAG, "phoenix clearExistClip: ")
        mCurClipManual = null
        existClipList.clear()
        backupExistClipList.clear()
    }

    private var maxNumCount: Int = 0

    /**
     * Incoming handPoints are in image coordinates and are mapped in place to view space, scale
     * first, then offset by the frame origin. Example: scale 0.5, frame left 50, box left 200
     * gives 50 + 100 = 150. A non-null list then replaces the live one, and its first item becomes
     * current and is loaded into the window.
     */
    fun setExist(maxNumCount: Int, exist: List<PPRecognizeSelectBean4>? = null) {
        this.maxNumCount = maxNumCount
        val matrix = Matrix()
        matrix.setTranslate(mFrame.left, mFrame.top)
        val scale = getScale()
        matrix.preScale(scale, scale)
        mapExistMatrix(exist, matrix)
        if (exist != null) {
            existClipList.clear()
            existClipList.addAll(exist)
        }
        mCurClipManual = existClipList.firstOrNull()
        mCurClipManual?.handPoints?.let {
            setSrcClipFrame(it)
        }
    }

    /**
     * Maps each box's handPoints in place; a null or empty list does nothing, and a null matrix
     * falls back to the shared one.
     */
    private fun mapExistMatrix(exist: List<PPRecognizeSelectBean4>?, ma: Matrix?) {
        exist?.takeIf { it.isNotEmpty() }?.forEach { clipManual ->
            clipManual.handPoints.let { clipSrcFrame ->
                ma?.mapRect(clipSrcFrame) ?: matrix.mapRect(clipSrcFrame)
            }
        }
    }

    fun isDoodleNotEmpty(): Boolean {
        return mDoodles.isNotEmpty()
    }

    /**
     * Removes the newest committed stroke; an empty list is left alone.
     */
    fun undoDoodle() {
        if (mDoodles.isNotEmpty()) {
            mDoodles.removeAt(mDoodles.size - 1)
        }
    }

    fun isCurDoodleNotEmpty(): Boolean {
        return mCurDoodles.isNotEmpty()
    }

    /**
     * Strokes from the current doodle session live in mCurDoodles until saveCurDoodle moves them
     * to mDoodles or cancelCurDoodle drops them.
     */
    fun undoCurDoodle() {
        if (mCurDoodles.isNotEmpty()) {
            mCurDoodles.removeAt(mCurDoodles.size - 1)
        }
    }

    fun cancelCurDoodle() {
        mCurDoodles.clear()
    }

    fun saveCurDoodle() {
        mDoodles.addAll(mCurDoodles)
        mCurDoodles.clear()
    }

    /**
     * Set by onHomingCancel, cleared by onHomingStart, and read by onHomingEnd to report whether
     * the animation finished.
     */
    private var isAnimCanceled = false
    @Volatile
    private var mIsScaling = false

    /**
     * Commits the window: its frame at this scroll is turned back by the display angle about the
     * old crop centre into mClipFrame. The returned homing keeps scale and angle and moves the
     * scroll by the centre shift; a centre moving from 500 to 520 at scroll 0 gives offset 20.
     */
    fun clip(scrollX: Float, scrollY: Float): IMGHoming {
        val offsetFrame = mClipWin.getOffsetFrame(scrollX, scrollY)
        matrix.setRotate(-rotate, mClipFrame.centerX(), mClipFrame.centerY())
        matrix.mapRect(mClipFrame, offsetFrame)
        val targetScale = getScale()
        val offsetX = scrollX + (mClipFrame.centerX() - offsetFrame.centerX())
        val offsetY = scrollY + (mClipFrame.centerY() - offsetFrame.centerY())
        return IMGHoming(offsetX, offsetY, targetScale, rotate)
    }

    /**
     * Inverse of the backup made on entering crop mode: scale, then add the frame origin. The
     * angle and a base fit are requested for the next homing.
     */
    fun toBackupClip() {
        matrix.setScale(getScale(), getScale())
        matrix.postTranslate(mFrame.left, mFrame.top)
        matrix.mapRect(mClipFrame, mBackupClipFrame)
        targetRotate = mBackupClipRotate
        isRequestToBaseFitting = true
    }

    /**
     * Kotlin's % keeps the sign of the dividend, so 450 gives 360 and -90 gives 0. The target is a
     * whole turn, and the image animates back upright onto its default fit.
     */
    fun resetClip() {
        targetRotate = rotate - rotate % 360
        mFrame.set(mDefFrame)
        mClipFrame.set(mFrame)
        resetClipWin()
    }

    /**
     * onWindowChanged returns early while the window is still empty, so the fit waits for the
     * first real size.
     */
    private fun onImageChanged() {
        isInitialHoming = false
        onWindowChanged(mWindow.width(), mWindow.height())
        if (isClipMode()) {
            resetClipWin()
        }
    }

    /**
     * Snapshot of the current state, used as the start of a homing animation.
     */
    fun getStartHoming(scrollX: Float, scrollY: Float): IMGHoming {
        return IMGHoming(scrollX, scrollY, getScale(), rotate)
    }

    var isInitialHoming = false
        private set

    /**
     * Target of a homing animation, built in one of three ways. A resetting window is filled with
     * the crop rectangle turned to the target angle. A window that is homing uses its own frame
     * turned by the remaining angle. Otherwise the whole image frame is turned to the target
     * angle. Outside crop mode, the turned crop rectangle is fitted into the window at this
     * scroll.
     */
    fun getEndHoming(scrollX: Float, scrollY: Float): IMGHoming {
        val homing = IMGHoming(scrollX, scrollY, getScale(), targetRotate)
        if (isClipMode()) {
            val targetFrame = RectF(mClipWin.targetFrame)
            targetFrame.offset(scrollX, scrollY)
            if (mClipWin.isResetting()) {
                val rotatedFrame = RectF()
                matrix.setRotate(targetRotate, mClipFrame.centerX(), mClipFrame.centerY())
                matrix.mapRect(rotatedFrame, mClipFrame)
                homing.rConcat(IMGUtils.fill(targetFrame, rotatedFrame))
            } else {
                val rotatedFrame = RectF()
                if (mClipWin.isHoming()) {
                    matrix.setRotate(targetRotate - rotate, mClipFrame.centerX(), mClipFrame.centerY())
                    matrix.mapRect(rotatedFrame, mClipWin.getOffsetFrame(scrollX, scrollY))
                } else {
                    matrix.setRotate(targetRotate, mClipFrame.centerX(), mClipFrame.centerY())
                    matrix.mapRect(rotatedFrame, mFrame)
                }
                homing.rConcat(IMGUtils.fillHomingByScale(targetFrame, rotatedFrame, mClipFrame.centerX(), mClipFrame.centerY()))
            }
        } else {
            val rotatedFrame = RectF()
            matrix.setRotate(targetRotate, mClipFrame.centerX(), mClipFrame.centerY())
            matrix.mapRect(rotatedFrame, mClipFrame)
            val window = RectF(mWindow)
            window.offset(scrollX, scrollY)
            homing.rConcat(IMGUtils.fitHoming(window, rotatedFrame, isRequestToBaseFitting))
            // Consumed here, so only one homing after toBackupClip fits to the base scale.
            isRequestToBaseFitting = false
        }
        return homing
    }

    private fun resetFrameAndClipManualList(l: Float, t: Float) {
        val frameW = mFrame.width()
        val frameH = mFrame.height()
        // Uniform scale about the centre so each side moves in by at least l or t while the aspect
        // ratio stays the same. 1000x500 with 4 and 4 gives min(0.992, 0.984) = 0.984. Negative
        // insets grow the frame by the larger factor, which undoes the shrink, and existing items
        // are scaled with it.
        val scale = if (l < 0) {
            max((frameW - l - l) / frameW, (frameH - t - t) / frameH)
        } else {
            min((frameW - l - l) / frameW, (frameH - t - t) / frameH)
        }
        // Scaling mFrame about its own centre keeps that centre in place; mClipFrame is not
        // touched here.
        val scaleMatrix = Matrix()
        scaleMatrix.setScale(scale, scale, mFrame.centerX(), mFrame.centerY())
        scaleMatrix.mapRect(mFrame)
        PPLog.i(TAG, "resetFrameAndClipManualList() >> $mFrame，$scaleMatrix")
        //同步缩放已有的题目数据区域
        mapExistMatrix(existClipList, scaleMatrix)
    }

    /**
     * Leaves manual box mode: flushes and drops the current box, copies the boxes, grows the frame
     * back by the corner stroke width and makes the crop rectangle the whole frame.
     */
    private fun resetClip2Frame() {
        Log.d(TAG, "phoenix resetClip2Frame: ")
        updateCurClipManual()
        mCurClipManual = null
        backupExistClipManual()
        resetFrameAndClipManualList(
            -IMGClip4.CLIP_CORNER_STROKE_WIDTH.toFloat(),
            -IMGClip4.CLIP_CORNER_STROKE_WIDTH.toFloat()
        )
        mClipFrame.set(mFrame)
    }

    /**
     * Used for a hand-drawn box, while resetClipWin serves crop mode; both take the target angle,
     * not the current one.
     */
    private fun resetSrcClipWin() {
        mClipWin.resetSrc(mClipFrame, targetRotate)
    }


    private fun resetClipWin() {
        mClipWin.reset(mClipFrame, targetRotate)
    }

    /**
     * Turns a touch path into image coordinates: add the scroll, undo the display angle about the
     * crop centre, remove the frame origin, then divide by scale. Example: scale 2, frame left
     * 100, touch x 300, no scroll or angle gives 100. Paths in other modes are transformed but not
     * stored.
     */
    fun addPath(path: IMGPath?, sx: Float, sy: Float) {
        if (path == null) {
            return
        }
        val s = 1.0f / getScale()
        matrix.setTranslate(sx, sy)
        matrix.postRotate(-rotate, mClipFrame.centerX(), mClipFrame.centerY())
        matrix.postTranslate(-mFrame.left, -mFrame.top)
        matrix.postScale(s, s)
        path.transform(matrix)
        if (path.mode == IMGMode.DOODLE) {
            mCurDoodles.add(path)
        }
    }

    /**
     * A zero size means the view is not measured yet and is ignored. After the first fit, a resize
     * only shifts the frame and crop rectangle so the crop centre sits at the window centre,
     * keeping the scale.
     */
    fun onWindowChanged(width: Float, height: Float) {
        if (width == 0f || height == 0f) {
            return
        }
        //长宽
        mWindow.set(0f, 0f, width, height)
        //是否初始化完成
        if (!isInitialHoming) {
            onInitialHoming(width, height)
        } else {
            matrix.setTranslate(mWindow.centerX() - mClipFrame.centerX(), mWindow.centerY() - mClipFrame.centerY())
            matrix.mapRect(mFrame)
            matrix.mapRect(mClipFrame)
        }
        mClipWin.setClipWinSize(width, height)
    }

    /**
     * The frame starts at the bitmap's pixel size at the origin. An empty bitmap returns before
     * isInitialHoming is set, so a deferred mode stays pending.
     */
    private fun onInitialHoming(width: Float, height: Float) {
        Log.d(TAG, "onInitialHoming: ")
        mFrame.set(0f, 0f, mImage.width.toFloat(), mImage.height.toFloat())
        rotate = 0f
        targetRotate = 0f
        mClipFrame.set(mFrame)
        mClipWin.setClipWinSize(width, height)
        if (mClipFrame.isEmpty) {
            return
        }
        toBaseHoming()
        // Set before the deferred mode is applied, so setIMGMode acts on it instead of deferring
        // it again.
        isInitialHoming = true
        futureMode?.let {
            futureMode = null
            PPLog.w(TAG, "IMGImage初始化完成后，重新调用 setMode($it)")
            setIMGMode(it)
        }
        onInitialHomingDone()
    }

    /**
     * The smaller axis ratio lets the whole image fit. Example: window 1080x1920 and bitmap
     * 2000x1000 give 0.54 and 1.92, so 0.54, with a maximum of 3.24. The frame is scaled about its
     * centre, then moved so both centres meet.
     */
    private fun toBaseHoming() {
        if (mFrame.isEmpty) {
            return
        }
        val xScale = mWindow.width() / mFrame.width()
        val yScale = mWindow.height() / mFrame.height()
        defScale = min(xScale, yScale)
        PPLog.i(TAG, "toBaseHoming() 默认缩放比：${defScale}；宽度缩放比：$xScale；高度缩放比：$yScale")
        maxScale = defScale * 6 //放大显示的最大值

        PPLog.i(TAG, "toBaseHoming() init >> $matrix")
        //初始设置：变换矩阵-缩放
        matrix.setScale(defScale, defScale, mFrame.centerX(), mFrame.centerY())
        PPLog.i(TAG, "toBaseHoming() setScale >> $matrix")

        val transX = mWindow.centerX() - mFrame.centerX()
        val transY = mWindow.centerY() - mFrame.centerY()

        //将图片平移到窗口中心
        matrix.postTranslate(transX, transY)
        PPLog.i(TAG, "toBaseHoming() postTranslate($transX,$transY) >> $matrix")

        matrix.mapRect(mFrame)
        matrix.mapRect(mClipFrame)
        mDefFrame.set(mFrame)
    }

    //重置为初始状态，保留涂鸦与已有的框选数据
    fun reset2ClipManual() {
        Log.d(TAG, "phoenix reset2ClipManual: ")
        mFrame.setEmpty()
        mDefFrame.setEmpty()
        mClipFrame.setEmpty()
        mTempClipFrame.setEmpty()
        mBackupClipFrame.setEmpty()
        mWindow.setEmpty()
        matrix.reset()
        mShade.reset()
        mClipWin = IMGClipWindow6()
        mMode = IMGMode.NONE
        futureMode = null
        isRequestToBaseFitting = false
        isAnimCanceled = false
        isSteady = true
        mBackupClipRotate = 0f
        targetRotate = 0f
        curRotate = 0f
        isInitialHoming = false
        mCurClipManual = null
    }

    /**
     * Unlike reset2ClipManual, this puts new RectF and Matrix objects in place, so earlier
     * references to mFrame or mClipFrame no longer follow this image. It also clears doodles, and
     * it leaves the box lists as they are.
     */
    fun resetDef() {
        Log.d(TAG, "phoenix resetDef: ")
        mFrame = RectF()
        mDefFrame = RectF()
        mClipFrame = RectF()
        mTempClipFrame = RectF()
        mBackupClipFrame = RectF()
        mWindow = RectF()
        matrix = Matrix()
        mShade.reset()
        mClipWin = IMGClipWindow6()
        mMode = IMGMode.NONE
        futureMode = null
        isRequestToBaseFitting = false
        isAnimCanceled = false
        isSteady = true
        mBackupClipRotate = 0f
        targetRotate = 0f
        curRotate = 0f
        mDoodles.clear()
        mCurDoodles.clear() //涂鸦
        isInitialHoming = false
        mCurClipManual = null
    }

    private fun onInitialHomingDone() {
        if (isClipMode()) {
            resetClipWin()
        }
    }

    /**
     * Shared by every committed and pending stroke in onDrawDoodles.
     */
    private val mPaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = IMGPath.BASE_DOODLE_WIDTH
            color = Color.RED
            pathEffect = CornerPathEffect(IMGPath.BASE_DOODLE_WIDTH)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
    }
    private val mDebugPaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
        }
    }
    /**
     * Committed strokes in image coordinates; undoDoodle removes from the end.
     */
    private val mDoodles: MutableList<IMGPath> = ArrayList() //画笔集合
    private val mCurDoodles: MutableList<IMGPath> = ArrayList()

    /**
     * 绘制图片及已有的框选区域
     */
    fun onDrawImage(canvas: Canvas, drawClipManual: Boolean = true) {
        Log.d(TAG, "phoenix onDrawImage: 开始绘制所有的框选区域 当前正在编辑的框选区域 id=${mCurClipManual?.onlyId} drawClipManual=$drawClipManual")
        canvas.rotate(rotate, mClipFrame.centerX(), mClipFrame.centerY())
        canvas.clipRect(if (mClipWin.isClipping()) mFrame else mClipFrame)
        if (!mImage.isRecycled) {
            canvas.drawBitmap(mImage, null, mFrame, null)
        }
        // saveLayer with null bounds takes the current clip, so the shade and its holes cover only
        // the visible part of the image.
        if (drawClipManual && existClipList.isNotEmpty()) {
            Log.d(TAG, "onDrawImage: existClipList.size=${existClipList.size}")
            // The window is shaded once on a layer, and each box clears its part of that shade.
            val layer = canvas.saveLayer(null, null)
            canvas.drawRect(mWindow, answerUnSelectBgPaint)
            existClipList.forEach {
                drawNumAndAnswer(canvas, false, it)
            }
            canvas.restoreToCount(layer)
        }
    }

    /**
     * The isEmpty test skips boxes of zero or negative width or height. RectF.intersect leaves the
     * copy unchanged when the box and the window do not overlap.
     */
    private fun drawNumAndAnswer(canvas: Canvas, isEditing: Boolean, clipItem: PPRecognizeSelectBean4?) {
        clipItem ?: return
        val clipFrame = clipItem.handPoints

        val interRectF = RectF(clipFrame).apply {
            this.intersect(mWindow)
        }
        if (!interRectF.isEmpty) {
            canvas.drawRect(interRectF, answerSelectBgPaint)
        }
    }

    /**
     * Centres the glyph box vertically. Example: bounds top -20 and bottom 5 (height 25) at centre
     * 100 give baseline 107.5, so the glyphs span 87.5 to 112.5.
     */
    private fun onDrawNumberText(canvas: Canvas, indexArea: RectF, numberText: String, numTextPaint: Paint) {
        val centerX = indexArea.centerX()
        val centerY = indexArea.centerY()

        val bounds = Rect()
        /* 文字直接写在区域中间 */
        numTextPaint.getTextBounds(numberText, 0, numberText.length, bounds)
        val baseline = centerY + bounds.height() / 2.0f - bounds.bottom

        //先绘制数字
        canvas.drawText(numberText, centerX, baseline, numTextPaint)
    }

    /**
     * Greedy word wrap in the width left after the number column and the stroke. A word wider than
     * a line is broken per character, and its last piece stays open so the following words can
     * join it. With a width of zero or less, each character gets its own line.
     */
    private fun onDrawAnswerText(canvas: Canvas, rectF: RectF, text: String, answerTextPaint: Paint) {
        val centerX: Float = rectF.centerX()
        val centerY = rectF.centerY()
        val areaWidth = rectF.width() - NUM_AREA_WIDTH_SIZE - EXIST_PAINT_SIZE
        var currentLine = ""
        val lines = mutableListOf<String>()

        // 先按空格分割单词
        val words = text.split("""\s+""".toRegex())
        for (word in words) {
            if (answerTextPaint.measureText(word) <= areaWidth) {
                // 尝试将单词添加到当前行
                val potentialLine = if (currentLine.isEmpty()) word else "$currentLine $word"
                if (answerTextPaint.measureText(potentialLine) <= areaWidth) {
                    currentLine = potentialLine
                } else {
                    if (currentLine.isNotEmpty()) {
                        lines.add(currentLine)
                    }
                    currentLine = word
                }
            } else {
                // 单词本身宽度过长，拆分单词
                if (currentLine.isNotEmpty()) {
                    lines.add(currentLine)
                    currentLine = ""
                }
                // 记录拆分后的部分
                var partialWord = ""
                for (char in word) {
                    val potentialPartial = partialWord + char
                    if (answerTextPaint.measureText(potentialPartial) <= areaWidth) {
                        partialWord = potentialPartial
                    } else {
                        if (partialWord.isNotEmpty()) {
                            lines.add(partialWord)
                        }
                        partialWord = char.toString()
                    }
                }
                currentLine = partialWord
            }
        }

        // 添加最后一行
        if (currentLine.isNotEmpty()) {
            lines.add(currentLine)
        }
        // 计算文本总高度
        val lineHeight = answerTextPaint.fontMetrics.bottom - answerTextPaint.fontMetrics.top
        // Centres the block of lines; top is negative, so subtracting it moves down to the first
        // baseline. Example: line height 30, 3 lines, centre 200 and top -24 give 200 - 45 + 24 =
        // 179.
        val startY = centerY - (lineHeight * lines.size / 2) - answerTextPaint.fontMetrics.top

        // 绘制每一行文本
        for ((index, l) in lines.withIndex()) {
            val y = startY + index * lineHeight
            // Lines start after the number column at the left of the box.
            canvas.drawText(l, rectF.left + NUM_AREA_WIDTH_SIZE, y, answerTextPaint)
        }
    }

    /**
     * 绘制涂鸦 (IMG Doodle)
     *
     * @param canvas Canvas
     */
    fun onDrawDoodles(canvas: Canvas) {
        // Maps image coordinates to view space (scale, then frame origin), the reverse of addPath;
        // pending strokes draw over committed ones.
        canvas.save()
        val s = getScale()
        val tx = mFrame.left
        val ty = mFrame.top
        canvas.translate(tx, ty)
        canvas.scale(s, s)
        if (mDoodles.isNotEmpty()) {
            for (doodle in mDoodles) {
                doodle.onDrawDoodle(canvas, mPaint)
            }
        }
        if (mCurDoodles.isNotEmpty()) {
            for (doodle in mCurDoodles) {
                doodle.onDrawDoodle(canvas, mPaint)
            }
        }
        canvas.restore()
    }

    //绘制裁剪区域外的阴影遮罩
    fun onDrawShade(canvas: Canvas) {
        mShade.reset()
        // The outer ring reaches 2 beyond each frame edge, so the shade covers the frame border
        // fully.
        mShade.addRect(
            mFrame.left - 2f, mFrame.top - 2f, mFrame.right + 2f,
            mFrame.bottom + 2f, Path.Direction.CW
        )
        mShade.addRect(mClipFrame, Path.Direction.CCW)
        canvas.drawPath(mShade, mShadePaint) //绘制阴影遮罩
    }

    fun onDrawClip(canvas: Canvas) {
        mClipWin.onDraw(canvas)
    }

    /**
     * Hit-tests from the end of the list, so the last-added box wins where boxes overlap; in
     * recognize mode only newly added boxes count. Boxes are tested until the first hit, and each
     * tested box records in isSelectStateClick whether it was hit. A hit makes that box current
     * and loads it into the window. A miss with no current box empties the window before asking it
     * for an anchor. The result tells whether a drag will edit the window.
     */
    fun onClipManualTouchDown(x: Float, y: Float): Boolean {
        Log.d(TAG, "phoenix onClipManualTouchDown 表示响应编辑框触摸事件 down: x=$x, y=$y")
        isSteady = false
        //被点中的框选区域
        var clipItem: PPRecognizeSelectBean4? = null
        if (isClipManual()) {
            val filterExistClipList = if (isRecognizeManual) {
                existClipList.filter { it.isNewAdd }
            } else {
                existClipList
            }
            Log.d(TAG, "phoenix onClipManualTouchDown: filterExistClipList.size=${filterExistClipList.size}")
            //倒序判断点击时是否选中点击框选区域
            for (index in filterExistClipList.indices.reversed()) {
                val item = filterExistClipList[index]
                val tempClipFrame = item.handPoints
                val isTouchHit = tempClipFrame.contains(x, y)
                // 记录是否点中
                item.isSelectStateClick = isTouchHit
                if (isTouchHit) {
                    //选中框选框。需要变成编辑框，不绘制此框选框。
                    Log.d(TAG, "phoenix onClipManualTouchDown: index=${index},id=${item.onlyId} 选中框选框。需要变成编辑框，不绘制此框选框")
                    //更新当前编辑的框选区域
                    mCurClipManual = item
                    mClipWin.resetSrc(tempClipFrame, targetRotate)

                    clipItem = item
                    break
                }
            }
            if (filterExistClipList.isNotEmpty()) {
                if (mCurClipManual == null && clipItem == null) {
                    mClipWin.resetSrc(RectF(), targetRotate)
                }
                mAnchor = if (clipItem != null) {
                    IMGClip4.Anchor.L_T_R_B
                } else {
                    mClipWin.getAnchor(x, y)
                }
            }
            mTouchClickManualItem = clipItem
        }
        Log.d(TAG, "phoenix onClipManualTouchDown: mAnchor=$mAnchor")
        return mAnchor != null
    }

    fun onOutSideEditAreaClick(x: Float, y: Float) {
        for (index in existClipList.indices.reversed()) {
            val item = existClipList[index]
            val mat = Matrix()
            matrix.invert(mat)
            val array = floatArrayOf(x, y)
            mat.mapPoints(array)
        }
    }


    /**
     * Ignored without an anchor; the window computes the dragged rectangle against mFrame, and
     * setSrcClipFrame stores it and syncs the current box.
     */
    fun onClipManualTouchMove(dx: Float, dy: Float) {
        mAnchor?.let {
            setSrcClipFrame(mClipWin.onScroll(mFrame, it, 0f, dx, dy))
        }
    }

    /**
     * A tap means both axes moved less than 10; dx 6 with dy 12 is a drag. An ended anchor drag
     * returns true. Otherwise, for a box hit on down, a tap on its hit state toggles selection,
     * and a tap on an already selected box makes it current; the result is whether it was a tap.
     */
    fun onClipManualTouchUp(sx: Float, sy: Float, ex: Float, ey: Float): Boolean {
        //判断是哪一个item被点中
        isSteady = true
        //判断此次点击是否为点击事件
        val dx = abs(ex - sx)
        val dy = abs(ey - sy)
        val isClick = dx < 10 && dy < 10
        Log.d(
            TAG,
            "onClipManualTouchUp: isClick=$isClick dx=$dx dy=$dy mAnchor=$mAnchor mTouchClickManualItem=$mTouchClickManualItem"
        )
        return when {
            mAnchor != null -> {
                mAnchor = null
                Log.d(TAG, "phoenix onClipManualTouchUp: 编辑当前框选区域 mAnchor = null")
                //编辑手动框选区域已存在的数据
                true
            }
            mTouchClickManualItem != null -> {
                //非编辑框选区域落在已存在的框选与选择图标
                mTouchClickManualItem?.let {
                    if (isClick) {
                        if (it.isSelectStateClick) {
                            Log.d(TAG, "phoenix onClipManualTouchUp: 点击框选区域的选中按钮")
                            updateExistState(it)
                        } else if (it.selectState == 1) {
                            Log.d(TAG, "phoenix onClipManualTouchUp: 代表选中了新的框选区域进行编辑，只有已选中的框选区域才能进行编辑")
                            updateCurClipManual(it)
                            //选中框选框。需要变成编辑框。不绘制此框选框。 才能变成编辑框进行编辑(包括改变区域框和输入问题答案)
                        }
                    }
                    mTouchClickManualItem = null
                }
                isClick
            }
            else -> false
        }
    }

    /**
     * Returns -1 for an empty list, 0 when no box is selected or all selected numbers are null,
     * and otherwise the largest number among selected boxes; selected numbers 2 and 5 give 5.
     */
    private fun getMaxSelectNumber(): Int {
        return if (existClipList.isEmpty()) {
            -1
        } else {
            existClipList.filter {
                it.selectState == 1
            }.takeIf { it.isNotEmpty() }?.maxOf { it.number ?: 0 } ?: 0
        }
    }

    private fun updateExistState(item: PPRecognizeSelectBean4) {
        // Any state other than 1 becomes 1, and 1 becomes 0; the click flag is cleared so the next
        // tap is judged fresh.
        item.selectState = if (item.selectState == 1) 0 else 1
        item.isSelectStateClick = false
        val validClipArea = existClipList.filter { it.selectState == 1 }
        if (existClipList.isNotEmpty()) {
            validClipArea.sortedBy { it.number }
        }
    }

    /**
     * Only crop mode picks an anchor; other modes just mark the image as moving.
     */
    fun onTouchDown(x: Float, y: Float) {
        isSteady = false
        if (isClipMode()) {
            mAnchor = mClipWin.getAnchor(x, y)
        }
    }

    fun onTouchUp() {
        Log.d(TAG, "onTouchUp: mAnchor=$mAnchor")
        if (mAnchor != null) {
            mAnchor = null
        }
    }

    fun onSteady(scrollX: Float, scrollY: Float) {
        isSteady = true
    }

    /**
     * Delegates to the window and returns its result.
     */
    fun onClipHoming(): Boolean {
        return mClipWin.homing()
    }

    /**
     * Without an anchor there is no drag to apply. A rejected probe returns IMGHoming(true).
     * Otherwise the window takes the new rectangle, and the homing scales the image frame at the
     * current angle about its own centre to fill the window's frame.
     */
    fun onScroll(scrollX: Float, scrollY: Float, dx: Float, dy: Float): IMGHoming? {
        if (isClipMode()) {
            val anchor = mAnchor ?: return null
            val testRectF = test(anchor, scrollX, scrollY, dx, dy) ?: return IMGHoming(true)
            mClipWin.applyFrame(testRectF)
            val rotatedFrame = RectF()
            matrix.setRotate(rotate, mClipFrame.centerX(), mClipFrame.centerY())
            matrix.mapRect(rotatedFrame, mFrame)
            val offsetFrame = mClipWin.getOffsetFrame(scrollX, scrollY)
            val targetScale = getScale()
            val homing = IMGHoming(scrollX, scrollY, targetScale, targetRotate)
            homing.rConcat(IMGUtils.fillHomingByScale(offsetFrame, rotatedFrame, rotatedFrame.centerX(), rotatedFrame.centerY()))
            return homing
        }
        return null
    }

    /**
     * Probes a drag without applying it and returns null when the current scale plus the extra
     * scale needed to fill the window exceeds maxScale. Example: 1.5 + 2 = 3.5 against 3.24 is
     * rejected.
     */
    fun test(anchor: IMGClip4.Anchor, scrollX: Float, scrollY: Float, dx: Float, dy: Float): RectF? {
        val targetScale = getScale()
        val testRectF = mClipWin.onScroll(anchor, dx, dy)
        val homingRectF = mClipWin.testHoming(RectF(testRectF))
        val rotatedFrame = RectF()
        testM.setRotate(targetRotate - rotate, mClipFrame.centerX(), mClipFrame.centerY())
        val rectF = RectF(testRectF)
        rectF.offset(scrollX, scrollY)
        testM.mapRect(rotatedFrame, rectF)
        val testScale = IMGUtils.fillHomingScale(homingRectF, rectF, mClipFrame.centerX(), mClipFrame.centerY())
        if (targetScale + testScale > maxScale) {
            PPLog.e(TAG, "onScroll: 超出最大显示 testScale：$testScale")
            return null
        }
        return testRectF
    }


    /**
     * Snaps the target to a multiple of 90: current 30 plus 90 is 120, 1.33 rounds to 1, giving
     * 90. Only the target moves; the current angle follows through homing.
     */
    fun doRotate(rotate: Int) {
        targetRotate = ((curRotate + rotate) / 90f).roundToInt() * 90f
        resetClipWin()
    }

    /**
     * Sets both angles at once, with no animation; roundToInt rounds halves up, so 135 gives 180
     * and 100 gives 90.
     */
    fun rotateNo(rotate: Int) {
        val degrees = (rotate / 90f).roundToInt() * 90
        targetRotate = degrees.toFloat()
        curRotate = degrees.toFloat()
        resetClipWin()
    }

    /**
     * Width ratio of frame to bitmap; a 540 wide frame for a 2000 wide bitmap gives 0.27. Rotation
     * is applied only when drawing, so mFrame's width is not affected by it.
     */
    fun getScale(): Float {
        return mFrame.width() / mImage.width
    }

    /**
     * Converts an absolute scale into a factor for onScale: target 1 at current 0.5 gives factor
     * 2.
     */
    fun setScale(scale: Float) {
        setScale(scale, mClipFrame.centerX(), mClipFrame.centerY())
    }

    fun setScale(scale: Float, focusX: Float, focusY: Float) {
        onScale(scale / getScale(), focusX, focusY)
    }

    fun onScaleBegin() {
        mIsScaling = true
    }

    /**
     * A factor of 1 is skipped. The frame, crop rectangle and every box scale about the focus;
     * doodles need no update because they are in image coordinates.
     */
    fun onScale(scale: Float, focusX: Float, focusY: Float) {
        if (scale == 1f) {
            return
        }
        matrix.setScale(scale, scale, focusX, focusY)
        matrix.mapRect(mFrame)
        matrix.mapRect(mClipFrame)
        //同步缩放已有的框选区域
        mapExistMatrix(existClipList, matrix)
    }

    fun onScaleEnd() {
        mIsScaling = false
    }

    fun onHomingStart(isRotate: Boolean) {
        isAnimCanceled = false
    }

    fun onHoming(fraction: Float) {
        mClipWin.homing(fraction)
    }

    /**
     * Reports completion only in crop mode and only if no cancel came during the animation; the
     * window is left clipping, not homing and not resetting.
     */
    fun onHomingEnd(scrollX: Float, scrollY: Float, isRotate: Boolean): Boolean {
        if (isClipMode()) {
            val finished = !isAnimCanceled
            mClipWin.setHoming(false)
            mClipWin.setClipping(true)
            mClipWin.setResetting(false)
            return finished
        }
        return false
    }

    fun onHomingCancel(isRotate: Boolean) {
        isAnimCanceled = true
        PPLog.d(TAG, "Homing cancel")
    }

    /**
     * Clears every box's new flag, flushes and drops the current box and anchor, and marks the
     * window resetting so the next crop-mode getEndHoming takes its reset branch.
     */
    fun resetExistClipList() {
        existClipList.forEach { clip ->
            clip.isNewAdd = false
        }
        mTouchClickManualItem = null
        updateCurClipManual()
        mCurClipManual = null
        mAnchor = null
        mClipWin.setResetting(true)
    }

    /**
     * When true, touch-down hit testing considers only boxes whose isNewAdd is set.
     */
    var isRecognizeManual = false

    companion object {
        private val TAG: String = IMGImage6::class.java.simpleName

        internal val COLOR_SHADE = Color.parseColor("#66000000") //编辑页背景色

        /**
         * Subtracted along with the number column from the width available for answer text.
         */
        private val EXIST_PAINT_SIZE = DensityUtil.dp2px(1f) //线宽

        //图片给默认值！
        private val DEFAULT_IMAGE by lazy {
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        }
        private const val DEBUG = false
        /**
         * Left indent for answer text lines in onDrawAnswerText.
         */
        val NUM_AREA_WIDTH_SIZE = DensityUtil.dp2px(20f)
        val NUM_AREA_HEIGHT_SIZE = DensityUtil.dp2px(18f)
        private val SQUARE_SIZE = DensityUtil.dp2px(34f)
    }
}
