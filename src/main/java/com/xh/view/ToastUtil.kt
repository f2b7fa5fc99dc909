/*
 * Goes through the application context, so the toast does not depend on the calling Activity.
 */
package com.xh.view

import android.content.Context
import android.widget.Toast

object ToastUtil {

    @JvmStatic
    fun showShort(context: Context, msg: String) {
        Toast.makeText(context.applicationContext, msg, Toast.LENGTH_SHORT).show()
    }
}
