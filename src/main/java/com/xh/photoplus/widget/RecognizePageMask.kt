/*
 * Draws one recognized area onto a caller's canvas and turns touches on it into actions. The area
 * is a tinted rectangle from recognizeSelect.points, tinted blue when selected. Two 32dp controls
 * are centred on it: an edit icon, and either a plus icon or the area's number in a circle. draw
 * also records where both controls landed in editArea and addArea, and checkOnClick hit-tests
 * against those rects. draw must therefore run before touches are checked; until then both rects
 * are empty and nothing matches. The add control toggles selectState on the shared bean before the
 * listener is told.
 */
package com.xh.photoplus.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import com.xh.photoplus.R
import com.xh.photoplus.bean.PPRecognizeSelectBean
import com.xh.photoplus.log.PPLog
import com.xh.xhcore.common.util.DensityUtil

class RecognizePageMask(var context: Context, var recognizeSelect: PPRecognizeSelectBean) {
    companion object {
        val TAG = "RecognizePageView"
        const val UNSELECT = 0
        const val SELECT = 1
        const val DELETE = 2
        const val UN_CONFIRM = 3
    }

    /**
     * Receives the bean plus true for an edit tap or false for an add tap.
     */
    var onMaskClickListener : (( PPRecognizeSelectBean,Boolean) ->Unit)? = null

    var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var textPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var editDrawable = context.resources.getDrawable(
            R.drawable.pp_ic_edit_round)
    var addDrawable = context.resources.getDrawable(R.drawable.pp_ic_add)
    var editArea = Rect()
    var addArea = Rect()

    val drawableSize = DensityUtil.dp2px(32f)

    init {
        paint.color = getColor(R.color.black_opaque_20)
        paint.style = Paint.Style.FILL

        textPaint.color = getColor(R.color.white)
        textPaint.style = Paint.Style.FILL
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.textSize = DensityUtil.dp2px(20f).toFloat()
    }

    fun draw(canvas: Canvas) {
        canvas.save()
        paint.color = getBgColor()

        val points = recognizeSelect.points
        canvas.drawRect(points, paint)

        // The edit and add buttons sit side by side, centred on the area
        val newBtnLeftPosition = (points.right + points.left) / 2 - drawableSize *1.5f
        val newBtnTopPosition = (points.bottom + points.top) / 2 - drawableSize *0.5f

        canvas.translate(newBtnLeftPosition, newBtnTopPosition)
        val drawableBounds = Rect(0, 0, drawableSize, drawableSize)
        editDrawable.bounds = drawableBounds
        editDrawable.draw(canvas)

        // The hit rect uses untranslated coordinates, the same space as points.
        editArea.left = newBtnLeftPosition.toInt()
        editArea.top = newBtnTopPosition.toInt()
        editArea.right = editArea.left + drawableSize
        editArea.bottom = editArea.top + drawableSize

        // A shift of two icon widths leaves one icon's width of gap between the controls.
        canvas.translate(drawableSize * 2f, 0f)

        // A number of 0 means none is assigned yet, so the plus icon appears instead of a numbered
        // circle.
        if (recognizeSelect.number == 0) {
            addDrawable.bounds = Rect(0, 0, drawableSize, drawableSize)
            addDrawable.draw(canvas)
        } else {
            val oval = RectF(drawableBounds)
            paint.color = getColor(R.color.color_333684f7)
            canvas.drawOval(oval, paint)
            // Bounds start at 0, so half the right edge is the circle's horizontal centre.
            val x = drawableBounds.right / 2
            val fontMetrics = textPaint.fontMetrics

            // Baseline that centres the text vertically in the circle
            val textY = (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent +
                    drawableBounds.bottom / 2

            canvas.drawText(
                recognizeSelect.number.toString(), x.toFloat(), textY, textPaint
            )
        }

        // This mirrors the two-icon translate applied to the canvas above.
        addArea.left = (editArea.left +drawableSize * 2f).toInt()
        addArea.top = newBtnTopPosition.toInt()
        addArea.right = addArea.left + drawableSize
        addArea.bottom = addArea.top + drawableSize

        // Restoring undoes both translates so later drawing on the caller's canvas is unaffected.
        canvas.restore()
    }

    fun getBgColor(): Int {
        // Only SELECT gets the blue tint; UNSELECT, DELETE and UN_CONFIRM all use the dark tint.
        return if (recognizeSelect.selectState == SELECT) getColor(R.color.color_333684f7) else getColor(
            R.color.black_opaque_20
        )
    }

    private fun getColor(color: Int): Int {
        return context.resources.getColor(color)
    }

    fun checkOnClick(e: MotionEvent): Boolean {
        // The bounds are strict, so a touch exactly on an edge misses. Edit is tested first, and
        // true tells the caller the touch was handled.
        if (editArea.left < e.getX() && e.getX() < editArea.right && editArea.top < e.getY() && e.getY() < editArea.bottom) {
            PPLog.d(TAG, "editBounds:$editArea")
            onMaskClickListener?.invoke(recognizeSelect,true)
            return true
        } else if (addArea.left < e.getX() && e.getX() < addArea.right && addArea.top < e.getY() && e.getY() < addArea.bottom) {
            // Only SELECT and UNSELECT toggle; other states stay as they are, but the listener is
            // still called.
            if (recognizeSelect.selectState == SELECT) {
                recognizeSelect.selectState = UNSELECT
            } else if (recognizeSelect.selectState == UNSELECT) {
                recognizeSelect.selectState = SELECT
            }
            PPLog.d(TAG, "addBounds:$addArea")
            onMaskClickListener?.invoke(recognizeSelect,false)
            return true
        }
        return false
    }
}
