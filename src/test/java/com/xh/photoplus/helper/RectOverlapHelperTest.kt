/*
 * Checks that getMaxOverlapRect returns the candidate sharing the most area with the target, or
 * the target itself when nothing overlaps or the list is empty.
 */
package com.xh.photoplus.helper

import android.graphics.RectF
import org.junit.Assert.assertSame
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RectOverlapHelperTest {

    @Test
    fun largestOverlapWinsElseTarget() {
        val target = RectF(0f, 0f, 100f, 100f)
        val small = RectF(90f, 90f, 200f, 200f)
        val big = RectF(10f, 10f, 120f, 120f)
        // small overlaps 10×10=100 and big 90×90=8100, so big wins; a rectangle that only touches
        // the edge at x=100 counts as no overlap.
        assertSame(big, RectOverlapHelper.getMaxOverlapRect(target, listOf(small, big)))
        assertSame(target, RectOverlapHelper.getMaxOverlapRect(target, listOf(RectF(100f, 0f, 150f, 50f))))
        assertEquals(target, RectOverlapHelper.getMaxOverlapRect(target, emptyList()))
    }
}
