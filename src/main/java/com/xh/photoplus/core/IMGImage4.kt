/*
 * Holds the state behind an Android photo-editing view and draws it: the bitmap, its on-screen
 * frame, a clip frame with rotation, doodle strokes, a shade, and numbered selection boxes that
 * carry answer text. The bitmap's view rectangle is mFrame and `scale` is derived from it. The
 * clip frame and every box's handPoints share that view space, and onScale, onWindowChanged and
 * the margin resize move them together. The host view must call onWindowChanged before anything
 * else: it performs the initial fit, and mode changes made before that are held in futureMode.
 * Touches flow through onClipManualTouchDown, Move and Up in CLIP_MANUAL mode, and through
 * onTouchDown, onScroll and onTouchUp in CLIP mode. Homing animations use getStartHoming,
 * getEndHoming and the onHoming callbacks. The scratch `matrix` is overwritten by many methods, so
 * its contents are only meaningful inside the method that set it.
 */
package com.xh.photoplus.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log

import com.xh.photoplus.bean.PPRecognizeSelectBean4
import com.xh.photoplus.core.clip.IMGClip4
import com.xh.photoplus.core.clip.IMGClipWindow4
import com.xh.photoplus.homing.IMGHoming
import com.xh.photoplus.log.PPLog
import com.xh.photoplus.util.IMGUtils
import com.xh.xhcore.common.util.DensityUtil

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Receives the box whose copy square was tapped.
 */
typealias OnHandleListener = (PPRecognizeSelectBean4) -> Unit

class IMGImage4 {
    companion object {
        private const val TAG = "IMGImage4"
        private const val DEBUG = false
        internal val COLOR_SHADE = Color.parseColor("#00000000")
        /**
         * Gap between a box and its button squares, and between the squares themselves. It is also
         * subtracted from the width available to answer text.
         */
        private val EXIST_PAINT_SIZE: Float = DensityUtil.dp2px(1F).toFloat()

        /**
         * Shared by every instance and built on first access, so mImage always has a bitmap to
         * measure before setBitmap is called.
         */
        private val defaultImage: Bitmap by lazy {
            createDefaultImage()
        }

        /**
         * Size of the number badge drawn in each box's top-left corner; answer text starts
         * NUM_AREA_WIDTH_SIZE to the right of the box's left edge.
         */
        val NUM_AREA_WIDTH_SIZE: Float = DensityUtil.dp2px(20F).toFloat()
        val NUM_AREA_HEIGHT_SIZE: Float = DensityUtil.dp2px(18F).toFloat()

        /**
         * 操作框选框的面积区域
         */
        private val SQUARE_SIZE: Float = DensityUtil.dp2px(34F).toFloat()

    }

    /**
     * 裁剪框手动修改时，备份裁剪相关数据
     */
    private val backupExistClipList: MutableList<PPRecognizeSelectBean4> = mutableListOf()
    /**
     * Boxes of the current image, with handPoints in view coordinates. They are drawn in list
     * order, and hit testing walks from the end so the box drawn last wins.
     */
    private val existClipList: MutableList<PPRecognizeSelectBean4> = mutableListOf()

    /**
     * 每张图片最大框选个数限制
     */
    private var maxNumCount = 0

    /**
     * Invoked by the private onOutSideEditAreaClick when the copy square of the box being edited
     * is hit.
     */
    var onCopyListener: OnHandleListener? = null

    /**
     * 删除需等业务方处理后，再通过回调移除此框选区域
     */
    var onDeleteListener: ((PPRecognizeSelectBean4, /*deleteRefreshList*/((/*clipItem*/PPRecognizeSelectBean4) -> Unit)) -> Unit)? =
        null

    /**
     * Receives the box, the numbers of all boxes with null numbers dropped, and a callback object
     * built for that box.
     */
    var onEditListener: ((PPRecognizeSelectBean4, ArrayList<Int>, /*changeItem*/((/*clipItem*/PPRecognizeSelectBean4) -> Unit)) -> Unit)? =
        null

    /**
     * Nullable icons; drawEditAndDeleteArea stops drawing at the first one that is null.
     */
    private val existCopyBitmap: Bitmap? by lazy { createExistCopyBitmap() }
    private val existEditBitmap: Bitmap? by lazy { createExistEditBitmap() }
    private val existDeleteBitmap: Bitmap? by lazy { createExistDeleteBitmap() }

    private val numNormalTextPaint: Paint by lazy { createNumNormalTextPaint() }
    private val numUnSelectTextPaint: Paint by lazy { createNumUnSelectTextPaint() }
    private val errorNumTextPaint: Paint by lazy { createErrorNumTextPaint() }
    private val errorUnSelectNumTextBgPaint: Paint by lazy { createErrorUnSelectNumTextBgPaint() }
    private val numNormalBgPaint: Paint by lazy { createNumNormalBgPaint() }
    private val numUnSelectBgPaint: Paint by lazy { createNumUnSelectBgPaint() }
    private val errorNumBgPaint: Paint by lazy { createErrorNumBgPaint() }
    private val errorUnSelectNumBgPaint: Paint by lazy { createErrorUnSelectNumBgPaint() }
    private val answerNormalTextPaint: Paint by lazy { createAnswerNormalTextPaint() }
    private val answerUnSelectTextPaint: Paint by lazy { createAnswerUnSelectTextPaint() }
    private val answerNormalBgPaint: Paint by lazy { createAnswerNormalBgPaint() }
    private val answerSelectBgPaint: Paint by lazy { createAnswerSelectBgPaint() }
    private val answerUnSelectBgPaint: Paint by lazy { createAnswerUnSelectBgPaint() }

    /**
     * Starts as the shared default so that `scale` and onInitialHoming always have a width and
     * height to read.
     */
    private var mImage = defaultImage

    /**
     * Becomes true only when onInitialHoming fits a non-empty frame into the window.
     * onImageChanged, reset2ClipManual and resetDef clear it again.
     */
    var isInitialHoming = false
        private set

    /**
     * 原始图片展示大小。
     */
    private var mDefFrame = RectF()

    /**
     * 缩放框架
     */
    var mFrame = RectF()
        private set

    /**
     * 观察窗口大小
     */
    private var mWindow = RectF()

    /**
     * 原始裁剪区域
     * 变换基于mFrame
     */
    var mClipFrame = RectF()
        private set
    private var mTempClipFrame = RectF()
    /**
     * The clip frame saved when CLIP mode starts, kept in bitmap pixel coordinates so that
     * toBackupClip can map it back after any zoom or pan.
     */
    private var mBackupClipFrame = RectF()
    private var mBackupClipRotate = 0F

    /**
     * curRotate is the angle drawn now; targetRotate is the angle homing animates toward. doRotate
     * changes only the target, while rotateNo and the reset methods change both.
     */
    private var targetRotate = 0F
    private var curRotate = 0F

    // 缩放比例相关
    private var defScale = 0F
    /**
     * Six times the fit scale computed in toBaseHoming; test() rejects clip drags whose result
     * would go past it.
     */
    var maxScale = 0F
        private set

    // 变换矩阵
    private var matrix = Matrix()
    /**
     * Used only by test(), so probing a drag does not overwrite `matrix`.
     */
    private val testM = Matrix()

    /**
     * The box hit at touch down, kept until touch up decides between a tap and a drag.
     */
    private var mTouchClickManualItem: PPRecognizeSelectBean4? = null

    /**
     * 当前正在手动编辑的框选区域
     */
    var mCurClipManual: PPRecognizeSelectBean4? = null

