/*
 * Shows an image held by IMGImage5 and lets the user zoom, scroll, rotate, crop, draw freehand
 * strokes and mark numbered rectangular boxes on it. Touches go from onTouchEvent to onTouch,
 * which hands them to the manual-box handlers, the scale detector, the pen or the gesture
 * detector. When a gesture ends, onHoming starts IMGHomingAnimator, and its callbacks feed
 * IMGHoming values to toApplyHoming, which sets scale, rotation and scroll. The enhance and eraser
 * flags pick a bitmap from a small cache; a missing result is produced by an asynchronous request,
 * and only one request runs at a time. The export methods map on-screen rectangles back through
 * the rotation and inverse zoom into bitmap coordinates.
 */
package com.xh.photoplus.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.FrameLayout

import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.bean.AnswerBean
import com.xh.photoplus.bean.PPRecognizeSelectBean4
import com.xh.photoplus.bean.RecognizeCutBean
import com.xh.photoplus.core.IMGImage5
import com.xh.photoplus.core.IMGMode
import com.xh.photoplus.core.IMGPath
import com.xh.photoplus.core.IMGViewEnhanceListener
import com.xh.photoplus.core.anim.IMGHomingAnimator
import com.xh.photoplus.core.clip.IMGClip4
import com.xh.photoplus.ext.toast
import com.xh.photoplus.helper.PPImageHelper
import com.xh.photoplus.homing.IMGHoming
import com.xh.photoplus.log.PPLog
import com.xh.view.ToastUtil
import com.xh.xhcore.common.util.DensityUtil

import io.reactivex.Single
import io.reactivex.disposables.Disposable

import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Implements Runnable so the view can post itself as the delayed steady check after a release. It
 * also acts as its own scale-gesture listener and as the update and lifecycle listener of its
 * homing animator.
 */
