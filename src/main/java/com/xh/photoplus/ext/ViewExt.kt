/*
 * Kotlin extensions for Android views: click and double-click handling, ripple setup, short toasts
 * through the application context, visibility toggles that write only on change, and image and
 * tint helpers. doubleClick replaces the view's touch listener, and the tint helpers skip resource
 * ids of zero or less.
 */
package com.xh.photoplus.ext

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.databinding.BindingAdapter

import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.R
import com.xh.photoplus.helper.OnClickHelper
import com.xh.photoplus.util.RippleUtil

/**
 * clickListener
 */
fun View.onClick(block: (View) -> Unit) {
    OnClickHelper.setOnClickListener(this) {
        block.invoke(it)
    }
}


@BindingAdapter("rippleColor")
fun View.setRippleColor(
    @ColorRes colorId: Int? = 0
) {
    RippleUtil.convertToRippleDrawable(
        this, if ((colorId ?: 0) > 0) {
            colorId!!
        } else {
            R.color.ripple_color_white
        }
    )
}

/**
 * 弹吐司
 */
fun String.toast() {
    Toast.makeText(PhotoPlus.application(), this, Toast.LENGTH_SHORT).show()
}

/**
 * 保证双击和单机事件都有响应
 */
fun View.doubleClick(block: (View) -> Unit) {
    this.isClickable = true
    this.setOnTouchListener(object : View.OnTouchListener {
        val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                block.invoke(this@doubleClick)
                return true
            }

            // Runs only after the double-tap timeout passes with no second tap, then performClick
            // fires the ordinary click listener; a double tap runs block instead.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                this@doubleClick.performClick()
                return true
            }
        })
        override fun onTouch(v: View?, event: MotionEvent): Boolean {
            // Every event is consumed, so the view's own onTouchEvent never clicks on release.
            gestureDetector.onTouchEvent(event)
            return true
        }
    })
}

fun View.showView(show: Boolean?) {
    // null counts as false and hides the view with GONE.
    if (show == true) {
        visible()
    } else {
        gone()
    }
}

fun View.visible() {
    if (visibility != View.VISIBLE) {
        visibility = View.VISIBLE
    }
}

fun View.gone() {
    if (visibility != View.GONE) {
        visibility = View.GONE
    }
}

fun View.invisible() {
    if (visibility != View.INVISIBLE) {
        visibility = View.INVISIBLE
    }
}

fun ImageView.setImageResAndTintList(resPair: Pair<Int, Int>?) {
    // first is the drawable and second the tint color resource; each applies only when positive,
    // so (id, 0) changes the image but keeps the current tint.
    if (resPair != null && resPair.first > 0) {
        setImageResource(resPair.first)
    }
    if (resPair != null && resPair.second > 0) {
        ImageViewCompat.setImageTintList(
            this, ContextCompat.getColorStateList(
                context, resPair.second
            )
        )
    }
}

fun ImageView.setImageTintRes(@ColorRes tintColor: Int) {
    if (tintColor > 0) {
        ImageViewCompat.setImageTintList(
            this, ContextCompat.getColorStateList(
                context, tintColor
            )
        )
    }
}
