/*
 * Holds answer entries, an image string and a nullable success flag.
 */
package com.xh.photoplus.bean

data class RecognizeEduPaperDataBean2 (
        var answers: MutableList<AnswerBean>? = null,
        var rect_img: String? = "",
        var success: Boolean? = null
)
