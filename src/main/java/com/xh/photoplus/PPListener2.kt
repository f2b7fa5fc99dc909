/*
 * Adds a fourth callback, and implementers must still provide all three PPListener methods.
 */
package com.xh.photoplus

import com.xh.photoplus.bean.RecognizeCutBean

/**
 * 框题结果回调：整图路径、服务端图片地址、各题框（整图像素坐标）
 */
interface PPListener2 : PPListener {
    fun onRecognizeCutComplete2(imgPath: String, imageUrl: String, maskResultData: MutableList<RecognizeCutBean>)
}
