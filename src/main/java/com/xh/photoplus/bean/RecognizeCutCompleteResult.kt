/*
 * Pairs an image path with the cut regions recognized in it.
 */
package com.xh.photoplus.bean

data class RecognizeCutCompleteResult(
        val imgPath: String,
        val maskResultData: MutableList<RecognizeCutBean>
)
