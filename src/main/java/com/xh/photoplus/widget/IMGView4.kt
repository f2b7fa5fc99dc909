/*
 * Shows an editable image held by an IMGImage4 and turns touches into panning, pinch scaling,
 * doodle strokes, crop-frame editing, or drawing and editing manual selection boxes. After each
 * gesture it animates the image back into place with a homing animator. The scroll offset serves
 * as the image translation and is passed into nearly every IMGImage4 call. Recognition boxes
 * arrive in bitmap pixels and are stored as PPRecognizeSelectBean4 items in the image. Getters map
 * them back through the inverse rotation and scale. Enhanced and stroke-wiped bitmaps are
 * requested asynchronously and cached by key, so toggling the two flags swaps bitmaps without a
 * new request.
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
import com.xh.photoplus.core.IMGImage4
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

class IMGView4 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), Runnable,
    ScaleGestureDetector.OnScaleGestureListener,
    ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

    init {
        // A FrameLayout skips onDraw by default; without this flag the image, doodles and overlays
        // would never be painted.
        setWillNotDraw(false)
    }

    /**
     * Invoked by onPathDone each time a finished stroke has been handed to the image.
     */
    var doodlePathListener: (() -> Unit)? = null

    private var mEnhanceListener: IMGViewEnhanceListener? = null

    /**
     * Holds every piece of image state this view reads: frame, clip frame, scale, rotation, mode,
     * doodles and selection boxes.
     */
    private val mImage = IMGImage4()

    private var mPreMode: IMGMode = IMGMode.NONE

    /**
     * 画笔
     */
    private val mPen: Pen by lazy { Pen().also { it.setMode(mImage.imgMode) } }

    /**
     * 手指数量
     */
    private var mPointerCount: Int = 0

    /**
     * Read and written both by the UI toggles and inside the Rx callbacks of startEnhance and
     * startEraser; together with isEraser it decides which cached bitmap invalidateView shows.
     */
    @Volatile
    private var isEnhance: Boolean = false

    @Volatile
    private var isEraser: Boolean = false
    /**
     * The single in-flight enhance or wipe request; both start methods return early while it is
     * undisposed, so only one request can run at a time.
     */
    private var disposable: Disposable? = null
    /**
     * Holds the source, enhanced, wiped, and enhanced-plus-wiped bitmaps under the CACHE_KEY_*
     * keys; cleared on every accepted new bitmap and on detach.
     */
    private val cacheBitmap = HashMap<String, Bitmap>()

    /**
     * Drives single-finger panning: MoveAdapter forwards scroll distances to onScroll.
     */
    private val mGDetector by lazy {
        GestureDetector(context, MoveAdapter())
    }
    /**
     * Pinch detector whose callbacks are this view's onScale, onScaleBegin and onScaleEnd.
     */
    private val mSGDetector by lazy {
        ScaleGestureDetector(context, this)
    }

    /**
     * This view is passed both as the update listener and as the lifecycle listener; each animated
     * value is an IMGHoming applied through toApplyHoming.
     */
    private val mHomingAnimator by lazy {
        IMGHomingAnimator(this, this)
    }

    /**
     * Paint for the stroke still under the finger; color and width are overwritten from the pen
     * and the current scale on every draw.
     */
    private val mDoodlePaint by lazy {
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
     * Outline of the rectangle being dragged out during manual selection.
     */
    private val mClipManualPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#ff59d1ab")
            style = Paint.Style.STROKE
            strokeWidth = DensityUtil.dp2px(2f).toFloat()
        }
    }

    /**
     * Translucent fill drawn over the same dragged rectangle.
     */
    private val existRectFBgPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#80eeeeee")
            style = Paint.Style.FILL
        }
    }


    /**
     * While this is true, rotation is ignored, touches return false, and a new touch-down is
     * intercepted to cancel the animation.
     */
    private fun isHoming(): Boolean = mHomingAnimator.isRunning()

    /**
     * Size of the last accepted bitmap; -1 means unknown, and onMeasure only wraps to the bitmap
     * when both values are positive.
     */
    private var imageBitmapWidth: Int = -1
    private var imageBitmapHeight: Int = -1

    /**
     * Source of the string ids given to every bean; it keeps counting across clearRecognize, so
     * ids stay distinct within this view.
     */
    private val atomicOnlyId by lazy {
        AtomicInteger()
    }

    /**
     * Each outer callback receives the bean plus a function; calling that function does the
     * view-side work and then redraws. For copy, the new box is the old handPoints shifted right
     * and down by COPY_AREA_MARGIN_SIZE (10dp). At density 3 that is 30px, so (100,100,300,200)
     * becomes (130,130,330,230).
     */
    fun setImageListener(
        onCopyListener: ((recognizeBean: PPRecognizeSelectBean4, onNewAddListener: () -> Unit) -> Unit)?,
        onEditListener: ((recognizeBean: PPRecognizeSelectBean4, list: ArrayList<Int>, changeItem: (PPRecognizeSelectBean4) -> Unit) -> Unit)?,
        onDeleteListener: ((recognizeBean: PPRecognizeSelectBean4, deleteRefreshList: (PPRecognizeSelectBean4) -> Unit) -> Unit)?
    ) {
        //新增
        mImage.onCopyListener = { recognizeBean ->
            onCopyListener?.invoke(recognizeBean) {
                //改变可框选按钮状态
                recognizeBean.isSelectStateClick = false

                //复制一个
                val clipNewRectF =
                    RectF(
                        recognizeBean.handPoints.left + COPY_AREA_MARGIN_SIZE,
                        recognizeBean.handPoints.top + COPY_AREA_MARGIN_SIZE,
                        recognizeBean.handPoints.right + COPY_AREA_MARGIN_SIZE,
                        recognizeBean.handPoints.bottom + COPY_AREA_MARGIN_SIZE
                    )
                Log.d(
                    TAG,
                    "setImageListener: 新增一个框选 ${recognizeBean.handPoints},${COPY_AREA_MARGIN_SIZE},新=$clipNewRectF"
                )
                // The copy gets no number, keeps the source text, and becomes the image's current
                // manual item.
                copyClipManualItem(clipNewRectF, null, recognizeBean.text)
                postInvalidate()
            }
        }

        //编辑
        mImage.onEditListener = { recognizeBean, list, changeItem ->
            onEditListener?.invoke(recognizeBean, list) {
                // changeItem comes from the image and applies the edited bean there; the redraw
                // follows so the new state is shown.
                changeItem(it)
                postInvalidate()
            }
        }

        //删除
        mImage.onDeleteListener = { recognizeBean, deleteRefreshList ->
            onDeleteListener?.invoke(recognizeBean) {
                // deleteRefreshList comes from the image and removes the bean there;
                // postInvalidate then repaints without it.
                deleteRefreshList(it)
                postInvalidate()
            }
        }
    }


    /**
     * 清空识别结果集
     */
    fun clearRecognize() {
        // Empties both the rectangle being dragged and the image's list of existing boxes.
        mClipManualRectF.setEmpty()
        mImage.clearExistClip()
        postInvalidate()
    }


    /**
     * Only answers whose bbox has exactly four values (left, top, right, bottom) become boxes;
     * others are dropped silently. Each box is enlarged to at least twice NUM_AREA_WIDTH_SIZE by
     * twice NUM_AREA_HEIGHT_SIZE, keeping its top-left corner. So bbox [10,20,15,25] gets right =
     * max(10 + 2 × NUM_AREA_WIDTH_SIZE, 15).
     */
    fun setRecognizeList2(
        maxNumCount: Int,
        list: List<AnswerBean>
    ) {
        //是否自动选中识别到的
        val config = PhotoPlus.ppConfig()
        // A missing config yields null, which selects nothing: only an explicit true marks the
        // boxes as selected.
        val recognizeAutoSelected = config?.isRecognizeAutoSelected
        //重置之前清空列表
        clearRecognize()
        //识别结果转换为输出的结构
        val question = ArrayList<PPRecognizeSelectBean4>()
        list.forEach { bean ->
            val bbox = bean.bbox
            if (bbox != null && bbox.size == 4) {
                val left = bbox[0].toFloat()
                val top = bbox[1].toFloat()
                val right = bbox[2].toFloat()
                val bottom = bbox[3].toFloat()
                val distance = 2
                val rect = RectF(
                    left,
                    top,
                    max((left + distance * IMGImage4.NUM_AREA_WIDTH_SIZE), right),
                    max((top + distance * IMGImage4.NUM_AREA_HEIGHT_SIZE), bottom)
                )
                // imgPoints starts empty and handPoints gets its own copy of the rect; the number
                // and text come straight from the answer.
                question.add(
                    PPRecognizeSelectBean4(
                        "${atomicOnlyId.getAndIncrement()}",
                        RectF(),
                        RectF(rect),
                        selectState = if (recognizeAutoSelected == true) 1 else 0,
                        number = bean.num,
                        text = bean.text
                    )
                )
            }
        }
        // The image receives the count limit together with the converted boxes; boxes dropped for
        // a bad bbox are simply absent.
        mImage.setExist(maxNumCount, question)
        postInvalidate()
    }

    /**
     * 手动框选的题目
     */
    private val mClipManualRectF by lazy {
        RectF()
    }

    /**
     * The new box is numbered one above the highest existing number, with null numbers counted as
     * 0. Numbers 1, 3 and null give 4; an empty list gives 1.
     */
    private fun addClipManualItem(rectF: RectF) {
        //小结构题号最大的
        val number = if (recognizeList.isNotEmpty()) {
            recognizeList.maxOf { it.number ?: 0 }
        } else {
            0
        }

        mImage.addClipManualSrcFrame(initPPRecognizeSelectBean4(rectF, number + 1))
    }

    /**
     * imgPoints and handPoints are separate copies, so editing one never moves the other or the
     * caller's rect. Every box made here starts selected and flagged isNewAdd.
     */
    private fun initPPRecognizeSelectBean4(
        clipNewRectF: RectF,
        clipNewNum: Int?,
        text: String? = null
    ): PPRecognizeSelectBean4 {
        return PPRecognizeSelectBean4(
            "${atomicOnlyId.getAndIncrement()}",
            imgPoints = RectF(clipNewRectF),
            handPoints = RectF(clipNewRectF),
            selectState = 1,
            number = clipNewNum,
            text = text,
            isNewAdd = true
        )
    }

    /**
     * 复制一个框选结果(用于copy 内容的图像 ，放在copy内容的右下方)
     */
    internal fun copyClipManualItem(clipNewRectF: RectF, clipNewNum: Int?, text: String? = null) {
        val item = initPPRecognizeSelectBean4(clipNewRectF, clipNewNum, text)

        // Making the copy current means the next touch-down in clip-manual mode goes straight to
        // the image instead of waiting for a long press, and the touch-up is handled by the image
        // too.
        mImage.mCurClipManual = item

        mImage.addClipManualSrcFrame(item)
    }

    /**
     * This is the image's live list; the getters below sort their own copies by number.
     */
    val recognizeList
        get() = mImage.getExistClipList()

    /**
     * 设置框选区域（原图像素坐标），编号依次为 1..n；是否选中由配置的"题目识别默认选中"决定
     */
    fun setRecognizeList(list: List<RectF>) {
        // Every box gets the same selection state, and numbers follow list order starting at 1.
        val selectState = if (PhotoPlus.ppConfig()?.isRecognizeAutoSelected == true) 1 else 0
        clearRecognize()
        mImage.setExist(list.size, list.mapIndexed { index, rectF ->
            PPRecognizeSelectBean4(
                "${atomicOnlyId.getAndIncrement()}", RectF(), RectF(rectF),
                selectState = selectState, number = index + 1, isNewAdd = false
            )
        })
        postInvalidate()
    }

    /**
     * 把裁剪区域设为原图像素坐标中的 [rectF]
     */
    fun setClipArea(rectF: RectF) {
        // Before the image's first fit its frame is unknown: the area is set after the next layout.
        if (!mImage.isInitialHoming) {
            // The listener removes itself before retrying, so it fires once; the retry checks
            // isInitialHoming again and may defer once more.
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                    removeOnLayoutChangeListener(this)
                    setClipArea(rectF)
                }
            })
            return
        }
        // Bitmap pixels map to view coordinates as frame edge plus value times scale. With
        // frame.left 50 and scale 0.5, a left of 200 becomes 150.
        val frame = mImage.mFrame
        val scale = mImage.scale
        mImage.setSrcClipFrame(
            RectF(
                frame.left + rectF.left * scale, frame.top + rectF.top * scale,
                frame.left + rectF.right * scale, frame.top + rectF.bottom * scale
            )
        )
    }

    /**
     * The doodlePathListener property already generates a JVM setter with this name and parameter
     * type, so this function needs a different JVM name.
     */
    @JvmName("setDoodlePathListenerFn")
    fun setDoodlePathListener(listener: () -> Unit) {
        doodlePathListener = listener
    }


    /**
     * Only boxes with selectState 1 are returned; sortedBy puts boxes with a null number first.
     */
    fun getRecognizeSelectedList(): List<PPRecognizeSelectBean4> {
        return buildList {
            recognizeList.forEach {
                if (it.selectState == 1) {
                    add(it)
                }
            }
        }.sortedBy { it.number }
    }


    /**
     * Maps each box's handPoints back to bitmap pixels. First it rotates about the frame centre by
     * the current rotation, then it translates so the rotated frame's top-left is the origin and
     * scales by 1/scale. With rotation 0, frame top-left (50,80) and scale 0.5, a box at (150,180)
     * maps to (200,200). Each rect is paired with its selected flag, in number order.
     */
    fun getRecognizeResultList(): List<Pair<RectF, Boolean>> {
        val list = recognizeList.sortedBy {
            it.number
        }
        if (list.isEmpty()) {
            return emptyList()
        }

        //点坐标映射到选中区域
        val mapList = list.map {
            // Copying keeps the in-place matrix mapping from moving the beans' own handPoints.
            it.handPoints.let { RectF(it) } to (it.selectState == 1)
        }

        //点坐标映射到原图
        val scale = 1F / mImage.scale

        val frame = mImage.mFrame.let { RectF(it) }
        val rotate = mImage.getRotate()
        val px = frame.centerX()
        val py = frame.centerY()
        val matrix = Matrix()
        // mapRect turns the rotated frame into its axis-aligned bounds; those bounds supply the
        // origin for the second step.
        matrix.setRotate(rotate, px, py)
        matrix.mapRect(frame)

        mapMatrixList2(matrix, mapList)

        matrix.setTranslate(-frame.left, -frame.top)
        matrix.preScale(scale, scale, frame.left, frame.top)
        matrix.mapRect(frame)

        mapMatrixList2(matrix, mapList)

        return mapList
    }

    /**
     * Uses the same two-step mapping as getRecognizeResultList. Every pair is flagged true here,
     * so every box is returned, not only selected ones. The results come back as RecognizeCutBean
     * with rounded integer edges.
     */
    fun getRecognizeResultList2(): List<RecognizeCutBean> {
        val list = recognizeList.sortedBy {
            it.number
        }
        if (list.isEmpty()) {
            return emptyList()
        }

        //点坐标映射到选中区域
        val mapList = list.map {
            it.handPoints.let { RectF(it) }.let {
                it to true
            }
        }

        //点坐标映射到原图
        val scale = 1F / mImage.scale

        val frame = mImage.mFrame.let { RectF(it) }
        val rotate = mImage.getRotate()
        val px = frame.centerX()
        val py = frame.centerY()
        val matrix = Matrix()
        matrix.setRotate(rotate, px, py)
        matrix.mapRect(frame)

        mapMatrixList2(matrix, mapList)

        matrix.setTranslate(-frame.left, -frame.top)
        matrix.preScale(scale, scale, frame.left, frame.top)
        matrix.mapRect(frame)

        mapMatrixList2(matrix, mapList)

        // zip pairs each bean with its mapped rect by position; both lists are in the same number
        // order. roundToInt rounds 12.5 to 13.
        return list.zip(mapList).filter {
            it.second.second
        }.map { (bean, pair) ->
            RecognizeCutBean(
                bean.number,
                bean.text,
                listOf(
                    pair.first.left.roundToInt(),
                    pair.first.top.roundToInt(),
                    pair.first.right.roundToInt(),
                    pair.first.bottom.roundToInt(),
                ),

                )
        }
    }

    /**
     * Applies the same rotation, translation and inverse-scale mapping, but only to selected
     * boxes, and returns the bare rects.
     */
    fun getRecognizeSelectedResultList(): List<RectF> {
        val selectedRecognizeBeanList = getRecognizeSelectedList()
        if (selectedRecognizeBeanList.isEmpty()) {
            return emptyList()
        }

        //点坐标映射到选中区域
        val mapList = selectedRecognizeBeanList.map { it.handPoints.let { r -> RectF(r) } }

        //点坐标映射到原图
        val scale = 1F / mImage.scale

        val frame = mImage.mFrame.let { RectF(it) }
        val rotate = mImage.getRotate()
        val px = frame.centerX()
        val py = frame.centerY()
        val matrix = Matrix()
        matrix.setRotate(rotate, px, py)
        matrix.mapRect(frame)

        mapMatrixList(matrix, mapList)

        matrix.setTranslate(-frame.left, -frame.top)
        matrix.preScale(scale, scale, frame.left, frame.top)
        matrix.mapRect(frame)

        mapMatrixList(matrix, mapList)

        return mapList
    }

    /**
     * mapRect rewrites each rect in place, so callers must pass copies.
     */
    private fun mapMatrixList(m: Matrix, list: List<RectF>) {
        if (list.isNotEmpty()) {
            list.forEach {
                m.mapRect(it)
            }
        }
    }

    private fun mapMatrixList2(m: Matrix, list: List<Pair<RectF, Boolean>>) {
        if (list.isNotEmpty()) {
            list.forEach {
                m.mapRect(it.first)
            }
        }
    }

    fun setEnhanceListener(mEnhanceListener: IMGViewEnhanceListener?) {
        this.mEnhanceListener = mEnhanceListener
    }

    /**
     * 设置模式
     */
    fun setIMGMode(mode: IMGMode, doHoming: Boolean = true) {
        // mPreMode is only ever set to NONE in this class, so doClip and cancelClip return to
        // NONE. Before the image's first fit there is nothing to home (the fit applies the mode).
        mPreMode = IMGMode.NONE
        // The pen follows the image mode because toPath stamps the pen's mode into each finished
        // stroke.
        mImage.imgMode = mode
        mPen.setMode(mode)
        if (visibility == View.VISIBLE && doHoming && mImage.isInitialHoming) onHoming()
    }

    /**
     * 获取当前模式
     */
    fun getIMGMode() = mImage.imgMode

    fun getIMGRotate() = mImage.getRotate()

    /**
     * 设置图片Bitmap
     */
    fun setImageBitmap(image: Bitmap) {
        // Stopping first keeps a running animation from applying old homing values to the new
        // bitmap.
        if (isHoming()) stopHoming()
        // The reset happens only when the image accepts the bitmap: the enhance flag is cleared,
        // scroll is zeroed, any request is disposed, and the cache is rebuilt around the new
        // source.
        if (mImage.setBitmap(image)) {
            isEnhance = false
            scrollTo(0, 0)
            clearDisposable()
            clearCache()
            cacheBitmap[CACHE_KEY_SRC] = image
            val width = image.width
            val height = image.height
            // onMeasure depends on the bitmap size, so a new layout pass is requested only when
            // that size changes.
            if (imageBitmapWidth != width || imageBitmapHeight != height) {
                imageBitmapWidth = width
                imageBitmapHeight = height
                requestLayout()
            }
        }
        invalidate()
    }

    /**
     * 获取当前图片
     */
    fun getImageBitmap(): Bitmap = mImage.getBitmap()

    // Property forms of these getters, as the editors read them both ways.
    val imgMode: IMGMode get() = getIMGMode()
    val imgRotate: Float get() = getIMGRotate()
    /**
     * Each explicit JVM name avoids a clash with the same-named get or is function above. imgMode
     * and imgRotate need none because their getters differ in case from getIMGMode and
     * getIMGRotate.
     */
    val imageBitmap: Bitmap @JvmName("imageBitmapValue") get() = getImageBitmap()
    val recognizeResultList: List<Pair<RectF, Boolean>> @JvmName("recognizeResultListValue") get() = getRecognizeResultList()
    val isDoodleMode: Boolean @JvmName("isDoodleModeValue") get() = isDoodleMode()
    val isDoodleNotEmpty: Boolean @JvmName("isDoodleNotEmptyValue") get() = isDoodleNotEmpty()
    val isCurDoodleNotEmpty: Boolean @JvmName("isCurDoodleNotEmptyValue") get() = isCurDoodleNotEmpty()

    /**
     * Both enhance and wipe share one disposable, so this cancels whichever request is running.
     */
    private fun clearDisposable() {
        cancelEnhance()
    }

    fun updateEnhance(isEnhance: Boolean) {
        this.isEnhance = isEnhance
        invalidateView()
    }

    fun updateEraser(isEraser: Boolean) {
        this.isEraser = isEraser
        invalidateView()
    }

    /**
     * Cached results are reused before any request starts. With both flags on, the combined bitmap
     * is preferred; otherwise the enhanced bitmap is wiped, or else the wiped bitmap is enhanced.
     * If neither exists, nothing starts. Example: enhance is done and cached, then the eraser is
     * enabled. startEraser receives the enhanced bitmap, and its result is stored as the combined
     * entry.
     */
    private fun invalidateView() {
        if (isEnhance && isEraser) {
            cacheBitmap[CACHE_KEY_ENHANCE_ERASER]?.let {
                mImage.changeBitmap(it)
            } ?: kotlin.run {
                cacheBitmap[CACHE_KEY_ENHANCE]?.let {
                    startEraser(it)
                } ?: kotlin.run {
                    cacheBitmap[CACHE_KEY_ERASER]?.let {
                        startEnhance(it)
                    }
                }
            }
        } else if (isEnhance) {
            cacheBitmap[CACHE_KEY_ENHANCE]?.let {
                mImage.changeBitmap(it)
            } ?: kotlin.run {
                cacheBitmap[CACHE_KEY_SRC]?.let {
                    startEnhance(it)
                }
            }
        } else if (isEraser) {
            cacheBitmap[CACHE_KEY_ERASER]?.let {
                mImage.changeBitmap(it)
            } ?: kotlin.run {
                cacheBitmap[CACHE_KEY_SRC]?.let {
                    startEraser(it)
                }
            }
        } else {
            mImage.changeBitmap(cacheBitmap[CACHE_KEY_SRC])
        }
        invalidate()
    }

    private fun cancelEnhance() {
        disposable?.let {
            if (!it.isDisposed) it.dispose()
        }
    }

    /**
     * A live request makes this return at once, so a toggle during a running request is ignored
     * rather than queued. The progress total is fixed at 100.
     */
    private fun startEnhance(bitmap: Bitmap) {
        disposable?.let {
            if (!it.isDisposed) return
        }
        val listener = mEnhanceListener
        listener?.onStart(100)
        disposable = PPImageHelper.reqEnhanceBitmap(bitmap) {
            listener?.onProgress(it, 100)
        }.doOnSuccess { bm ->
            bm?.let {
                // The input's identity decides the cache slot: enhancing the wiped bitmap produces
                // the combined result.
                if (bitmap === cacheBitmap[CACHE_KEY_ERASER]) {
                    cacheBitmap[CACHE_KEY_ENHANCE_ERASER] = it
                } else {
                    cacheBitmap[CACHE_KEY_ENHANCE] = it
                }
                // The result is shown only if enhance is still on when it arrives; postInvalidate
                // is used so this can run on whatever thread delivers the result.
                if (isEnhance) {
                    mImage.changeBitmap(it)
                    postInvalidate()
                }
            }
            listener?.onEnd(true, isEnhance, isEraser)
            cancelEnhance()
        }.doOnError {
            // On failure the flag is turned off, so the next invalidateView does not show an
            // enhanced state that never arrived.
            isEnhance = false
            ToastUtil.showShort(context, "增强失败，请稍候再试！")
            it.printStackTrace()
            listener?.onEnd(false, isEnhance, isEraser)
            cancelEnhance()
        }.onErrorResumeNext(Single.never())
            .subscribe()
    }

    private fun startEraser(bitmap: Bitmap) {
        disposable?.let {
            if (!it.isDisposed) return
        }
        val listener = mEnhanceListener
        listener?.onStart(100)
        disposable = PPImageHelper.reqWipeStroke(bitmap) {
            listener?.onProgress(it, 100)
        }.doOnSuccess { bm ->
            bm?.let {
                // Wiping the enhanced bitmap produces the combined result; wiping anything else
                // fills the plain wipe slot.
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
            listener?.onEnd(true, isEnhance, isEraser)
            cancelEnhance()
        }.doOnError {
            isEraser = false
            ToastUtil.showShort(context, "擦除笔迹失败，请稍候再试！")
            it.printStackTrace()
            listener?.onEnd(false, isEnhance, isEraser)
            cancelEnhance()
        }.onErrorResumeNext(Single.never())
            .subscribe()
    }

    /**
     * Removes all boxes and sets the clip frame back to the whole image frame.
     */
    fun resetClipManual() {
        clearRecognize()
        mImage.setSrcClipFrame(mImage.mFrame)
    }

    /**
     * 重设为Clip手动模式
     */
    fun reset2ClipManual() {
        if (isHoming()) {
            PPLog.w(TAG, "reset2ClipManual: isHoming = true！")
            stopHoming()
        }
        // Scroll, the dragged rect and the image are reset, and the image is refit to the current
        // view size before the mode is switched without homing.
        scrollTo(0, 0)
        mClipManualRectF.setEmpty()
        mImage.reset2ClipManual()
        mImage.onWindowChanged(width.toFloat(), height.toFloat())

        setIMGMode(IMGMode.CLIP_MANUAL, false)
        invalidate()
    }

    fun resetDef(bitmap: Bitmap) = reset2Bitmap(bitmap)

    /**
     * 重设为初始状态
     */
    fun reset2Bitmap(bitmap: Bitmap) {
        // Resetting the size to -1 makes the size check in setImageBitmap see a change and request
        // layout, provided the image accepts the bitmap.
        imageBitmapWidth = -1
        imageBitmapHeight = -1
        scrollTo(0, 0)
        mImage.resetDef()
        setIMGMode(IMGMode.NONE, false)
        mClipManualRectF.setEmpty()
        setImageBitmap(bitmap)
    }


    /**
     * The default start and end are computed from the scroll offset at call time; any running
     * animation is stopped before the new one starts.
     */
    private fun onHoming(
        start: IMGHoming = mImage.getStartHoming(scrollX.toFloat(), scrollY.toFloat()),
        end: IMGHoming = mImage.getEndHoming(scrollX.toFloat(), scrollY.toFloat())
    ) {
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

    /**
     * 旋转图片
     */
    @JvmOverloads
    fun doRotate(angle: Int = 90) {
        // Rotation requests are dropped while homing runs, so a rotation cannot start from a
        // half-applied position.
        if (!isHoming()) {
            mImage.doRotate(angle)
            onHoming()
        }
    }

    /**
     * 顺时针旋转图片
     */
    fun doRotateCW() {
        doRotate(90)
    }

    /**
     * 逆时针旋转图片
     */
    fun doRotateCCW() {
        doRotate(-90)
    }

    /**
     * 重置
     */
    fun resetClip() {
        mImage.resetClip()
        onHoming()
    }

    /**
     * 执行裁剪
     */
    fun doClip(): Boolean {
        // Returns false and leaves the mode unchanged if the image is not steady; otherwise it
        // clips at the current scroll and returns to NONE.
        if (!mImage.isSteady) return false
        mImage.clip(scrollX.toFloat(), scrollY.toFloat())
        setIMGMode(mPreMode)
        return true
    }

    /**
     * 取消裁剪
     */
    fun cancelClip() {
        // Restores the clip backup kept by the image, then returns to NONE with homing.
        mImage.toBackupClip()
        setIMGMode(mPreMode)
    }

    /**
     * 设置涂鸦颜色
     */
    fun setPenColor(color: Int) {
        mPen.setColor(color)
    }

    fun isDoodleMode() = mImage.isDoodleMode()

    fun isDoodleNotEmpty() = mImage.isDoodleNotEmpty()

    /**
     * 当前涂鸦Path是否不为空
     */
    fun isCurDoodleNotEmpty() = mImage.isCurDoodleNotEmpty()

    /**
     * 撤销涂鸦Path
     */
    fun undoCurDoodle() {
        mImage.undoCurDoodle()
        invalidate()
    }

    /**
     * 取消当前涂鸦
     */
    fun cancelCurDoodle() {
        mImage.cancelCurDoodle()
        invalidate()
    }

    /**
     * 确定当前涂鸦操作
     */
    fun saveCurDoodle() {
        mImage.saveCurDoodle()
        invalidate()
    }

    /**
     * 撤销涂鸦Path
     */
    fun undoDoodle() {
        mImage.undoDoodle()
        invalidate()
    }

    /**
     * Paints the image, the shade, the dragged box, the saved doodles and the live stroke, then
     * the clip overlay.
     */
    override fun onDraw(canvas: Canvas) {
        onDrawImages(canvas)
    }

    /**
     * 绘制图片 及 绘制涂鸦轨迹
     */
    private fun onDrawImages(canvas: Canvas, drawClipManual: Boolean = true) {
        Log.d(TAG, "phoenix onDrawImages: drawClipManual=$drawClipManual")
        canvas.save()
        //绘制图片
        mImage.onDrawImage(canvas, drawClipManual)

        //遮罩图层
        if (drawClipManual) {
            mImage.onDrawShade(canvas)
        }

        //新增框选区域
        if (!mClipManualRectF.isEmpty) {
            //描边
            canvas.drawRect(mClipManualRectF, mClipManualPaint)
            //背景
            canvas.drawRect(mClipManualRectF, existRectFBgPaint)
        }

        //绘制涂鸦轨迹
        val mode = getIMGMode()
        mImage.onDrawDoodles(canvas)

        //绘制涂鸦Path
        if (mode == IMGMode.DOODLE && !mPen.isEmpty()) {
            mDoodlePaint.color = mPen.getColor()
            // Scaling the width by the image scale keeps the live stroke matched to the zoom
            // level.
            mDoodlePaint.strokeWidth = IMGPath.BASE_DOODLE_WIDTH * mImage.scale
            canvas.save()
            //根据裁剪框旋转度，旋转画布
            val clipFrame = mImage.mClipFrame
            // The canvas is turned back by the clip rotation, and translating by the scroll offset
            // cancels the view's own scroll. That way the raw touch coordinates stored in the pen
            // land under the finger.
            canvas.rotate(-mImage.getRotate(), clipFrame.centerX(), clipFrame.centerY())
            canvas.translate(scrollX.toFloat(), scrollY.toFloat())
            canvas.drawPath(mPen.getPath(), mDoodlePaint)
            canvas.restore()
        }

        canvas.restore()

        //绘制裁剪模式下的图片
        if (mImage.isClipMode() || drawClipManual && mImage.isClipManual()) {
            canvas.save()
            canvas.translate(scrollX.toFloat(), scrollY.toFloat())
            mImage.onDrawClip(canvas)
            canvas.restore()
        }

    }

    /**
     * Renders the given view-space frame at bitmap resolution. The frame is rotated to its
     * axis-aligned bounds, then shrunk by 1/scale about its top-left, so a 400×300 frame at scale
     * 0.5 and rotation 0 gives an 800×600 bitmap. The canvas applies the same translate and scale,
     * so view coordinates draw into bitmap pixels. drawClipManual=false leaves out the shade and
     * manual overlay.
     */
    private fun saveBitmapInternal(frame: RectF): Bitmap {
        // The current manual edit is committed and the dragged rect cleared so neither is left
        // half-drawn in the output.
        mImage.updateCurClipManual()
        mClipManualRectF.setEmpty()

        val scale = 1F / mImage.scale
        val cFrame = RectF(frame)
        val matrix = Matrix()
        matrix.setRotate(mImage.getRotate(), cFrame.centerX(), cFrame.centerY())
        matrix.mapRect(cFrame)

        matrix.setScale(scale, scale, cFrame.left, cFrame.top)
        matrix.mapRect(cFrame)

        val bitmap = Bitmap.createBitmap(cFrame.width().roundToInt(), cFrame.height().roundToInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.translate(-cFrame.left, -cFrame.top)
        canvas.scale(scale, scale, cFrame.left, cFrame.top)
        PPLog.d(TAG, cFrame.toString())
        onDrawImages(canvas, false)
        return bitmap
    }

    fun saveClipManualBitmap(): Bitmap {
        // Saves the whole image frame, including any boxes drawn onto it.
        return saveBitmapInternal(mImage.mFrame)
    }

    /**
     * 保存图片
     */
    fun saveBitmap(): Bitmap {
        // Saves only the area inside the clip frame.
        return saveBitmapInternal(mImage.mClipFrame)
    }

    /**
     * Returns the clip area's position relative to the image frame, in bitmap pixels, without
     * drawing anything. After scaling about the clip's left edge, left equals (clip.left −
     * frame.left) / scale: clip left 150, frame left 50 and scale 0.5 give 200. Right and bottom
     * add the rounded clip size, taken from the canvas width and height.
     */
    fun saveBmpData(): RectF {
        //缩放系数
        val scale = 1F / mImage.scale
        //图片实际区域
        val bRect = RectF(mImage.mClipFrame)
        //移动框实际区域
        val frameRect = RectF(mImage.mFrame)
        //图片旋转偏移量
        val matrix = Matrix()
        matrix.setRotate(mImage.getRotate(), bRect.centerX(), bRect.centerY())
        matrix.mapRect(bRect)
        matrix.mapRect(frameRect)

        //图片裁剪偏移量和大小
        matrix.setScale(scale, scale, bRect.left, bRect.top)
        matrix.mapRect(bRect)
        matrix.mapRect(frameRect)

        val bitmap = Bitmap.createBitmap(bRect.width().roundToInt(), bRect.height().roundToInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.translate(-bRect.left, -bRect.top)
        canvas.scale(scale, scale, bRect.left, bRect.top)
        //返回保存区域相对移动框的矩形（左、上偏移量及右、下边界）
        val left = bRect.left - frameRect.left
        val top = bRect.top - frameRect.top
        val right = (left + canvas.width)
        val bottom = (top + canvas.height)
        return RectF(left, top, right, bottom)
    }

    /**
     * With AT_MOST on both axes and a known bitmap size, the view takes the bitmap size capped by
     * the available space, plus padding. A 2000×1500 bitmap with 1080×1920 available measures 1080
     * by 1500 before padding.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        if (widthMode == MeasureSpec.AT_MOST
            && heightMode == MeasureSpec.AT_MOST
            && imageBitmapWidth > 0
            && imageBitmapHeight > 0
        ) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = MeasureSpec.getSize(heightMeasureSpec)
            setMeasuredDimension(
                min(imageBitmapWidth, width) + paddingLeft + paddingRight,
                min(imageBitmapHeight, height) + paddingTop + paddingBottom
            )
            return
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The image is refit on the first layout and whenever the view's bounds change.
        if (!mImage.isInitialHoming || changed) {
            // IMGImage未初始化完成，或者布局有变化时，调用onWindowChanged()方法
            Log.d(TAG, "phoenix0000 onLayout: IMGImage未初始化完成，或者布局有变化时，调用onWindowChanged()方法")
            mImage.onWindowChanged((right - left).toFloat(), (bottom - top).toFloat())
        }
    }

    /**
     * Only ACTION_DOWN is checked, so children lose the gesture only when homing is cancelled or
     * the crop frame is being edited.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (ev.actionMasked == MotionEvent.ACTION_DOWN)
            onInterceptTouch(ev) || super.onInterceptTouchEvent(ev)
        else
            super.onInterceptTouchEvent(ev)
    }

    fun onInterceptTouch(event: MotionEvent): Boolean {
        if (isHoming()) {
            stopHoming()
            return true
        }

        if (mImage.isClipMode()) return true

        return false
    }

    /**
     * Every touch-down cancels the pending steady check, and every lift reschedules it 1200 ms
     * later, so run() fires only after the user pauses.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                removeCallbacks(this)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                postDelayed(this, 1200L)
            }
        }
        return onTouch(event)
    }

    /**
     * Long-press state for manual selection; touchDown* hold where and when the finger went down.
     */
    private var longPressRunnable: Runnable? = null
    private var touchDownTime = 0L
    private var touchDownX = 0f
    private var touchDownY = 0f
    private var isLongPressing = false

    // 手动框选的起点与上一次触摸点，-1 表示未设置
    private var mSx = -1f
    private var mSy = -1f
    private var mEx = -1f
    private var mEy = -1f

    /**
     * Always consumes the event and redraws, so no panning or scaling happens in clip-manual mode.
     */
    private fun onClipManualTouchEvent(event: MotionEvent): Boolean {
        Log.d(TAG, "phoenix onClipManualTouchEvent: 手动框选触摸事件 event.actionMasked=${event.actionMasked} event.pointerCount=${event.pointerCount}")
        val x = event.x
        val y = event.y

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                onClipManualTouchDown(x, y)
            }

            MotionEvent.ACTION_MOVE -> {
                onClipManualTouchMove(x, y)
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // 确保在任何取消事件中都更新移动框
                onClipManualTouchMove(x, y)
                onClipManualTouchUp(x, y)
            }

        }

        invalidate()
        return true
    }

    // 手动框选模式下的移动事件处理
    private fun onClipManualTouchMove(x: Float, y: Float) {
        // 仅在未长按时检测移动
        if (!isLongPressing && hasMovedBeyondThreshold(x, y)) {
            removeLongPressCallback()
        }

        // A non-null anchor means the image is editing a box: it receives the delta since the last
        // point. The first move after a reset sees -1, which gives a delta of 0. If the last x was
        // 100 and now it is 112, dx is 12.
        if (mImage.mAnchor != null) {
            Log.d(TAG, "phoenix onClipManualTouchEvent: 对框选区域进行编辑")
            val dx = x - if (mEx == -1f) x else mEx
            val dy = y - if (mEy == -1f) y else mEy
            mImage.onClipManualTouchMove(dx, dy)
        }
        // 仅在手动框选模式下中更新手动框选矩形
        else if (mImage.isRecognizeManual) {
            Log.d(TAG, "phoenix onClipManualTouchEvent: 新增手动框选区域")
            updateClipManualRectF(x, y)
        }

        // Storing the last point makes the next move report only its own step.
        mEx = x
        mEy = y
    }

    private fun onClipManualTouchDown(x: Float, y: Float) {
        // The start and last points both begin at the touch-down position.
        mSx = x
        mSy = y
        mEx = x
        mEy = y

        // 记录触摸信息
        touchDownTime = System.currentTimeMillis()
        touchDownX = x
        touchDownY = y
        isLongPressing = false

        // 移除之前的长按检测
        removeLongPressCallback()

        val isInsideClipArea = checkIfInsideClipArea(x, y)

        // 在已有框选区域内按下时，延迟判断是否为长按；否则直接交给图像处理
        if (mImage.mCurClipManual == null && isInsideClipArea) {
            // The runnable runs after LONG_PRESS_TIME_THRESHOLD (200 ms) unless a move past the
            // slop or a lift removes it first. It re-checks the elapsed time and the flag so it
            // acts at most once.
            longPressRunnable = Runnable {
                // 当长按已经被处理过，直接返回
                if (isLongPressing) return@Runnable

                // 检查按下时长是否达到长按阈值
                if (System.currentTimeMillis() - touchDownTime >= LONG_PRESS_TIME_THRESHOLD) {
                    isLongPressing = true
                    handleLongPress(touchDownX, touchDownY)
                }
            }

            // 使用短延迟检测长按
            postDelayed(longPressRunnable!!, LONG_PRESS_TIME_THRESHOLD)
        } else {
            mImage.onClipManualTouchDown(x, y)
        }
    }

    // 处理长按事件
    private fun handleLongPress(x: Float, y: Float) {
        Log.d(TAG, "phoenix handleLongPress: 长按触发，进入编辑模式 x=${x}, y=${y}")
        mImage.onClipManualTouchDown(x, y)
        postInvalidate()
    }

    // 判断触摸点是否在任何矩形区域内
    private fun checkIfInsideClipArea(x: Float, y: Float): Boolean {
        // In manual-selection mode only boxes the user added (isNewAdd) can be long-pressed;
        // otherwise every box counts.
        if (mImage.getExistClipList().isEmpty()) return false

        val recognizeList = if (mImage.isRecognizeManual) {
            mImage.getExistClipList().filter { it.isNewAdd }
        } else {
            mImage.getExistClipList()
        }

        return recognizeList.any {
            it.handPoints.contains(x, y)
        }
    }

    // 更新手动框选区域
    private fun updateClipManualRectF(x: Float, y: Float) {
        // The start can be any corner: min and max order the edges, and each edge is clamped to
        // the image frame. Start (300,200), finger at (100,400) and frame (50,50,500,350) give
        // (100,200,300,350).
        val frame = mImage.mFrame
        mClipManualRectF.set(
            max(min(mSx, x), frame.left),
            max(min(mSy, y), frame.top),
            min(max(mSx, x), frame.right),
            min(max(mSy, y), frame.bottom)
        )
    }

    /**
     * The image handles the lift while a box is being edited or after a long press. Otherwise, or
     * when the image returns false, the dragged rect is finalised and, in manual-selection mode,
     * added if it is at least the minimum clip size.
     */
    private fun onClipManualTouchUp(x: Float, y: Float) {
        removeLongPressCallback()

        val isTouchUp: Boolean = when {
            // 正在编辑某个框选区域时交给图像处理
            mImage.mCurClipManual != null -> {
                mImage.onClipManualTouchUp(mSx, mSy, x, y)
            }

            // 长按释放
            isLongPressing -> {
                mImage.onClipManualTouchUp(mSx, mSy, x, y)
            }

            else -> false
        }

        Log.d(TAG, "phoenix onClipManualTouchUp: onClipManualTouchUp=$isTouchUp x=$x y=$y")
        if (!isTouchUp) {
            // 更新手动框选矩形为最终位置
            updateClipManualRectF(x, y)

            // 只在框选模式下创建新矩形
            if (mImage.isRecognizeManual) {
                val width = mClipManualRectF.width()
                val height = mClipManualRectF.height()
                Log.d(TAG, "phoenix onClipManualTouchUp: width=$width height=$height")

                if (width >= IMGClip4.CLIP_FRAME_WIDTH_MIN && height >= IMGClip4.CLIP_FRAME_HEIGHT_MIN) {
                    Log.d(TAG, "phoenix onClipManualTouchUp: 添加新的手动框选区域")
                    // The bean takes its own copies of this rect, so clearing it just below does
                    // not affect the added box.
                    addClipManualItem(mClipManualRectF)
                } else {
                    toast("框选区域过小，请重新框选")
                }
            }
        }

        // 清除临时状态
        mClipManualRectF.setEmpty()

        // 重置起始和结束点
        mSx = -1f
        mSy = -1f
        mEx = -1f
        mEy = -1f
    }

    private fun hasMovedBeyondThreshold(x: Float, y: Float): Boolean {
        // The slop is in raw pixels and is not scaled by screen density.
        val touchSlop = 10  // 移动阈值，可以根据需求调整
        return abs(x - touchDownX) > touchSlop || abs(y - touchDownY) > touchSlop
    }

    /**
     * Clears the reference too, so a later removal does nothing.
     */
    private fun removeLongPressCallback() {
        longPressRunnable?.let {
            removeCallbacks(it)
            longPressRunnable = null
        }
    }

    /**
     * Returns false while homing runs. In clip-manual mode all handling is left to the selection
     * code. Otherwise the scale detector always sees the event first. In drawing modes, one finger
     * draws and a second finger ends the stroke and pans. In NONE or clip mode the gesture pans,
     * and a lift also tells the image about a tap outside the edit area.
     */
    private fun onTouch(event: MotionEvent): Boolean {
        if (isHoming()) return false

        if (mImage.isClipManual()) {
            return onClipManualTouchEvent(event)
        }

        mPointerCount = event.pointerCount
        val scaleHandled = mSGDetector.onTouchEvent(event)
        val touchHandled: Boolean

        if (getIMGMode() != IMGMode.NONE && !mImage.isClipMode()) {
            touchHandled = if (mPointerCount > 1) {
                onPathDone()
                onTouchNONE(event)
            } else {
                onTouchPath(event)
            }
        } else {
            //如果是点击的空白区域，使之取消选中
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                mImage.onOutSideEditAreaClick(event.x, event.y)
            }
            touchHandled = onTouchNONE(event)
        }


        // Both results are already computed, so this only combines them; either one counts as
        // handled.
        val handled = scaleHandled or touchHandled
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // 常规的触摸按下逻辑
                mImage.onTouchDown(event.x, event.y)
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // 常规的触摸抬起逻辑
                mImage.onTouchUp()
                // Every lift starts homing, so the image animates back into bounds after any pan,
                // pinch or stroke.
                onHoming()
            }
        }

        return handled
    }

    private fun onTouchNONE(event: MotionEvent): Boolean {
        return mGDetector.onTouchEvent(event)
    }

    private fun onTouchPath(event: MotionEvent): Boolean {
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> onPathBegin(event)
            MotionEvent.ACTION_MOVE -> onPathMove(event)
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                // Only the pointer that began the stroke may finish it; && skips onPathDone for
                // any other pointer.
                mPen.isIdentity(event.getPointerId(0)) && onPathDone()
            }

            else -> false
        }
    }

    private fun onPathBegin(event: MotionEvent): Boolean {
        // reset clears the owner, so the owner is set again right after to claim the stroke for
        // this pointer.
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
     * An empty pen returns false. Otherwise the path is handed to the image with the scroll
     * offset, the pen is cleared, and the listener is told.
     */
    private fun onPathDone(): Boolean {
        if (mPen.isEmpty()) return false
        mImage.addPath(mPen.toPath(), scrollX.toFloat(), scrollY.toFloat())
        mPen.reset()
        doodlePathListener?.invoke()
        invalidate()
        return true
    }


    /**
     * Skipped in clip-manual mode; while homing is running it retries every 500 ms until onSteady
     * succeeds.
     */
    override fun run() {
        if (mImage.isClipManual()) return
        if (!onSteady()) postDelayed(this, 500L)
    }

    fun onSteady(): Boolean {
        if (!isHoming()) {
            // The image settles at the current scroll, and homing then animates to the settled
            // state.
            mImage.onSteady(scrollX.toFloat(), scrollY.toFloat())
            onHoming()
            return true
        }
        return false
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops the pending steady check, the listener, any running request and the cached
        // bitmaps.
        removeCallbacks(this)
        mEnhanceListener = null
        clearDisposable()
        clearCache()
    }

    private fun clearCache() {
        cacheBitmap.clear()
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // Scaling is ignored with a single finger. A step that would reach maxScale is swallowed
        // but still returns true; returning true makes the detector take a new baseline for its
        // scale factor. The focus point plus scroll gives the pivot in content coordinates.
        if (mPointerCount > 1) {
            val scale = mImage.scale * detector.scaleFactor
            if (scale >= mImage.maxScale) return true
            mImage.setScale(scale, scrollX + detector.focusX, scrollY + detector.focusY)
            invalidate()
            return true
        }
        return false
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        if (mPointerCount > 1) {
            // The image is told a pinch began only when two or more fingers are down.
            mImage.onScaleBegin()
            return true
        }
        return false
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        mImage.onScaleEnd()
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The image receives the progress fraction before the interpolated IMGHoming is applied to
        // scale, rotation and scroll.
        val progress = animation.animatedFraction
        mImage.onHoming(progress)
        toApplyHoming(animation.animatedValue as IMGHoming)
    }

    override fun onAnimationStart(animation: Animator) {
        // The image is told whether this homing animation includes a rotation.
        mImage.onHomingStart(mHomingAnimator.isRotate())
    }

    override fun onAnimationEnd(animation: Animator) {
        // When the image reports that a clip is needed at the end of homing, the clip is applied
        // at once without a further animation.
        if (mImage.onHomingEnd(scrollX.toFloat(), scrollY.toFloat(), mHomingAnimator.isRotate())) {
            val homing = mImage.clip(scrollX.toFloat(), scrollY.toFloat())
            toApplyHoming(homing)
        }
    }

    override fun onAnimationCancel(animation: Animator) {
        // The image is told the animation was cancelled, and whether it included a rotation.
        mImage.onHomingCancel(mHomingAnimator.isRotate())
    }

    override fun onAnimationRepeat(animation: Animator) {

    }

    private fun toApplyHoming(homing: IMGHoming) {
        val s = homing.scale
        val r = homing.rotate
        val x = homing.x
        val y = homing.y

        // A NaN or infinite value would corrupt the view; such a frame is logged and skipped,
        // leaving scale, rotation and scroll as they were.
        if (s.isInfinite() || s.isNaN() || r.isInfinite() || r.isNaN() ||
            x.isInfinite() || x.isNaN() || y.isInfinite() || y.isNaN()
        ) {
            PPLog.e(TAG, "toApplyHoming() ERROR！$homing")
            return
        }

        mImage.scale = s
        mImage.setRotate(r)
        // scrollTo redraws on its own, so an explicit invalidate is needed only when the scroll
        // did not change.
        if (!onScrollTo(x.roundToInt(), y.roundToInt())) invalidate()
    }

    private fun onScrollTo(sx: Int, sy: Int): Boolean {
        if (scrollX != sx || scrollY != sy) {
            scrollTo(sx, sy)
            return true
        }
        return false
    }

    /**
     * GestureDetector reports distance as previous minus current, so dragging right by 20 gives dx
     * = -20: scrollX drops by 20 and the content follows the finger. The image gets the negated
     * values and may return homing; a non-test homing is applied instead of the raw scroll.
     */
    private fun onScroll(dx: Float, dy: Float): Boolean {
        val homing = mImage.onScroll(scrollX.toFloat(), scrollY.toFloat(), -dx, -dy)
        if (homing != null) {
            if (!homing.isTest()) toApplyHoming(homing)
            return true
        }
        return onScrollTo(scrollX + dx.roundToInt(), scrollY + dy.roundToInt())
    }

    /**
     * Switching modes resets the image's box list and clears the dragged rect and touch points, so
     * no half-finished box carries over.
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

    private inner class MoveAdapter : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true on down lets the detector keep delivering scroll events for this gesture.
         */
        override fun onDown(e: MotionEvent) = true

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float) = onScroll(distanceX, distanceY)

        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float) = super.onFling(e1, e2, velocityX, velocityY)
    }

    /**
     * A reusable path that records which pointer owns the stroke; Integer.MIN_VALUE means no owner
     * yet. toPath hands over a copy, so later resets do not change strokes already stored in the
     * image.
     */
    private class Pen : IMGPath() {
        private var identity = Integer.MIN_VALUE
        internal fun reset() {
            path.reset()
            identity = Integer.MIN_VALUE
        }

        internal fun reset(x: Float, y: Float) {
            path.reset()
            path.moveTo(x, y)
            identity = Integer.MIN_VALUE
        }

        internal fun setIdentity(identity: Int) {
            this.identity = identity
        }

        internal fun isIdentity(identity: Int) = (this.identity == identity)

        internal fun lineTo(x: Float, y: Float) {
            path.lineTo(x, y)
        }

        internal fun isEmpty() = path.isEmpty

        internal fun toPath() = IMGPath(Path(path), getMode(), getColor(), getWidth())
    }

    companion object {
        private const val CACHE_KEY_SRC = "cache_key_src"
        private const val CACHE_KEY_ENHANCE = "cache_key_enhance"
        private const val CACHE_KEY_ERASER = "cache_key_eraser"
        private const val CACHE_KEY_ENHANCE_ERASER = "cache_key_enhance_eraser"
        /**
         * Long-press delay in milliseconds for manual selection boxes.
         */
        private const val LONG_PRESS_TIME_THRESHOLD = 200L
        internal val TAG: String = IMGView4::class.java.simpleName
        /**
         * Offset for copied boxes, converted from 10dp to pixels once when the class loads.
         */
        internal val COPY_AREA_MARGIN_SIZE = DensityUtil.dp2px(10f).toFloat()
    }
}
