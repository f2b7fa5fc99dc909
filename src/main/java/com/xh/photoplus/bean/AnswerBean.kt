/*
 * Nullable holder for one answer's box, number, text and words.
 */
package com.xh.photoplus.bean

data class AnswerBean(
        var bbox: List<Int>? = null,
        var num: Int? = null,
        var text: String? = null,
        var words: List<WordBean>? = null,
)
