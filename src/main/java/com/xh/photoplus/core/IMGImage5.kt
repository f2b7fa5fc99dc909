/*
 * Holds one bitmap and the geometry that places it in a view window: mFrame is the bitmap's
 * rectangle in view coordinates, mClipFrame the crop rectangle, and rotation is tracked as
 * curRotate and targetRotate. Setting a bitmap or a window size runs a first fit that centres and
 * scales the bitmap. After that fit, setIMGMode switches among clip, manual-box, doodle and other
 * modes, and a mode requested earlier is held and applied once the fit completes. In manual-box
 * mode a list of boxes in view coordinates is scaled along with the frame, and touch down, move
 * and up pass through the clip window to resize, select or stop editing a box. Doodle paths are
 * converted to bitmap coordinates on entry and drawn back through the frame offset and scale,
 * while the homing methods produce start and end IMGHoming values that onHomingStart, onHoming and
 * onHomingEnd bracket.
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

import com.xh.photoplus.R
import com.xh.photoplus.bean.PPRecognizeSelectBean4
import com.xh.photoplus.core.clip.IMGClip4
import com.xh.photoplus.core.clip.IMGClipWindow4
import com.xh.photoplus.helper.PPImageHelper
import com.xh.photoplus.homing.IMGHoming
import com.xh.photoplus.log.PPLog
import com.xh.photoplus.util.IMGUtils
import com.xh.xhcore.common.util.DensityUtil

import kotlin.math.roundToInt

/**
 * 截图 图片操作
 */
class IMGImage5 {
    companion object {
        private const val DEBUG = false
        private val TAG = IMGImage5::class.java.simpleName

        /**
         * 截图时，截图区域以外的阴影颜色
         */
        internal val COLOR_SHADE = Color.parseColor("#66000000")

        /**
         * Subtracted, with the number-area width, from a box's width to get the width left for
         * answer text.
         */
        private val EXIST_PAINT_SIZE = DensityUtil.dp2px(1f)

        /**
         * 默认图片
         */
        private val DEFAULT_IMAGE by lazy {
            // Blank 100x100 bitmap used until setBitmap succeeds, so mImage is never null and
            // getScale always has a non-zero width to divide by.
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        }

        /**
         * 题号区域的宽度
         */
        val NUM_AREA_WIDTH_SIZE = DensityUtil.dp2px(20f)

        /**
         * 题号区域的高度
         */
        val NUM_AREA_HEIGHT_SIZE = DensityUtil.dp2px(18f)

        private val SQUARE_SIZE = DensityUtil.dp2px(34f)
    }

    /**
     * The bitmap's drawn rectangle in view coordinates; getScale derives the zoom from its width,
     * so any change here changes the scale.
     */
    var mFrame = RectF()
        private set
    /**
     * Set on touch down to the clip-window handle under the finger; non-null means a drag is in
     * progress, and touch up clears it.
     */
    var mAnchor: IMGClip4.Anchor? = null
        private set

    /** 当前正在被编辑的区域 */
    var mCurClipManual: PPRecognizeSelectBean4? = null

    var onCopyListener: ((PPRecognizeSelectBean4) -> Unit)? = null
    var onEditListener: ((PPRecognizeSelectBean4, ArrayList<Int>, (PPRecognizeSelectBean4) -> Unit) -> Unit)? = null
    var onDeleteListener: ((PPRecognizeSelectBean4, (PPRecognizeSelectBean4) -> Unit) -> Unit)? = null

    /** 为 true 时只响应新加入的框选区域 */
    var isRecognizeManual: Boolean = false

    /** 按下时点中的框选区域 */
    private var mTouchClickManualItem: PPRecognizeSelectBean4? = null

    /** 最大填写数量 */
    private var maxNumCount = 0

    /**
     * 最大缩放比例
     */
    var maxScale = 0f
        /**
         * Written only by toBaseHoming; test compares the current scale plus a drag's extra scale
         * against it.
         */
        private set

    /**
     * 默认缩放比例
     */
    private var defScale = 0f

    /**
     * 原始图片
     */
    private var mImage: Bitmap = DEFAULT_IMAGE

    /**
     * 基础框架，基于窗口[mWindow]的匹配框架
     */
    private var mDefFrame = RectF()


