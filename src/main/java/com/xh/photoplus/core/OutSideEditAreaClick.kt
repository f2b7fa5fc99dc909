package com.xh.photoplus.core

import com.xh.photoplus.bean.PPRecognizeSelectBean4

internal class OutSideEditAreaClick(private val item: PPRecognizeSelectBean4) :
    (PPRecognizeSelectBean4) -> Unit {
    /**
     * Only number and text are copied into the captured item, and its other fields stay unchanged.
     */
    override fun invoke(it: PPRecognizeSelectBean4) {
        item.number = it.number
        item.text = it.text
    }
}