    /**
     * 是否为手动填答案模式
     */
    var isRecognizeManual = false
    /**
     * False from touch down until touch up or onSteady. In CLIP_MANUAL mode the shade is drawn
     * only while this is true.
     */
    var isSteady = true
        private set

    private val mShade: Path by lazy { createShadePath() }
    private val mShadePaint: Paint by lazy { createShadePaint() }

    // 裁切框架
    private var mClipWin = IMGClipWindow4()
    private var mMode = IMGMode.NONE

    /**
     * The handle grabbed at touch down. While it is null, onScroll and onClipManualTouchMove do
     * nothing.
     */
    var mAnchor: IMGClip4.Anchor? = null
        private set

    // 是否正在缩放
    @Volatile
    private var mIsScaling = false

    // 归位动画是否被取消
    private var isAnimCanceled = false

    /**
     * Set by toBackupClip and consumed once by the next non-clip getEndHoming, which passes it to
     * fitHoming and then clears it.
     */
    private var isRequestToBaseFitting = false

    // 涂鸦相关
    private val mDoodles: MutableList<IMGPath> = mutableListOf()
    /**
     * Strokes not yet committed. saveCurDoodle moves them into mDoodles, and switching into DOODLE
     * mode clears them.
     */
    private val mCurDoodles: MutableList<IMGPath> = mutableListOf()

    private val mPaint: Paint by lazy { createDoodlePaint() }
    private val mDebugPaint: Paint by lazy { createDebugPaint() }

    @get:JvmName("getIMGMode")
    @set:JvmName("setIMGMode")
    var imgMode: IMGMode
        get() = mMode
        set(mode) {
            // Setting the same mode again is a no-op, so re-selecting CLIP does not overwrite the
            // backup taken on entry.
            if (mMode == mode) {
                return
            }

            // Before the initial fit the frames are not yet in view space, so the request is
            // parked and replayed at the end of onInitialHoming. Only the last parked request
            // survives.
            if (!isInitialHoming) {
                PPLog.w(
                    TAG,
                    "IMGImage初始化尚未完成时，调用了 setMode($mode)"
                )
                futureMode = mode
                return
            }

            // This runs before mMode changes, because isClipManual reads mMode. Any switch away
            // from CLIP_MANUAL therefore first undoes its margin shrink and backs up the boxes.
            if (isClipManual()) {
                resetClip2Frame()
            }

            mMode = mode
            when (mode) {
                IMGMode.CLIP -> {
                    // Backs up rotation and clip frame in bitmap coordinates by removing the frame
                    // offset and dividing by scale. For example, frame left 100, scale 2 and clip
                    // left 300 give (300 − 100) / 2 = 100.
                    mBackupClipRotate = curRotate

                    mBackupClipFrame.set(mClipFrame)

                    val s = 1 / scale
                    matrix.setTranslate(-mFrame.left, -mFrame.top)
                    matrix.postScale(s, s)
                    matrix.mapRect(mBackupClipFrame)

                    resetClipWin()
                }

                // Shrinks the frame by the corner stroke width on every side and scales the boxes
                // with it. The restore then replaces the just-scaled list with the copies saved on
                // leaving, which were taken before the frame was grown back.
                IMGMode.CLIP_MANUAL -> {
                    mClipWin.setClipping(true)
                    resetFrameAndClipManualList(
                        IMGClip4.CLIP_CORNER_STROKE_WIDTH.toFloat(),
                        IMGClip4.CLIP_CORNER_STROKE_WIDTH.toFloat()
                    )
                    restoreExistClipManual()
                }

                else -> {
                    // isDoodleMode reads the mode assigned just above, so pending strokes are
                    // cleared when entering DOODLE.
                    if (isDoodleMode()) {
                        mCurDoodles.clear()
                    }
                    mClipWin.setClipping(false)
                }
            }
        }

    /**
     * An empty backup leaves the live list untouched. The backup is cleared so each one is
     * restored at most once.
     */
    private fun restoreExistClipManual() {
        if (backupExistClipList.isNotEmpty()) {
            existClipList.clear()
            existClipList.addAll(backupExistClipList)
            backupExistClipList.clear()
        }
    }

    /**
     * handPoints and points go into new RectF objects, so later in-place scaling of the live boxes
     * cannot alter the backup.
     */
    private fun backupExistClipManual() {
        if (existClipList.isNotEmpty()) {
            backupExistClipList.clear()
            existClipList.forEach {
                backupExistClipList.add(
                    PPRecognizeSelectBean4(
                        it.onlyId,
                        it.imgPoints,
                        RectF(it.handPoints),
                        RectF(it.points),
                        it.selectState,
                        it.number,
                        it.text,
                        it.isSelectStateClick
                    )
                )
            }
        }
    }

    /**
     * A mode requested before the initial fit, applied and cleared by onInitialHoming.
     */
    private var futureMode: IMGMode? = null

    /**
     * 切换图片
     */
    fun setBitmap(bitmap: Bitmap?): Boolean {
        // Rejects null or recycled bitmaps and returns false. On success, onImageChanged refits
        // the frame to the new image.
        if (bitmap == null || bitmap.isRecycled) {
            return false
        }
        mImage = bitmap
        onImageChanged()
        return true
    }

    fun getBitmap() = mImage

    /**
     * Swaps the bitmap without refitting. Because `scale` is mFrame width divided by bitmap width,
     * a bitmap of a different width changes the reported scale.
     */
    fun changeBitmap(bitmap: Bitmap?): Boolean {
        if (bitmap == null || bitmap.isRecycled) {
            return false
        }
        mImage = bitmap
        return true
    }

    /**
     * Writes the clip frame back into the handPoints of the box being edited. Callers run this
     * before changing mCurClipManual so that edits made through the clip window are kept.
     */
    fun updateCurClipManual() {
        existClipList.find { it.onlyId == mCurClipManual?.onlyId }?.apply {
            handPoints.set(
                mClipFrame
            )
        }
    }

    /**
     * Saves the old box first, then loads the new box's rectangle into the clip frame and clip
     * window.
     */
    private fun updateCurClipManual(clipItem: PPRecognizeSelectBean4) {
        updateCurClipManual()
        mCurClipManual = clipItem
        setSrcClipFrame(clipItem.handPoints)
        Log.d(TAG, "phoenix updateCurClipManual: mCurClipManual=$clipItem")
    }

    /**
     * The new box becomes the one being edited before it is appended, so it is drawn last and on
     * top.
     */
    fun addClipManualSrcFrame(clipItem: PPRecognizeSelectBean4) {
        Log.d(TAG, "phoenix addClipManualSrcFrame: 有新的框选区域加入")
        updateCurClipManual(clipItem)
        existClipList.add(clipItem)
    }

    /**
     * set() copies the values, so later changes to srcClipRectF do not move the clip frame; the
     * result is then written back into the edited box.
     */
    fun setSrcClipFrame(srcClipRectF: RectF) {
        mClipFrame.set(srcClipRectF)
        resetSrcClipWin()
        mClipWin.setResetting(false)
        updateCurClipManual()
        PPLog.d(
            TAG,
            "phoenix 手动指定的原始裁剪区域：$srcClipRectF，mFrame = $mFrame"
        )
    }

    /**
     * Syncs the edited box first and returns the live list, not a copy.
     */
    fun getExistClipList(): List<PPRecognizeSelectBean4> {
        updateCurClipManual()
        return existClipList
    }

