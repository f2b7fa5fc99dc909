package com.xh.photoplus.bean

import android.graphics.Bitmap
import android.os.Binder

/**
 * 进程内经 Bundle.putBinder 传递图片，不做序列化
 */
class PPBitmapBinder(val bitmap: Bitmap?) : Binder()
