/*
 * Shows Toasts with the application Context stored by BusinessApp, so BusinessApp.onCreate must
 * have run first.
 */
package com.xh.common.util

import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Toast
import com.xh.common.base.BusinessApp

object ToastUtils {

    @JvmStatic
    fun showShort(msg: String?) {
        show(msg, Toast.LENGTH_SHORT, null)
    }

    @JvmStatic
    fun showLong(msg: String?) {
        show(msg, Toast.LENGTH_LONG, null)
    }

    /** 屏幕底部的短 Toast */
    @JvmStatic
    fun showBottomShort(msg: String?) {
        show(msg, Toast.LENGTH_SHORT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
    }

    private fun show(msg: String?, duration: Int, gravity: Int?) {
        // Null or empty text shows nothing.
        if (msg.isNullOrEmpty()) return
        // 非主线程（如网页 JS 接口）调用时，Toast 放到主线程显示
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The same arguments are posted to the main thread, where this method runs again and
            // passes the looper check.
            Handler(Looper.getMainLooper()).post { show(msg, duration, gravity) }
            return
        }
        val toast = Toast.makeText(BusinessApp.mContext, msg, duration)
        // A null gravity keeps the platform's default Toast position.
        gravity?.let { toast.setGravity(it, 0, 0) }
        toast.show()
    }
}
