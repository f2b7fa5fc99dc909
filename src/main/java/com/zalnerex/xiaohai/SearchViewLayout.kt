/*
 * Compound view that inflates a search layout into itself and fills its title and icon from the
 * SearchViewLayout XML attributes. The shorter constructors delegate to the three-argument one, so
 * inflation happens once whichever constructor is used.
 */
package com.zalnerex.xiaohai

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

class SearchViewLayout : ConstraintLayout {

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Inflating with this as the root attaches the children to this view, which lets the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.layout_search_view_layout, this)
        val ivIcon = findViewById<AppCompatImageView>(R.id.iv_icon)
        val tvTitle: AppCompatTextView = findViewById<AppCompatTextView>(R.id.tv_title)
        if (attrs != null) {
            val ta: TypedArray =
                context.obtainStyledAttributes(attrs, R.styleable.SearchViewLayout)
            tvTitle.text = ta.getString(R.styleable.SearchViewLayout_title)
            // With no icon attribute, the resource id defaults to 0.
            ivIcon.setImageResource(ta.getResourceId(R.styleable.SearchViewLayout_icon, 0))
            // The TypedArray is recycled only after both values have been read from it.
            ta.recycle()
        }
    }

    /**
     * Passes null attrs, so the attribute block is skipped and the title and icon stay as the
     * layout defines them.
     */
    constructor(context: Context) : this(context, null, 0) {}
    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        0
    )

}
