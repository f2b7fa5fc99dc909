/*
 * Builds SearchViewLayout in an AppCompatActivity with title and icon attributes. It checks that
 * the title TextView shows the text and that the icon ImageView holds a drawable created from
 * ic_online.
 */
package com.zalnerex.xiaohai

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchViewLayoutTest {

    @Test
    fun showsTitleAndIconFromXml() {
        val activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java).setup().get()
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.title, "答疑解惑")
            .addAttribute(R.attr.icon, "@drawable/ic_online")
            .build()
        val view = SearchViewLayout(activity, attrs)
        assertEquals("答疑解惑", view.findViewById<AppCompatTextView>(R.id.tv_title).text.toString())
        val icon = view.findViewById<AppCompatImageView>(R.id.iv_icon).drawable
        assertNotNull(icon)
        // Robolectric's drawable shadow records which resource id the drawable was created from.
        assertEquals(R.drawable.ic_online, shadowOf(icon).createdFromResId)
    }
}
