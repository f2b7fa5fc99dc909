/*
 * Adds page-driven behavior on top of BaseWebViewActivity: JavaScript-callable methods for toasts,
 * reloading, going back and reporting whether the page's overlay is open. It also handles the back
 * key and adjusts the layout for the soft keyboard. While the page has set isOpen through
 * setOpenState, back runs the page's closeSelection script instead of leaving. Otherwise back
 * walks the WebView history, cancelling any pending file chooser, and finishes when no history is
 * left. initView installs a keyboard listener that raises the WebView's bottom margin by the
 * keyboard height, and onDestroy detaches it.
 */
package com.zalnerex.xiaohai.home.ui

import android.graphics.Rect
import android.net.Uri
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import com.xh.common.base.AppManager
import com.xh.common.dialog.CommonDialogHelper
import com.xh.common.util.KeyBoardListenerUtil
import com.xh.common.util.ToastUtils
import com.zalnerex.xiaohai.base.ui.impl.BaseWebViewActivity

abstract class WebViewActivity : BaseWebViewActivity() {

    companion object {
        private val TAG = WebViewActivity::class.java.simpleName
    }

    var mKeyBoardListenerUtil: KeyBoardListenerUtil? = null

    @JavascriptInterface
    override fun showToast(msg: String) {
        // JavaScript interface calls arrive on a WebView background thread, so UI work is posted
        // to the main thread.
        runOnUiThread {
            ToastUtils.showShort(msg)
        }
    }

    /**
     * Written by the page through setOpenState and cleared locally when back closes the overlay.
     */
    var isOpen = false

    /**
     * 网页遮罩层是否打开
     */
    @JavascriptInterface
    fun setOpenState(isOpen: Boolean) {
        this.isOpen = isOpen
    }

    override fun onBackPressed() {
        //webView为空时直接返回
        if (webView == null) {
            super.onBackPressed()
            return
        }
        //遮罩打开时先关闭遮罩
        if (isOpen) {
            // Clearing the flag first means a second back press leaves, even if the page never
            // reports that the overlay closed.
            isOpen = false
            // 调用网页关闭遮罩的js方法
            webView.loadUrl("javascript:closeSelection()")
            return
        }
        super.onBackPressed()
    }

    @JavascriptInterface
    fun back() {

        if (isFinishing) {
            return
        }
        // onBackPressed touches the WebView, so it must run on the main thread rather than the
        // JavaScript bridge thread.
        runOnUiThread {
            onBackPressed()
        }
    }

    //android与js交互--js调用
    @JavascriptInterface
    fun refresh() {
        runOnUiThread {
            // Shows the shared progress dialog, then reloads the current page.
            CommonDialogHelper.getInstance().showProgress()
            webView.reload()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        //按下的如果是BACK
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The overlay check comes first, so back closes the overlay before any history
            // navigation.
            if (isOpen) {
                // 遮罩打开时按 onBackPressed 先关闭遮罩
                onBackPressed()
                return true
            }
            if (webView.canGoBack()) {
                //返回键退回
                val results: Array<Uri> = arrayOf()
                // Delivering an empty array ends a pending file chooser request as cancelled
                // before navigating. Nulling the callback afterwards stops it from being answered
                // twice.
                if (mFilePathCallback != null) {
                    mFilePathCallback!!.onReceiveValue(results)
                }
                mFilePathCallback = null
                isClickDialog = false
                webView.goBack()
                return true
            } else {
                // With no history left, the activity finishes directly and never goes through
                // onBackPressed.
                finish()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun initView() {
        super.initView()
        initKeyboard()
    }

    //初始化软键盘部分
    private fun initKeyboard() {
        // The listener watches the window of whatever activity AppManager reports as current when
        // initView runs. The initial visible height below is measured from that same window.
        mKeyBoardListenerUtil = KeyBoardListenerUtil(AppManager.getAppManager().currentActivity())
        val keyboardChangeListener =
            object : KeyBoardListenerUtil.OnSoftKeyBoardChangeListener {
                override fun keyBoardShow(keyBoardHeight: Int) {
                    Log.d(TAG, "keyBoardShow: keyBoardHeight=$keyBoardHeight")
                    webView.run {
                        setWebViewMarginBottom(keyBoardHeight)
                    }


                }

                override fun keyBoardHide(keyBoardHeight: Int) {
                    Log.d(TAG, "keyBoardHide: ")
                    webView.run {
                        setWebViewMarginBottom(0)
                    }
                }

                // Shrinks the WebView from below by changing its bottom margin. Reassigning
                // layoutParams makes the change take effect in layout. Hiding the keyboard passes
                // 0, which restores the full height.
                private fun setWebViewMarginBottom(marginBottom: Int) {
                    val params = webView.layoutParams as ViewGroup.MarginLayoutParams
                    params.bottomMargin = marginBottom
                    webView.layoutParams = params
                }
            }
        mKeyBoardListenerUtil?.apply {
            setOnSoftKeyBoardChangeListener(keyboardChangeListener)
        }

        val rect = Rect()
        // Seeds the listener with the window's visible height at setup time.
        AppManager.getAppManager().currentActivity().window.decorView.getWindowVisibleDisplayFrame(rect)
        val visibleHeight = rect.height()
        mKeyBoardListenerUtil?.apply {
            setRootViewVisibleHeight(visibleHeight)
        }
    }

    override fun baseOnClick(view: View) {

    }

    override fun onDestroy() {
        super.onDestroy()
        //释放软键盘监听
        mKeyBoardListenerUtil?.setOnSoftKeyBoardChangeListener(null)
        mKeyBoardListenerUtil = null
        closeKeyboard()
    }
}
