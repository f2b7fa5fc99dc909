/*
 * Displays a bitmap held by IMGImage6 and turns touch input into panning, pinch zoom, doodle
 * strokes, cropping, and the drawing or editing of numbered recognition boxes. onTouch sends
 * events to the box-editing handlers when the image is in clip-manual mode, and otherwise to the
 * scale detector, the GestureDetector or the Pen. After each gesture, and after 1200 ms without
 * touches, a homing animation moves scale, rotation and scroll to the pose IMGImage6 computes. The
 * view's scroll offset is shared state: most calls into IMGImage6 pass scrollX and scrollY.
 * Enhanced and stroke-erased bitmaps come from one Rx request at a time and are cached by key, and
 * the export methods map screen rectangles back to source-bitmap pixels.
 */
package com.xh.photoplus.widget

import android.animation.Animator
import android.animation.ValueAnimator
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
import android.view.View
import android.widget.FrameLayout

import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.bean.AnswerBean
import com.xh.photoplus.bean.PPRecognizeSelectBean4
import com.xh.photoplus.bean.RecognizeCutBean
import com.xh.photoplus.core.IMGImage5
import com.xh.photoplus.core.IMGImage6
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
import kotlin.math.roundToInt

/**
 * @param context 上下文
 * @param attrs 属性
 * @param defStyleAttr 属性样式
 */
