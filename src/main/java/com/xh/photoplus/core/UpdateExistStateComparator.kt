package com.xh.photoplus.core

import com.xh.photoplus.bean.PPRecognizeSelectBean4

class UpdateExistStateComparator<T> : Comparator<PPRecognizeSelectBean4> {
    override fun compare(o: PPRecognizeSelectBean4, o1: PPRecognizeSelectBean4): Int {
        // Items sort by number in ascending order, and compareValues puts a null before any value.
        return compareValues(o.number, o1.number)
    }
}
