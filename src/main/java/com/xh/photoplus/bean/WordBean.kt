/*
 * Holds one recognized word: its text and its box integers.
 */
package com.xh.photoplus.bean

data class WordBean(
        var bbox: MutableList<Int>? = null,
        var text: String? = null
)