    fun clearExistClip() {
        Log.d(TAG, "phoenix clearExistClip: ")
        mCurClipManual = null
        existClipList.clear()
        backupExistClipList.clear()
    }

    /**
     * 设置最大编号数及已有框选区域，并将其 handPoints 映射到当前 [mFrame]
     */
    fun setExist(maxNumCount: Int, exist: List<PPRecognizeSelectBean4>? = null) {
        // Always updates maxNumCount. The list is replaced only when exist is non-null. handPoints
        // are mapped in place from bitmap pixels to view space as x' = left + x·scale; for example
        // frame left 50, scale 0.5 and x 200 give 150.
        this.maxNumCount = maxNumCount
        val ma = Matrix()
        ma.setTranslate(this.mFrame.left, this.mFrame.top)
        val scale = scale
        ma.preScale(
            scale,
            scale
        )
        mapExistMatrix(exist, ma)
        if (exist != null) {
            existClipList.clear()
            existClipList.addAll(exist)
        }
    }

    /**
     * [ma] 为空时使用当前变换矩阵
     */
    private fun mapExistMatrix(exist: List<PPRecognizeSelectBean4>?, ma: Matrix?) {
        // Mutates each handPoints in place. A null ma falls back to the shared `matrix` as it
        // currently stands.
        if (!exist.isNullOrEmpty()) {
            exist.forEach { existItem ->
                val handPoints = existItem.handPoints
                if (ma != null) {
                    ma.mapRect(handPoints)
                } else {
                    matrix.mapRect(handPoints)
                }
            }
        }
    }

    /**
     * 现有涂鸦的集合内，是否有数据
     */
    fun isDoodleNotEmpty() = mDoodles.isNotEmpty()

    /**
     * 撤销现有涂鸦上一步
     */
    fun undoDoodle() {
        if (mDoodles.isNotEmpty()) {
            mDoodles.removeAt(mDoodles.size - 1)
        }
    }

    /**
     * 当前准备要保存的涂鸦的集合内，是否有数据
     */
    fun isCurDoodleNotEmpty() = mCurDoodles.isNotEmpty()

    /**
     * 撤销当前要准备保存的涂鸦上一步
     */
    fun undoCurDoodle() {
        if (mCurDoodles.isNotEmpty()) {
            mCurDoodles.removeAt(mCurDoodles.size - 1)
        }
    }

    /**
     * 放弃当前的要保存的涂鸦
     */
    fun cancelCurDoodle() {
        mCurDoodles.clear()
    }

    /**
     * 将当前涂鸦保存
     */
    fun saveCurDoodle() {
        mDoodles.addAll(mCurDoodles)
        mCurDoodles.clear()
    }

    // **************************************
    // 涂鸦模式
    // **************************************

    fun onDrawDoodles(canvas: Canvas) {
        // Strokes are stored in bitmap coordinates (see addPath), so the canvas is moved to the
        // frame origin and scaled before drawing. Saved strokes are drawn first, then pending ones
        // on top.
        canvas.save()
        val scale: Float = scale
        canvas.translate(mFrame.left, mFrame.top)
        canvas.scale(scale, scale)

        if (mDoodles.isNotEmpty()) {
            for (path in mDoodles) {
                path.onDrawDoodle(canvas, mPaint)
            }
        }

        if (mCurDoodles.isNotEmpty()) {
            for (path in mCurDoodles) {
                path.onDrawDoodle(canvas, mPaint)
            }
        }
        canvas.restore()
    }

    // **************************************
    // 裁剪模式
    // **************************************

    /**
     * 按当前裁剪窗口确定裁剪区域，返回归位目标
     */
    fun clip(scrollX: Float, scrollY: Float): IMGHoming {
        // 获取偏移后的裁剪框
        val off = mClipWin.getOffsetFrame(scrollX, scrollY)

        // 计算实际旋转变换裁剪帧
        matrix.setRotate(-curRotate, mClipFrame.centerX(), mClipFrame.centerY())
        // Undoes the display rotation around the clip-frame centre, so mClipFrame receives the
        // window frame in unrotated image space. The shift between the two centres is then added
        // to the scroll.
        matrix.mapRect(mClipFrame, off)

        // 计算裁剪位置偏差
        val dx = scrollX + (mClipFrame.centerX() - off.centerX())
        val dy = scrollY + (mClipFrame.centerY() - off.centerY())

        return IMGHoming(dx, dy, scale, curRotate)
    }

    /**
     * 将当前剪切区域恢复为开始剪裁状态
     */
    fun toBackupClip() {
        // The inverse of the CLIP-entry backup: x = left + x·scale. It also restores the saved
        // angle and asks the next getEndHoming for a base fit.
        matrix.setScale(scale, scale)
        matrix.postTranslate(mFrame.left, mFrame.top)

        // 将备份的裁剪区域映射到当前显示区域
        matrix.mapRect(mClipFrame, mBackupClipFrame)
        targetRotate = mBackupClipRotate
        isRequestToBaseFitting = true
    }

    /**
     * 重置剪裁框架
     */
    fun resetClip() {
        // Drops whole turns from the target angle. Kotlin % keeps the sign, so 450 gives 360 and
        // −90 gives 0.
        targetRotate = curRotate - curRotate % 360

        mFrame.set(mDefFrame)

        mClipFrame.set(mFrame)
        resetClipWin()
    }

    // **************************************
    // 基本方法
    // **************************************

    private fun onImageChanged() {
        // Clearing the flag makes onWindowChanged redo the initial fit. If the window is still
        // zero-sized, the call returns early and the flag stays false.
        isInitialHoming = false
        onWindowChanged(mWindow.width(), mWindow.height())
        if (isClipMode()) {
            resetClipWin()
        }
    }

    // **************************************
    // Homing
    // **************************************
    fun getStartHoming(scrollX: Float, scrollY: Float): IMGHoming {
        // The current state as an animation start point; pair it with getEndHoming.
        return IMGHoming(scrollX, scrollY, scale, curRotate)
    }

    /**
     * Builds the animation target from the target angle. In CLIP mode, a resetting window is
     * filled with the clip frame rotated to the target angle. A homing window uses its offset
     * frame rotated by the pending angle change. Otherwise the whole frame is rotated. Outside
     * CLIP mode, the rotated clip frame is fitted into the scrolled window and the one-shot
     * base-fit flag is consumed.
     */
    fun getEndHoming(scrollX: Float, scrollY: Float): IMGHoming {
        val target = IMGHoming(scrollX, scrollY, scale, targetRotate)

        if (isClipMode()) {
            val t = RectF(mClipWin.getTargetFrame())

            // 加上滚动偏移
            t.offset(scrollX, scrollY)

            if (mClipWin.isResetting()) {
                // 旋转变换
                val r = RectF()
                matrix.setRotate(
                    targetRotate, mClipFrame.centerX(),
                    mClipFrame.centerY()
                )
                matrix.mapRect(r, mClipFrame)
                target.rConcat(IMGUtils.fill(t, r))
            } else {
                val r = RectF()
                if (mClipWin.isHoming()) {
                    // 旋转变换。
                    matrix.setRotate(
                        targetRotate - curRotate, mClipFrame.centerX(),
                        mClipFrame.centerY()
                    )
                    matrix.mapRect(r, mClipWin.getOffsetFrame(scrollX, scrollY))
                } else {
                    matrix.setRotate(
                        targetRotate, mClipFrame.centerX(),
                        mClipFrame.centerY()
                    )
                    matrix.mapRect(r, mFrame)
                }

                // 计算终点比例
                target.rConcat(
                    IMGUtils.fillHomingByScale(
                        t, r, mClipFrame.centerX(),
                        mClipFrame.centerY()
                    )
                )
            }
        } else {
            val t = RectF()

            matrix.setRotate(
                targetRotate, mClipFrame.centerX(),
                mClipFrame.centerY()
            )
            matrix.mapRect(t, mClipFrame)

            val f = RectF(mWindow)
            f.offset(scrollX, scrollY)
            target.rConcat(IMGUtils.fitHoming(f, t, isRequestToBaseFitting))
            isRequestToBaseFitting = false
        }
        return target
    }