    /** 当前用户框内的区域 */
    private val existClipList = mutableListOf<PPRecognizeSelectBean4>()
    private val existCopyBitmap by lazy { PPImageHelper.getBitmap(R.drawable.icon_copy_normal) }
    private val existEditBitmap by lazy { PPImageHelper.getBitmap(R.drawable.icon_edit_normal) }
    private val existDeleteBitmap by lazy { PPImageHelper.getBitmap(R.drawable.icon_delete_normal) }
    /**
     * The CLEAR transfer mode erases the pixels it covers; drawn inside the layer opened in
     * onDrawImage, it cuts each box out of the shade so the bitmap under it shows unshaded.
     */
    private val answerSelectBgPaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#00000000")
            style = Paint.Style.FILL
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
    }
    /**
     * Fills the whole window on that same layer, forming the shade that the boxes are then cut out
     * of.
     */
    private val answerUnSelectBgPaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#66000000")
            style = Paint.Style.FILL
        }
    }

    private var mTempClipFrame: RectF = RectF()

    /**
     * [剪切区域]
     */
    var mClipFrame: RectF = RectF()
        /**
         * Crop rectangle in view coordinates; in manual-box mode it mirrors the box being edited,
         * and updateCurClipManual copies it back into that box's handPoints.
         */
        private set

    /**
     * [窗口区域]
     */
    private var mWindow: RectF = RectF()

    /**
     * [备份的剪切区域（图片坐标）]
     */
    private var mBackupClipFrame: RectF = RectF()
    /**
     * False until onInitialHoming fits the bitmap into a non-zero window; while false, setIMGMode
     * only stores the requested mode in futureMode.
     */
    var isInitialHoming = false
        private set
    /**
     * Mode requested before the first fit; onInitialHoming applies it and clears it.
     */
    private var futureMode: IMGMode? = null
    /**
     * Set by toBackupClip and read by the next non-clip getEndHoming, which passes it to
     * IMGUtils.fitHoming and then clears it.
     */
    private var isRequestToBaseFitting = false
    /**
     * Rotation saved on entering CLIP so toBackupClip can restore it as targetRotate.
     */
    private var mBackupClipRotate: Float = 0f

    /**
     * [目标旋转角度]
     */
    private var targetRotate: Float = 0f

    /**
     * [当前角度]
     */
    private var curRotate: Float = 0f
    /**
     * Scratch matrix shared by the geometry methods, which mostly begin with a set… call that
     * discards whatever the previous method left in it.
     */
    private var matrix = Matrix()

    /**
     * 测试的matrix，基于画图区域的变换
     */
    private val testM = Matrix()

    /**
     * 记录当前是否处于缩放中
     */
    @Volatile
    private var mIsScaling: Boolean = false

    /**
     * 动画是否已经取消
     */
    private var isAnimCanceled: Boolean = false

    /**
     * [当前是否处于稳定状态]
     */
    var isSteady = true
        /**
         * Cleared on each touch down and set again on touch up or onSteady.
         */
        private set

    /**
     * Changed only through setIMGMode or the two reset methods, so entering a mode through
     * setIMGMode always runs that mode's setup branch.
     */
    private var mMode = IMGMode.NONE


    /**
     * Rebuilt on every onDrawShade call: the outer rectangle is added clockwise and the crop
     * counter-clockwise, so under WINDING their windings cancel inside the crop and only the
     * surrounding ring is filled.
     */
    private val mShade: Path by lazy {
        Path().apply {
            fillType = Path.FillType.WINDING
        }
    }

    /** 遮罩画笔 */
    private val mShadePaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COLOR_SHADE
            style = Paint.Style.FILL
        }
    }
    /**
     * Both reset methods replace this with a new instance instead of resetting it in place.
     */
    private var mClipWin: IMGClipWindow4 = IMGClipWindow4()

    /** 离开手动框选模式时，备份已经存在的框选区域 */
    private val backupExistClipList = mutableListOf<PPRecognizeSelectBean4>()

    fun getIMGMode(): IMGMode {
        return mMode
    }

    val isClipManual
        get() = getIMGMode() == IMGMode.CLIP_MANUAL

    /**
     * A repeated mode is ignored. Leaving CLIP_MANUAL writes the edited box back, backs up the
     * boxes and grows the frame by the corner stroke width; entering CLIP_MANUAL shrinks the frame
     * by that width.
     */
    fun setIMGMode(mode: IMGMode) {
        if (mMode == mode) {
            return
        }

        // Before the first fit mFrame has no valid placement, so the request is parked in
        // futureMode and replayed by onInitialHoming.
        if (!isInitialHoming) {
            PPLog.w(TAG, "IMGImage初始化尚未完成时，调用了 setMode($mode)")
            futureMode = mode
            return
        }

        // Checked before mMode changes, so this tests the mode being left, not the one being
        // entered.
        if (isClipManual) {
            resetClip2Frame()
        }

        mMode = mode
        when (mode) {
            IMGMode.CLIP -> {
                mBackupClipRotate = curRotate
                mBackupClipFrame.set(mClipFrame)

                /** 备份画布状态到框框 */
                val scale = 1 / getScale()
                // Converts the crop from view to bitmap coordinates by subtracting the frame's
                // top-left and dividing by the zoom; with frame left 50 and zoom 0.5, a crop left
                // of 150 becomes (150 - 50) / 0.5 = 200.
                matrix.setTranslate(-mFrame.left, -mFrame.top)
                matrix.postScale(scale, scale)
                matrix.mapRect(mBackupClipFrame)

                // 重置剪切窗口
                resetClipWin()
            }
            IMGMode.CLIP_MANUAL -> {
                // With clipping on, onDrawImage clips to the whole frame instead of the crop, so
                // every box stays visible.
                mClipWin.setClipping(true)
                resetFrameAndClipManualList(IMGClip4.CLIP_CORNER_STROKE_WIDTH.toFloat(), IMGClip4.CLIP_CORNER_STROKE_WIDTH.toFloat())
                // Runs after the shrink: the backup was copied before resetClip2Frame grew the
                // frame, so its boxes are already in shrunk coordinates, and the freshly shrunk
                // list is replaced when a backup exists.
                restoreExistClipManual()
            }
            IMGMode.DOODLE -> {
                // Starts a fresh set of in-progress strokes; committed strokes in mDoodles are
                // kept.
                mCurDoodles.clear()
                mClipWin.setClipping(false)
            }
            else -> {
                mClipWin.setClipping(false)
            }
        }
    }

    /**
     * With no backup the current list is left untouched; otherwise the backup replaces it and is
     * emptied, so it is restored only once.
     */
    private fun restoreExistClipManual() {
        if (backupExistClipList.isNotEmpty()) {
            existClipList.clear()
            existClipList.addAll(backupExistClipList)
            backupExistClipList.clear()
        }
    }

    /**
     * Copies each box with new RectF instances for handPoints and points, so later scaling of the
     * live list does not move the backup; imgPoints is passed through without a new instance. An
     * empty list leaves the previous backup unchanged.
     */
    private fun backupExistClipManual() {
        if (existClipList.isNotEmpty()) {
            backupExistClipList.clear()
            existClipList.forEach {
                backupExistClipList.add(PPRecognizeSelectBean4(it.onlyId, it.imgPoints, RectF(it.handPoints), RectF(it.points), it.selectState, it.number, it.text, it.isSelectStateClick))
            }
        }
    }

    /**
     * [设置原始图片，返回设置是否成功]
     *
     * @param bitmap image
     */
    fun setBitmap(bitmap: Bitmap?): Boolean {
        // A null or recycled bitmap is rejected and the current image stays.
        if (null == bitmap || bitmap.isRecycled) {
            return false
        } else {
            mImage = bitmap
            onImageChanged()
            return true
        }
    }

    /**
     * [图片变化时，重置参数]
     */
    private fun onImageChanged() {
        // Clearing the flag makes onWindowChanged rerun the full first fit for the new bitmap;
        // with a zero-size window that fit waits until a real size arrives.
        isInitialHoming = false
        onWindowChanged(mWindow.width(), mWindow.height())
        if (isClipMode()) {
            resetClipWin()
        }
    }

    fun getBitmap(): Bitmap {
        return mImage
    }

    /**
     * [更换图片但不重置，返回设置是否成功]
     *
     * @param bitmap image
     */
    fun changeBitmap(bitmap: Bitmap?): Boolean {
        // Unlike setBitmap the frame keeps its rectangle, so getScale is now measured against the
        // new bitmap's width and may change.
        if (null == bitmap || bitmap.isRecycled) {
            return false
        }
        mImage = bitmap
        return true
    }

    /**
     * [将当前剪切区域同步到正在编辑的框选区域]
     */
    fun updateCurClipManual() {
        // Finds the edited box by onlyId and copies the crop into its handPoints; with no edited
        // box or no match nothing changes. Callers run this before changing mCurClipManual so the
        // last edit is kept.
        val curClipManual = existClipList.find { mCurClipManual?.onlyId == it.onlyId }
        curClipManual?.handPoints?.set(mClipFrame)
    }

    /**
     * Saves the crop into the outgoing box, then makes clipItem current and loads its handPoints
     * as the new crop.
     */
    private fun updateCurClipManual(clipItem: PPRecognizeSelectBean4) {
        updateCurClipManual()
        mCurClipManual = clipItem
        setSrcClipFrame(clipItem.handPoints)
        Log.d(TAG, "phoenix updateCurClipManual: mCurClipManual=$clipItem")
    }

    /**
     * The item becomes current before it is added to the list, so the write-back inside
     * setSrcClipFrame finds no match; its handPoints already equal the crop.
     */
    fun addClipManualSrcFrame(clipItem: PPRecognizeSelectBean4) {
        Log.d(TAG, "phoenix addClipManualSrcFrame: 有新的框选区域加入")
        updateCurClipManual(clipItem)
        existClipList.add(clipItem)
    }

    /**
     * Copies the rectangle into the crop, resets the clip window from it with targetRotate, turns
     * resetting off and writes the crop back to the edited box. Each drag move also comes through
     * here.
     */
    fun setSrcClipFrame(srcClipRectF: RectF) {
        mClipFrame.set(srcClipRectF)
        resetSrcClipWin()
        mClipWin.setResetting(false)
        updateCurClipManual()
        PPLog.d(TAG, "phoenix 手动指定的原始裁剪区域：$srcClipRectF，mFrame = $mFrame")
    }

    /**
     * Flushes the current edit first so the list reflects the crop; the live list itself is
     * returned, not a copy.
     */
    fun getExistClipList(): List<PPRecognizeSelectBean4> {
        updateCurClipManual()
        return existClipList
    }

    /**
     * Also empties the backup, so the next entry into CLIP_MANUAL has nothing to restore.
     */
    fun clearExistClip() {
        Log.d(TAG, "phoenix clearExistClip: ")
        mCurClipManual = null
        existClipList.clear()
        backupExistClipList.clear()
    }

    /**
     * [设置最大填写数量及已经存在的框选区域]
     */
    fun setExist(maxNumCount: Int, exist: MutableList<PPRecognizeSelectBean4>? = null) {
        this.maxNumCount = maxNumCount
        // Maps bitmap coordinates to view: scale by the zoom, then offset by the frame's top-left.
        // With zoom 0.5 and frame left 50, a box left of 200 becomes 50 + 200 * 0.5 = 150.
        val ma = Matrix().run {
            setTranslate(mFrame.left, mFrame.top)
            val scale = getScale()
            preScale(scale, scale)
            this
        }
        // Expects handPoints in bitmap coordinates and rewrites them in place to view coordinates,
        // so the caller's objects are changed.
        mapExistMatrix(exist, ma)
        // A null list keeps the current boxes but still makes the first one current.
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
     * Maps each box's handPoints in place; a null matrix falls back to the shared scratch matrix,
     * and a null or empty list is ignored.
     */
    private fun mapExistMatrix(exist: MutableList<PPRecognizeSelectBean4>?, ma: Matrix?) {
        if (!exist.isNullOrEmpty()) {
            exist.forEach {
                it.handPoints.let { h ->
                    ma?.mapRect(h) ?: matrix.mapRect(h)
                }
            }
        }
    }

    fun isClipMode(): Boolean {
        return getIMGMode() == IMGMode.CLIP
    }

    fun isDoodleMode(): Boolean {
        return getIMGMode() == IMGMode.DOODLE
    }

    /**
     * Committed strokes in bitmap coordinates; mCurDoodles holds the strokes of the current doodle
     * session until they are saved or cancelled.
     */
    private var mDoodles: MutableList<IMGPath> = mutableListOf()
    private var mCurDoodles: MutableList<IMGPath> = mutableListOf()

    /**
     * One paint shared by every stroke; it is used after onDrawDoodles scales the canvas, so the
     * stroke width grows and shrinks with the zoom.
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
     * 当前是否有已画的涂鸦
     *
     * @return
     */
    fun isDoodleNotEmpty(): Boolean = mDoodles.isNotEmpty()

    /**
     * 撤销涂鸦
     */
    fun undoDoodle() {
        if (mDoodles.isNotEmpty()) {
            mDoodles.removeAt(mDoodles.size - 1)
        }
    }

    /**
     * 当前涂鸦是否有已画的涂鸦路径
     *
     * @return
     */
    fun isCurDoodleNotEmpty(): Boolean = mCurDoodles.isNotEmpty()

    /**
     * 退回当前涂鸦
     */
    fun undoCurDoodle() {
        if (mCurDoodles.isNotEmpty()) {
            mCurDoodles.removeAt(mCurDoodles.size - 1)
        }
    }

    /**
     * 取消当前涂鸦
     */
    fun cancelCurDoodle() {
        mCurDoodles.clear()
    }

    /**
     * 保存当前涂鸦
     */
    fun saveCurDoodle() {
        // Appends in draw order, so undoDoodle removes the newest stroke first.
        mDoodles.addAll(mCurDoodles)
        mCurDoodles.clear()
    }


    /**
     * [根据剪切窗口的偏移更新剪切区域]
     *
     */
    fun clip(scrollX: Float, scrollY: Float): IMGHoming {
        // Takes the clip window's frame shifted by the scroll, un-rotates it about the old crop
        // centre into the new crop, and returns a homing whose offset is the scroll plus the shift
        // this introduced; zoom and rotation stay as they are.
        val offsetFrame = mClipWin.getOffsetFrame(scrollX, scrollY)

        // 恢复当前旋转角度
        matrix.setRotate(-curRotate, mClipFrame.centerX(), mClipFrame.centerY())
        // 映射默认裁剪区域帧，作为新的默认裁剪区域帧
        matrix.mapRect(mClipFrame, offsetFrame)

        // The difference between the new crop centre and the shifted window frame's centre is the
        // shift the un-rotation introduced.
        val offsetX = scrollX + (mClipFrame.centerX() - offsetFrame.centerX())
        val offsetY = scrollY + (mClipFrame.centerY() - offsetFrame.centerY())

        return IMGHoming(offsetX, offsetY, getScale(), curRotate)
    }

    /**
     * 回到备份状态
     */
    fun toBackupClip() {
        // 恢复到当初备份状态
        matrix.setScale(getScale(), getScale())
        // Inverse of the mapping taken on entering CLIP: scale by the zoom, then add the frame's
        // top-left; with zoom 0.5 and frame left 50, a saved left of 200 returns to 150.
        matrix.postTranslate(mFrame.left, mFrame.top)
        matrix.mapRect(mClipFrame, mBackupClipFrame)
        targetRotate = mBackupClipRotate
        // Asks the next non-clip getEndHoming for the base fit.
        isRequestToBaseFitting = true
    }

    /**
     * [重置剪切区域]
     */
    fun resetClip() {
        // 将目标角度贴合到 360 度的整数倍
        targetRotate = curRotate - curRotate % 360

        // 恢复默认帧
        mFrame.set(mDefFrame)

        // 剪切区与帧一致
        mClipFrame.set(mFrame)

        // 重置剪切窗口
        resetClipWin()
    }

    /**
     * [获取过渡首帧的归位信息]
     */
    fun getStartHoming(scrollX: Float, scrollY: Float): IMGHoming {
        // Uses curRotate, while getEndHoming uses targetRotate, so a pending rotation lies between
        // the two values.
        return IMGHoming(scrollX, scrollY, getScale(), curRotate)
    }

    /**
     * [获取过渡结束的归位信息]
     */
    fun getEndHoming(scrollX: Float, scrollY: Float): IMGHoming {
        // In CLIP mode the target is the clip window's target frame shifted by the scroll: while
        // resetting, the crop rotated to targetRotate is fitted with IMGUtils.fill; otherwise the
        // offset frame rotated by the remaining angle (while homing) or the whole frame at
        // targetRotate goes to fillHomingByScale about the crop centre. Outside CLIP the crop at
        // targetRotate is fitted into the window.
        val homing = IMGHoming(scrollX, scrollY, getScale(), targetRotate)

        if (isClipMode()) {
            val target = RectF(mClipWin.targetFrame)
            target.offset(scrollX, scrollY)

            if (mClipWin.isResetting) {
                val toRectF = RectF()
                matrix.setRotate(targetRotate, mClipFrame.centerX(), mClipFrame.centerY())
                matrix.mapRect(toRectF, mClipFrame)
                homing.rConcat(IMGUtils.fill(target, toRectF))
            } else {
                val toRectF = RectF()
                if (mClipWin.isHoming) {
                    matrix.setRotate(targetRotate - curRotate, mClipFrame.centerX(), mClipFrame.centerY())
                    matrix.mapRect(toRectF, mClipWin.getOffsetFrame(scrollX, scrollY))
                } else {
                    matrix.setRotate(targetRotate, mClipFrame.centerX(), mClipFrame.centerY())
                    matrix.mapRect(toRectF, mFrame)
                }
                homing.rConcat(IMGUtils.fillHomingByScale(target, toRectF, mClipFrame.centerX(), mClipFrame.centerY()))
            }
        } else {
            val from = RectF()
            matrix.setRotate(targetRotate, mClipFrame.centerX(), mClipFrame.centerY())
            matrix.mapRect(from, mClipFrame)
            val to = RectF(mWindow)
            to.offset(scrollX, scrollY)
            homing.rConcat(IMGUtils.fitHoming(to, from, isRequestToBaseFitting))
            // Cleared after one use, so only the end homing right after toBackupClip asks for the
            // base fit.
            isRequestToBaseFitting = false
        }

        return homing
    }

    private fun resetFrameAndClipManualList(dx: Float, dy: Float) {
        val width = mFrame.width()
        val height = mFrame.height()

        // Uniform factor that shrinks the frame by dx/dy on each side along the tighter axis. For
        // example, 1000x500 with 10 gives min(0.98, 0.96) = 0.96, applied about the centre.
        // Negative values enlarge instead, by the larger factor, which undoes the shrink.
        val xScale = (width - dx - dx) / width
        val yScale = (height - dy - dy) / height
        val scale = if (dx < 0) Math.max(xScale, yScale) else Math.min(xScale, yScale)
        val ma = Matrix()
        // Scaled about the frame centre, so the frame stays centred and the boxes keep their
        // places relative to it.
        ma.setScale(scale, scale, mFrame.centerX(), mFrame.centerY())
        ma.mapRect(mFrame)
        PPLog.i(TAG, "resetFrameAndClipManualList() >> ${mFrame}，$ma")
        // 已经存在的框选区域同步变换
        mapExistMatrix(existClipList, ma)
    }

    /**
     * Runs when leaving CLIP_MANUAL: flushes the edited box, stops editing, backs up the boxes,
     * grows the frame by the corner stroke width and sets the crop to the whole frame.
     */
    private fun resetClip2Frame() {
        Log.d(TAG, "phoenix resetClip2Frame: ")
        updateCurClipManual()
        mCurClipManual = null
        backupExistClipManual()
        resetFrameAndClipManualList(-IMGClip4.CLIP_CORNER_STROKE_WIDTH.toFloat(), -IMGClip4.CLIP_CORNER_STROKE_WIDTH.toFloat())
        mClipFrame.set(mFrame)
    }


    private fun resetSrcClipWin() {
        // Both helpers pass the current crop and targetRotate to the clip window; this one is used
        // when the crop comes from a box.
        mClipWin.resetSrc(mClipFrame, targetRotate)
    }

    private fun resetClipWin() {
        mClipWin.reset(mClipFrame, targetRotate)
    }

    /**
     * [添加涂鸦路径，保持原有尺寸缩放至当前底片]
     */
    fun addPath(path: IMGPath?, sx: Float, sy: Float) {
        // A null path is ignored.
        if (path == null) {
            return
        }

        // Builds the view-to-bitmap transform: shift by (sx, sy), undo curRotate about the crop
        // centre, subtract the frame's top-left, divide by the zoom. With no shift or rotation,
        // frame left 50 and zoom 0.5 map x = 150 to 200.
        val scale = 1 / getScale()

        // 恢复路径到原图尺寸
        matrix.setTranslate(sx, sy)
        matrix.postRotate(-curRotate, mClipFrame.centerX(), mClipFrame.centerY())
        matrix.postTranslate(-mFrame.left, -mFrame.top)
        matrix.postScale(scale, scale)

        path.transform(matrix)

        // Only DOODLE paths are kept; a path of any other mode is transformed in place and then
        // not stored.
        if (path.mode == IMGMode.DOODLE) {
            mCurDoodles.add(path)
        }
    }

    /**
     * [设置视图大小，重置默认裁剪区域]
     */
    fun onWindowChanged(width: Float, height: Float) {
        // A zero width or height is ignored, so a bitmap set before layout waits for the first
        // real size.
        if (width == 0f || height == 0f) return
        mWindow.set(0f, 0f, width, height)

        if (!isInitialHoming) {
            onInitialHoming(width, height)
        } else {
            // After the first fit a size change only recentres: frame and crop move so the crop
            // centre lands on the window centre, with no rescale.
            matrix.setTranslate(mWindow.centerX() - mClipFrame.centerX(), mWindow.centerY() - mClipFrame.centerY())
            matrix.mapRect(mFrame)
            matrix.mapRect(mClipFrame)
        }
        mClipWin.setClipWinSize(width, height)
    }

    private fun onInitialHoming(width: Float, height: Float) {
        Log.d(TAG, "onInitialHoming: ")

        // Starts from the bitmap at 1:1 at the origin with no rotation and the crop equal to the
        // frame.
        mFrame.set(0f, 0f, mImage.width.toFloat(), mImage.height.toFloat())

        curRotate = 0f
        targetRotate = curRotate
        mClipFrame.set(mFrame)

        // 设置剪切帧大小，并更新计算剪切和缩放参数
        mClipWin.setClipWinSize(width, height)

        // With an empty crop the fit is skipped and isInitialHoming stays false, so a later window
        // change tries again.
        if (mClipFrame.isEmpty) {
            return
        }
        // 缩放到根据缩放比例算的rectF
        toBaseHoming()
        // Set before futureMode is replayed, since setIMGMode would otherwise park the mode again.
        isInitialHoming = true

        futureMode?.let {
            futureMode = null
            PPLog.w(TAG, "IMGImage初始化完成后，重新调用 setMode($it)")
            setIMGMode(it)
        }

        onInitialHomingDone()
    }

    /**
     * [将底片以默认的状态摆在图片控件的中间，并计算出一个默认裁剪区域]
     * 该方法会将帧，剪切宽度，剪切坐标转换到对应的基准坐标
     */
    private fun toBaseHoming() {
        // An empty frame leaves defScale and maxScale unchanged.
        if (mFrame.isEmpty) {
            return
        }

        // defScale takes the smaller ratio so the whole bitmap fits: a 1080x1920 window and a
        // 2000x2000 bitmap give min(0.54, 0.96) = 0.54.
        val xScale = mWindow.width() / mFrame.width()
        val yScale = mWindow.height() / mFrame.height()

        // 调整比例为中心适应对齐
        defScale = Math.min(xScale, yScale)

        PPLog.i(TAG, "toBaseHoming() 默认缩放比：$defScale；宽度缩放比：$xScale；高度缩放比：$yScale")

        // 最大倍数放大为基准比例的6倍
        maxScale = defScale * 6F

        PPLog.i(TAG, "toBaseHoming() init >> $matrix")
        // 缩放，平移到适应图片控件位置与大小
        matrix.setScale(defScale, defScale, mFrame.centerX(), mFrame.centerY())
        PPLog.i(TAG, "toBaseHoming() setScale >> $matrix")
        // After scaling about the frame centre, this moves that centre onto the window centre; in
        // the example the 1080x1080 frame ends with its top at (1920 - 1080) / 2 = 420.
        val dx = mWindow.centerX() - mFrame.centerX()
        val dy = mWindow.centerY() - mFrame.centerY()
        matrix.postTranslate(dx, dy)
        PPLog.i(TAG, "toBaseHoming() postTranslate($dx,$dy) >> $matrix")
        // 变换帧
        matrix.mapRect(mFrame)
        // 设置剪切区域
        matrix.mapRect(mClipFrame)
        // 默认剪切帧等于初始帧大小
        mDefFrame.set(mFrame)
    }

    /**
     * Empties the geometry in the same RectF objects and restarts the first fit; doodles and the
     * box lists are kept.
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
        mBackupClipRotate = 0f
        targetRotate = mBackupClipRotate
        curRotate = targetRotate
        isInitialHoming = false
        mCurClipManual = null
    }

    /**
     * Replaces the rectangles and the matrix with new instances and also drops all doodles; a
     * RectF obtained earlier through mFrame or mClipFrame is no longer updated after this.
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
        mDoodles.clear()
        mCurDoodles.clear()
        mBackupClipRotate = 0f
        targetRotate = mBackupClipRotate
        curRotate = targetRotate
        isInitialHoming = false
        mCurClipManual = null
    }

    /**
     * [底片初始化完成后的回调]
     */
    private fun onInitialHomingDone() {
        // In CLIP mode the clip window is reset from the crop the fit just produced.
        if (isClipMode()) {
            resetClipWin()
        }
    }

    /**
     * [绘制底片及已经存在的框选区域]
     */
    fun onDrawImage(canvas: Canvas, drawClipManual: Boolean = true) {
        // Draw order: rotate the canvas about the crop centre, clip, draw the bitmap into mFrame,
        // then on an offscreen layer shade the window and clear each box; drawClipManual false
        // skips the boxes.
        Log.d(TAG, "phoenix onDrawImage: 开始绘制所有的框选区域 当前正在编辑的框选区域 id=${mCurClipManual?.onlyId} drawClipManual=$drawClipManual")
        // 底片旋转
        canvas.rotate(curRotate, mClipFrame.centerX(), mClipFrame.centerY())

        // 将画布内容限制在剪切区域中裁剪
        canvas.clipRect(if (mClipWin.isClipping) mFrame else mClipFrame)

        // A recycled bitmap is skipped rather than drawn.
        if (!mImage.isRecycled) {
            canvas.drawBitmap(mImage, null, mFrame, null)
        }

        // 绘制已经填充好的框选区域
        if (drawClipManual && existClipList.isNotEmpty()) {
            Log.d(TAG, "onDrawImage: existClipList.size=${existClipList.size}")
            // The window is shaded once on a layer, and each box clears its part of that shade.
            val layer = canvas.saveLayer(null, null)
            canvas.drawRect(mWindow, answerUnSelectBgPaint)
            existClipList.forEach {
                drawNumAndAnswer(canvas, false, it)
            }
            // Restoring composites the layer onto the canvas; without the layer, CLEAR would erase
            // the bitmap itself.
            canvas.restoreToCount(layer)
        }
    }

    private fun drawNumAndAnswer(canvas: Canvas, isEditing: Boolean, clipItem: PPRecognizeSelectBean4?) {
        if (clipItem == null) {
            return
        }

        val handPointsCoordinate = clipItem.handPoints

        // 绘制矩形
        val intersectTestRectF = RectF(handPointsCoordinate)
        // Trims the box to the window before its part of the shade is cleared.
        intersectTestRectF.intersect(mWindow)
        if (!intersectTestRectF.isEmpty) {
            canvas.drawRect(intersectTestRectF, answerSelectBgPaint)
        }
    }

    /**
     * 绘制题号文字
     *
     * @param canvas
     */
    private fun onDrawNumberText(canvas: Canvas, indexArea: RectF, numberText: String, numTextPaint: Paint) {
        val centerX: Float = indexArea.centerX()
        val centerY: Float = indexArea.centerY()
        val rect = Rect()
        // Worked case: bounds top -20 and bottom 5 give height 25, so the baseline sits at centerY
        // + 12.5 - 5 = centerY + 7.5 and the glyphs span centerY - 12.5 to centerY + 12.5.
        numTextPaint.getTextBounds(numberText, 0, numberText.length, rect)
        // 按文字边界偏移基线，使文字垂直居中
        canvas.drawText(numberText, centerX, centerY + rect.height() / 2f - rect.bottom, numTextPaint)
    }


    /**
     * [根据给定的字符串生成多行字符串，并将其绘制出来]
     * @param rectF 答案区域
     */
    private fun onDrawAnswerText(canvas: Canvas, rectF: RectF, text: String, answerTextPaint: Paint) {
        val centerX = rectF.centerX()
        val centerY = rectF.centerY()

        // The width that remains after the number column and padding; each line starts at the
        // number column's right edge.
        val areaWidth = rectF.width() - NUM_AREA_WIDTH_SIZE - EXIST_PAINT_SIZE

        val lines = mutableListOf<String>()
        var line = ""
        "\\s+".toRegex().split(text).forEach {
            // Greedy wrap: a word that fits is added to the current line with a space or starts a
            // new line; a word wider than the area is broken character by character, its last
            // piece staying open as the current line.
            if (answerTextPaint.measureText(it) <= areaWidth) {// 单词能放进一行
                val newText = if (line.isEmpty()) it else "$line $it"
                if (answerTextPaint.measureText(newText) <= areaWidth) {
                    line = newText
                    return@forEach
                } else {
                    if (line.isNotEmpty()) {
                        lines.add(line)
                    }
                    line = it
                }
            } else {// 单词过长，按字符换行
                if (line.isNotEmpty()) {
                    lines.add(line)
                    line = ""
                }
                it.forEach { char ->
                    val new = "$line$char"
                    if (answerTextPaint.measureText(new) <= areaWidth) {
                        line = new
                    } else {
                        if (line.isNotEmpty()) {
                            lines.add(line)
                        }
                        line = char.toString()
                    }
                }
                if (line.isNotEmpty()) {
                    return@forEach
                }
            }
        }
        // The last open line is flushed here; empty text yields no lines.
        if (line.isNotEmpty()) {
            lines.add(line)
        }

        // 多行文字整体垂直居中
        val answerLineHeight = answerTextPaint.fontMetrics.run { bottom - top }
        // Block top is the centre minus half the total height, and subtracting fontMetrics.top
        // (negative) moves from top to baseline: 3 lines of height 20 at centre 100 with top -16
        // put the first baseline at 100 - 30 + 16 = 86.
        val startY = centerY - (lines.size * answerLineHeight / 2f) - answerTextPaint.fontMetrics.top

        lines.forEachIndexed { index, it ->
            canvas.drawText(it, rectF.left + NUM_AREA_WIDTH_SIZE, startY + index * answerLineHeight, answerTextPaint)
        }
    }

    /**
     * draw saved doodles
     */
    fun onDrawDoodles(canvas: Canvas) {
        // Doodles are stored in bitmap coordinates, so the canvas is moved to the frame's top-left
        // and scaled by the zoom; save and restore keep this out of later drawing, and no rotation
        // is applied here.
        canvas.save()
        val scale = getScale()
        canvas.translate(mFrame.left, mFrame.top)
        canvas.scale(scale, scale)

        if (mDoodles.isNotEmpty()) {
            mDoodles.forEach {
                it.onDrawDoodle(canvas, mPaint)
            }
        }

        // draw current doodles
        if (mCurDoodles.isNotEmpty()) {
            mCurDoodles.forEach {
                it.onDrawDoodle(canvas, mPaint)
            }
        }
        canvas.restore()
    }

    /**
     * 绘制剪切区域以外的阴影
     */
    fun onDrawShade(canvas: Canvas) {
        // The outer rectangle reaches 2 px past the frame on each side.
        mShade.reset()
        mShade.addRect(
            mFrame.left - 2f,
            mFrame.top - 2f,
            mFrame.right + 2f,
            mFrame.bottom + 2f, Path.Direction.CW
        )
        mShade.addRect(mClipFrame, Path.Direction.CCW)
        canvas.drawPath(mShade, mShadePaint)
    }

    fun onDrawClip(canvas: Canvas) {
        mClipWin.onDraw(canvas)
    }

    /**
     * 编辑框的按下事件
     */
    fun onClipManualTouchDown(x: Float, y: Float): Boolean {
        Log.d(TAG, "phoenix onClipManualTouchDown 表示响应编辑框触摸事件 down: x=$x, y=$y")
        // Marks the image unsteady even when not in manual mode.
        isSteady = false

        if (isClipManual) {
            var touchItem: PPRecognizeSelectBean4? = null
            var filterExistClipList: List<PPRecognizeSelectBean4> = mutableListOf()
            // With isRecognizeManual set, only boxes flagged isNewAdd can be hit.
            if (isRecognizeManual) {
                filterExistClipList = existClipList.filter { it.isNewAdd }
            } else {
                filterExistClipList = existClipList
            }
            Log.d(TAG, "phoenix onClipManualTouchDown: filterExistClipList.size=${filterExistClipList.size}")

            for (i in filterExistClipList.size - 1 downTo 0) { // 优先判断队列后面的数据，代表在布局层级上的优先级
                val clipItem = filterExistClipList[i]
                val handPointsCoordinate = clipItem.handPoints
                val contains = handPointsCoordinate.contains(x, y)
                // Each box tested up to the hit gets its flag cleared and the hit box gets it set;
                // boxes below the hit keep their earlier flag.
                clipItem.isSelectStateClick = contains
                if (contains) {
                    Log.d(TAG, "phoenix onClipManualTouchDown: index=$i,id=${clipItem.onlyId} 选中框选框。需要变成编辑框，不绘制此框选框")
                    touchItem = clipItem
                    mCurClipManual = clipItem
                    mClipWin.resetSrc(handPointsCoordinate, targetRotate)
                    break
                }
            }

            // With boxes present but nothing edited or hit, the clip window is reset to an empty
            // rectangle.
            if (filterExistClipList.size > 0 && mCurClipManual == null && touchItem == null) {
                mClipWin.resetSrc(RectF(), targetRotate)
            }

            if (filterExistClipList.size > 0) {
                // A hit box gets the L_T_R_B anchor, otherwise the clip window picks the anchor at
                // the point; with no candidate boxes, mAnchor keeps its earlier value. The return
                // value is whether an anchor is set.
                mAnchor = if (touchItem != null) IMGClip4.Anchor.L_T_R_B else mClipWin.getAnchor(x, y)
            }

            mTouchClickManualItem = touchItem
        }

        Log.d(TAG, "phoenix onClipManualTouchDown: mAnchor=$mAnchor")
        return mAnchor != null
    }

    fun onOutSideEditAreaClick(x: Float, y: Float) {
         for (i in existClipList.size -1 downTo 0) {
             val clipItem = existClipList[i]
             val invert = Matrix()
             matrix.invert(invert)
             val mappedPointArr = floatArrayOf(x, y)
             invert.mapPoints(mappedPointArr)
         }
    }

    /**
     * 编辑框的移动触发事件
     */
    fun onClipManualTouchMove(dx: Float, dy: Float) {
        if (mAnchor != null) {
            // The clip window computes the moved rectangle within mFrame at rotation 0, and
            // setSrcClipFrame applies it to the crop and the edited box on every move.
            setSrcClipFrame(mClipWin.onScroll(mFrame, mAnchor!!, 0f, dx, dy))
        }
    }

    /**
     * 编辑框的抬起事件
     */
    fun onClipManualTouchUp(sx: Float, sy: Float, ex: Float, ey: Float): Boolean {
        // Movement under 10 px on both axes counts as a click. An active anchor ends the drag and
        // returns true; otherwise a pressed box is handled, returning true only for a click;
        // otherwise editing stops and the click result is returned.
        isSteady = true

        val dx = Math.abs(ex - sx)
        val dy = Math.abs(ey - sy)
        val isClick = dx < 10f && dy < 10f
        Log.d(TAG, "onClipManualTouchUp: isClick=$isClick dx=$dx dy=$dy mAnchor=$mAnchor mTouchClickManualItem=$mTouchClickManualItem")
        if (mAnchor != null) {
            mAnchor = null
            Log.d(TAG, "phoenix onClipManualTouchUp: 编辑当前框选区域 mAnchor = null")
            return true
        } else if (mTouchClickManualItem != null) {
            var dealt = false
            val clickItem = mTouchClickManualItem
            // 处理被点击到的框选区域
            if (clickItem != null) {
                dealt = if (isClick) {
                    if (clickItem.isSelectStateClick) {
                        Log.d(TAG, "phoenix onClipManualTouchUp: 点击框选区域的选中按钮")
                        // 进行框选区域的选中或取消选中
                        updateExistState(clickItem)
                        true
                    } else if (clickItem.selectState == 1) {
                        Log.d(TAG, "phoenix onClipManualTouchUp: 代表选中了新的框选区域进行编辑，只有已选中的框选区域才能进行编辑")
                        updateCurClipManual(clickItem)
                        true
                    } else {
                        true
                    }
                } else {
                    false
                }
            }
            mTouchClickManualItem = null
            return dealt
        } else {
            // Touching empty space flushes the edit, clears the current box and puts the clip
            // window into resetting.
            updateCurClipManual()
            mCurClipManual = null
            mClipWin.setResetting(true)
            // 点击其它区域，取消当前框选区域编辑状态
            Log.d(TAG, "phoenix onClipManualTouchUp: 点击其它区域，取消当前框选区域编辑状态")
        }
        return isClick
    }

    /**
     * 当前已选区域里的编号最大值
     */
    private fun getMaxSelectNumber(): Int {
        // Returns -1 with no boxes, 0 when none is selected or all their numbers are null,
        // otherwise the largest number among selected boxes.
        if (existClipList.isEmpty()) {
            return -1
        }
        val selectNumbers = existClipList.filter {
            it.selectState == 1
        }
        return selectNumbers.maxOfOrNull { it.number ?: 0 } ?: 0
    }

    /**
     * 切换框选区域的选中状态
     */
    private fun updateExistState(item: PPRecognizeSelectBean4) {
        // A state of 1 becomes 0 and any other value becomes 1.
        item.selectState = if (item.selectState == 1) 0 else 1
        item.isSelectStateClick = false
        if (existClipList.isNotEmpty()) {
            existClipList.filter { it.selectState == 1 }.sortedBy { it.number }
        }
    }

    fun onTouchDown(x: Float, y: Float) {
        isSteady = false
        if (isClipMode()) {
            // Only CLIP mode picks an anchor here; other modes leave mAnchor as it is.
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
     * [剪切区域自动归位， 达到自动跟随的效果]
     */
    fun onClipHoming(): Boolean {
        return mClipWin.homing()
    }

    /**
     * [图片平移事件]
     */
    fun onScroll(scrollX: Float, scrollY: Float, dx: Float, dy: Float): IMGHoming? {
        // Returns null when not dragging a clip handle, and IMGHoming(true) when test rejects the
        // drag for passing maxScale.
        if (isClipMode() && mAnchor != null) {
            val testRectF = test(mAnchor!!, scrollX, scrollY, dx, dy) ?: return IMGHoming(true)
            mClipWin.applyFrame(testRectF)

            val fromRectF = RectF()
            // fromRectF is the whole frame rotated to curRotate; the homing fills the moved clip
            // window from it, scaled about its own centre.
            matrix.setRotate(curRotate, mClipFrame.centerX(), mClipFrame.centerY())
            matrix.mapRect(fromRectF, mFrame)

            val testRectFClip = mClipWin.getOffsetFrame(scrollX, scrollY)

            // 返回实际移动
            val homing = IMGHoming(scrollX, scrollY, getScale(), targetRotate)
            homing.rConcat(IMGUtils.fillHomingByScale(testRectFClip!!, fromRectF, fromRectF.centerX(), fromRectF.centerY()))

            return homing
        }

        // 通知外部不再继续响应 scroll 事件
        return null
    }

    /**
     * [测试剪切窗口拖动后的区域，超出最大缩放比例时返回 null]
     * @param anchor
     * @param scrollX
     * @param scrollY
     * @param dx
     * @param dy
     */
    fun test(anchor: IMGClip4.Anchor, scrollX: Float, scrollY: Float, dx: Float, dy: Float): RectF? {
        val curScale = getScale()
        val testRectF = mClipWin.onScroll(anchor, dx, dy)
        // testHoming gets a copy, so the dragged rectangle itself is returned unchanged.
        val clipTestRectF = mClipWin.testHoming(RectF(testRectF!!))
        val clipWinRotateRectF = RectF()
        testM.setRotate(targetRotate - curRotate, mClipFrame.centerX(), mClipFrame.centerY())
        val fromOffsetRectF = RectF(testRectF)
        fromOffsetRectF.offset(scrollX, scrollY)
        testM.mapRect(clipWinRotateRectF, fromOffsetRectF)

        val testScale = IMGUtils.fillHomingScale(clipTestRectF!!, fromOffsetRectF, mClipFrame.centerX(), mClipFrame.centerY())

        if (curScale + testScale > maxScale) {
            PPLog.e(TAG, "onScroll: 超出最大显示 testScale：$testScale")
            return null
        } else {
            return testRectF
        }
    }

    /**
     * [获得当前旋转角度]
     */
    var rotate: Float
        get() = curRotate
        set(rotate) {
            // Sets only curRotate; targetRotate and the clip window are left alone.
            this.curRotate = rotate
        }

    /**
     * [旋转到最接近的 90° 整数倍角度]
     */
    fun doRotate(rotate: Int) {
        // Adds, then rounds to the nearest multiple of 90: curRotate 10 plus 90 gives 100 / 90 ≈
        // 1.11, which rounds to 1, so the target is 90. curRotate itself is unchanged here.
        targetRotate = (((curRotate + rotate) / 90f).roundToInt() * 90).toFloat()
        resetClipWin()
    }

    /**
     * [将角度归位至 0，90，180，270 的方向]
     */
    fun rotateNo(rotate: Int) {
        // Snaps both angles at once; roundToInt rounds halves upward, so 135 gives 1.5, then 2,
        // then 180, and -135 gives -1.5, then -1, then -90.
        curRotate = (rotate / 90f).roundToInt() * 90f
        targetRotate = curRotate
        resetClipWin()
    }

    /**
     * [获得当前缩放比例]
     */
    fun getScale(): Float {
        // Zoom relative to the bitmap's pixel width: a 2000 px bitmap drawn 540 px wide gives
        // 0.27.
        return mFrame.width() / mImage.width
    }

    /**
     * [在剪切区中心缩放]
     */
    fun setScale(scale: Float) {
        setScale(scale, mClipFrame.centerX(), mClipFrame.centerY())
    }

    /**
     * [设置剪切区域的缩放比例]
     */
    fun setScale(scale: Float, focusX: Float, focusY: Float) {
        // Turns an absolute zoom into a relative factor: going from 0.5 to 1.0 calls onScale(2).
        onScale(scale / getScale(), focusX, focusY)
    }

    /**
     * [标记开始缩放]
     */
    fun onScaleBegin() {
        mIsScaling = true
    }

    /**
     * [图片缩放操作]
     */
    fun onScale(scale: Float, focusX: Float, focusY: Float) {
        if (scale == 1f) {
            return
        }
        // Frame, crop and every stored box are scaled about the focus point with one matrix, so
        // the boxes stay aligned to the bitmap.
        matrix.setScale(scale, scale, focusX, focusY)

        // 区域同步缩放
        matrix.mapRect(mFrame)

        // 剪切区和背景同步缩放
        matrix.mapRect(mClipFrame)

        mapExistMatrix(existClipList, matrix)
    }

    /**
     * [标记结束缩放]
     */
    fun onScaleEnd() {
        mIsScaling = false
    }

    /**
     * [标记动画开始]
     */
    fun onHomingStart(isRotate: Boolean) {
        isAnimCanceled = false
    }

    /**
     * [动画进行时，处理剪切窗口]
     */
    fun onHoming(fraction: Float) {
        mClipWin.homing(fraction)
    }

    /**
     * [标记结束动画]
     */
    fun onHomingEnd(scrollX: Float, scrollY: Float, isRotate: Boolean): Boolean {
        // In CLIP mode clears homing and resetting, turns clipping on and returns true unless the
        // animation was cancelled; outside CLIP it changes nothing and returns false.
        if (isClipMode()) {
            val isAnim = !isAnimCanceled

            mClipWin.isHoming = false
            mClipWin.setClipping(true)
            mClipWin.isResetting = false

            return isAnim
        }

        return false
    }

    /**
     * [标记取消动画]
     */
    fun onHomingCancel(isRotate: Boolean) {
        isAnimCanceled = true
        PPLog.d(TAG, "Homing cancel")
    }

    /**
     * [清除新加入标记，取消当前框选区域的编辑状态]
     */
    fun resetExistClipList() {
        // Ends editing: clears every new-box flag, so with isRecognizeManual set no box can be hit
        // until new ones are added, flushes the current edit and drops the anchor.
        existClipList.forEach {
            it.isNewAdd = false
        }
        mTouchClickManualItem = null
        updateCurClipManual()
        mCurClipManual = null
        mAnchor = null
        mClipWin.setResetting(true)
    }
}
