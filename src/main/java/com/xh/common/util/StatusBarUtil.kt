/*
 * Offsets views by the shared statusBarHeight, either by adding it to top padding or top margin,
 * or by making it a view's height. Each method first checks the height, and while it is still 0 it
 * reposts itself through ViewHandler.runOnMain instead of changing anything, so nothing is applied
 * until some other code sets the value.
 */
package com.xh.common.util

import android.view.View
import android.view.ViewGroup

/**
 * 状态栏高度
 */
object StatusBarUtil {

    var statusBarHeight = 0


    /**
     * View增加padding，顶部增加的padding为状态栏高度
     * statusBarHeight未有赋值时，切到主线程后重试
     */
    fun setPaddingWithStatusBarView(vararg parentViews: View) {
        if (statusBarHeight == 0) {
            ViewHandler.runOnMain { setPaddingWithStatusBarView(*parentViews) }
        } else {
            // The height is added to whatever top padding is already there, so a repeat call pads
            // twice: 10 plus 24 gives 34, then 58.
            parentViews.forEach { pView->
                pView.setPadding(pView.paddingLeft, pView.paddingTop+statusBarHeight, pView.paddingRight, pView.paddingBottom)
            }
        }
    }

    /**
     * View增加上边距，增加的上边距为状态栏高度
     * statusBarHeight未有赋值时，切到主线程后重试
     */
    fun setMarginWithStatusBarView(vararg childViews: View) {
        if (statusBarHeight == 0) {
            ViewHandler.runOnMain { setMarginWithStatusBarView(*childViews) }
        } else {
            childViews.forEach { childView->
                val params = childView.layoutParams as ViewGroup.MarginLayoutParams
                params.topMargin += statusBarHeight
                childView.layoutParams = params
            }
        }
    }

    /**
     * 占位View的高度为状态栏的高度
     * statusBarHeight未有赋值时，切到主线程后重试
     */
    fun setHeightWithStatusBarView(statusSpaceView: View) {
        if (statusBarHeight == 0) {
            ViewHandler.runOnMain { setHeightWithStatusBarView(statusSpaceView) }
        } else {
            val params = statusSpaceView.layoutParams
            params.height = statusBarHeight
            statusSpaceView.layoutParams = params
        }
    }
}
