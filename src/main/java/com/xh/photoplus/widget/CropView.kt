/*
 * Shows a bitmap fitted to the view and lets the user drag four corner handles, kept in bitmap
 * pixel coordinates, to outline a quadrilateral. onDraw and onTouchEvent convert between pixel and
 * view coordinates through imageMatrix, so the corners stay on the same pixels whatever scale the
 * image is shown at. crop() stretches the outlined shape into an upright rectangle with a
 * perspective mapping. It then turns the result by the rotation set through rotate().
 * setImageToCrop must be called first; until then the view behaves as a plain image view.
 */
package com.xh.photoplus.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 四角自由裁剪：拖动四个角选出区域，[crop] 把该四边形拉正成矩形，并按 [rotate] 转过的角度转正
 */
class CropView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Null means no crop image, which turns off outline drawing and corner dragging.
     */
    private var cropBitmap: Bitmap? = null

    /** 四个角（原图像素）：左上、右上、右下、左下 */
    private val corners = Array(4) { PointF() }
    /**
     * Index into corners of the handle being dragged, or -1 when none.
     */
    private var dragIndex = -1
    /**
     * Hit radius of 24dp around each corner; the drawn dots use half of it.
     */
    private val touchRadius = 24 * resources.displayMetrics.density

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
    }
    private val cornerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#3684F7") }

    init {
        // FIT_CENTER gives imageMatrix a pure scale and offset, which toView and the inverse
        // mapping in onTouchEvent depend on.
        scaleType = ScaleType.FIT_CENTER
    }

    /**
     * 显示图片，裁剪框为整张图
     */
    fun setImageToCrop(bitmap: Bitmap) {
        cropBitmap = bitmap
        val w = bitmap.width.toFloat()
        val h = bitmap.height.toFloat()
        corners[0].set(0f, 0f)
        corners[1].set(w, 0f)
        corners[2].set(w, h)
        corners[3].set(0f, h)
        setImageBitmap(bitmap)
    }

    override fun setImageBitmap(bm: Bitmap?) {
        // Only a null bitmap clears cropBitmap; setImageToCrop sets it before calling here, so its
        // own image is kept.
        if (bm == null) cropBitmap = null
        super.setImageBitmap(bm)
    }

    /**
     * 逆时针转 90°，并缩放到原来的范围内
     */
    fun rotate() {
        // Steps through 0, -90, -180, -270 and back to -0, which compares equal to 0.
        rotation = (rotation - 90f) % 360f
        // At ±90 or ±270 the view is shown sideways and is shrunk by short side over long side,
        // e.g. 1080x1920 gives 0.5625.
        val s = if (rotation % 180f == 0f || width == 0 || height == 0) 1f
        else min(width, height).toFloat() / max(width, height)
        scaleX = s
        scaleY = s
    }

    /**
     * 裁出四边形区域（拉正），按视图的旋转角度转正；没有图片或区域为空时为 null
     */
    fun crop(): Bitmap? {
        val src = cropBitmap ?: return null
        val (tl, tr, br, bl) = corners
        // Width averages the top and bottom edge lengths; e.g. edges of 100 and 80 give 90.
        val w = ((dist(tl, tr) + dist(bl, br)) / 2).roundToInt()
        val h = ((dist(tl, bl) + dist(tr, br)) / 2).roundToInt()
        if (w < 1 || h < 1) return null
        val matrix = Matrix()
        val from = floatArrayOf(tl.x, tl.y, tr.x, tr.y, br.x, br.y, bl.x, bl.y)
        val to = floatArrayOf(0f, 0f, w.toFloat(), 0f, w.toFloat(), h.toFloat(), 0f, h.toFloat())
        // Maps the four picked corners onto the output rectangle's corners; false means no mapping
        // could be built, e.g. for collapsed points.
        if (!matrix.setPolyToPoly(from, 0, to, 0, 4)) return null
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // The filter flag smooths pixels stretched by the perspective mapping.
        Canvas(out).drawBitmap(src, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        if (rotation % 360f == 0f) return out
        // postRotate uses the view's angle in the same direction, so the result is oriented as it
        // was displayed.
        return Bitmap.createBitmap(out, 0, 0, w, h, Matrix().apply { postRotate(rotation) }, true)
    }

    private fun dist(a: PointF, b: PointF) = hypot(a.x - b.x, a.y - b.y)

    /** 原图像素 → 视图坐标 */
    private fun toView(p: PointF): FloatArray = floatArrayOf(p.x, p.y).also { imageMatrix.mapPoints(it) }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (cropBitmap == null) return
        // Corners are mapped again on each draw, so the outline follows any layout or scale
        // change.
        val pts = corners.map { toView(it) }
        val path = Path().apply {
            moveTo(pts[0][0], pts[0][1])
            for (i in 1..3) lineTo(pts[i][0], pts[i][1])
            close()
        }
        canvas.drawPath(path, linePaint)
        pts.forEach { canvas.drawCircle(it[0], it[1], touchRadius / 2, cornerPaint) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val bitmap = cropBitmap ?: return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Picks the nearest corner and keeps it only within touchRadius; returning false
                // for a miss stops this gesture's later events from reaching here.
                dragIndex = corners.indices.minByOrNull {
                    val p = toView(corners[it])
                    hypot(p[0] - event.x, p[1] - event.y)
                }?.takeIf {
                    val p = toView(corners[it])
                    hypot(p[0] - event.x, p[1] - event.y) <= touchRadius
                } ?: -1
                return dragIndex >= 0
            }
            MotionEvent.ACTION_MOVE -> if (dragIndex >= 0) {
                val p = floatArrayOf(event.x, event.y)
                // The inverse imageMatrix maps the finger back to bitmap pixels, then the corner
                // is clamped inside the bitmap.
                Matrix().also { imageMatrix.invert(it) }.mapPoints(p)
                corners[dragIndex].set(
                    p[0].coerceIn(0f, bitmap.width.toFloat()),
                    p[1].coerceIn(0f, bitmap.height.toFloat())
                )
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Up or cancel ends the drag and reports whether a corner was being dragged.
                val dragged = dragIndex >= 0
                dragIndex = -1
                return dragged
            }
        }
        return super.onTouchEvent(event)
    }
}