    /**
     * 按 dx、dy 边距等比缩放 mFrame 及已有框选区域
     */
    private fun resetFrameAndClipManualList(dx: Float, dy: Float) {
        // Shrinking and regrowing use the same formula with opposite signs. The grow branch takes
        // max, so it does not exactly invert a min-based shrink on a non-square frame.
        val frameWidth = mFrame.width()
        val frameHeight = mFrame.height()
        // Uniform shrink factor that keeps the given margin on every side. For example, width 1000
        // with dx 10 gives (1000 - 20) / 1000 = 0.98. Negative margins grow the frame instead, by
        // the larger factor, which undoes the shrink.
        val containmentScale = if (dx < 0) {
            max((frameWidth - dx - dx) / frameWidth, (frameHeight - dy - dy) / frameHeight)
        } else {
            min((frameWidth - dx - dx) / frameWidth, (frameHeight - dy - dy) / frameHeight)
        }
        // Scales about the frame centre so the frame stays centred, and applies the same matrix to
        // the boxes so their position relative to the image is kept.
        val m = Matrix()
        m.setScale(containmentScale, containmentScale, mFrame.centerX(), mFrame.centerY())
        m.mapRect(mFrame)
        PPLog.i(TAG, "resetFrameAndClipManualList() >> $mFrame，$m")
        mapExistMatrix(existClipList, m)
    }

    /**
     * Order matters here: sync and drop the edited box, back up boxes still in shrunk coordinates,
     * grow the frame, then make the clip frame cover the whole image again.
     */
    private fun resetClip2Frame() {
        Log.d(TAG, "phoenix resetClip2Frame: ")
        updateCurClipManual()
        mCurClipManual = null
        // 保存exist数据
        backupExistClipManual()
        resetFrameAndClipManualList(
            -IMGClip4.CLIP_CORNER_STROKE_WIDTH.toFloat(),
            -IMGClip4.CLIP_CORNER_STROKE_WIDTH.toFloat()
        )
        mClipFrame.set(mFrame)
    }

    private fun resetSrcClipWin() {
        mClipWin.resetSrc(mClipFrame, targetRotate)
    }

    private fun resetClipWin() {
        mClipWin.reset(mClipFrame, targetRotate)
    }

    /**
     * Converts a stroke from view to bitmap coordinates. It adds the scroll, undoes the rotation
     * about the clip centre, removes the frame offset, and divides by scale. Only DOODLE strokes
     * are kept; others are transformed and dropped.
     */
    fun addPath(path: IMGPath?, sx: Float, sy: Float) {
        if (path == null) {
            return
        }

        val s = 1 / scale
        matrix.setTranslate(sx, sy)
        matrix.postRotate(-curRotate, mClipFrame.centerX(), mClipFrame.centerY())
        matrix.postTranslate(-mFrame.left, -mFrame.top)
        matrix.postScale(s, s)
        path.transform(matrix)

        val mode = path.mode
        if (mode === IMGMode.DOODLE) {
            mCurDoodles.add(path)
        }
    }

    /**
     * 变化观察窗口大小
     */
    fun onWindowChanged(width: Float, height: Float) {
        // A zero width or height is ignored, so calls made before layout do nothing. After the
        // first fit, later size changes only translate the frame and clip frame so the clip centre
        // lands on the window centre, leaving scale unchanged.
        if (width == 0F || height == 0F) {
            return
        }

        mWindow.set(0f, 0f, width, height)

        if (!isInitialHoming) {
            onInitialHoming(width = width, height = height)
        } else {
            matrix.setTranslate(
                mWindow.centerX() - mClipFrame.centerX(),
                mWindow.centerY() - mClipFrame.centerY()
            )
            matrix.mapRect(mFrame)
            matrix.mapRect(mClipFrame)
        }
        mClipWin.setClipWinSize(width, height)
    }

    /**
     * The frame is set to the bitmap's pixel size at the origin, so scale is 1 until toBaseHoming
     * runs. An empty bitmap returns early and leaves isInitialHoming false. A parked mode is
     * replayed only after the flag is set, so the setter does not park it again.
     */
    private fun onInitialHoming(width: Float, height: Float) {
        Log.d(TAG, "onInitialHoming: ")
        mFrame.set(0f, 0f, mImage.width.toFloat(), mImage.height.toFloat())

        curRotate = 0F
        targetRotate = 0F

        mClipFrame.set(mFrame)
        mClipWin.setClipWinSize(width, height)

        if (mClipFrame.isEmpty) {
            return
        }

        toBaseHoming()

        isInitialHoming = true

        futureMode?.also { mode ->
            futureMode = null
            PPLog.w(
                TAG,
                "IMGImage初始化完成后，重新调用 setMode($mode)"
            )
            imgMode = mode
        }
        onInitialHomingDone()
    }

    // **************************************
    // 居中归正操作
    // **************************************

    private fun toBaseHoming() {
        // Fit scale is the smaller of the width and height ratios. For example, a 1080×1920 window
        // and a 2000×1000 image give ws 0.54 and hs 1.92, so defScale is 0.54 and maxScale is
        // 3.24.
        if (mFrame.isEmpty) {
            return
        }

        // 计算适配窗口的默认缩放比
        val ws: Float = mWindow.width() / mFrame.width()
        val hs: Float = mWindow.height() / mFrame.height()
        defScale = min(ws, hs)

        PPLog.i(
            TAG,
            "toBaseHoming() 默认缩放比：$defScale；宽度缩放比：$ws；高度缩放比：$hs"
        )
        maxScale = defScale * 6

        PPLog.i(
            TAG,
            "toBaseHoming() init >> $matrix"
        )

        // Scales about the frame's own centre, then translates that centre onto the window centre.
        // The same matrix moves the clip frame, which at this point equals the frame.
        matrix.setScale(defScale, defScale, mFrame.centerX(), mFrame.centerY())

        PPLog.i(
            TAG,
            "toBaseHoming() setScale >> $matrix"
        )

        // 移动到中间
        val dx: Float = mWindow.centerX() - mFrame.centerX()
        val dy: Float = mWindow.centerY() - mFrame.centerY()
        matrix.postTranslate(dx, dy)

        PPLog.i(
            TAG,
            "toBaseHoming() postTranslate($dx,$dy) >> $matrix"
        )

        matrix.mapRect(mFrame)
        matrix.mapRect(mClipFrame)

        // Kept so resetClip can return to the fitted frame.
        mDefFrame.set(mFrame)
    }

    /**
     * Clears geometry and flags in place, keeping the same RectF objects. Doodles and boxes are
     * left as they are.
     */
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

        mClipWin = IMGClipWindow4()

        mMode = IMGMode.NONE
        futureMode = null

