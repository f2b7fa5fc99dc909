/*
 * Registers a global-layout listener on the decor view at construction. On each layout it compares
 * the visible window height with a stored baseline. The first layout only records the baseline. A
 * drop of more than KEYBOARD_MIN_HEIGHT reports a shown keyboard, and a rise of that much reports
 * a hidden one, and in both cases the baseline moves to the new height. For example, going from
 * 1920 to 1100 calls keyBoardShow(820), and going back to 1920 calls keyBoardHide(820).
 */
package com.xh.common.util

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver

/**
 * 软键盘显示/隐藏监听：比较页面可见高度的变化（变化超过 200px 视为软键盘）
 */
class KeyBoardListenerUtil(activity: Activity) {

    interface OnSoftKeyBoardChangeListener {
        fun keyBoardShow(keyBoardHeight: Int)

        fun keyBoardHide(keyBoardHeight: Int)
    }

    private val rootView = activity.window.decorView
    /**
     * Zero means no baseline yet, so the next layout records one instead of reporting.
     */
    private var rootViewVisibleHeight = 0
    private var listener: OnSoftKeyBoardChangeListener? = null

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val rect = Rect()
        rootView.getWindowVisibleDisplayFrame(rect)
        val visibleHeight = rect.height()
        when {
            rootViewVisibleHeight == 0 -> rootViewVisibleHeight = visibleHeight
            rootViewVisibleHeight - visibleHeight > KEYBOARD_MIN_HEIGHT -> {
                listener?.keyBoardShow(rootViewVisibleHeight - visibleHeight)
                // The baseline follows each reported change, so a later hide is measured against
                // the keyboard-open height.
                rootViewVisibleHeight = visibleHeight
            }
            visibleHeight - rootViewVisibleHeight > KEYBOARD_MIN_HEIGHT -> {
                listener?.keyBoardHide(visibleHeight - rootViewVisibleHeight)
                rootViewVisibleHeight = visibleHeight
            }
        }
    }

    init {
        rootView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    /**
     * Passing 0 makes the next layout take a fresh baseline.
     */
    fun setRootViewVisibleHeight(height: Int) {
        rootViewVisibleHeight = height
    }

    /** null 时停止监听 */
    fun setOnSoftKeyBoardChangeListener(listener: OnSoftKeyBoardChangeListener?) {
        this.listener = listener
        // Setting a listener does not register again; the observer is only removed here, so a null
        // listener ends reporting for good.
        if (listener == null) rootView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }

    private companion object {
        const val KEYBOARD_MIN_HEIGHT = 200
    }
}
