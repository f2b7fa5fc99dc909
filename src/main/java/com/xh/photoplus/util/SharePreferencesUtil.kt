/*
 * Keeps boolean flags in the private "photoplus" preferences, opened lazily on first use; writes
 * are saved asynchronously through apply.
 */
package com.xh.photoplus.util

import android.content.Context
import com.xh.photoplus.PhotoPlus

object SharePreferencesUtil {
    private val sp by lazy { PhotoPlus.sApplication.getSharedPreferences("photoplus", Context.MODE_PRIVATE) }

    fun get(key: String, def: Boolean): Boolean = sp.getBoolean(key, def)

    fun put(key: String, value: Boolean) {
        sp.edit().putBoolean(key, value).apply()
    }
}
