/*
 * Builds a FontTextView from an attribute set. It checks that typefaceMode 2 yields FontProvider's
 * sans-bold typeface, and that textSize switches between selectSize and defaultSize as isSelected
 * toggles.
 */
package com.xh.photoplus.widget

import com.xh.photoplus.R
import com.zalnerex.provider.core.font.FontProvider
import com.zalnerex.provider.core.font.FontType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class FontTextViewTest {

    @Test
    fun attributesSetTypefaceAndSelectedSizeInPixels() {
        // The sizes are given in px, so the xhdpi density does not scale them, and textSize, which
        // reports pixels, compares directly with 20 and 10.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.typefaceMode, "2")
            .addAttribute(R.attr.defaultSize, "10px")
            .addAttribute(R.attr.selectSize, "20px")
            .build()
        val view = FontTextView(RuntimeEnvironment.getApplication(), attrs)
        assertSame(FontProvider.getTypeface(FontType.SANS_BOLD), view.typeface)
        view.isSelected = true
        assertEquals(20f, view.textSize, 0f)
        view.isSelected = false
        assertEquals(10f, view.textSize, 0f)
    }
}
