/*
 * Checks PPConfig's derived values, copies and action lookup, and that PPAction.getPPAction
 * rejects a flag combining two bits.
 */
package com.xh.photoplus

import com.xh.photoplus.bean.PPActionData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PPConfigTest {

    @Test
    fun configRules() {
        val clip = PPActionData(PPAction.getPPAction(0x02))
        // An albumSelectNum of -1 reads back as 5, while a copy given 3 reads back 3; an
        // imgParentCacheDir given to a copy comes back as cameraDir unchanged.
        val config = PPConfig(listOf(clip), albumSelectNum = -1)
        val dir = config.cameraDir()!!
        assertTrue(File(dir).isDirectory)
        assertEquals("$dir${File.separator}temp_ai_upload", config.uploadAIDir())
        assertEquals(5, config.albumSelectNum())
        assertEquals(3, config.copy(albumSelectNum = 3).albumSelectNum())
        assertEquals("/x", config.copy(imgParentCacheDir = "/x").cameraDir())
        // getActionData returns the very instance passed in, and null for an action that was not
        // configured.
        assertTrue(config.getActionData(PPAction.PP_CLIP_ACTION) === clip)
        assertNull(config.getActionData(PPAction.PP_ROTATE_ACTION))
        assertEquals(PPConfig.DEF_ACTIONS_DATA.map { it.action.flag }, PPConfig.DEF_ACTIONS)
    }

    @Test(expected = IllegalArgumentException::class)
    fun combinedMaskThrows() {
        PPAction.getPPAction(0x03)
    }
}
