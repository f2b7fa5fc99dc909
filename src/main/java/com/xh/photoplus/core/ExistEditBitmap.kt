package com.xh.photoplus.core

import android.graphics.Bitmap
import com.xh.photoplus.R
import com.xh.photoplus.helper.PPImageHelper

internal object ExistEditBitmap : () -> Bitmap? {
    override fun invoke(): Bitmap? {
        // Every invoke calls PPImageHelper.getBitmap again, and no bitmap is held in this object.
        return PPImageHelper.getBitmap(R.drawable.icon_edit_normal)
    }
}
