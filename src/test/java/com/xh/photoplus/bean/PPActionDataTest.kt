/*
 * Checks PPActionData's use quota: a limit of 1 is used up by consumeDoNum and stays used up after
 * a Parcel round-trip, while an action built with only its type has no limit.
 */
package com.xh.photoplus.bean

import android.os.Parcel
import com.xh.photoplus.PPAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PPActionDataTest {

    @Test
    fun quotaIsUsedUpAndSurvivesParcel() {
        val data = PPActionData(PPAction.PP_ENHANCE_ACTION, 1, null)
        assertTrue(data.canDo())
        data.consumeDoNum()
        assertFalse(data.canDo())
        // The parcel must be rewound to position 0 after writing, or the CREATOR would read from
        // its end.
        val parcel = Parcel.obtain().apply { data.writeToParcel(this, 0); setDataPosition(0) }
        val copy = PPActionData.CREATOR.createFromParcel(parcel)
        assertEquals(PPAction.PP_ENHANCE_ACTION, copy.action)
        assertFalse(copy.canDo())
        // The cantDoMsg text survives the round-trip.
        assertEquals("增强次数已用完", copy.cantDoMsg)
    }

    @Test
    fun unlimitedByDefault() {
        val data = PPActionData(PPAction.PP_CLIP_ACTION)
        // Three uses still leave canDo true.
        repeat(3) { data.consumeDoNum() }
        assertTrue(data.canDo())
    }
}