        isRequestToBaseFitting = false
        isAnimCanceled = false
        isSteady = true
        mBackupClipRotate = 0F
        targetRotate = 0F
        curRotate = 0f
        isInitialHoming = false
        mCurClipManual = null
    }


    /**
     * Like reset2ClipManual, but replaces the rectangles and matrix with new objects and also
     * drops all doodles. A caller holding the old mFrame or mClipFrame keeps the stale object.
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


        mClipWin = IMGClipWindow4()

        mMode = IMGMode.NONE
        futureMode = null

        isRequestToBaseFitting = false
        isAnimCanceled = false
        isSteady = true
        mBackupClipRotate = 0F
        targetRotate = 0F
        curRotate = 0f
        mDoodles.clear()
        mCurDoodles.clear()
        isInitialHoming = false
        mCurClipManual = null
    }

    /**
     * Called at the end of the initial fit so the clip window matches the new clip frame.
     */
    private fun onInitialHomingDone() {
        if (isClipMode()) {
            resetClipWin()
        }
    }

    // **************************************
    // 绘画方法
    // **************************************
    fun onDrawImage(canvas: Canvas, drawClipManual: Boolean = true) {
        Log.d(
            TAG,
            "phoenix onDrawImage: 开始绘制所有的框选区域 当前正在编辑的框选区域 id=${mCurClipManual?.onlyId} drawClipManual=$drawClipManual"
        )
        // Rotates around the clip centre, then clips to the whole frame while the clip window is
        // clipping, otherwise to the clip frame.
        canvas.rotate(curRotate, mClipFrame.centerX(), mClipFrame.centerY())

        canvas.clipRect(if (mClipWin.isClipping()) mFrame else mClipFrame)
        if (!mImage.isRecycled) {
            canvas.drawBitmap(mImage, null, mFrame, null)
        }

        // Boxes other than the one being edited are drawn first. The edited box and its buttons
        // are then drawn on top, but only when the list is non-empty.
        if (drawClipManual && existClipList.isNotEmpty()) {
            Log.d(TAG, "onDrawImage: existClipList.size=${existClipList.size}")
            existClipList.forEach {
                if (mCurClipManual?.onlyId == it.onlyId) {
                    Log.d(TAG, "phoenix onDrawImage: 跳过当前正在编辑的框选区域")
                } else {
                    drawNumAndAnswer(canvas, false, it)
                }
            }

            drawNumAndAnswer(canvas, true, mCurClipManual)
            drawEditAndDeleteArea(canvas, mCurClipManual)
        }
    }

    /**
     * Draws up to three squares above or below the edited box, each with its icon centred in it.
     */
    private fun drawEditAndDeleteArea(
        canvas: Canvas,
        clipItem: PPRecognizeSelectBean4?
    ) {
        if (clipItem == null) {
            return
        }

        val centerOffsetY = mWindow.centerY() - mClipFrame.centerY()
        Log.d(
            TAG,
            "drawEditAndDeleteArea: clipItem.handPoints=${clipItem.handPoints} centerOffsetY=$centerOffsetY"
        )
        val hp = clipItem.handPoints

        // 缺少任一按钮图标时，不再绘制后面的按钮
        val copyArea = getCopyArea(hp)
        canvas.drawRect(copyArea, answerSelectBgPaint)
        existCopyBitmap?.also { bitmap ->
            val (w, h) = (bitmap.width) to (bitmap.height)
            canvas.drawBitmap(
                bitmap,
                copyArea.left + (SQUARE_SIZE - w) / 2,
                copyArea.top + (SQUARE_SIZE - h) / 2,
                null
            )
        } ?: return

        val editArea = getEditArea(hp)
        canvas.drawRect(editArea, answerSelectBgPaint)
        existEditBitmap?.also { bitmap ->
            val (w, h) = (bitmap.width) to (bitmap.height)
            canvas.drawBitmap(
                bitmap,
                editArea.left + (SQUARE_SIZE - w) / 2,
                editArea.top + (SQUARE_SIZE - h) / 2,
                null
            )
        } ?: return


        val deleteArea = getDeleteArea(hp)
        canvas.drawRect(deleteArea, answerSelectBgPaint)
        existDeleteBitmap?.also { bitmap ->
            val (w, h) = (bitmap.width) to (bitmap.height)
            canvas.drawBitmap(
                bitmap,
                deleteArea.left + (SQUARE_SIZE - w) / 2,
                deleteArea.top + (SQUARE_SIZE - h) / 2,
                null
            )
        }
    }

    /**
     * 绘制字体区域，包含框选区域、数字取值区域及是否需要编辑模式状态判断
     */
    private fun drawNumAndAnswer(
        canvas: Canvas,
        isEditing: Boolean,
        clipItem: PPRecognizeSelectBean4?
    ) {
        // Each paint depends on two things. One is whether any box is being edited: none, this
        // one, or another. The other is whether this box's number is valid.
        if (clipItem == null) {
            return
        }

        val hp = clipItem.handPoints

        // Validity is checked against the whole list, so a number shared by two boxes marks both
        // of them.
        val isCorrectNum: Boolean = isCorrectNum(clipItem, existClipList)

        val answerBgPaint: Paint
        val answerTextPaint: Paint
        val numBgPaint: Paint
        val numTextPaint: Paint
        if (mCurClipManual == null) {
            if (isCorrectNum) {
                numBgPaint = numNormalBgPaint
                numTextPaint = numNormalTextPaint
            } else {
                numBgPaint = errorNumBgPaint
                numTextPaint = errorNumTextPaint
            }
            answerBgPaint = answerNormalBgPaint
            answerTextPaint = answerNormalTextPaint
        } else if (isEditing) {
            if (isCorrectNum) {
                numBgPaint = numNormalBgPaint
                numTextPaint = numNormalTextPaint
            } else {
                numBgPaint = errorNumBgPaint
                numTextPaint = errorNumTextPaint
            }
            answerBgPaint = answerSelectBgPaint
            answerTextPaint = answerNormalTextPaint
        } else {
            if (isCorrectNum) {
                numBgPaint = numUnSelectBgPaint
                numTextPaint = numUnSelectTextPaint
            } else {
                numBgPaint = errorUnSelectNumBgPaint
                numTextPaint = errorUnSelectNumTextBgPaint
            }
            answerBgPaint = answerUnSelectBgPaint
            answerTextPaint = answerUnSelectTextPaint
        }

        canvas.drawRect(hp, answerBgPaint)
        //绘制数字
        getNumberArea(hp).also {
            canvas.drawRect(it.left, it.top, it.right, it.bottom, numBgPaint)
            // A null number is shown as "?".
            onDrawNumberText(canvas, it, clipItem.number?.toString() ?: "?", numTextPaint)
        }

        // 绘制手动填写的答案
        onDrawAnswerText(canvas, hp, clipItem.text ?: "", answerTextPaint)
    }

    /**
     * 绘制框选区域内数字文本
     */
    private fun onDrawNumberText(
        canvas: Canvas,
        indexArea: RectF,
        numberText: String,
        numTextPaint: Paint
    ) {
        // Centres the glyphs vertically on the badge. For example, bounds top −20, bottom 2 and
        // height 22 give baseline cy + 11 − 2 = cy + 9, so the glyphs span cy − 11 to cy + 11.
        val bounds = Rect()
        val cx = indexArea.centerX()
        val cy = indexArea.centerY()
        numTextPaint.getTextBounds(numberText, 0, numberText.length, bounds)
        canvas.drawText(
            numberText, cx,
            cy + bounds.height() / 2.0f - bounds.bottom, numTextPaint
        )
    }

    /**
     * 绘制框选区域答案文本
     * 文本过多，绘制更多一行
     */
    private fun onDrawAnswerText(
        canvas: Canvas,
        rectF: RectF,
        text: String,
        answerTextPaint: Paint
    ) {
        val cy = rectF.centerY()
        // Usable width excludes the number badge and the 1dp gap.
        val maxW = rectF.width() - NUM_AREA_WIDTH_SIZE - EXIST_PAINT_SIZE

        val answers = mutableListOf<String>()
        // 记录当前正在拼接的一行
        var lastString = ""
        // Wraps greedily by words. A word that fits is joined to the current line with a space, or
        // starts a new line. Text that is empty or only whitespace leaves lastString empty, so no
        // lines are drawn.
        text.split("\\s+".toRegex()).forEach { word ->
            val curWord = if (answerTextPaint.measureText(word) <= maxW) {
                // 拼接空格并测量，判断是否超过maxW
                val concat = if (lastString.isEmpty()) word else "$lastString $word"
                if (answerTextPaint.measureText(concat) <= maxW) {
                    // 拼接后不超宽，继续拼接
                    concat
                } else {
                    // 否则保存上一次非空拼接，新生成word
                    if (lastString.isNotEmpty()) {
                        answers.add(lastString)
                    }
                    lastString = ""
                    word
                }

            } else {
                if (lastString.isNotEmpty()) {
                    answers.add(lastString)
                    lastString = ""
                }
                // Breaks an over-wide word by character. Each overflow flushes the accumulated
                // chunk, and the last partial chunk becomes lastString, so the next word may join
                // it. If 5 characters fit, "abcdefghijk" yields "abcde" and "fghij", with "k"
                // carried on.
                word.fold("") { acc: String, char: Char ->
                    val charConcat = acc + char
                    if (answerTextPaint.measureText(charConcat) <= maxW) {
                        charConcat
                    } else {
                        // 否则保存字符拼接
                        if (acc.isNotEmpty()) {
                            answers.add(acc)
                        }
                        char.toString()
                    }
                }
            }
            if (curWord.isNotEmpty()) {
                lastString = curWord
            }

        }
        if (lastString.isNotEmpty()) {
            answers.add(lastString)
        }

        // Centres the block of lines on the box. startY is the first baseline: the top of the
        // block minus fontMetrics.top, which is negative.
        val lineHeight =
            answerTextPaint.fontMetrics.bottom - answerTextPaint.fontMetrics.top
        val startY = cy - answers.size * lineHeight / 2 - answerTextPaint.fontMetrics.top
        answers.forEachIndexed { index, s ->
            canvas.drawText(s, rectF.left + NUM_AREA_WIDTH_SIZE, index * lineHeight + startY, answerTextPaint)
        }
    }

    /**
     * 绘制裁切区域阴影。
     */
    fun onDrawShade(canvas: Canvas) {
        // The outer rectangle is slightly larger than the frame, and the clip frame is added in
        // the opposite direction. Under the default winding fill this leaves the clip frame as an
        // unshaded hole.
        if (isClipMode() || (isClipManual() && isSteady)) {
            mShade.reset()
            mShade.addRect(
                mFrame.left - 2, mFrame.top - 2,
                mFrame.right + 2, mFrame.bottom + 2, Path.Direction.CW
            )
            mShade.addRect(mClipFrame, Path.Direction.CCW)
            canvas.drawPath(mShade, mShadePaint)
        }
    }

    /**
     * 绘制裁切剪标记。
     */
    fun onDrawClip(canvas: Canvas) {
        // The clip window draws its handles in both clip modes.
        if (isClipMode() || isClipManual()) {
            mClipWin.onDraw(canvas)
        }
    }

    // **************************************
    // Event方法
    // **************************************

    fun onClipManualTouchDown(x: Float, y: Float): Boolean {
        Log.d(
            TAG,
            "phoenix onClipManualTouchDown 表示响应编辑框触摸事件 down: x=$x, y=$y"
        )
        // Marks the view unsteady, which hides the shade in CLIP_MANUAL mode until touch up.
        isSteady = false

        if (isClipManual()) {
            var touchItem: PPRecognizeSelectBean4? = null
            // In manual answer mode only boxes flagged isNewAdd can be hit.
            val filterExistClipList =
                if (isRecognizeManual) {
                    // 手动填答案模式下只处理新加入的框选区域
                    existClipList.filter { it.isNewAdd }
                } else {
                    existClipList
                }
            //判断是否点中了当前正在编辑的
            Log.d(
                TAG,
                "phoenix onClipManualTouchDown: filterExistClipList.size=${filterExistClipList.size}"
            )
            // A hit on a button of the edited box skips box hit testing. Otherwise boxes are
            // tested from last to first and the first hit stops the loop. Every box tested on the
            // way has its click flag set to the result.
            if (!onOutSideEditAreaClick(x, y, mCurClipManual)) {
                for (index in filterExistClipList.indices.reversed()) {
                    val existItem = filterExistClipList[index]
                    val isClick = existItem.handPoints.contains(x, y)
                    existItem.isSelectStateClick = isClick
                    if (isClick) {
                        Log.d(
                            TAG,
                            "phoenix onClipManualTouchDown: index=$index,id=${existItem.onlyId} 选中框选框。需要变成编辑框，不绘制此框选框"
                        )
                        mCurClipManual = existItem
                        mClipWin.resetSrc(existItem.handPoints, targetRotate)
                        touchItem = existItem
                        break
                    }
                }
            }

            if (filterExistClipList.isNotEmpty()) {
                // With no edited box and no hit, the clip window is collapsed to an empty rect
                // before it is asked for an anchor.
                if (mCurClipManual == null && touchItem == null) {
                    mClipWin.resetSrc(RectF(), targetRotate)
                }
                // A hit box gets the L_T_R_B anchor, so the whole box moves. Otherwise the clip
                // window picks a handle at the touch point.
                mAnchor = touchItem?.let {
                    IMGClip4.Anchor.L_T_R_B
                } ?: mClipWin.getAnchor(x, y)
            }
            mTouchClickManualItem = touchItem
        }
        Log.d(
            TAG,
            "phoenix onClipManualTouchDown: mAnchor=$mAnchor"
        )
        // True when a drag target exists; the value can be left over from an earlier touch.
        return mAnchor != null
    }

    /**
     * 编辑框外点击
     */
    fun onOutSideEditAreaClick(x: Float, y: Float) {
        // Maps the point through the inverse of `matrix` as it stands, then tests the boxes from
        // last to first and stops at the first one whose button handles it.
        for (existIndex in this.existClipList.indices.reversed()) {
            val existItem = this.existClipList[existIndex]
            val m = Matrix()
            matrix.invert(m)
            val array = floatArrayOf(x, y)
            m.mapPoints(array)

            if (onOutSideEditAreaClick(array[0], array[1], existItem)) {
                break
            }

        }
    }

    private fun onOutSideEditAreaClick(
        x: Float,
        y: Float,
        item: PPRecognizeSelectBean4?
    ): Boolean {
        if (item == null) {
            return false
        }


        // 1.判断是否点击了复制按钮
        if (getCopyArea(item).contains(x, y)) {
            // Only the edited box has non-empty button areas, because the item-based getters
            // return an empty RectF for any other box. Buttons are checked in the order copy,
            // edit, delete.
            onCopyListener?.invoke(item)
            return true
        }

        // 2.判断是否点击了编辑按钮
        val isEditTouch = getEditArea(item).contains(x, y)

        PPLog.print(
            TAG,
            "phoenix onClipManualTouchDown: 点击了框选框的编辑了吗？=$isEditTouch"
        )
        if (isEditTouch) {
            onEditListener?.invoke(
                item,
                ArrayList(this.existClipList.mapNotNull { it.number }),
                OutSideEditAreaClick(item)
            )
            return true
        }

        // 3.判断是否点击了删除按钮
        if (getDeleteArea(item).contains(x, y)) {
            // The box is removed only when the listener calls back. That callback also ends
            // editing through resetExistClipList.
            onDeleteListener?.invoke(item) {
                existClipList.remove(item)
                resetExistClipList()
            }
            return true
        }
        return false
    }

    /**
     * The clip window moves the anchor within mFrame. setSrcClipFrame then makes the result both
     * the clip frame and the edited box's handPoints.
     */
    fun onClipManualTouchMove(dx: Float, dy: Float) {
        mAnchor?.also { an ->
            setSrcClipFrame(mClipWin.onScroll(mFrame, an, 0.0f, dx, dy))
        }
    }

    fun onClipManualTouchUp(sx: Float, sy: Float, ex: Float, ey: Float): Boolean {
        isSteady = true

        val dx: Float = abs(ex - sx)
        val dy: Float = abs(ey - sy)
        // A tap means both moves are under 10 px; for example 4 px and 12 px counts as a drag.
        val isClick = dx < 10 && dy < 10

        Log.d(
            TAG,
            "onClipManualTouchUp: isClick=$isClick dx=$dx dy=$dy mAnchor=$mAnchor mTouchClickManualItem=$mTouchClickManualItem"
        )
        var consume = true
        // Three cases: end of a drag (of a handle or a box); a tap on a box (toggles its state, or
        // makes it current when selectState is 1); or a tap elsewhere, which saves and deselects
        // the edited box.
        if (mAnchor != null && !(isClick && mTouchClickManualItem != null)) {
            mAnchor = null
            Log.d(TAG, "phoenix onClipManualTouchUp: 编辑当前框选区域 mAnchor = null")
        } else if (mTouchClickManualItem != null) {
            mAnchor = null
            if (isClick) {
                if (mTouchClickManualItem?.isSelectStateClick == true) {
                    Log.d(
                        TAG,
                        "phoenix onClipManualTouchUp: 点击框选区域的选中按钮"
                    )
                    mTouchClickManualItem?.also {
                        updateExistState(it)
                    }
                } else if (mTouchClickManualItem?.selectState == 1) {
                    Log.d(
                        TAG,
                        "phoenix onClipManualTouchUp: 代表选中了新的框选区域进行编辑，只有已选中的框选区域才能进行编辑"
                    )
                    mTouchClickManualItem?.also { updateCurClipManual(it) }
                }
            } else {
                consume = false
            }
            mTouchClickManualItem = null
        } else {
            // Saves the edited box and ends editing. The event is consumed only if it was a tap.
            updateCurClipManual()
            mCurClipManual = null

            mClipWin.setResetting(true)
            Log.d(
                TAG,
                "phoenix onClipManualTouchUp: 点击其它区域，取消当前框选区域编辑状态"
            )
            consume = isClick
        }

        return consume
    }

    /**
     * 获取最大选取框的编号
     */
    private fun getMaxSelectNumber(): Int {
        // Returns −1 when there are no boxes and 0 when none has selectState 1. Null numbers count
        // as 0, so selected numbers 3, null and 7 give 7.
        if (existClipList.isEmpty()) {
            return -1
        }
        val list = existClipList.filter {
            1 == it.selectState
        }
        val maxNumber = if (list.isNotEmpty()) {
            var tempMax: Int = list[0].number ?: 0
            list.drop(1).forEach {
                val number: Int = it.number ?: 0
                if (tempMax < number) {
                    tempMax = number
                }
            }
            tempMax
        } else {
            0
        }
        return maxNumber
    }

    /**
     * 切换框选区域的选择状态
     */
    private fun updateExistState(item: PPRecognizeSelectBean4) {
        // selectState 1 becomes 0 and any other value becomes 1; for example 2 becomes 1. The
        // click flag is cleared so the next tap is evaluated afresh.
        item.selectState = (if (item.selectState == 1) 1 else 0) xor 1
        item.isSelectStateClick = false
        if (existClipList.isNotEmpty()) {
            existClipList.filter { it.selectState == 1 }
                .sortedBy { it.number }
        }
    }

    fun onTouchDown(x: Float, y: Float) {
        isSteady = false
        if (isClipMode()) {
            // Only CLIP mode picks a handle here; CLIP_MANUAL uses onClipManualTouchDown.
            mAnchor = mClipWin.getAnchor(x, y)
        }
    }

    fun onTouchUp() {
        Log.d(TAG, "onTouchUp: mAnchor=${mAnchor}")
        mAnchor?.also {
            mAnchor = null
        }
    }

    /**
     * Only marks the view steady; the scroll values are not used.
     */
    fun onSteady(scrollX: Float, scrollY: Float) {
        isSteady = true
    }

    fun onClipHoming(): Boolean {
        return mClipWin.homing()
    }

    fun onScroll(
        scrollX: Float, scrollY: Float, dx: Float,
        dy: Float
    ): IMGHoming? {
        if (isClipMode()) {
            if (mAnchor == null) {
                return null
            }
            // No anchor returns null. A frame rejected by test() returns IMGHoming(true) without
            // touching the clip window.
            val f = test(mAnchor!!, scrollX, scrollY, dx, dy)
            if (f == null) {
                return IMGHoming(true)
            }
            mClipWin.applyFrame(f)

            val r = RectF()
            // Rotates the whole frame by the current angle so the homing target is computed
            // against the image as it is displayed.
            matrix.setRotate(curRotate, mClipFrame.centerX(), mClipFrame.centerY())
            matrix.mapRect(r, mFrame)
            val off = mClipWin.getOffsetFrame(scrollX, scrollY)
            val h = IMGHoming(scrollX, scrollY, scale, targetRotate)
            h.rConcat(IMGUtils.fillHomingByScale(off, r, r.centerX(), r.centerY()))
            return h
        }
        return null
    }

    fun test(
        anchor: IMGClip4.Anchor,
        scrollX: Float,
        scrollY: Float,
        dx: Float,
        dy: Float
    ): RectF? {
        var f: RectF? = null
        val scale = scale
        // The clip window proposes the moved frame; the rest of this method only decides whether
        // to accept it.
        f = mClipWin.onScroll(anchor, dx, dy)
        val t = mClipWin.testHoming(RectF(f))

        // 旋转变换
        val r = RectF()
        testM.setRotate(targetRotate - curRotate, mClipFrame.centerX(), mClipFrame.centerY())
        val off = RectF(f)
        off.offset(scrollX, scrollY)
        testM.mapRect(r, off)

        // 计算缩放比例
        val testScale = IMGUtils.fillHomingScale(t, off, mClipFrame.centerX(), mClipFrame.centerY())
        // Rejects the move when the current scale plus the value from fillHomingScale exceeds
        // maxScale.
        if ((scale + testScale) > maxScale) {
            PPLog.e(
                TAG,
                "onScroll: 超出最大显示 testScale：$testScale"
            )
            f = null
        }
        return f
    }

    fun getRotate(): Float {
        return curRotate
    }

    /**
     * Sets only the displayed angle, as an animation step would, without resetting the clip
     * window.
     */
    fun setRotate(rotate: Float) {
        curRotate = rotate
    }

    /**
     * 将目标角度取整到 90 度的整数倍
     *
     * @param degrees 待选旋转角度
     */
    fun doRotate(degrees: Int) {
        // Rounds the target to a multiple of 90. For example, current 80 plus 90 gives 170 / 90 ≈
        // 1.89, which rounds to 2, so the target is 180.
        targetRotate = ((curRotate + degrees) / 90F).roundToInt() * 90F
        resetClipWin()
    }

    fun rotateNo(degrees: Int) {
        // Snaps both angles at once with no animation. For example, 100 / 90 ≈ 1.11 rounds to 1,
        // giving 90.
        curRotate = (degrees / 90F).roundToInt() * 90f
        targetRotate = curRotate
        resetClipWin()
    }

    /**
     * Derived, not stored; for example a 540 px wide frame over a 2000 px bitmap gives 0.27. The
     * setter scales about the clip centre by the ratio of new to old.
     */
    var scale: Float
        get() = mFrame.width() / mImage.width
        set(value) {
            setScale(value, mClipFrame.centerX(), mClipFrame.centerY())
        }

    fun setScale(scale: Float, focusX: Float, focusY: Float) {
        onScale(scale / this.scale, focusX, focusY)
    }

    fun onScaleBegin() {
        mIsScaling = true
    }

    /**
     * A factor of 1 is skipped. Otherwise the frame, clip frame and every box are scaled in place
     * about the focus point. Doodles are stored in bitmap coordinates and follow through `scale`
     * at draw time.
     */
    fun onScale(factor: Float, focusX: Float, focusY: Float) {
        if (factor == 1F) {
            return
        }
        matrix.setScale(factor, factor, focusX, focusY)
        matrix.mapRect(mFrame)
        matrix.mapRect(mClipFrame)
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
     * In CLIP mode this ends homing, turns clipping on and stops resetting the window. It returns
     * false if the animation was cancelled or the mode is not CLIP.
     */
    fun onHomingEnd(scrollX: Float, scrollY: Float, isRotate: Boolean): Boolean {
        if (isClipMode()) {
            val prepared = !isAnimCanceled
            mClipWin.setHoming(false)
            mClipWin.setClipping(true)
            mClipWin.setResetting(false)
            return prepared
        }
        return false
    }

    fun onHomingCancel(isRotate: Boolean) {
        isAnimCanceled = true
        PPLog.d(TAG, "Homing cancel")
    }

    /**
     * Clears isNewAdd on every box, so manual answer mode stops limiting hits to them. It also
     * saves the edited box, ends editing, and resets the clip window.
     */
    fun resetExistClipList() {
        existClipList.forEach {
            it.isNewAdd = false
        }

        mTouchClickManualItem = null
        updateCurClipManual()
        mCurClipManual = null
        mAnchor = null
        mClipWin.setResetting(true)
    }

    /**
     * The badge occupies the box's top-left corner at a fixed size.
     */
    private fun getNumberArea(rectF: RectF): RectF {
        return RectF(
            rectF.left, rectF.top,
            rectF.left + NUM_AREA_WIDTH_SIZE, rectF.top + NUM_AREA_HEIGHT_SIZE
        )
    }

    /**
     * Returns an empty RectF for any box that is not being edited; contains() is false for an
     * empty rect, so its buttons can never be hit.
     */
    private fun getCopyArea(item: PPRecognizeSelectBean4): RectF {
        return if (item.onlyId == mCurClipManual?.onlyId) {
            getCopyArea(item.handPoints)
        } else {
            RectF()
        }
    }

    private fun getEditArea(item: PPRecognizeSelectBean4): RectF {
        return if (item.onlyId == mCurClipManual?.onlyId) {
            getEditArea(item.handPoints)
        } else {
            RectF()
        }
    }

    private fun getDeleteArea(item: PPRecognizeSelectBean4): RectF {
        return if (item.onlyId == mCurClipManual?.onlyId) {
            getDeleteArea(item.handPoints)
        } else {
            RectF()
        }
    }

    private fun getCopyArea(rectF: RectF): RectF {
        // The squares are right-aligned to the box with gaps of EXIST_PAINT_SIZE: delete, then
        // edit, then copy. In dp, a box right of 300 gives delete 266–300, edit 231–265 and copy
        // 196–230. They sit above the box unless there is less than one square plus the gap
        // between the box top and the frame top, in which case they go below.
        val left = rectF.right - SQUARE_SIZE - EXIST_PAINT_SIZE * 2 - SQUARE_SIZE * 2
        val right = left + SQUARE_SIZE

        // 判断上方是否可以摆放
        val top = if ((rectF.top - mFrame.top) < (EXIST_PAINT_SIZE + SQUARE_SIZE)) {
            // 下边
            rectF.bottom + EXIST_PAINT_SIZE
        } else {
            // 上方
            rectF.top - EXIST_PAINT_SIZE - SQUARE_SIZE
        }
        val bottom = top + SQUARE_SIZE
        return RectF(left, top, right, bottom)
    }

    private fun getEditArea(rectF: RectF): RectF {
        // Edit square: one square plus one gap left of the delete square, with the same
        // above-or-below rule.
        val left = rectF.right - SQUARE_SIZE - EXIST_PAINT_SIZE - SQUARE_SIZE
        val right = left + SQUARE_SIZE

        // 判断上方是否可以摆放
        val top = if ((rectF.top - mFrame.top) < (EXIST_PAINT_SIZE + SQUARE_SIZE)) {
            // 下边
            rectF.bottom + EXIST_PAINT_SIZE
        } else {
            // 上方
            rectF.top - EXIST_PAINT_SIZE - SQUARE_SIZE
        }
        val bottom = top + SQUARE_SIZE
        return RectF(left, top, right, bottom)
    }

    private fun getDeleteArea(rectF: RectF): RectF {
        // Delete square: flush with the box's right edge.
        val left = rectF.right - SQUARE_SIZE
        val right = left + SQUARE_SIZE

        // 判断上方是否可以摆放
        val top = if ((rectF.top - mFrame.top) < (EXIST_PAINT_SIZE + SQUARE_SIZE)) {
            // 下边
            rectF.bottom + EXIST_PAINT_SIZE
        } else {
            // 上方
            rectF.top - EXIST_PAINT_SIZE - SQUARE_SIZE
        }
        val bottom = top + SQUARE_SIZE
        return RectF(left, top, right, bottom)
    }

    private fun isCorrectNum(
        clipItem: PPRecognizeSelectBean4,
        list: List<PPRecognizeSelectBean4>
    ): Boolean {
        return when {
            clipItem.number == null -> false
            else -> {
                val isInRange =
                    !(clipItem.number!! < 1 || clipItem.number!! > maxNumCount)
                // Valid only when the number is in 1..maxNumCount and appears once in the list.
                // With maxNumCount 5, numbers 2, 2 and 6 are all invalid; with maxNumCount 0,
                // every number is invalid.
                val isUnique = list.count { it.number == clipItem.number } <= 1
                isInRange && isUnique
            }
        }
    }

    fun isClipManual(): Boolean {
        return imgMode == IMGMode.CLIP_MANUAL
    }

    fun isDoodleMode(): Boolean {
        return imgMode === IMGMode.DOODLE
    }

    fun isClipMode(): Boolean {
        return imgMode === IMGMode.CLIP
    }
}