class IMGView5 @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr), Runnable, ScaleGestureDetector.OnScaleGestureListener,
        ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

    init {
        // FrameLayout skips onDraw by default; without this call the image, shade, doodles and
        // frames would never be painted.
        setWillNotDraw(false)
    }

    /**
     * Holds the bitmap, frame, clip frame, scale, rotation, doodles and selection boxes; almost
     * every method here passes its geometry work on to this object.
     */
    private val mImage = IMGImage5()
    /**
     * Stroke being drawn right now, in touch coordinates; setIMGMode keeps its mode in step with
     * the image's mode.
     */
    private val mPen: Pen by lazy {
        Pen().apply {
            mode = mImage.getIMGMode()
        }
    }
    /**
     * Keyed by the CACHE_KEY_* constants: the source bitmap and the results of enhance, eraser and
     * both together. It is cleared when a new bitmap is accepted and when the view detaches.
     */
    private val cacheBitmap = HashMap<String, Bitmap>()
    /**
     * The single in-flight enhance or eraser request; while it is not disposed, startEnhance and
     * startEraser return without starting another.
     */
    private var disposable: Disposable? = null

    private val mGDetector: GestureDetector by lazy {
        GestureDetector(context, MoveAdapter())
    }
    private val mSGDetector: ScaleGestureDetector by lazy {
        ScaleGestureDetector(context, this)
    }
    /**
     * Animates homing; this view gets both its value updates and its start, end and cancel
     * callbacks.
     */
    private val mHomingAnimator: IMGHomingAnimator by lazy {
        IMGHomingAnimator(this, this)
    }
    /**
     * Base paint for the live stroke; onDrawImages sets its colour and width again before each
     * draw.
     */
    private val mDoodlePaint: Paint by lazy { // 涂鸦画笔
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = IMGPath.BASE_DOODLE_WIDTH
            color = Color.RED
            pathEffect = CornerPathEffect(IMGPath.BASE_DOODLE_WIDTH)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
    }
    /**
     * The drag rectangle is drawn with this outline, then with the translucent fill below painted
     * over it.
     */
    private val mClipManualPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#ff59d1ab")
            style = Paint.Style.STROKE
            strokeWidth = DensityUtil.dp2px(2f).toFloat()
        }
    }
    private val existRectFBgPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#80eeeeee")
            style = Paint.Style.FILL
        }
    }
    /**
     * Called after each finished stroke has been added to the image.
     */
    var doodlePathListener: (() -> Unit)? = null

    /**
     * Size of the current bitmap, read by onMeasure under AT_MOST specs; -1 means unknown, so the
     * next bitmap always triggers requestLayout.
     */
    private var imageBitmapWidth = -1
    private var imageBitmapHeight = -1
    /**
     * Pointer count of the latest non-manual event; onScale and onScaleBegin act only when it is
     * above one, so a single-finger drag never zooms.
     */
    private var mPointerCount = 0

    /**
     * Supplies unique string ids for selection beans, counting 0, 1, 2 and so on.
     */
    private val atomicOnlyId: AtomicInteger by lazy {
        AtomicInteger()
    }

    /** 是否处于增强中 **/
    @Volatile
    private var isEnhance = false

    /** 是否处于擦除中 **/
    @Volatile
    private var isEraser = false

    /**
     * setIMGMode sets this back to NONE on every call, and doClip and cancelClip pass it to
     * setIMGMode when they leave clip mode.
     */
    private var mPreMode: IMGMode = IMGMode.NONE

    /**
     * Each request copies this into a local when it starts, so it keeps reporting to that listener
     * even after onDetachedFromWindow clears the field.
     */
    private var mEnhanceListener: IMGViewEnhanceListener? = null

    val imgMode: IMGMode
        get() = mImage.getIMGMode()

    val imgRotate: Float
        get() = mImage.rotate

    /**
     * Rectangle for a new box while it is being dragged, built from touch points clamped to
     * mFrame; empty when no drag is in progress.
     */
    private val mClipManualRectF: RectF by lazy {
        RectF()
    }
    /**
     * mSx/mSy keep the press point and mEx/mEy the previous move point; -1 in all four means no
     * manual gesture is in progress.
     */
    private var mSx = -1f // 手动框选区域起点坐标系
    private var mSy = -1f
    private var mEx = -1f // 手动框选区域终点坐标系
    private var mEy = -1f

    fun setEnhanceListener(listener: IMGViewEnhanceListener?) {
        mEnhanceListener = listener
    }

    /**
     * Switches the mode on both the image and the pen. Homing runs afterwards only if doHoming is
     * true and the view is VISIBLE.
     */
    fun setIMGMode(mode: IMGMode, doHoming: Boolean = true) {
        mPreMode = IMGMode.NONE
        mImage.setIMGMode(mode)
        mPen.mode = mode
        if (visibility != VISIBLE || !doHoming) {
            return
        }
        onHoming()
    }

    var imageBitmap: Bitmap?
        get() = mImage.getBitmap()
        set(bitmap) {
            // Cancelling first stops a running animation from writing scale, rotation and scroll
            // while the bitmap changes.
            if (isHoming()) { // 设置bitmap前先取消homing
                stopHoming()
            }
            // If setBitmap returns false, the view only redraws; cache, scroll and flags stay as
            // they were.
            if (!mImage.setBitmap(bitmap)) {
                invalidate()
                return
            }
            // Order matters: the in-flight request is cancelled and the old results dropped before
            // the new source is stored, so no result from the previous image can be shown.
            // isEraser keeps its value.
            scrollTo(0, 0)
            clearDisposable()
            clearCache()
            isEnhance = false
            cacheBitmap[CACHE_KEY_SRC] = bitmap!!
            val bitmapWidth = bitmap.width
            val bitmapHeight = bitmap.height
            // Layout is requested only when the size changes, because onMeasure depends on it; a
            // replacement of the same size only redraws.
            if (imageBitmapWidth != bitmapWidth || imageBitmapHeight != bitmapHeight) {
                imageBitmapWidth = bitmapWidth
                imageBitmapHeight = bitmapHeight
                requestLayout()
            }
            invalidate()
        }

    private fun clearDisposable() {
        cancelEnhance()
    }

    /**
     * Stores the flag, then invalidateView either shows a cached result or starts producing one.
     */
    fun updateEnhance(isEnhance: Boolean) {
        this.isEnhance = isEnhance
        invalidateView()
    }

    fun updateEraser(isEraser: Boolean) {
        this.isEraser = isEraser
        invalidateView()
    }

    /**
     * Picks the bitmap to show from the two flags. A cached result is shown at once; otherwise a
     * request starts from the nearest cached input. With both flags on, it tries the combined
     * result, then eraser on the enhanced bitmap, then enhance on the erased one, and starts
     * nothing if neither exists. Example: isEnhance true, isEraser false, no ENHANCE entry leads
     * to startEnhance(SRC), and doOnSuccess shows the result.
     */
    private fun invalidateView() {
        if (isEnhance && isEraser) {
            // 增强且擦除状态的bitmap
            val enhanceBitmap = cacheBitmap[CACHE_KEY_ENHANCE_ERASER]
            if (enhanceBitmap != null) {
                mImage.changeBitmap(enhanceBitmap)
            } else {
                val enhance = cacheBitmap[CACHE_KEY_ENHANCE]
                if (enhance != null) {
                    startEraser(enhance)
                } else {
                    val eraser = cacheBitmap[CACHE_KEY_ERASER]
                    if (eraser != null) {
                        startEnhance(eraser)
                    }
                }
            }
        } else if (isEnhance) {
            // 增强状态
            var enhance = cacheBitmap[CACHE_KEY_ENHANCE]
            if (enhance != null) {
                mImage.changeBitmap(enhance)
            } else {
                enhance = cacheBitmap[CACHE_KEY_SRC]
                if (enhance != null) {
                    startEnhance(enhance)
                }
            }
        } else if (isEraser) {
            // 擦除状态
            var eraser = cacheBitmap[CACHE_KEY_ERASER]
            if (eraser != null) {
                mImage.changeBitmap(eraser)
            } else {
                eraser = cacheBitmap[CACHE_KEY_SRC]
                if (eraser != null) {
                    startEraser(eraser)
                }
            }
        } else {
            // 非增强状态
            mImage.changeBitmap(cacheBitmap[CACHE_KEY_SRC])
        }
        invalidate()
    }

    /**
     * Disposes the request if it is still active. The disposed object stays in the field, and
     * startEnhance and startEraser treat that as idle.
     */
    private fun cancelEnhance() {
        disposable?.let { dis ->
            if (!dis.isDisposed) {
                dis.dispose()
                return
            }
        }
    }

    /**
     * Returns silently while a request is still live. Otherwise it reports onStart(100), forwards
     * progress, and on success caches the result, showing it only if enhance is still on when the
     * result arrives.
     */
    private fun startEnhance(bitmap: Bitmap) {
        disposable?.let { dis ->
            if (!dis.isDisposed) {
                return
            }
        }
        val listener = mEnhanceListener
        // Progress scale for the listener; each onProgress call reports the helper's progress
        // against this 100.
        val max = 100
        listener?.onStart(max)
        disposable = PPImageHelper.reqEnhanceBitmap(bitmap) { progress ->
            listener?.onProgress(progress, max)
        }
                .doOnSuccess { b ->
                    if (b != null) {
                        // The key follows the input: a result computed on the eraser output is
                        // stored under the combined key.
                        if (bitmap === cacheBitmap[CACHE_KEY_ERASER]) {
                            cacheBitmap[CACHE_KEY_ENHANCE_ERASER] = b
                        } else {
                            cacheBitmap[CACHE_KEY_ENHANCE] = b
                        }
                        // The flag is read at completion, not at start, so a result that arrives
                        // after enhance was switched off is cached but not shown.
                        if (isEnhance) {
                            mImage.changeBitmap(b)
                            postInvalidate()
                        }
                    }
                    listener?.onEnd(true, isEnhance, isEraser)
                    // Disposing the finished request lets the next startEnhance or startEraser go
                    // ahead.
                    cancelEnhance()
                }
                .doOnError { throwable ->
                    isEnhance = false
                    ToastUtil.showShort(context, "增强失败，请稍候再试！")
                    throwable.printStackTrace()
                    listener?.onEnd(false, isEnhance, isEraser)
                    cancelEnhance()
                }
                .onErrorResumeNext(Single.never())
                .subscribe()
    }

    /**
     * Works like startEnhance but calls the stroke-wipe request. If the input is the cached
     * enhanced bitmap, the result goes under the combined key; otherwise it goes under the eraser
     * key.
     */
    private fun startEraser(bitmap: Bitmap) {
        disposable?.let { dis ->
            if (!dis.isDisposed) {
                return
            }
        }
        val listener = mEnhanceListener
        val max = 100
        listener?.onStart(max)
        disposable = PPImageHelper.reqWipeStroke(bitmap) { progress ->
            listener?.onProgress(progress, max)
        }
                .doOnSuccess { b ->
                    if (b != null) {
                        // Identity comparison tells whether this request started from the enhanced
                        // result or from another bitmap.
                        if (bitmap === cacheBitmap[CACHE_KEY_ENHANCE]) {
                            cacheBitmap[CACHE_KEY_ENHANCE_ERASER] = b
                        } else {
                            cacheBitmap[CACHE_KEY_ERASER] = b
                        }
                        if (isEraser) {
                            mImage.changeBitmap(b)
                            postInvalidate()
                        }
                    }
                    listener?.onEnd(true, isEnhance, isEraser)
                    cancelEnhance()
                }
                .doOnError { throwable ->
                    isEraser = false
                    ToastUtil.showShort(context, "擦除笔迹失败，请稍候再试！")
                    throwable.printStackTrace()
                    listener?.onEnd(false, isEnhance, isEraser)
                    cancelEnhance()
                }
                .onErrorResumeNext(Single.never())
                .subscribe()
    }

    /**
     * Removes every box, then sets the image's source clip frame to the full frame.
     */
    fun resetClipManual() {
        clearRecognize()
        mImage.setSrcClipFrame(mImage.mFrame)
    }

    /**
     * Stops homing, resets scroll and the drag rectangle, lets the image reset itself, and fits it
     * to the current size before entering manual clip without homing. The image therefore stays
     * where onWindowChanged placed it.
     */
    fun reset2ClipManual() { // 重置到手动裁剪模式
        if (isHoming()) {
            PPLog.w(TAG, "reset2ClipManual: isHoming = true！")
            stopHoming()
        }
        scrollTo(0, 0)
        mClipManualRectF.setEmpty()
        mImage.reset2ClipManual()
        mImage.onWindowChanged(width.toFloat(), height.toFloat())
        setIMGMode(IMGMode.CLIP_MANUAL, false)
        invalidate()
    }

    /**
     * Setting the stored size to -1 makes the imageBitmap setter see a size change and request
     * layout, even when the new bitmap is as large as the old one.
     */
    fun reset2Bitmap(bitmap: Bitmap) {
        imageBitmapWidth = -1
        imageBitmapHeight = -1
        scrollTo(0, 0)
        mImage.resetDef()
        setIMGMode(IMGMode.NONE, false)
        mClipManualRectF.setEmpty()
        imageBitmap = bitmap
    }

    /**
     * Both default arguments are computed from the scroll at call time, so the animation runs from
     * the current position to the image's target.
     */
    private fun onHoming(
            start: IMGHoming = mImage.getStartHoming(scrollX.toFloat(), scrollY.toFloat()),
            end: IMGHoming = mImage.getEndHoming(scrollX.toFloat(), scrollY.toFloat()),
    ) {
        invalidate() // 保证在回归之前onDraw绘制一次
        stopHoming() // 再停止上一个动画
        startHoming(start, end)
    }

    private fun isHoming(): Boolean {
        return mHomingAnimator.isRunning
    }

    private fun startHoming(start: IMGHoming, end: IMGHoming) {
        mHomingAnimator.setHomingValues(start, end)
        mHomingAnimator.start()
    }

    private fun stopHoming() {
        mHomingAnimator.cancel()
    }

    /**
     * Ignored while homing, so rotations cannot pile up on a running animation; otherwise it
     * rotates by angle degrees and animates to the new end state.
     */
    @JvmOverloads
    fun doRotate(angle: Int = 90) {
        if (isHoming()) {
            return
        }
        mImage.doRotate(angle)
        onHoming()
    }

    fun doRotateCW() {
        doRotate(90)
    }

    fun doRotateCCW() {
        doRotate(-90)
    }

    fun resetClip() {
        mImage.resetClip()
        onHoming()
    }

    /**
     * Returns false without clipping while the image is not steady; otherwise it clips at the
     * current scroll and leaves clip mode without homing.
     */
    fun doClip(): Boolean {
        if (!mImage.isSteady) {
            return false
        }
        mImage.clip(scrollX.toFloat(), scrollY.toFloat())
        setIMGMode(mPreMode, false)
        return true
    }

    /**
     * Restores the backed-up clip and leaves clip mode the same way doClip does.
     */
    fun cancelClip() {
        mImage.toBackupClip()
        setIMGMode(mPreMode, false)
    }

    fun setPenColor(color: Int) {
        mPen.color = color
    }

    fun isDoodleMode(): Boolean {
        return mImage.isDoodleMode()
    }

    fun isDoodleNotEmpty(): Boolean {
        return mImage.isDoodleNotEmpty()
    }

    fun isCurDoodleNotEmpty(): Boolean {
        return mImage.isCurDoodleNotEmpty()
    }

    fun undoCurDoodle() {
        mImage.undoCurDoodle()
        invalidate()
    }

    fun cancelCurDoodle() {
        mImage.cancelCurDoodle()
        invalidate()
    }

    fun saveCurDoodle() {
        mImage.saveCurDoodle()
        invalidate()
    }

    fun undoDoodle() {
        mImage.undoDoodle()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        onDrawImages(canvas)
    }

    /**
     * Paints in layers: image, shade, drag rectangle, saved doodles, live stroke, then the clip
     * frame. Exports pass drawClipManual false, which leaves out the shade and the manual clip
     * frame.
     */
    private fun onDrawImages(canvas: Canvas, drawClipManual: Boolean = true) {
        Log.d(TAG, "phoenix onDrawImages: drawClipManual=$drawClipManual")
        canvas.save()
        // 绘制图片 src bitmap 绘制出来的大小和位置
        mImage.onDrawImage(canvas, drawClipManual)
        // 绘制遮罩
        if (drawClipManual) {
            mImage.onDrawShade(canvas)
        }
        // mClipManualRectF：手指滑动中、还未保存的框选区域
        if (!mClipManualRectF.isEmpty) {
            // 绘制手动框选区域
            canvas.drawRect(mClipManualRectF, mClipManualPaint)
            // 绘制背景色
            canvas.drawRect(mClipManualRectF, existRectFBgPaint)
        }
        val mode = imgMode
        // 绘制涂鸦
        mImage.onDrawDoodles(canvas)
        // 绘制当前涂鸦
        if (mode == IMGMode.DOODLE && !mPen.isEmpty()) {
            mDoodlePaint.color = mPen.color
            mDoodlePaint.strokeWidth = IMGPath.BASE_DOODLE_WIDTH * mImage.getScale()
            canvas.save()
            val clipFrame = mImage.mClipFrame
            canvas.rotate(-mImage.rotate, clipFrame.centerX(), clipFrame.centerY())
            canvas.translate(scrollX.toFloat(), scrollY.toFloat())
            canvas.drawPath(mPen.path, mDoodlePaint)
            canvas.restore()
        }
        canvas.restore()

        // 裁剪模式 绘制裁剪边框
        if (mImage.isClipMode() || (drawClipManual && mImage.isClipManual)) {
            canvas.save()
            canvas.translate(scrollX.toFloat(), scrollY.toFloat())
            mImage.onDrawClip(canvas)
            canvas.restore()
        }
    }

    /**
     * Renders showRect at the bitmap's own resolution. The rect is rotated about its centre, then
     * divided by the zoom around its top-left corner, so a 500×300 rect at scale 2 with no
     * rotation gives a 250×150 bitmap. The canvas gets the matching shift and scale, and the drag
     * rectangle is cleared first so it is not drawn.
     */
    private fun saveBitmapInternal(showRect: RectF): Bitmap {
        mImage.updateCurClipManual()
        // 绘制完毕清空矩形框
        mClipManualRectF.setEmpty()

        val inverseScale = 1f / mImage.getScale()
        val frame = RectF(showRect)
        val m = Matrix()
        m.setRotate(mImage.rotate, frame.centerX(), frame.centerY())
        m.mapRect(frame)
        m.setScale(inverseScale, inverseScale, frame.left, frame.top)
        m.mapRect(frame)

        val bitmap = Bitmap.createBitmap(frame.width().roundToInt(), frame
                .height().roundToInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.translate(-frame.left, -frame.top)
        canvas.scale(inverseScale, inverseScale, frame.left, frame.top)
        PPLog.d(TAG, frame.toString())
        onDrawImages(canvas, false) // 不绘制手动框选
        return bitmap
    }

    /**
     * Exports the whole image frame.
     */
    fun saveClipManualBitmap(): Bitmap {
        return saveBitmapInternal(mImage.mFrame)
    }

    /**
     * Exports only the current clip frame.
     */
    fun saveBitmap(): Bitmap {
        return saveBitmapInternal(mImage.mClipFrame)
    }

    /**
     * Works out, without drawing anything, where the clip lies inside the image in bitmap pixels.
     * Both rects get the same rotation about the clip centre and the same inverse scale about the
     * clip's top-left. The result is the clip's offset from the frame plus the rounded clip size,
     * read from the canvas of a bitmap allocated for that purpose.
     */
    fun saveBmpData(): RectF {
        val inverseScale = 1f / mImage.getScale()
        val clipFrame = RectF(mImage.mClipFrame)
        val frame = RectF(mImage.mFrame)
        val m = Matrix()
        m.setRotate(mImage.rotate, clipFrame.centerX(), clipFrame.centerY())
        m.mapRect(clipFrame)
        m.mapRect(frame)
        m.setScale(inverseScale, inverseScale, clipFrame.left, clipFrame.top)
        m.mapRect(clipFrame)
        m.mapRect(frame)

        val bitmap = Bitmap.createBitmap(clipFrame.width().roundToInt(), clipFrame.height()
                .roundToInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.translate(-clipFrame.left, -clipFrame.top)
        canvas.scale(inverseScale, inverseScale, clipFrame.left, clipFrame.top)
        val left = clipFrame.left - frame.left
        val top = clipFrame.top - frame.top
        val right = left + canvas.width
        val bottom = top + canvas.height
        return RectF(left, top, right, bottom)
    }

    /**
     * Wraps the bitmap only when both specs are AT_MOST and a size is known, capped by the space
     * available and padded. Example: a 2000×1500 bitmap under a 1080×1920 AT_MOST spec with no
     * padding measures 1080×1500. Every other case uses FrameLayout's measuring.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        // 暂无精确值模式
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST && imageBitmapWidth > 0 && imageBitmapHeight > 0) {
            val sizeWidth = MeasureSpec.getSize(widthMeasureSpec)
            val sizeHeight = MeasureSpec.getSize(heightMeasureSpec)
            setMeasuredDimension(imageBitmapWidth.coerceAtMost(sizeWidth) + paddingLeft + paddingRight,
                    imageBitmapHeight.coerceAtMost(sizeHeight) + paddingTop + paddingBottom)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * Passes the laid-out size to the image so it can fit itself to the window.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (!mImage.isInitialHoming || changed) { // 第一次或者布局有变化的时候重置matrix
            Log.d(TAG, "phoenix0000 onLayout: IMGImage未初始化完成，或者布局有变化时，调用onWindowChanged()方法")
            mImage.onWindowChanged((right - left).toFloat(), (bottom - top).toFloat())
        }
    }

    /**
     * Only ACTION_DOWN is checked, so the decision to take a gesture away from child views is made
     * when the gesture starts.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            onInterceptTouch(ev) || super.onInterceptTouchEvent(ev)
        } else {
            super.onInterceptTouchEvent(ev)
        }
    }

    /** 自己编写ViewParent Intercept事件分发逻辑 在 super.onInterceptTouchEvent(ev)之前  */
    fun onInterceptTouch(event: MotionEvent): Boolean {
        if (isHoming()) { // 回位时，拦截事件
            stopHoming()
            return true // 把事件全部给自己
        }
        if (mImage.isClipMode()) { // 裁剪模式全部给自己
            return true
        }
        return false
    }

    /**
     * Stops the pending steady check while a finger is down and schedules run() 1200 ms after
     * release, then passes the event to onTouch.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> removeCallbacks(this)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> postDelayed(this, 1200)
            else -> {
            }
        }
        return onTouch(event)
    }

    /**
     * Manual-box touches skip zoom, scroll and doodle handling. UP and CANCEL both apply a last
     * move at the release point before finishing, and every event is consumed and redraws.
     */
    private fun onClipManualTouchEvent(event: MotionEvent): Boolean {
        Log.d(TAG, "phoenix onClipManualTouchEvent: 手动框选触摸事件 event.actionMasked=" + event
                .actionMasked + " event.pointerCount=" + event.pointerCount)
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> onClipManualTouchDown(x, y)
            MotionEvent.ACTION_MOVE -> onClipManualTouchMove(x, y)
            MotionEvent.ACTION_UP -> {
                onClipManualTouchMove(x, y)
                onClipManualTouchUp(x, y)
            }
            MotionEvent.ACTION_CANCEL -> {
                onClipManualTouchMove(x, y)
                onClipManualTouchUp(x, y)
            }
        }
        invalidate()
        return true
    }

    /**
     * Either moves the selected box by the change since the previous point or stretches the
     * new-box rectangle. On the first move the previous point is the press point, so dx is the
     * distance moved; a stored -1 gives a delta of 0.
     */
    private fun onClipManualTouchMove(x: Float, y: Float) {
        //        1. 当开始移动时，检查是否已移动超过阈值，超过则取消长按检测
        if (!isLongPressing && hasMovedBeyondThreshold(x, y)) {
            // Moving more than the threshold before the long press fires cancels it, so the
            // gesture is handled as a drag instead of an edit.
            removeLongPressCallback()
        }
        if (mImage.mAnchor != null) { // 此处处理的是在编辑模式下的移动框选边框的情况(移动中)
            Log.d(TAG, "phoenix onClipManualTouchEvent: 对框选区域进行编辑")
            val dx = x - if (mEx == -1f) x else mEx
            val dy = y - if (mEy == -1f) y else mEy
            mImage.onClipManualTouchMove(dx, dy)
        } else if (mImage.isRecognizeManual) { // 此处处理的是新增手动框选区域的情况(移动中)
            Log.d(TAG, "phoenix onClipManualTouchEvent: 新增手动框选区域")
            updateClipManualRectF(x, y)
        }
        mEx = x
        mEy = y
    }

    // ============ 长按检测相关变量 =========
    private var touchDownTime = 0L // 记录按下时间，用于长按判断
    private var touchDownX = 0f      // 记录按下位置，用于移动检测
    private var touchDownY = 0f
    /**
     * A press inside a box must stay within 10 px for 200 ms before it becomes an edit.
     */
    private var longPressRunnable: Runnable? = null // 长按检测的 Runnable，用于取消
    private var isLongPressing = false // 标记是否处于长按状态
    private val LONG_PRESS_TIME_THRESHOLD = 200L // 长按时间阈值（毫秒）

//长按进入编辑模式：用户如果长按框选区域内部（≥200ms），才会进入编辑模式
    private fun onClipManualTouchDown(x: Float, y: Float) {
        // Every press resets the gesture points and the long-press state before deciding how to
        // handle the touch.
        mSx = x
        mSy = y
        mEx = x
        mEy = y
        //        1. 记录按下信息
        touchDownTime = System.currentTimeMillis()
        touchDownX = x
        touchDownY = y
        isLongPressing = false
        removeLongPressCallback() // 清除之前的长按检测
        //        2. 检查是否点在框选区域内部
        val isInsideClip = checkIfInsideClipArea(x, y)
        // With no box selected, a press inside a box only schedules a check; the box becomes
        // editable only if the press lasts 200 ms without moving away. Any other press goes
        // straight to the image.
        if (mImage.mCurClipManual == null && isInsideClip) { // 当前没有选中的框选，且按在框选区域内部
            //        3. 启动长按检测
            val runnable = Runnable {
                if (isLongPressing) return@Runnable // 已经处于长按状态，避免重复触发
                //                检查从按下到现在是否已经 ≥ 200ms
                val currentTime = System.currentTimeMillis()
                val pressDuration = currentTime - touchDownTime
                if (pressDuration >= LONG_PRESS_TIME_THRESHOLD) {
                    isLongPressing = true
                    handleLongPress(touchDownX, touchDownY)
                }
            }
            longPressRunnable = runnable
            postDelayed(runnable, LONG_PRESS_TIME_THRESHOLD)
            return
        } else { //        4. 其他情况直接调用 onClipManualTouchDown
            mImage.onClipManualTouchDown(x, y)
        }
    }
    //该方法在长按触发时被调用 先长按，后进入编辑模式
    private fun handleLongPress(x: Float, y: Float) {
        // Replays the press at its original point, so the image starts editing the box as if the
        // press had only just begun.
        Log.d(TAG, "phoenix handleLongPress: 长按触发，进入编辑模式 x=$x, y=$y")
        mImage.onClipManualTouchDown(x, y)
        postInvalidate() // 刷新视图
    }

    /**
     * 检查触摸点是否在已有的框框内部
     * @param x X坐标
     * @param y Y坐标
     * @return true表示在框框内部，false表示在框框外部
     */
    private fun checkIfInsideClipArea(x: Float, y: Float): Boolean {
        // In manual recognition mode only boxes the user added count, so a press on a recognised
        // box starts no long press; outside that mode every box counts. An empty list gives false.
        if (!mImage.getExistClipList().isNullOrEmpty()) {
            val existClipList = if (mImage.isRecognizeManual) {
//                手动识别模式下，仅仅保留新增的框
                mImage.getExistClipList().filter { it.isNewAdd }
            } else {
                mImage.getExistClipList()
            }
            for (it in existClipList) {
                if (!it.handPoints.contains(x, y)) {
                    continue
                } else {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Builds the rectangle from the press point and x,y in either order, clamped to the image
     * frame. Example: press (300,400), finger (100,50), frame (0,100,1000,900) give
     * (100,100,300,400).
     */
    private fun updateClipManualRectF(x: Float, y: Float) {
        val xMin = mImage.mFrame.left
        val xMax = mImage.mFrame.right
        val yMin = mImage.mFrame.top
        val yMax = mImage.mFrame.bottom
        // 避免手势可以超出图片范围捏
        val left = maxOf(min(mSx, x), xMin)
        val top = maxOf(min(mSy, y), yMin)
        val right = minOf(max(mSx, x), xMax)
        val bottom = minOf(max(mSy, y), yMax)
        mClipManualRectF.set(left, top, right, bottom)
    }

    /**
     * The image handles the release only when a box is selected or a long press fired. Otherwise,
     * or when it returns false, the gesture counts as drawing a new box.
     */
    private fun onClipManualTouchUp(x: Float, y: Float) {
        // 清除长按检测
        removeLongPressCallback()
//        1. 判断：存在框选，或者为长按模式，就执行 mImage.onClipManualTouchUp(mSx, mSy, x, y)
        val isDone = if (mImage.mCurClipManual != null) {
            mImage.onClipManualTouchUp(mSx, mSy, x, y) //编辑已有框选
        } else if (isLongPressing) { 
            mImage.onClipManualTouchUp(mSx, mSy, x, y) //长按
        } else {
            false
        }
        Log.d(TAG, "phoenix onClipManualTouchUp: onClipManualTouchUp=$isDone x=$x y=$y")
        
//        2. 若未处理，就更新 mClipManualRectF 数据
        if (!isDone) { // 手指滑动，框选新区域
            // 更新大小
            updateClipManualRectF(x, y)
            // New boxes are kept only in manual recognition mode and only if they reach the
            // minimum clip width and height; smaller ones show a toast instead.
            if (mImage.isRecognizeManual) {
                val width = mClipManualRectF.width()
                val height = mClipManualRectF.height()
                Log.d(TAG, "phoenix onClipManualTouchUp: width=$width height=$height")
                if (width >= IMGClip4.CLIP_FRAME_WIDTH_MIN && height >= IMGClip4.CLIP_FRAME_HEIGHT_MIN) {
                    Log.d(TAG, "phoenix onClipManualTouchUp: 添加新的手动框选区域")
                    // 添加框选ui
                    addClipManualItem(mClipManualRectF)
                } else {
                    toast("框选区域过小，请重新框选")
                }
            }
        }
        // 动完手指后，自动复位
        mClipManualRectF.setEmpty()
        mSx = -1f
        mSy = -1f
        mEx = -1f
        mEy = -1f
    }

    /**
     * Checks each axis on its own: moving 8 px right and 11 px down counts because 11 > 10; no
     * diagonal distance is computed.
     */
    private fun hasMovedBeyondThreshold(x: Float, y: Float): Boolean {
        val moveThreshold = 10f // 移动阈值（像素）
        val dx = abs(x - touchDownX)
        val dy = abs(y - touchDownY)
        return dx > moveThreshold || dy > moveThreshold
    }

    /**
     * Removes the pending check and forgets it; does nothing when none is pending.
     */
    private fun removeLongPressCallback() {
        longPressRunnable?.let { runnable ->
            removeCallbacks(runnable)
            longPressRunnable = null
        }
    }

    /**
     * Ignores touches while homing and sends manual-box touches to their own handler. Otherwise
     * every event goes to the scale detector first. In a drawing mode outside clip mode, one
     * finger draws and a second finger ends the stroke and switches to scrolling; in NONE or clip
     * mode a release may count as a tap outside the edit area. Every UP or CANCEL ends the touch
     * in the image and starts homing.
     */
    private fun onTouch(event: MotionEvent): Boolean {
        if (isHoming()) {
            return false
        }
        if (mImage.isClipManual) {
            return onClipManualTouchEvent(event)
        }
        mPointerCount = event.pointerCount
        var handled = mSGDetector.onTouchEvent(event)
        // 非NONE模式且非裁剪模式
        handled = if (imgMode != IMGMode.NONE && !mImage.isClipMode()) {
            if (mPointerCount > 1) { // when the mode is doodle, and the second finger is pressed, the path must be done.
                onPathDone()
                handled or onTouchNONE(event)
            } else {
                handled or onTouchPath(event)
            }
        } else {
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                mImage.onOutSideEditAreaClick(event.x, event.y)
            }
            handled or onTouchNONE(event)
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> mImage.onTouchDown(event.x, event.y)
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> {
                mImage.onTouchUp()      // 触摸结束
                onHoming()
            }
            else -> {
            }
        }
        return handled
    }

    private fun onTouchNONE(event: MotionEvent): Boolean {
        return mGDetector.onTouchEvent(event)
    }

    /**
     * A stroke ends only when the pointer at index 0 is the one that began it.
     */
    private fun onTouchPath(event: MotionEvent): Boolean {
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> onPathBegin(event)
            MotionEvent.ACTION_MOVE -> onPathMove(event)
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP,
            -> mPen.isIdentity(event.getPointerId(0)) && onPathDone()
            else -> false
        }
    }

    /**
     * reset(x, y) clears the owner, so the pointer id is recorded after it.
     */
    private fun onPathBegin(event: MotionEvent): Boolean {
        mPen.reset(event.x, event.y)
        mPen.setIdentity(event.getPointerId(0))
        return true
    }

    private fun onPathMove(event: MotionEvent): Boolean {
        if (mPen.isIdentity(event.getPointerId(0))) {
            mPen.lineTo(event.x, event.y)
            invalidate()
            return true
        }
        return false
    }

    /**
     * An empty pen adds nothing and returns false. Otherwise a copy of the stroke goes to the
     * image with the current scroll, the pen is cleared and the listener is told.
     */
    private fun onPathDone(): Boolean {
        if (mPen.isEmpty()) {
            return false
        }
        mImage.addPath(mPen.toPath(), scrollX.toFloat(), scrollY.toFloat())
        mPen.reset()
        doodlePathListener?.invoke()
        invalidate()
        return true
    }

    /**
     * Posted 1200 ms after each release. While homing runs, onSteady returns false and this
     * retries every 500 ms until it succeeds; in manual clip mode it does nothing.
     */
    override fun run() { // 稳定后生效
        if (mImage.isClipManual) { // 手动裁剪模式下，不需要稳定操作
            return
        }
        if (!onSteady()) {
            postDelayed(this, 500)
        }
    }

    /** 使回位事件触发.  */
    fun onSteady(): Boolean {
        // Lets the image settle at the current scroll, then animates to that state; returns false
        // while an animation is still running.
        if (isHoming()) {
            return false
        }
        mImage.onSteady(scrollX.toFloat(), scrollY.toFloat())
        onHoming()
        return true
    }

    /**
     * Removes the pending steady check, drops the listener, disposes any running request and
     * empties the cache, so the view keeps no bitmaps after detach.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeCallbacks(this)
        mEnhanceListener = null
        clearDisposable()
        clearCache()
    }

    private fun clearCache() {
        cacheBitmap.clear()
    }

    /**
     * Zooms around the focus point in content coordinates, that is scroll plus focus. A step that
     * would reach maxScale is skipped, not clamped: if maxScale is 4, then 3.9 × 1.1 = 4.29 leaves
     * the scale at 3.9.
     */
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val scaleFactor = detector.scaleFactor
        if (mPointerCount > 1) {
            val newScale = mImage.getScale() * scaleFactor
            if (newScale >= mImage.maxScale) return true
            mImage.setScale(newScale, scrollX + detector.focusX, scrollY + detector.focusY)
            invalidate()
            return true
        }
        return false
    }

    /**
     * Returning false for a single pointer ends recognition of this scale gesture, so onScale is
     * not called for it.
     */
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        if (mPointerCount > 1) {
            mImage.onScaleBegin()
            return true
        }
        return false
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        mImage.onScaleEnd()
    }

    override fun onAnimationUpdate(animation: ValueAnimator) { // 执行回弹动画
        val fraction = animation.animatedFraction
        // The image interpolates with the fraction, while the animated IMGHoming value sets scale,
        // rotation and scroll.
        mImage.onHoming(fraction)
        toApplyHoming(animation.animatedValue as IMGHoming)
    }

    override fun onAnimationStart(animation: Animator) {
        mImage.onHomingStart(mHomingAnimator.isRotate())
    }

    /**
     * Android also calls this after onAnimationCancel, so cancelled homing reaches it too. When
     * onHomingEnd returns true, the homing returned by clip at the current scroll is applied
     * directly, with no further animation.
     */
    override fun onAnimationEnd(animation: Animator) {
        if (mImage.onHomingEnd(scrollX.toFloat(), scrollY.toFloat(), mHomingAnimator.isRotate())) {
            toApplyHoming(mImage.clip(scrollX.toFloat(), scrollY.toFloat()))
        }
    }

    override fun onAnimationCancel(animation: Animator) {
        mImage.onHomingCancel(mHomingAnimator.isRotate())
    }

    override fun onAnimationRepeat(animation: Animator) {}

    /**
     * Drops any homing with a NaN or infinite field before touching the image. Scroll is rounded
     * to whole pixels; when it does not change, scrollTo would not redraw, so invalidate shows the
     * new scale and rotation.
     */
    private fun toApplyHoming(homing: IMGHoming) {
        val scale = homing.scale
        val rotate = homing.rotate
        val x = homing.x
        val y = homing.y
        // 设置scale和rotate
        if (scale.isInfinite() || scale.isNaN()
                || rotate.isInfinite() || rotate.isNaN()
                || x.isInfinite() || x.isNaN()
                || y.isInfinite() || y.isNaN()) {
            PPLog.e(TAG, "toApplyHoming() ERROR！$homing")
            return
        }
        mImage.setScale(scale)
        mImage.rotate = rotate
        // scroll
        if (!onScrollTo(x.roundToInt(), y.roundToInt())) { // 滑动的位置没有变化
            invalidate()
        }
    }

    /**
     * Returns whether the scroll actually moved; scrollTo redraws only in that case.
     */
    private fun onScrollTo(x: Int, y: Int): Boolean {
        if (scrollX == x && scrollY == y) {
            return false
        }
        scrollTo(x, y)
        return true
    }

    /**
     * 滑动事件.
     *
     * @param distanceX 滚动距离
     * @see GestureDetector.OnGestureListener.onScroll
     */
    private fun onScroll(distanceX: Float, distanceY: Float): Boolean {
        // GestureDetector reports distance as previous minus current, so the image gets the
        // negated values. A non-null homing means the image handled the scroll, and a test homing
        // is used up without being applied. Otherwise the view scrolls by the distance, rounded on
        // each axis.
        val homing = mImage.onScroll(scrollX.toFloat(), scrollY.toFloat(), -distanceX, -distanceY)
        if (homing != null) {
            if (!homing.isTest()) {
                toApplyHoming(homing)
            }
            return true
        }
        return onScrollTo(scrollX + distanceX.roundToInt(), scrollY + distanceY.roundToInt())
    }

    /**
     * A new box gets the highest existing number plus one, with null counted as 0: numbers 1, 4
     * and null give 5, and an empty list gives 1.
     */
    private fun addClipManualItem(rectF: RectF) {
        val lastNumber = getRecognizeList().maxOfOrNull { it.number ?: 0 } ?: 0
        val number = lastNumber + 1
        mImage.addClipManualSrcFrame(initPPRecognizeSelectBean4(rectF, number))
    }

    /**
     * Each new bean gets a fresh id, two separate copies of the rect (so later edits do not change
     * the caller's rect or each other), state 1 and isNewAdd true. checkIfInsideClipArea relies on
     * isNewAdd in manual recognition mode.
     */
    private fun initPPRecognizeSelectBean4(
            rectF: RectF, number: Int?,
            text: String? = null,
    ): PPRecognizeSelectBean4 {
        return PPRecognizeSelectBean4(
                atomicOnlyId.getAndIncrement().toString(),
                RectF(rectF),
                RectF(rectF),
                selectState = 1,
                number = number, text = text,
                isNewAdd = true,
        )
    }

    /**
     * The copy also becomes the current box, so onClipManualTouchUp passes the next release to the
     * image for editing.
     */
    private fun copyClipManualItem(
            rectF: RectF, number: Int?,
            text: String? = null,
    ) {
        val willAddSrcBean = initPPRecognizeSelectBean4(rectF, number, text)
        mImage.mCurClipManual = willAddSrcBean
        mImage.addClipManualSrcFrame(willAddSrcBean)
    }

    /**
     * Connects the image's copy, edit and delete actions to the host's callbacks. Each callback
     * gets a continuation that makes the change and redraws; with a null callback that action does
     * nothing.
     */
    fun setImageListener(
            copyListener: ((PPRecognizeSelectBean4, () -> Unit) -> Unit)?,
            editListener: ((PPRecognizeSelectBean4, ArrayList<Int>, ((PPRecognizeSelectBean4) -> Unit)) -> Unit)?,
            deleteListener: ((PPRecognizeSelectBean4, (PPRecognizeSelectBean4) -> Unit) -> Unit)?,
    ) {
        mImage.onCopyListener = { bean ->
            copyListener?.let { c ->
                c(bean) {
                    bean.isSelectStateClick = false //还原已选中状态
                    // The copy is moved COPY_AREA_MARGIN_SIZE right and down, keeps the text and
                    // gets no number.
                    val newRectF = RectF(
                            bean.handPoints.left + COPY_AREA_MARGIN_SIZE,
                            bean.handPoints.top + COPY_AREA_MARGIN_SIZE,
                            bean.handPoints.right + COPY_AREA_MARGIN_SIZE,
                            bean.handPoints.bottom + COPY_AREA_MARGIN_SIZE
                    )
                    Log.d(TAG, "setImageListener: 新增一个框选 " + bean.handPoints + "," + COPY_AREA_MARGIN_SIZE + ",新=" + newRectF)
                    copyClipManualItem(newRectF, null, bean.text)
                    postInvalidate()
                }
            }
        }
        mImage.onEditListener = { bean, numbers, sender ->
            editListener?.let { e ->
                e(bean, numbers) {
                    sender.invoke(it)
                    postInvalidate()
                }
            }
        }
        mImage.onDeleteListener = { bean, sender ->
            deleteListener?.let { e ->
                e(bean) {
                    sender.invoke(it)
                    postInvalidate()
                }
            }
        }
    }

    /**
     * Clears the drag rectangle and every box in the image.
     */
    fun clearRecognize() {
        mClipManualRectF.setEmpty()
        mImage.clearExistClip()
        postInvalidate()
    }

    /**
     * Replaces every box with a single one at rect; its first rect is left empty.
     */
    fun setRecognizeList(rectF: RectF) {
        clearRecognize()
        mImage.setExist(1, mutableListOf(PPRecognizeSelectBean4(
                atomicOnlyId.getAndIncrement().toString(),
                RectF(),
                rectF,
        )))
        postInvalidate()
    }

    /**
     * Builds boxes from recognition answers, selected only when the config flag is true (a null
     * config gives unselected). Answers without a four-value bbox are skipped.
     */
    fun setRecognizeList2(maxNumCount: Int, list: List<AnswerBean>) {
        val ppConfig = PhotoPlus.ppConfig()
        val selectState = if (ppConfig?.isRecognizeAutoSelected == true) 1 else 0
        clearRecognize()
        val ppRecognizeSelectBean4List = mutableListOf<PPRecognizeSelectBean4>()
        for (bean in list) {
            val bbox = bean.bbox
            // 仅处理 left、top、right、bottom 齐全的数据
            if (bbox == null || bbox.size != 4) {
                continue
            }

            val xMoveStart = bbox[0].toFloat()
            val yMoveStart = bbox[1].toFloat()
            val xMoveEnd = bbox[2].toFloat()
            val yMoveEnd = bbox[3].toFloat()

            // 宽高至少为序号区域的两倍
            val right = maxOf(xMoveStart + 2 * IMGImage5.NUM_AREA_WIDTH_SIZE, xMoveEnd)
            val bottom = maxOf(yMoveStart + 2 * IMGImage5.NUM_AREA_HEIGHT_SIZE, yMoveEnd)

            val rectF = RectF(xMoveStart, yMoveStart, right, bottom)
            val ppRecognizeSelectBean4 = PPRecognizeSelectBean4(
                    atomicOnlyId.getAndIncrement().toString(),
                    RectF(),
                    RectF(rectF),
                    selectState = selectState, number = bean.num, text = bean.text
            )
            ppRecognizeSelectBean4List.add(ppRecognizeSelectBean4)
        }
        mImage.setExist(maxNumCount, ppRecognizeSelectBean4List)
        postInvalidate()
    }

    /**
     * Changing the mode resets the image's box list, the half-drawn rectangle and the gesture
     * points.
     */
    fun onRecognizeManual(isRecognizeManual: Boolean) {
        mImage.isRecognizeManual = isRecognizeManual
        mImage.resetExistClipList()
        mClipManualRectF.setEmpty()
        mSx = -1f
        mSy = -1f
        mEx = -1f
        mEy = -1f
        postInvalidate()
    }

    fun getRecognizeList(): List<PPRecognizeSelectBean4> {
        return mImage.getExistClipList()
    }

    /**
     * selectState 1 means selected; sortedBy puts null numbers first.
     */
    fun getRecognizeSelectedList(): List<PPRecognizeSelectBean4> {
        return getRecognizeList().filter { it.selectState == 1 }.sortedBy { it.number }
    }

    /**
     * Maps every box in two steps: rotate about the frame centre by the image rotation, then move
     * the rotated frame's top-left to the origin and divide by the zoom. Example: no rotation,
     * scale 2, frame top-left (100,50) and box (300,250,500,450) give (100,100,200,200). Each pair
     * also carries whether the box is selected.
     */
    fun getRecognizeResultList(): List<Pair<RectF, Boolean>> {
        val recognizeList = mImage.getExistClipList().sortedBy { it.number }
        if (recognizeList.isEmpty()) {
            return emptyList()
        }
        // 选中状态
        val recognizeListWithState = recognizeList.map { Pair(RectF(it.handPoints), it.selectState == 1) }.toMutableList()
        //以下代码将旋转后的点的坐标系，更改为如点击裁剪后的坐标系
        val inverseScale = 1f / mImage.getScale()
        val frame = RectF(mImage.mFrame)
        val mMatrix = Matrix() // frame 变更
        //1 首先设置当前frame的orientation，此时有orientation信息
        mMatrix.setRotate(mImage.rotate, frame.centerX(), frame.centerY())
        mMatrix.mapRect(frame)
        mapMatrixList2(mMatrix, recognizeListWithState)

        //2 平移到原点并还原缩放
        mMatrix.setTranslate(-frame.left, -frame.top)
        mMatrix.preScale(inverseScale, inverseScale, frame.left, frame.top)
        mMatrix.mapRect(frame)
        mapMatrixList2(mMatrix, recognizeListWithState)
        return recognizeListWithState
    }


    /**
     * Uses the same mapping as getRecognizeResultList over every box; the flag is always true, so
     * the filter keeps them all, each rounded to int edges with its number and text in number
     * order.
     */
    fun getRecognizeResultList2(): List<RecognizeCutBean> {
        val recognizeList = mImage.getExistClipList().sortedBy { it.number }
        if (recognizeList.isEmpty()) {
            return emptyList()
        }
        val recognizeListWithState = recognizeList.map { Pair(RectF(it.handPoints), true) }.toMutableList()
        //以下代码将旋转后的点的坐标系，更改为如点击裁剪后的坐标系
        val inverseScale = 1f / mImage.getScale()
        val frame = RectF(mImage.mFrame)
        val mMatrix = Matrix() // frame 变更
        //1 首先设置当前frame的orientation，此时有orientation信息
        mMatrix.setRotate(mImage.rotate, frame.centerX(), frame.centerY())
        mMatrix.mapRect(frame)
        mapMatrixList2(mMatrix, recognizeListWithState)

        //2 平移到原点并还原缩放
        mMatrix.setTranslate(-frame.left, -frame.top)
        mMatrix.preScale(inverseScale, inverseScale, frame.left, frame.top)
        mMatrix.mapRect(frame)
        mapMatrixList2(mMatrix, recognizeListWithState)
        val resultList = recognizeList.zip(recognizeListWithState).filter { it.second.second }.map {
            val number = it.first.number
            val text = it.first.text
            val ltrbList = listOf(
                    it.second.first.left.roundToInt(),
                    it.second.first.top.roundToInt(),
                    it.second.first.right.roundToInt(),
                    it.second.first.bottom.roundToInt()
            )
            RecognizeCutBean(number, text, ltrbList)
        }
        return resultList
    }

    /**
     * Same mapping for selected boxes only, returned as plain rects in number order.
     */
    fun getRecognizeSelectedResultList(): List<RectF> {
        val recognizeList = getRecognizeSelectedList()
        if (recognizeList.isEmpty()) {
            return emptyList()
        }

        val rectList = recognizeList.map { RectF(it.handPoints) }.toMutableList()
        val inverseScale = 1f / mImage.getScale()
        val frame = RectF(mImage.mFrame)
        val mMatrix = Matrix()
        mMatrix.setRotate(mImage.rotate, frame.centerX(), frame.centerY())
        mMatrix.mapRect(frame)
        mapMatrixList(mMatrix, rectList)

        mMatrix.setTranslate(-frame.left, -frame.top)
        mMatrix.preScale(inverseScale, inverseScale, frame.left, frame.top)
        mMatrix.mapRect(frame)
        mapMatrixList(mMatrix, rectList)
        return rectList
    }

    /**
     * Maps each rect in place, so the rects in the list itself are changed.
     */
    private fun mapMatrixList(m: Matrix, list: List<RectF>) {
        if (list.isNotEmpty()) {
            for (r in list) {
                m.mapRect(r)
            }
        }
    }

    /**
     * Same in-place mapping for the rect in each pair; the flags are not touched.
     */
    private fun mapMatrixList2(m: Matrix, list: List<Pair<RectF, Boolean>>) {
        if (list.isNotEmpty()) {
            for (r in list) {
                m.mapRect(r.first)
            }
        }
    }

    /** 此内部类用于完成简单的滑动事件.  */
    inner class MoveAdapter : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            return this@IMGView5.onScroll(distanceX, distanceY)
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            return super.onFling(e1, e2, velocityX, velocityY)
        }

        /**
         * Returning true makes onTouchNONE report ACTION_DOWN as handled, so the view keeps
         * receiving the rest of the gesture.
         */
        override fun onDown(e: MotionEvent?): Boolean {
            return true
        }
    }

    /**
     * The live stroke plus the id of the pointer that owns it; Int.MIN_VALUE means no owner and
     * matches no real pointer id.
     */
    private class Pen : IMGPath() {
        private var identity = Int.MIN_VALUE
        fun reset() {
            path.reset()
            identity = Int.MIN_VALUE
        }

        fun reset(x: Float, y: Float) {
            path.reset()
            path.moveTo(x, y)
            identity = Int.MIN_VALUE
        }

        fun setIdentity(identity: Int) {
            this.identity = identity
        }

        fun isIdentity(identity: Int): Boolean {
            return this.identity == identity
        }

        fun lineTo(x: Float, y: Float) {
            path.lineTo(x, y)
        }

        fun isEmpty(): Boolean {
            return path.isEmpty
        }

        /**
         * Copies the path, so resetting the pen leaves the stored doodle unchanged.
         */
        fun toPath(): IMGPath {
            return IMGPath(Path(path), mode, color, width)
        }
    }

    companion object {
        const val TAG = "IMGView5"
        private const val CACHE_KEY_SRC = "cache_key_src"
        private const val CACHE_KEY_ENHANCE = "cache_key_enhance"
        private const val CACHE_KEY_ERASER = "cache_key_eraser"
        private const val CACHE_KEY_ENHANCE_ERASER = "cache_key_enhance_eraser"

        /**
         * 10 dp in pixels, computed once when the companion object is first loaded.
         */
        internal val COPY_AREA_MARGIN_SIZE = DensityUtil.dp2px(10f).toFloat()
    }
}
