/*
 * A text view that picks its typeface from a typefaceMode XML attribute, can draw a line under
 * itself, and can switch text size and colour when selected. The XML constructors read all the
 * attributes once in init. onDraw adds the underline after the normal text drawing. setSelected
 * applies the size and colour pair that the setters or attributes supplied.
 */
package com.xh.photoplus.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.xh.photoplus.R;
import com.xh.xhcore.common.adaptation.TextViewAdaptationUtil;
import com.zalnerex.provider.core.font.FontProvider;
import com.zalnerex.provider.core.font.FontType;

/**
 * 文字下划线
 */
public class FontTextView extends AppCompatTextView {
    /**
     * -1 means no underline. Since -1 is also the int for opaque white (0xFFFFFFFF), an opaque
     * white line cannot be drawn.
     */
    private int underLineColor = -1;
    private int underLineHeight = 1;
    private Paint mPaint;
    //创建默认颜色
    private int defaultColor = 0;
    private int selectColor = 0;


    /**
     * Both sizes are in pixels, and 0 for either one turns the selection swap off.
     */
    private int defaultSize;
    private int selectSize;

    /**
     * This constructor skips init, so there is no underline and no size swap until the setters
     * supply sizes.
     */
    public FontTextView(Context context) {
        super(context);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Font padding is turned off, so the underline at the bottom pixel sits closer to the
        // glyphs.
        this.setIncludeFontPadding(false);
        TypedArray attribute = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);
        //经过适配字体
        int typefaceMode = attribute.getInt(R.styleable.FontTextView_typefaceMode, 0);
        if (10 == typefaceMode) {
            setTypeface(TextViewAdaptationUtil.getFullTypeface());
        } else if (0 != typefaceMode) {
            FontType fontType = null;
            switch (typefaceMode) {
                case 1:
                    fontType = FontType.SANS_REGULAR;
                    break;
                case 2:
                    fontType = FontType.SANS_BOLD;
                    break;
                case 3:
                    fontType = FontType.SANS_MEDIUM;
                    break;
                case 4:
                    fontType = FontType.SERIF_REGULAR;
                    break;
                case 5:
                    fontType = FontType.SERIF_BOLD;
                    break;
                case 6:
                    fontType = FontType.DIN_REGULAR;
                    break;
                case 7:
                    fontType = FontType.DIN_BOLD;
                    break;
                case 8:
                    fontType = FontType.DIN_MEDIUM;
                    break;
                case 9:
                    fontType = FontType.BRUSH_SCRIPT_MT_ITALIC;
                    break;
                default:
                    break;
            }
            setTypeface(FontProvider.getTypeface(fontType));
        }

        //下划线
        underLineColor = attribute.getColor(R.styleable.FontTextView_underLineColor, -1);
        // The height defaults to 1 pixel and becomes the stroke width of the line.
        underLineHeight = attribute.getDimensionPixelOffset(R.styleable.FontTextView_underLineHeight, 1);
        //字体大小
        defaultSize = attribute.getDimensionPixelSize(R.styleable.FontTextView_defaultSize, 0);
        selectSize = attribute.getDimensionPixelSize(R.styleable.FontTextView_selectSize, 0);
        attribute.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (-1 != underLineColor) {
            // The paint is built once, on the first draw, so later changes to colour or height
            // would not reach it.
            if (null == mPaint) {
                mPaint = new Paint();
                mPaint.setStrokeWidth(underLineHeight);
                mPaint.setColor(underLineColor);
            }
            int x = getScrollX();
            int width = getMeasuredWidth();
            // The line is drawn one pixel above the bottom edge. It runs from 0 to scrollX + width
            // in content coordinates; for example, with scrollX 20 and width 300 it spans 0 to
            // 320, which covers the visible range 20 to 320.
            int y = getMeasuredHeight() - 1;
            canvas.drawLine(0, y, x + width, y, mPaint);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Colours are applied only together with sizes. Both colours start at 0, fully
        // transparent, until setDefaultColor or setSelectColor is called.
        if (selectSize != 0 && defaultSize != 0) {
            if (selected) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, selectSize);
                setTextColor(selectColor);
            } else {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
                setTextColor(defaultColor);
            }
        }
    }

    /**
     * The setters only store values; they take effect on the next setSelected call.
     */
    public void setDefaultSize(int defaultSize) {
        this.defaultSize = defaultSize;
    }

    public void setSelectSize(int selectSize) {
        this.selectSize = selectSize;
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
    }

    public void setSelectColor(int selectColor) {
        this.selectColor = selectColor;
    }
}