class IMGView6 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr),
    Runnable,
    ScaleGestureDetector.OnScaleGestureListener,
    ValueAnimator.AnimatorUpdateListener,
    Animator.AnimatorListener {

    /**
     * COPY_AREA_MARGIN_SIZE is 10dp converted to pixels once, when the companion is initialised.
     * The four cache keys index cacheBitmap.
     */
    companion object {
        val TAG = "IMGView6"
        private const val CACHE_KEY_SRC = "cache_key_src"
        private const val CACHE_KEY_ENHANCE = "cache_key_enhance"
        val COPY_AREA_MARGIN_SIZE = DensityUtil.dp2px(10f).toFloat()
        private const val CACHE_KEY_ERASER = "cache_key_eraser"
        private const val CACHE_KEY_ENHANCE_ERASER = "cache_key_enhance_eraser"
        
        // 长按识别时间阈值（毫秒）
        private const val LONG_PRESS_TIME_THRESHOLD = 200L
    }

    init {
        // A ViewGroup skips onDraw by default, so the image would never be painted without
        // clearing this flag.
        setWillNotDraw(false)
    }

    /**
     * 图像机
     */
    private val mImage = IMGImage6()
    /**
     * 画笔
     */
    private val mPen: Pen by lazy { Pen().apply { setMode(mImage.getIMGMode()) } }
    /**
     * 缓存Bitmap
     */
    private val cacheBitmap = HashMap<String, Bitmap>()
    /**
     * 手势监听
     */
    private val mGDetector: GestureDetector by lazy { GestureDetector(context, MoveAdapter()) }
    /**
     * 多手势监听
     */
    private val mSGDetector: ScaleGestureDetector by lazy { ScaleGestureDetector(context, this) }
    /**
     * 回正动画
     */
    private val mHomingAnimator: IMGHomingAnimator by lazy { IMGHomingAnimator(this, this) }
    /**
     * 是否处于回正阶段
     */
    private val isHoming: Boolean
        get() = mHomingAnimator.isRunning
    /**
     * 上一次图片模式
     */
    private var mPreMode: IMGMode = IMGMode.NONE
    /**
     * 涂鸦画笔
     */
    private val mDoodlePaint: Paint by lazy {
        // Paints only the stroke that is still being drawn. onDrawImages overwrites its colour and
        // width before each use. The corner effect uses the base width as its radius to round the
        // joints between straight touch segments.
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
     * 绘制手动识别框选的画笔
     */
    private val mClipManualPaint: Paint by lazy {
        // Outline for the box being dragged out as a new manual box. existRectFBgPaint fills the
        // same rectangle afterwards.
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#ff59d1ab")
            style = Paint.Style.STROKE
            strokeWidth = DensityUtil.dp2px(2f).toFloat()
        }
    }

    private val existRectFBgPaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#80eeeeee")
            style = Paint.Style.FILL
        }
    }

    /**
     * Size of the current source bitmap. The value -1 means unknown: onMeasure then falls back to
     * the default measure, and setImageBitmap treats any bitmap as a size change.
     */
    private var imageBitmapWidth = -1
    private var imageBitmapHeight = -1
    /**
     * Volatile because both flags are read and written by the Rx success and error callbacks as
     * well as by the public update methods.
     */
    @Volatile
    private var isEnhance = false
    @Volatile
    private var isEraser = false
    /**
     * Receives start, progress and end of enhance and eraser jobs. It is cleared on detach.
     */
    private var mEnhanceListener: IMGViewEnhanceListener? = null
    /**
     * Pointer count of the latest non-clip-manual event. It is set before the scale detector runs,
     * so onScale and onScaleBegin act only when two or more fingers are down.
     */
    private var mPointerCount = 0

    /**
     * The single in-flight job, shared by enhance and eraser. While it is not disposed, a new
     * request of either kind returns without starting.
     */
    private var disposable: Disposable? = null

    /**
     * Source of box ids. Every bean created here takes the next value as a string, so ids stay
     * unique within this view even after clearRecognize.
     */
    private val atomicOnlyId by lazy { AtomicInteger() }

    /**
     * The new box being dragged, in view coordinates. It is empty whenever no drag is in progress,
     * and onDrawImages draws it only when it is non-empty.
     */
    private val mClipManualRectF: RectF by lazy { RectF() }
    
    /**
     * 编辑动作监听回调
     */
    var doodlePathListener:(()->Unit)? = null

    
    // 长按相关变量
    private var touchDownTime: Long = 0
    /**
     * Down position of the current clip-manual gesture. hasMovedBeyondThreshold measures from it,
     * and the long-press runnable reports it to mImage.
     */
    private var touchDownX: Float = 0f
    private var touchDownY: Float = 0f
    /**
     * Becomes true once the long-press runnable fires. After that, movement no longer cancels
     * anything, and the up event is passed to mImage even if no box is current.
     */
    private var isLongPressing: Boolean = false
    private var longPressRunnable: Runnable? = null

    /**
     * Wraps the three host callbacks into mImage's listeners. Each host receives a completion
     * lambda that applies the result and calls postInvalidate. A null host callback means the
     * action is never completed.
     */
    fun setImageListener(onCopyListener:((info: PPRecognizeSelectBean4, callback:()-> Unit)->Unit)?,
                         onEditListener:((info: PPRecognizeSelectBean4, values: ArrayList<Int>, callback:(info: PPRecognizeSelectBean4)->Unit)->Unit)?,
                         onDeleteListener: ((info: PPRecognizeSelectBean4, callback:(info: PPRecognizeSelectBean4)->Unit)->Unit)?){
        mImage.onCopyListener = {
            onCopyListener?.invoke(it) {
                // After the host confirms a copy, the source box is deselected. A box of the same
                // size is added, with COPY_AREA_MARGIN_SIZE added to every edge. For example,
                // (100,100,200,150) with a 30px margin becomes (130,130,230,180). The copy becomes
                // the current editable box, keeps the source text and has no number.
                it.isSelectStateClick = false
                val f = RectF(
                    it.handPoints.left + COPY_AREA_MARGIN_SIZE,
                    it.handPoints.top + COPY_AREA_MARGIN_SIZE,
                    it.handPoints.right + COPY_AREA_MARGIN_SIZE,
                    it.handPoints.bottom + COPY_AREA_MARGIN_SIZE
                )
                Log.d(TAG, "setImageListener: 新增一个框选 "+it.handPoints+","+ COPY_AREA_MARGIN_SIZE +",新="+f)

                copyClipManualItem(f, null, it.text)
                postInvalidate()
            }
        }

        // The host gets the bean and the value list. Whatever bean it returns is handed to
        // mImage's own callback before redrawing.
        mImage.onEditListener = { bean,values,callback ->
            onEditListener?.invoke(bean,values) {
                callback(it)
                postInvalidate()
            }
        }

        mImage.onDeleteListener = { bean,callback ->
            onDeleteListener?.invoke(bean) {
                callback(it)
                postInvalidate()
            }
        }
    }

    /**
     * Drops the box being dragged and every existing box. The box id counter is not reset.
     */
    fun clearRecognize(){
        mClipManualRectF.setEmpty()
        mImage.clearExistClip()
        postInvalidate()
    }

    /**
     * Replaces all boxes with a single one built from listRect and allows at most one.
     */
    fun setRecognizeList(listRect:RectF){
        clearRecognize()
        mImage.setExist(1, mutableListOf(
            PPRecognizeSelectBean4(
            atomicOnlyId.getAndIncrement().toString(),
            RectF(),
            listRect
        )))
        postInvalidate()
    }

    /**
     * Builds boxes from AnswerBean bboxes read as [left, top, right, bottom]. Entries whose bbox
     * is null or not four long are skipped. Boxes start selected only when the config flag is
     * true; a null config leaves them unselected.
     */
    fun setRecognizeList2(maxNumCount:Int, list: List<AnswerBean>){
        val ppConfig = PhotoPlus.ppConfig()
        val selectState = if (ppConfig?.isRecognizeAutoSelected == true) 1 else 0

        clearRecognize()
        val result = ArrayList<PPRecognizeSelectBean4>()
        list.forEach {
            val bbox = it.bbox
            if (bbox!=null && bbox.size==4){
                val leftTopX = bbox[0].toFloat()
                val leftTopY = bbox[1].toFloat()
                val rightBottomX = bbox[2].toFloat()
                val rightBottomY = bbox[3].toFloat()

                //给框选区域添加最小宽高
                val minNumAreaWidthSize = 2 * IMGImage5.NUM_AREA_WIDTH_SIZE
                val minNumAreaHeightSize = 2 * IMGImage5.NUM_AREA_HEIGHT_SIZE

                // Right and bottom are raised to at least twice the size constants past left and
                // top. A bbox narrower than that, or one whose right is left of its left, ends up
                // exactly that wide; wider boxes keep their own edges.
                val f = RectF(
                    leftTopX,
                    leftTopY,
                    Math.max(leftTopX + minNumAreaWidthSize, rightBottomX),
                    Math.max(leftTopY + minNumAreaHeightSize, rightBottomY)
                )
                val data = PPRecognizeSelectBean4(
                    atomicOnlyId.getAndIncrement().toString(),
                    RectF(),
                    RectF(f),
                    selectState = selectState,
                    number = it.num,
                    text = it.text
                )
                result.add(data)

            }
        }

        // maxNumCount is passed through unchanged as the limit for mImage.
        mImage.setExist(maxNumCount, result)
        postInvalidate()
    }

    private fun addClipManualItem(f: RectF) {

        // The next number is one past the highest existing number, with null numbers counted as 0.
        // For example, numbers 1, 3 and null give 4, and an empty list gives 1.
        val maxNumber = recognizeList.maxOfOrNull{ it.number ?: 0 }?:0;
        val nextNumber = maxNumber + 1;

        mImage.addClipManualSrcFrame(
            initPPRecognizeSelectBean4(f, nextNumber)
        )
    }

    /**
     * 初始化手动框选的数据
     */
    private fun initPPRecognizeSelectBean4(f: RectF, number: Int?, text: String? = null): PPRecognizeSelectBean4 {
        // Both rectangles are copies. The caller's rect, often the reused mClipManualRectF, is
        // cleared right after, and the copies stop that from reaching the bean. The new box is
        // selected and marked isNewAdd, which checkIfInsideClipArea relies on in manual mode.
        return PPRecognizeSelectBean4(
            atomicOnlyId.getAndIncrement().toString(),
            RectF(f),
            RectF(f),
            selectState = 1,
            number = number,
            text = text,
            isNewAdd = true
        )
    }

    /**
     * 复制一个手动框选到编辑状态
     */
    private fun copyClipManualItem(f: RectF, number: Int?, text: String? = null) {
        // Making the copy current before adding it means the next touch edits it directly instead
        // of waiting for a long press.
        val bean = initPPRecognizeSelectBean4(f, number, text)
        mImage.mCurClipManual = bean

        mImage.addClipManualSrcFrame(bean)
    }
    
    /**
     * 获取完整识别数据
     */
    val recognizeList: List<PPRecognizeSelectBean4>
        get() {
            // Reads mImage's live list on every access; nothing is cached here.
            return mImage.getExistClipList()
        }

    /**
     * 获取已选中的识别数据
     */
    fun getRecognizeSelectedList(): List<PPRecognizeSelectBean4> {
        // sortedBy puts boxes with a null number before numbered ones.
        val list = recognizeList.filter { it.selectState == 1 }.sortedBy { it.number }
        return list
    }

    /**
     * 获取完整识别数据,返回结果裁切到原图的区域
     */
    fun getRecognizeResultList(): List<Pair<RectF, Boolean>> {
        // Sorting by number fixes the output order. Each pair holds a copy of the box, so the
        // in-place mapping below never changes the displayed boxes.
        val list = recognizeList.sortedBy { it.number }
        if (list.isEmpty()){
            return emptyList()
        }
        val result = ArrayList<Pair<RectF,Boolean>>()
        list.forEach {
            result.add(Pair<RectF, Boolean>(RectF(it.handPoints),it.selectState == 1))
        }

        // 传入Bitmap与原始图像的缩小比例
        val r = 1f / mImage.getScale()
        // 图片显示坐标位置，变换后左上顶点坐标为（0，0）
        val f = RectF(mImage.mFrame)
        // 相对于原图旋转的角度
        val rotate = mImage.rotate
        val centerX = f.centerX()
        val centerY = f.centerY()

        val matrix = Matrix()
        // Rotates about the frame centre. mapRect turns f into the axis-aligned bounds of the
        // rotated frame, so a 90 degree turn of a 400x300 frame yields a 300x400 box with the same
        // centre.
        matrix.setRotate(rotate, centerX, centerY)
        matrix.mapRect(f)
        mapMatrixList2(matrix, result)

        // preScale applies first, so a point maps to ((x - f.left) * r, (y - f.top) * r). For
        // example, with frame left 100 and image scale 0.5 (r = 2), a box edge at x = 150 lands at
        // x = 100 in source-bitmap pixels.
        matrix.setTranslate(-f.left, -f.top)
        matrix.preScale(r, r, f.left, f.top)
        matrix.mapRect(f)
        mapMatrixList2(matrix, result)

        return result
    }

    /**
     * 获取完整识别数据，返回结果裁切到原图的区域
     */
    fun getRecognizeResultList2(): List<RecognizeCutBean> {
        // Same mapping as getRecognizeResultList, but every box is flagged true. Every box is
        // therefore exported, with its number, its text and edges rounded by roundToInt, which
        // sends halves up (12.5 becomes 13).
        val list = recognizeList.sortedBy { it.number }
        if (list.isEmpty()){
            return emptyList()
        }
        val result = ArrayList<Pair<RectF, Boolean>>()
        list.forEach {
            result.add(Pair<RectF, Boolean>(RectF(it.handPoints), true))
        }

        // 传入Bitmap与原始图像的缩小比例
        val r = 1f / mImage.getScale()
        // 图片显示坐标位置，变换后左上顶点坐标为（0，0）
        val f = RectF(mImage.mFrame)
        // 相对于原图旋转的角度
        val rotate = mImage.rotate
        val centerX = f.centerX()
        val centerY = f.centerY()

        val matrix = Matrix()
        matrix.setRotate(rotate, centerX, centerY)
        matrix.mapRect(f)
        mapMatrixList2(matrix, result)

        matrix.setTranslate(-f.left, -f.top)
        matrix.preScale(r, r, f.left, f.top)
        matrix.mapRect(f)
        mapMatrixList2(matrix, result)

        // 筛选出第二个值为 true 的数据
        val filteredResult = list.zip(result)
            .filter { it.second.second } // 过滤第二个值为 true 的数据
            .map { (item, pair) ->
                RecognizeCutBean(
                    item.number,
                    item.text,
                    listOf(
                        pair.first.left.roundToInt(),
                        pair.first.top.roundToInt(),
                        pair.first.right.roundToInt(),
                        pair.first.bottom.roundToInt()
                    ),
                )
            }.toList()

        return filteredResult
    }

    /**
     * 获取已选中的识别数据,返回结果裁切到原图的区域
     */
    fun getRecognizeSelectedResultList(): List<RectF> {
        // Selected boxes only, ordered by number, mapped the same way and returned as plain
        // rectangles.
        val list = getRecognizeSelectedList()
        if (list.isEmpty()){
            return emptyList()
        }
        val result = ArrayList<RectF>()
        list.forEach {
            result.add(RectF(it.handPoints))
        }

        // 传入Bitmap与原始图像的缩小比例
        val r = 1f / mImage.getScale()
        // 图片显示坐标位置，变换后左上顶点坐标为（0，0）
        val f = RectF(mImage.mFrame)
        // 相对于原图旋转的角度
        val rotate = mImage.rotate
        val centerX = f.centerX()
        val centerY = f.centerY()

        val matrix = Matrix()
        matrix.setRotate(rotate, centerX, centerY)
        matrix.mapRect(f)
        mapMatrixList(matrix, result)

        matrix.setTranslate(-f.left, -f.top)
        matrix.preScale(r, r, f.left, f.top)
        matrix.mapRect(f)
        mapMatrixList(matrix, result)

        return result
    }


    /**
     * Maps each rectangle in place. A null or empty list is a no-op.
     */
    private fun mapMatrixList(m: Matrix, list: List<RectF>?) {
        if (list.isNullOrEmpty()){
            return
        }
        for (item in list){
            m.mapRect(item)
        }
    }

    /**
     * Maps only the rectangle of each pair in place; the Boolean is left untouched.
     */
    private fun mapMatrixList2(m: Matrix, list: List<Pair<RectF, Boolean>>?) {
        if (list.isNullOrEmpty()){
            return
        }
        for ((rectF, state) in list){
            m.mapRect(rectF)
        }
    }

    fun setEnhanceListener(l: IMGViewEnhanceListener?) {
        mEnhanceListener = l
    }

    fun setIMGMode(mode: IMGMode, doHoming: Boolean = true) {
        // Every mode change resets mPreMode to NONE, so doClip and cancelClip always return to
        // NONE. Homing runs only if the view is visible and doHoming is set.
        mPreMode = IMGMode.NONE
        mImage.setIMGMode(mode)
        mPen.setMode(mode)
        if (visibility == View.VISIBLE && doHoming) {
            onHoming()
        }
    }

    fun getIMGMode(): IMGMode {
        return mImage.getIMGMode()
    }

    fun getIMGRotate(): Float {
        return mImage.rotate
    }

    /**
     * 设置显示的图片
     * @param image 原始图片
     */
    fun setImageBitmap(image: Bitmap) {
        // A running animation would keep applying homing values computed for the previous image,
        // so it is cancelled first.
        if (isHoming) {
            stopHoming()
        }

        // Runs only when mImage accepts the bitmap. Scroll, any running job and every cached
        // variant are reset, and the new bitmap becomes the source for later enhance and eraser
        // requests.
        if (mImage.setBitmap(image)) {
            isEnhance = false
            scrollTo(0, 0)
            this.clearDisposable()
            this.clearCache()
            cacheBitmap[CACHE_KEY_SRC] = image
            val bitmapWidth = image.width
            val bitmapHeight = image.height

            // onMeasure depends only on these sizes, so a relayout is requested only when they
            // change.
            if (imageBitmapWidth != bitmapWidth || imageBitmapHeight != bitmapHeight) {
                imageBitmapWidth = bitmapWidth
                imageBitmapHeight = bitmapHeight
                requestLayout()
            }
        }
        invalidate()
    }

    fun getImageBitmap(): Bitmap? {
        return mImage.getBitmap()
    }

    private fun clearDisposable() {
        cancelEnhance()
    }

    fun updateEnhance(isEnhance: Boolean) {
        this.isEnhance = isEnhance
        this.invalidateView()
    }

    fun updateEraser(isEraser: Boolean) {
        this.isEraser = isEraser
        this.invalidateView()
    }

    /**
     * Shows the variant that matches the two flags, using the cache when possible. For enhance
     * plus eraser with only the enhanced bitmap cached, the eraser runs on it, and startEraser
     * stores the result under the combined key. If neither single variant is cached, nothing is
     * started and the shown bitmap stays as it is.
     */
    private fun invalidateView() {
        if (isEnhance && isEraser) {
            // 增强擦除笔迹
            val bm = cacheBitmap[CACHE_KEY_ENHANCE_ERASER]
            if (bm != null) {
                mImage.changeBitmap(bm)
            } else {
                // 增强
                val bmEnhance = cacheBitmap[CACHE_KEY_ENHANCE]
                if (bmEnhance != null) {
                    startEraser(bmEnhance)
                } else {
                    // 擦除笔迹
                    val bmEraser = cacheBitmap[CACHE_KEY_ERASER]
                    if (bmEraser != null) {
                        startEnhance(bmEraser)
                    }
                }
            }
        } else if (isEnhance) {
            val bm = cacheBitmap[CACHE_KEY_ENHANCE]
            if (bm != null) {
                mImage.changeBitmap(bm)
            } else {
                val bmSrc = cacheBitmap[CACHE_KEY_SRC]
                if (bmSrc != null) {
                    startEnhance(bmSrc)
                }
            }
        } else if (isEraser) {
            val bm = cacheBitmap[CACHE_KEY_ERASER]
            if (bm != null) {
                mImage.changeBitmap(bm)
            } else {
                val bmSrc = cacheBitmap[CACHE_KEY_SRC]
                if (bmSrc != null) {
                    startEraser(bmSrc)
                }
            }
        } else {
            // Both flags off restores the source, which is null after clearCache.
            mImage.changeBitmap(cacheBitmap[CACHE_KEY_SRC])
        }
        invalidate()
    }

    private fun cancelEnhance() {
        val d = disposable
        if (d != null && !d.isDisposed) {
            d.dispose()
        }
    }

    /**
     * One job at a time: a call made while any job is running is dropped, not queued.
     */
    private fun startEnhance(bitmap: Bitmap) {
        val d = disposable
        if (d != null && !d.isDisposed) {
            return
        }
        val maxProgress = 100
        val l = mEnhanceListener
        l?.onStart(maxProgress)
        // Progress is forwarded against a fixed maximum of 100.
        disposable = PPImageHelper.reqEnhanceBitmap(bitmap,
            { progress: Int ->
                l?.onProgress(progress, maxProgress)
            })
            .doOnSuccess {
                if (it != null) {
                    // The cache key follows the input: a result computed on the eraser output is
                    // stored under the combined key.
                    if (bitmap === cacheBitmap[CACHE_KEY_ERASER]) {
                        cacheBitmap[CACHE_KEY_ENHANCE_ERASER] = it
                    } else {
                        cacheBitmap[CACHE_KEY_ENHANCE] = it
                    }
                    // The result is shown only if enhancement is still switched on; otherwise it
                    // is only cached for the next invalidateView.
                    if (isEnhance) {
                        mImage.changeBitmap(it)
                        postInvalidate()
                    }
                }
                l?.onEnd(true, isEnhance, isEraser)
                // Disposing the finished job lets the isDisposed guard above accept the next
                // request.
                cancelEnhance()
            }
            .doOnError {
                // Resetting the flag makes the onEnd callback and later invalidateView calls see
                // enhancement as off.
                isEnhance = false
                ToastUtil.showShort(context, "增强失败，请稍候再试！")
                it.printStackTrace()
                l?.onEnd(false, isEnhance, isEraser)
                cancelEnhance()
            }
            .onErrorResumeNext(Single.never())
            .subscribe()
    }

    /**
     * Mirrors startEnhance, with the eraser request and the eraser cache keys.
     */
    private fun startEraser(bitmap: Bitmap) {
        val d = disposable
        if (d != null && !d.isDisposed) {
            return
        }
        val maxProgress = 100
        val l = mEnhanceListener
        l?.onStart(maxProgress)
        disposable = PPImageHelper.reqWipeStroke(bitmap,
            { progress: Int ->
                l?.onProgress(progress, maxProgress)
            })
            .doOnSuccess {
                if (it != null) {
                    // A result computed from the cached enhanced bitmap is stored under the
                    // combined key. Any other input, normally the source, goes under the eraser
                    // key.
                    if (bitmap === cacheBitmap[CACHE_KEY_ENHANCE]) {
                        cacheBitmap[CACHE_KEY_ENHANCE_ERASER] = it
                    } else {
                        cacheBitmap[CACHE_KEY_ERASER] = it
                    }
                    if (isEraser) {
                        mImage.changeBitmap(it)
                        postInvalidate()
                    }
                }
                l?.onEnd(true, isEnhance, isEraser)
                cancelEnhance()
            }
            .doOnError {
                isEraser = false
                ToastUtil.showShort(context, "擦除笔迹失败，请稍候再试！")
                it.printStackTrace()
                l?.onEnd(false, isEnhance, isEraser)
                cancelEnhance()
            }
            .onErrorResumeNext(Single.never())
            .subscribe()
    }

    /**
     * Removes all boxes and makes the whole image frame the clip frame again.
     */
    fun resetClipManual() {
        clearRecognize()
        mImage.setSrcClipFrame(mImage.mFrame)
    }

    /**
     * Returns to an unscrolled, unzoomed manual-box state. It cancels homing, resizes mImage to
     * the current view, and enters CLIP_MANUAL without homing so the reset pose is not animated
     * away.
     */
    fun reset2ClipManual() {
        if (isHoming) {
            PPLog.w(TAG, "reset2ClipManual: isHoming = true！")
            stopHoming()
        }
        scrollTo(0, 0)
        mClipManualRectF.setEmpty()
        mImage.reset2ClipManual()
        mImage.onWindowChanged(width.toFloat(), height.toFloat())
        setIMGMode(IMGMode.CLIP_MANUAL,false)
        invalidate()
    }

    fun reset2Bitmap(bm: Bitmap) {
        // Clearing the stored size forces setImageBitmap to request a new layout even if the new
        // bitmap has the old dimensions.
        imageBitmapWidth = -1
        imageBitmapHeight = -1
        scrollTo(0, 0)
        mImage.resetDef()
        setIMGMode(IMGMode.NONE, false)
        mClipManualRectF.setEmpty()
        setImageBitmap(bm)
    }

    /**********************************************Homing**********************************************/
    private fun onHoming(
        start: IMGHoming = mImage.getStartHoming(scrollX.toFloat(), scrollY.toFloat()),
        end: IMGHoming = mImage.getEndHoming(scrollX.toFloat(), scrollY.toFloat())
    ) {
        // The default arguments are evaluated at call time from the current scroll, so the
        // animation always starts from where the content is now.
        invalidate()
        stopHoming()
        startHoming(start, end)
    }

    private fun startHoming(sHoming: IMGHoming, eHoming: IMGHoming) {
        mHomingAnimator.setHomingValues(sHoming, eHoming)
        mHomingAnimator.start()
    }

    private fun stopHoming() {
        mHomingAnimator.cancel()
    }

    /**********************************************Image**********************************************/
    /**
     * 旋转 - 指定角度
     * @param rotate 旋转角度
     */
    @JvmOverloads
    fun doRotate(rotate: Int = 90) {
        // Rotation requests that arrive while homing is running are ignored.
        if (isHoming) {
            return
        }
        mImage.doRotate(rotate)
        onHoming()
    }

    /**
     * 旋转 - 顺时针90度
     */
    fun doRotateCW() {
        doRotate(90)
    }

    /**
     * 旋转 - 逆时针90度
     */
    fun doRotateCCW() {
        doRotate(-90)
    }

    /**
     * 重置更改 - 旋转角度、裁剪区域、涂鸦
     */
    fun resetClip() {
        mImage.resetClip()
        onHoming()
    }

    //裁剪区域
    /**
     * 确认裁剪，此方法可能会失败，返回true表示成功
     */
    fun doClip(): Boolean {
        // Fails while mImage is not steady, for example during a gesture. The clip is taken at the
        // current scroll offset.
        if (!mImage.isSteady) {
            return false
        }
        mImage.clip(scrollX.toFloat(), scrollY.toFloat())
        setIMGMode(mPreMode, false)
        return true
    }

    /**
     * 取消裁剪
     */
    fun cancelClip() {
        // Restores the backed-up clip, then leaves clip mode the same way doClip does.
        mImage.toBackupClip()
        setIMGMode(mPreMode, false)
    }

    //涂鸦
    /**
     * 设置画笔颜色
     * @param color 涂鸦画笔颜色
     */
    fun setPenColor(color: Int) {
        mPen.color = color
    }

    /**
     * 是否是涂鸦模式
     */
    fun isDoodleMode(): Boolean = mImage.isDoodleMode()

    /**
     * 是否有保留的涂鸦信息
     */
    fun isDoodleNotEmpty(): Boolean = mImage.isDoodleNotEmpty()

    /**
     * 是否有撤销的涂鸦
     */
    fun isCurDoodleNotEmpty(): Boolean {
        return mImage.isCurDoodleNotEmpty()
    }

    /**
     * 撤销 - 当前涂鸦
     */
    fun undoCurDoodle() {
        mImage.undoCurDoodle()
        invalidate()
    }

    /**
     * 取消 - 当前涂鸦
     */
    fun cancelCurDoodle() {
        mImage.cancelCurDoodle()
        invalidate()
    }

    /**
     * 保留 - 当前涂鸦
     */
    fun saveCurDoodle() {
        mImage.saveCurDoodle()
        invalidate()
    }

    /**
     * 撤销 - 上一涂鸦
     */
    fun undoDoodle() {
        mImage.undoDoodle()
        invalidate()
    }

    /************************************************************************************************/
    override fun onDraw(canvas: Canvas) {
        onDrawImages(canvas)
    }

    /**
     * Draw order is image, shade, the box being dragged (outline then fill), saved doodles and the
     * live stroke. The clip overlay follows outside the saved state. Export calls this with
     * drawClipManual false to leave out the shade and the manual-box overlay.
     */
    private fun onDrawImages(canvas: Canvas, drawClipManual: Boolean = true) {
        Log.d(TAG, "phoenix onDrawImages: drawClipManual=$drawClipManual")
        canvas.save()
        mImage.onDrawImage(canvas,drawClipManual)

        if (drawClipManual) {
            mImage.onDrawShade(canvas)
        }
        if (!mClipManualRectF.isEmpty) {
            canvas.drawRect(mClipManualRectF, mClipManualPaint)
            canvas.drawRect(mClipManualRectF, existRectFBgPaint)
        }

        val imgMode = getIMGMode()
        mImage.onDrawDoodles(canvas)
        // The live stroke holds raw view coordinates, so it is shifted by the scroll offset and
        // rotated back by the image rotation about the clip-frame centre. Its width follows the
        // current scale.
        if (imgMode == IMGMode.DOODLE && !mPen.isEmpty()) {
            mDoodlePaint.color = mPen.color
            mDoodlePaint.strokeWidth = IMGPath.BASE_DOODLE_WIDTH * mImage.getScale()
            canvas.save()
            val f = mImage.mClipFrame
            canvas.rotate(-mImage.rotate, f.centerX(), f.centerY())
            canvas.translate(scrollX.toFloat(), scrollY.toFloat())
            canvas.drawPath(mPen.path, mDoodlePaint)
            canvas.restore()
        }
        canvas.restore()


        // The clip overlay is drawn after restore, translated by scroll only, so it is placed in
        // view space and does not rotate with the image.
        if (mImage.isClipMode() || (drawClipManual && mImage.isClipManual())) {
            canvas.save()
            canvas.translate(scrollX.toFloat(), scrollY.toFloat())
            mImage.onDrawClip(canvas)
            canvas.restore()
        }
    }


    /**
     * 生成图片
     */
    private fun saveBitmapInternal(absClip: RectF): Bitmap {
        // Commits the box being edited and hides the box being dragged, so neither reaches the
        // exported pixels.
        mImage.updateCurClipManual()
        mClipManualRectF.setEmpty()
        // 传入Bitmap与原始图像的缩小比例
        val r = 1f / mImage.getScale()
        // 需要裁剪的图片显示坐标位置
        val f = RectF(absClip)
        // 按原图旋转角度还原裁剪区域
        val matrix = Matrix()
        matrix.setRotate(mImage.rotate, f.centerX(), f.centerY())
        matrix.mapRect(f)
        // Scaling about the top-left corner keeps that corner fixed and multiplies the size by r.
        // For example, a 300x200 display clip at scale 0.5 becomes a 600x400 bitmap.
        matrix.setScale(r, r, f.left, f.top)
        matrix.mapRect(f)

        val w = f.width().roundToInt()
        val h = f.height().roundToInt()
        // Bitmap.createBitmap rejects a zero width or height, so the clip must round to at least 1
        // pixel each way.
        val bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bm)
        // Moves display content at f's corner to the bitmap origin and enlarges it by r, so the
        // source is drawn at full resolution.
        canvas.translate(-f.left, -f.top)
        canvas.scale(r, r, f.left, f.top)

        PPLog.d(TAG, f.toString())
        onDrawImages(canvas, false)

        return bm
    }

    fun saveClipManualBitmap(): Bitmap {
        return saveBitmapInternal(mImage.mFrame)
    }

    /**
     * 返回剪切好的图片
     */
    fun saveBitmap(): Bitmap {
        return saveBitmapInternal(mImage.mClipFrame)
    }

    /**
     * 原始裁剪后的图片区域的宽、高
     */
    fun saveBmpData(): RectF {
        // 传入Bitmap与原始图像的缩小比例
        val r = 1f / mImage.getScale()
        // 需要裁剪的图片显示坐标位置
        val clipFrame = RectF(mImage.mClipFrame)
        // The frame goes through the same rotation and scale as the clip so that their offset can
        // be read in source pixels.
        val frame = RectF(mImage.mFrame)
        // 按原图旋转角度还原区域
        val matrix = Matrix()
        matrix.setRotate(mImage.rotate, clipFrame.centerX(), clipFrame.centerY())
        matrix.mapRect(clipFrame)
        matrix.mapRect(frame)
        matrix.setScale(r, r, clipFrame.left, clipFrame.top)
        matrix.mapRect(clipFrame)
        matrix.mapRect(frame)
        val w = clipFrame.width().roundToInt()
        val h = clipFrame.height().roundToInt()
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)// 需要裁剪的Bitmap的显示区域
        canvas.translate(-clipFrame.left, -clipFrame.top)
        canvas.scale(r, r, clipFrame.left, clipFrame.top)
        // The frame is scaled about the clip corner, so l is (clipLeft - frameLeft) * r. For
        // example, clip left 120 and frame left 100 with r = 2 give l = 40. Right and bottom add
        // the canvas size, which equals the rounded w and h.
        val l = clipFrame.left - frame.left
        val t = clipFrame.top - frame.top
        val rightEdge = canvas.width + l
        val b = canvas.height + t
        return RectF(l, t, rightEdge, b)
    }

    /************************************************************************************************/
    // 根据图片尺寸调整测量的长宽（仅当宽高均为WRAP_CONTENT时进行调整）
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val isWrapContentW =
            MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST// AT_MOST代表WRAP_CONTENT
        val isWrapContentH = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST
        if (!isWrapContentW || !isWrapContentH || imageBitmapWidth <= 0 || imageBitmapHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        val sw = MeasureSpec.getSize(widthMeasureSpec)
        val sh = MeasureSpec.getSize(heightMeasureSpec)

        // For example, a 2000x1500 bitmap with AT_MOST specs of 1080 and 1920 and no padding
        // measures 1080x1500. The sizes are clamped separately, so the aspect ratio is not kept.
        val w = Math.min(imageBitmapWidth, sw) + paddingLeft + paddingRight
        val h = Math.min(imageBitmapHeight, sh) + paddingTop + paddingBottom

        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // mImage is told the new view size until its first homing is done, and again on every
        // layout change.
        if (!mImage.isInitialHoming || changed) {
            Log.d(TAG, "phoenix0000 onLayout: IMGImage未初始化完成，或者布局有变化时，调用onWindowChanged()方法")
            mImage.onWindowChanged((right - left).toFloat(), (bottom - top).toFloat())
        }
    }


    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN is checked, so the decision covers the whole gesture.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            return onInterceptTouch(ev) || super.onInterceptTouchEvent(ev)
        }
        return super.onInterceptTouchEvent(ev)
    }

    fun onInterceptTouch(event: MotionEvent): Boolean {
        // A touch during homing stops the animation and claims the gesture. Clip mode always
        // claims it, so child views never get touches there.
        if (isHoming) {
            stopHoming()
            return true
        }
        if (mImage.isClipMode()) {
            return true
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Each down cancels the pending idle check, and each up or cancel schedules run() 1200
            // ms later.
            MotionEvent.ACTION_DOWN -> removeCallbacks(this)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> postDelayed(this, 1200)
        }
        return onTouch(event)
    }

    /**
     * 处理所有框选区域的编辑事件
     */
    private fun onClipManualTouchEvent(event:MotionEvent): Boolean{
        // Always consumes the event. ACTION_CANCEL is handled exactly like ACTION_UP, so an
        // interrupted drag still commits or creates a box.
        Log.d(TAG, "phoenix onClipManualTouchEvent: 手动框选触摸事件 event.actionMasked="+event.actionMasked+" event.pointerCount="+event.pointerCount)

        val x = event.x
        val y = event.y
        
        when(event.actionMasked){
            MotionEvent.ACTION_DOWN -> {
                onClipManualTouchDown(x,y)
            }
            MotionEvent.ACTION_MOVE -> {
                onClipManualTouchMove(x,y)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    // The final position is applied as a move first, so the last stretch of the
                    // drag is not lost before the up logic runs.
                    onClipManualTouchMove(x,y)
                    onClipManualTouchUp(x,y)
                } else if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
                    onClipManualTouchMove(x,y)
                    onClipManualTouchUp(x,y)
                }
            }
        }
        invalidate()
        return true
    }

    /**
     * 处理框选区域移动
     */
    private fun onClipManualTouchMove(x: Float, y: Float) {
        // 移动过程中检查是否超过阈值
        if (!isLongPressing && hasMovedBeyondThreshold(x, y)) {
            // Moving more than the threshold before the long press fires cancels it, so a drag
            // that starts inside a box draws a new box instead.
            removeLongPressCallback()
        }
        
        val anchor = mImage.mAnchor
        if (anchor !=null){
            Log.d(TAG, "phoenix onClipManualTouchEvent: 对框选区域进行编辑")

            // A value of -1 means no previous point since the last down or reset, so the first
            // move measures its deltas from itself (zero) instead of jumping from -1.
            val lastX = if (mEx == -1F) x else mEx
            val lastY = if (mEy == -1F) y else mEy

            val deltaX = x - lastX
            val deltaY = y - lastY
            // The deltas are measured from the previous event, not from the down position, so
            // mImage receives incremental moves.
            mImage.onClipManualTouchMove(deltaX, deltaY)
        }else if (mImage.isRecognizeManual){
            Log.d(TAG, "phoenix onClipManualTouchEvent: 新增手动框选区域")
            // With no anchor grabbed, a drag in manual mode grows the new box from the down point.
            updateClipManualRectF(x,y)
        }
        // Remembered even when nothing was edited, so the next delta starts from here.
        mEx = x
        mEy = y
    }

    /** 处理框选区域按下 */
    private fun onClipManualTouchDown(x: Float, y: Float) {
        // The start point is fixed for the whole gesture; updateClipManualRectF and
        // onClipManualTouchUp both measure from it.
        mSx = x
        mSy = y
        mEx = x
        mEy = y
        // 记录按下时间
        touchDownTime = System.currentTimeMillis()
        touchDownX = x
        touchDownY = y
        isLongPressing = false
        
        // 移除之前的长按回调
        removeLongPressCallback()
        
        // 检查长按位置是否在现有识别区域内
        val isInsideExistingArea = checkIfInsideClipArea(x, y)
        
        // When no box is being edited, a touch inside an existing box is held back for
        // LONG_PRESS_TIME_THRESHOLD (200 ms) before mImage sees the down. A quick tap or drag
        // there therefore never selects the box. Otherwise mImage gets the down at once.
        if (mImage.mCurClipManual == null && isInsideExistingArea) {
            // 创建新的长按检测
            val runnable = Runnable {
                if (!isLongPressing) {
                    // 检查是否真的超过了200ms
                    if (System.currentTimeMillis() - touchDownTime >= LONG_PRESS_TIME_THRESHOLD) {
                        isLongPressing = true
                        handleLongPress(touchDownX, touchDownY)
                    }
                }
            }
            longPressRunnable = runnable
            postDelayed(runnable, LONG_PRESS_TIME_THRESHOLD)
        } else {
            // 如果已经在编辑模式或不在已识别区域内，立即处理按下事件
            mImage.onClipManualTouchDown(x, y)
        }
    }

    /**
     * Delivers the held-back down at the original down position and uses postInvalidate so the
     * redraw is queued.
     */
    private fun handleLongPress(x: Float, y: Float) {
        // 交由图像处理按下事件，进入编辑模式
        Log.d(TAG, "phoenix handleLongPress: 长按触发，进入编辑模式 x=$x, y=$y")
        mImage.onClipManualTouchDown(x, y)
        postInvalidate()
    }

    /**
     * 检查坐标是否在已识别的区域内
     */
    private fun checkIfInsideClipArea(x: Float, y: Float): Boolean {
        // Outside manual mode every box counts. In manual mode only boxes added by hand, which
        // have isNewAdd set, can be long-pressed.
        if (mImage.getExistClipList().isEmpty()) {
            return false
        }
        var existClipList = mImage.getExistClipList()
        if (mImage.isRecognizeManual){
            // 只检查新增的手动框选区域
            existClipList = mImage.getExistClipList().filter{ it.isNewAdd }
        }
        return existClipList.any { info ->
            info.handPoints.contains(x, y)
        }
    }

    /**
     * Start and last points of the clip-manual gesture. -1 means no gesture is active;
     * onClipManualTouchMove checks for it.
     */
    private var mSx: Float = -1f
    private var mSy: Float = -1f
    private var mEx: Float = -1f
    private var mEy: Float = -1f

    /**
     * Orders the corners so any drag direction works and clamps them to the image frame. For
     * example, start (300,200), finger (100,50) and frame left 120, top 80 give (120,80,300,200).
     */
    private fun updateClipManualRectF(x: Float, y: Float) {
        val imgRectF = mImage.mFrame
        val sx = Math.max(Math.min(mSx, x), imgRectF.left)
        val sy = Math.max(Math.min(mSy, y), imgRectF.top)
        val ex = Math.min(Math.max(mSx, x), imgRectF.right)
        val ey = Math.min(Math.max(mSy, y), imgRectF.bottom)
        mClipManualRectF.set(sx,sy,ex,ey)
    }

    /**
     * mImage handles the up only when a box is current or a long press fired. If it reports no
     * click, the gesture is treated as a new-box drag.
     */
    private fun onClipManualTouchUp(x: Float, y: Float) {
        removeLongPressCallback() // 清理可能存在的长按回调
        
        var hasClick = false
        // 处理框选的所有逻辑事件
        if(mImage.mCurClipManual!=null){
            hasClick = mImage.onClipManualTouchUp(mSx,mSy, x,y)
        }else if(isLongPressing){

            hasClick = mImage.onClipManualTouchUp(mSx,mSy, x,y)
        }
        Log.d(TAG, "phoenix onClipManualTouchUp: onClipManualTouchUp=$hasClick x=$x y=$y")
        // This also covers a tap inside a box released before the long press fired: mImage never
        // saw that down, so the release is treated as a new-box drag.
        if (!hasClick){
            // 处理新增的框选
            updateClipManualRectF(x, y)
            if (mImage.isRecognizeManual){
                val width = mClipManualRectF.width()
                val height = mClipManualRectF.height()
                Log.d(TAG, "phoenix onClipManualTouchUp: width=$width height=$height")
                // 检查框选区域是否符合最小尺寸要求
                if (width < IMGClip4.CLIP_FRAME_WIDTH_MIN || height < IMGClip4.CLIP_FRAME_HEIGHT_MIN) {
                    // 区域过小，显示提示
                    toast("框选区域过小，请重新框选")
                } else {
                    // 区域大小合适，添加新的手动框选
                    Log.d(TAG, "phoenix onClipManualTouchUp: 添加新的手动框选区域")
                    // In manual mode, a box smaller than the IMGClip4 minimums only produces a
                    // toast. A valid one is added with the next free number.
                    addClipManualItem(mClipManualRectF)
                }
            }
        }
        // 清理框选区域
        mClipManualRectF.setEmpty()
        // Reset so the next gesture's first move measures from its own down point.
        mSx = -1f
        mSy = -1f
        mEx = -1f
        mEy = -1f
    }

    /**
     * 检查是否移动超过阈值
     */
    private fun hasMovedBeyondThreshold(x: Float, y: Float): Boolean {
        // Each axis is checked on its own against 10 raw pixels, not dp. For example, dx 8 and dy
        // 11 count as moved.
        val movementThreshold = 10f // 移动阈值（像素）
        return abs(x - touchDownX) > movementThreshold || 
                abs(y - touchDownY) > movementThreshold
    }

    /**
     * 移除长按回调
     */
    private fun removeLongPressCallback() {
        // Removing a null runnable is a no-op, so this is safe to call at any point in the
        // gesture.
        longPressRunnable?.let {
            removeCallbacks(it)
            longPressRunnable = null
        }
    }

    /**
     * 处理触摸事件：手动框选、缩放、移动及涂鸦
     */
    private fun onTouch(event: MotionEvent): Boolean {
        // Returning false while homing rejects the gesture; a rejected ACTION_DOWN means the rest
        // of that gesture is not delivered here.
        if (isHoming) {
            return false
        }
        if (mImage.isClipManual()) {
            return onClipManualTouchEvent(event)
        }

        mPointerCount = event.pointerCount
        var result = mSGDetector.onTouchEvent(event)
        // In NONE and clip modes, one finger pans and two zoom, and each up or cancel is also
        // reported to mImage as a possible outside tap.
        if (getIMGMode() == IMGMode.NONE || mImage.isClipMode()) {
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                mImage.onOutSideEditAreaClick(event.x,event.y)
            }
            result = result or onTouchNONE(event)
        } else {
            // In drawing modes a second finger ends and saves the current stroke, then the gesture
            // continues as pan and zoom.
            if (mPointerCount > 1) {
                onPathDone()
                result = result or onTouchNONE(event)
            } else {
                result = result or onTouchPath(event)
            }
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mImage.onTouchDown(event.x, event.y)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                mImage.onTouchUp()
                // Every gesture ends by animating back to a valid pose.
                onHoming()
            }
        }
        return result
    }

    private fun onTouchNONE(event: MotionEvent): Boolean {
        return mGDetector.onTouchEvent(event)

    }

    private fun onTouchPath(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> return onPathBegin(event)
            MotionEvent.ACTION_MOVE -> return onPathMove(event)
            else -> if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                // Only the finger that started the stroke can end it.
                if (mPen.isIdentity(event.getPointerId(0))) {
                    return onPathDone()
                }
            }
        }
        return false
    }

    private fun onPathBegin(event: MotionEvent): Boolean {
        // reset(x, y) clears the identity, so it must be set after the reset.
        mPen.reset(event.x, event.y)
        mPen.setIdentity(event.getPointerId(0))
        return true
    }

    private fun onPathMove(event: MotionEvent): Boolean {
        // Moves are accepted only while the first pointer is the one that began the stroke; other
        // fingers are ignored.
        if (mPen.isIdentity(event.getPointerId(0))) {
            mPen.lineTo(event.x, event.y)
            invalidate()
            return true
        }
        return false
    }

    private fun onPathDone(): Boolean {
        if (mPen.isEmpty()) {
            return false
        }
        // The stroke is saved as a copy with the current scroll offset, so mImage can place it in
        // content coordinates. The pen is then cleared.
        mImage.addPath(mPen.toPath(), scrollX.toFloat(), scrollY.toFloat())
        mPen.reset()

        doodlePathListener?.invoke()
        invalidate()
        return true
    }

    /**
     * Idle check scheduled by onTouchEvent. It does nothing in clip-manual mode, and retries every
     * 500 ms while a homing animation is running.
     */
    override fun run() {
        if (mImage.isClipManual()) {
            return
        }
        if (!onSteady()) {
            postDelayed(this, 500)
        }
    }

    /**
     * Fails only while homing runs. Otherwise mImage settles at the current scroll, followed by a
     * homing animation to the settled pose.
     */
    fun onSteady(): Boolean {
        if (isHoming) {
            return false
        }
        mImage.onSteady(scrollX.toFloat(), scrollY.toFloat())
        onHoming()
        return true
    }

    /**
     * Stops the idle check, drops the listener, disposes any running job and releases the cached
     * bitmaps from the map.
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
     * 多手势识别 - 缩放
     *
     * @param detector ScaleGestureDetector
     * @return 是否处理
     */
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // The new scale is the current scale times this step's factor. Steps that would reach
        // maxScale are dropped but still reported as handled, so the detector restarts its factor
        // from here. For example, scale 2.8 with factor 1.1 gives 3.08, which is ignored if the
        // maximum is 3. The focus point is shifted by scroll into content coordinates.
        if (mPointerCount > 1) {
            val scale = mImage.getScale() * detector.scaleFactor
            if (scale >= mImage.maxScale) {
                return true
            }
            mImage.setScale(scale, (scrollX + detector.focusX), (scrollY + detector.focusY))
            invalidate()
            return true
        }
        return false
    }

    /**
     * 多手势识别 - 缩放开始
     *
     * @param detector ScaleGestureDetector
     * @return 是否处理
     */
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        // Refusing the begin when only one finger is down keeps the detector from starting a zoom.
        if (mPointerCount > 1) {
            mImage.onScaleBegin()
            return true
        }
        return false
    }

    /**
     * 多手势识别 - 缩放结束
     *
     * @param detector ScaleGestureDetector
     */
    override fun onScaleEnd(detector: ScaleGestureDetector) {
        mImage.onScaleEnd()
    }

    /**
     * 移动手势监听，移动一定距离视为移动事件，小于一定距离视为点击事件
     */
    private inner class MoveAdapter : GestureDetector.SimpleOnGestureListener() {

        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent?,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // GestureDetector gives the distance as previous minus current position. onScroll
            // negates it for mImage but scrolls the view by it directly.
            return this@IMGView6.onScroll(distanceX, distanceY)
        }

        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent?,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            return super.onFling(e1, e2, velocityX, velocityY)
        }

        /**
         * Returning true for the down lets onTouch report the gesture as handled, so the following
         * moves reach the detector.
         */
        override fun onDown(e: MotionEvent?): Boolean {
            return true
        }
    }

    override fun onAnimationRepeat(animation: Animator) {

    }

    /**
     * 回正动画，估值更新
     *
     * @param animation ValueAnimator
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The fraction drives mImage's own interpolation. The animated value must be an IMGHoming,
        // or the cast fails.
        val now = animation.animatedFraction
        mImage.onHoming(now)
        val animatedValue = animation.animatedValue
        toApplyHoming(animatedValue as IMGHoming)
    }

    /**
     * 回正动画，开始
     *
     * @param animation Animator
     */
    override fun onAnimationStart(animation: Animator) {
        mImage.onHomingStart(mHomingAnimator.isRotate)
    }

    /**
     * 回正动画，结束
     *
     * @param animation Animator
     */
    override fun onAnimationEnd(animation: Animator) {
        // When the animation ends, mImage can ask for a clip at the final scroll, and the
        // resulting pose is applied immediately.
        if (mImage.onHomingEnd(scrollX.toFloat(), scrollY.toFloat(), mHomingAnimator.isRotate)) {
            toApplyHoming(mImage.clip(scrollX.toFloat(), scrollY.toFloat()))
        }
    }

    /**
     * 回正动画，取消
     *
     * @param animation Animator
     */
    override fun onAnimationCancel(animation: Animator) {
        mImage.onHomingCancel(mHomingAnimator.isRotate)
    }

    private fun toApplyHoming(homing: IMGHoming) {
        val scale = homing.scale
        val rotate = homing.rotate
        val x = homing.x
        val y = homing.y
        // Any non-finite field cancels the whole step, so scale, rotation and scroll are left
        // unchanged instead of being partly applied.
        if (scale.isInfinite() || scale.isNaN() || rotate.isInfinite() || rotate.isNaN() || x.isInfinite() || x.isNaN() || y.isInfinite() || y.isNaN()) {
            PPLog.e(TAG, "toApplyHoming() ERROR！$homing")
            return
        }
        mImage.setScale(scale)
        mImage.rotate = rotate
        // scrollTo redraws only when the position changes. If it does not move, scale or rotation
        // may still have changed, so the view is invalidated explicitly.
        if (!onScrollTo(x.roundToInt(), y.roundToInt())) {
            invalidate()
        }
    }

    /**
     * Returns whether the scroll actually changed; toApplyHoming and onScroll rely on this result.
     */
    private fun onScrollTo(x: Int, y: Int): Boolean {
        if (scrollX == x && scrollY == y) {
            return false
        }
        scrollTo(x, y)
        return true
    }

    private fun onScroll(distanceX: Float, distanceY: Float): Boolean {
        // A non-null result from mImage takes over the pan. A test result is consumed without
        // being applied.
        val result = mImage.onScroll(scrollX.toFloat(), scrollY.toFloat(), -distanceX, -distanceY)
        if (result != null) {
            if (!result.isTest()) {
                toApplyHoming(result)
            }
            return true
        }
        // Otherwise the view pans by the rounded distance, for example 3.6 becoming 4. The result
        // is false when the offset does not change.
        return onScrollTo((scrollX + distanceX.roundToInt()), (scrollY + distanceY.roundToInt()))
    }

    /**
     * Switching manual mode restores mImage's box list, drops any box being dragged and clears the
     * gesture points.
     */
    fun onRecognizeManual(isManual:Boolean) {
        mImage.isRecognizeManual = isManual
        mImage.resetExistClipList()
        mClipManualRectF.setEmpty()
        mSx = -1f
        mSy = -1f
        mEx = -1f
        mEy = -1f

        postInvalidate()
    }

    private class Pen : IMGPath() {
        /**
         * Int.MIN_VALUE means no finger owns the stroke, so every isIdentity check fails until
         * setIdentity is called.
         */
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
         * The snapshot copies the Path, so resetting the pen afterwards leaves saved doodles
         * unchanged. It keeps the pen's mode, colour and width.
         */
        fun toPath(): IMGPath {
            return IMGPath(Path(path), mode, color, width)
        }
    }
}
