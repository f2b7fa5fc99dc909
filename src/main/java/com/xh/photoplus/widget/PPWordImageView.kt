/*
 * Draws an image button's contentDescription as a white, shadowed 12 sp caption centred over its
 * image, for both an image view and an image button. Each subclass lets the base class draw the
 * image first in onDraw and then calls the shared drawWord extension, so the text lands on top.
 * With no contentDescription, only the image is drawn.
 */
package com.xh.photoplus.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView

/**
 * 图标按钮：图标上写出按钮的文字（contentDescription），文字随按钮显示、隐藏和点击
 */
class PPWordImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawWord(canvas)
    }
}

/** 同 [PPWordImageView]，用于按 ImageButton 查找的按钮 */
class PPWordImageButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatImageButton(context, attrs) {

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawWord(canvas)
    }
}

private fun ImageView.drawWord(canvas: Canvas) {
    val word = contentDescription?.toString() ?: return
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
        setShadowLayer(3f, 0f, 0f, Color.BLACK)
    }
    // The baseline puts the text's vertical middle at half the height. Ascent is negative, so for
    // a 100 px view with ascent -11 and descent 3 the baseline is (100 + 11 - 3) / 2 = 54, and the
    // text's middle is 54 + (-11 + 3) / 2 = 50.
    canvas.drawText(word, width / 2f, (height - paint.ascent() - paint.descent()) / 2f, paint)
}
