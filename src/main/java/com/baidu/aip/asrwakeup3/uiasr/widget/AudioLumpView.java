/*
 * Draws a centred row of rounded bars that show audio levels, and turns touch gestures into start,
 * stop and swipe callbacks. setWaveData turns a sample buffer into sorted magnitudes and switches
 * to waveform mode. onDraw then shows the prompt text, a flat resting row, or two mirrored passes
 * of drawLump. The view's size is fixed in init from the screen width, and onMeasure reports that
 * size. onTouchEvent forwards press, release and vertical movement to the AudioListener given to
 * setListener, and holds back release and move callbacks once a second finger has touched during
 * the current gesture.
 */
package com.baidu.aip.asrwakeup3.uiasr.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.aip.asrwakeup3.uiasr.R;
import com.baidu.aip.asrwakeup3.uiasr.setting.DensityUtils;

import java.util.Arrays;

/**
 * 实现了手按下屏幕，然后语音波动播放界面，并通过 AudioListener 回调按下、松手和上滑
 */


public class AudioLumpView extends View {

    /**
     * Fixed pixel size worked out once in init; it is not taken from the layout.
     */
    private int width;
    private int height;
    private int lumpWidth;
    private int lumpMinHeight;
    private int lumpMaxHeight;
    private int lumpSpace;
    private int roundRadius;

    /**
     * middleTop starts as the centred position, but onDraw and drawLump reuse it as scratch space
     * for each bar's top edge.
     */
    private int middleLeft;
    private int middleTop;
    private int middleBottom;
    private Paint paint;

    /**
     * lumpSize is the number of bars on each side of the centre bar, so lumpCount is always 2 *
     * lumpSize + 1.
     */
    private int lumpCount ;
    private int lumpSize ;
    /**
     * +1 during the upper drawLump pass, -1 during the lower one; it flips which way bars grow
     * from the centre line.
     */
    private int minus ;

    private Context context;
    private int volume ;
    /**
     * Becomes true once any event reports more than one pointer, and is cleared only by the next
     * ACTION_DOWN.
     */
    private boolean pointer;

    /**
     * 是否显示波形，否则显示提示文字
     */
    private boolean isData = false;
    private TextPaint textPaint;
    /**
     * Multiplies each quarter-magnitude when turning a byte into a bar length.
     */
    private static final float SCALE = 1.5f;

    /**
     * Holds lumpSize + 2 magnitudes in ascending order from readyData, or null when there is no
     * usable signal.
     */
    private byte[] waveData ;

    public AudioLumpView(Context context) {
        super(context);

        init(context);
    }

    public AudioLumpView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public AudioLumpView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces whatever the parent's measure spec allowed with init's fixed width and height.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }

    private float[] matrixValue = new float[9];

    private void init(Context context) {
        this.context = context;
        //获得最大宽度
        width = DensityUtils.dp2px(context, (DensityUtils.px2dp(context, DensityUtils.getScreenWidth(context)) - 50));
        //设置控件高度
        height = DensityUtils.dp2px(context, 60);
        // 设置绘制 小方块 的长
        lumpWidth = DensityUtils.dp2px(context, 3);
        //小方块最小高度
        lumpMinHeight = DensityUtils.dp2px(context, 6);
        //小方块最大高度
        lumpMaxHeight = DensityUtils.dp2px(context, 55);
        //小方块间距
        lumpSpace = DensityUtils.dp2px(context, 5);
        //圆角半径
        roundRadius = DensityUtils.dp2px(context, 1.5f);

        //中间小方块的位置，中间原点的位置
        middleLeft = (width - lumpWidth) / 2;
        // For example, if width is 930 px, lumpWidth is 9 and lumpSpace is 15, then middleLeft is
        // 460 and lumpSize is 460 / 24 = 19, giving 39 bars.
        middleTop = (height - lumpMinHeight) / 2;
        middleBottom = height / 2 + lumpMinHeight;
        //判断两边小方块的数量
        lumpSize = middleLeft / (lumpWidth + lumpSpace);
        lumpCount = lumpSize * 2 + 1;

        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.av_dark_blue));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(lumpWidth);

        textPaint = new TextPaint();
        textPaint.setFilterBitmap(true);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        this.canvas = canvas;
        canvas.drawColor(Color.WHITE);
        // Until waveform mode is on, only the centred prompt text is drawn on the white
        // background.
        if (!isData) {
            drawText(canvas, "按下说话", 40, width / 2, height / 2, Color.BLACK);
        } else {
            // In waveform mode with no samples, a flat resting row is drawn. Every bar spans from
            // one fixed top to height / 1.8 and gets an upper half-disc cap. With lumpMaxHeight
            // 165 and lumpWidth 9, the top is 82 - 12 + 5 = 75.
            if (waveData == null) {
                middleTop = lumpMaxHeight / 2 - (lumpWidth + 3) * 1 + 5;
                canvas.drawRect(middleLeft, middleTop, middleLeft + lumpWidth, height / 1.8f, paint);
                drawRound(canvas, middleLeft, middleTop - roundRadius, middleLeft + lumpWidth, middleTop + roundRadius, -180);

                // Bars to the left of centre: i = lumpSize sits one slot left of the centre bar,
                // and i = 1 sits lumpSize slots away.
                for (int i = lumpSize; i > 0; i--) {
                    canvas.drawRect(middleLeft - (lumpSpace + lumpWidth) * (lumpSize + 1 - i),
                            middleTop, middleLeft + lumpWidth - (lumpSpace + lumpWidth) * (lumpSize + 1 - i), height / 1.8f, paint);
                    drawRound(canvas, middleLeft - (lumpSpace + lumpWidth) * (lumpSize + 1 - i),
                            middleTop - roundRadius, middleLeft + lumpWidth - (lumpSpace + lumpWidth) * (lumpSize + 1 - i), middleTop + roundRadius, -180);
                }
                // Bars to the right of centre, at offsets 1 to lumpSize. The multiplier of -1
                // gives the same top as the left side, so the row stays level.
                for (int i = lumpSize; i < lumpCount - 1; i++) {
                    middleTop = lumpMaxHeight / 2 + (lumpWidth + 3) * (-1) + 5;
                    canvas.drawRect(middleLeft + (lumpSpace + lumpWidth) * (i + 1 - lumpSize),
                            middleTop, middleLeft + lumpWidth + (lumpSpace + lumpWidth) * (i + 1 - lumpSize), height / 1.8f, paint);
                    drawRound(canvas, middleLeft + (lumpSpace + lumpWidth) * (i + 1 - lumpSize),
                            middleTop - roundRadius, middleLeft + lumpWidth + (lumpSpace + lumpWidth) * (i + 1 - lumpSize), middleTop + roundRadius, -180);
                }
            } else {
                // The first pass draws bars reaching one way from height / 2, and the second pass
                // mirrors them, so together they form a symmetric waveform.
                drawLump(canvas, true);
                drawLump(canvas, false);
            }
        }
    }

    /**
     * A zero volume or null buffer clears waveData but leaves isData unchanged, so a view already
     * in waveform mode falls back to the resting row instead of the text.
     */
    public void setWaveData(int volume, byte[] data) {
        this.volume = volume;
        if (this.volume == 0 || data == null) {
            this.waveData = null;
        } else {
            this.waveData = readyData(data);
            isData = true;
        }

        invalidate();
    }


    /**
     * Passing false brings back the prompt text even while samples are stored.
     */
    public void isData(boolean isData) {
        this.isData = isData;
        invalidate();
    }

    /**
     * 画语音数据波浪
     *
     * @param canvas
     */
    public void drawLump(Canvas canvas, boolean anTi) {
        // The centre bar uses the last, and so largest, sorted magnitude. The byte is divided by 4
        // as an integer before SCALE is applied. For a value of 100 with lumpWidth 9, the reach is
        // 9 + 25 * 1.5 = 46.5, so the top is 82 - 46.5, truncated to 35.
        if (anTi)
            minus = 1;
        else
            minus = -1;
        // the middle lump to the up
        middleTop = (int) (lumpMaxHeight / 2 - (lumpWidth + (waveData[waveData.length - 1]
                / 4) * SCALE) * minus);
        canvas.drawRect(middleLeft, middleTop, middleLeft + lumpWidth, height / 2, paint);
        drawRound(canvas, middleLeft, middleTop - roundRadius, middleLeft + lumpWidth, middleTop + roundRadius, -minus * 180);
        // 画中间向左边的小方块
        for (int i = lumpSize; i > 0; i--) {
            // The left side reads waveData[lumpSize] next to the centre out to waveData[1] at the
            // edge. Because the data is sorted ascending, the bars shrink toward the edge.
            middleTop = (int) (lumpMaxHeight / 2 - (lumpWidth + (waveData[i]) / 4
                    * SCALE) * minus);
            canvas.drawRect(middleLeft - (lumpSpace + lumpWidth) * (lumpSize + 1 - i),
                    middleTop, middleLeft + lumpWidth - (lumpSpace + lumpWidth) * (lumpSize + 1 - i), height / 2, paint);
            drawRound(canvas, middleLeft - (lumpSpace + lumpWidth) * (lumpSize + 1 - i),
                    middleTop - roundRadius, middleLeft + lumpWidth - (lumpSpace + lumpWidth) * (lumpSize + 1 - i), middleTop + roundRadius, -minus * 180);
        }
        // This mirrors the left side. waveData[lumpCount - i - 1] runs from index lumpSize down to
        // 1 as the lumps move right.
        for (int i = lumpSize; i < lumpCount - 1; i++) {
            // The sign here is opposite to the left side's, and so is the cap direction. On this
            // side the first pass draws below the centre and the second pass draws above, so the
            // two passes still give each bar both halves.
            middleTop = (int) (lumpMaxHeight / 2 + (lumpWidth + (waveData[lumpCount
                    - i - 1] / 4) * SCALE) * minus);
            canvas.drawRect(middleLeft + (lumpSpace + lumpWidth) * (i + 1 - lumpSize),
                    middleTop, middleLeft + lumpWidth + (lumpSpace + lumpWidth) * (i + 1 - lumpSize), height / 2, paint);
            drawRound(canvas, middleLeft + (lumpSpace + lumpWidth) * (i + 1 - lumpSize),
                    middleTop - roundRadius, middleLeft + lumpWidth + (lumpSpace + lumpWidth) * (i + 1 - lumpSize), middleTop + roundRadius, minus * 180);
        }
    }

    Canvas canvas;

    /**
     * 画圆方法
     *
     * @param canvas     画布
     * @param left       左边
     * @param top        上边
     * @param right      右边
     * @param bottom     底边
     * @param sweepAngle 扫过的角度
     */
    private void drawRound(Canvas canvas, int left, int top, int right, int bottom,
                           float sweepAngle) {
        // The arc starts at 0 degrees (3 o'clock) and sweeps by sweepAngle, so a sweep
        // of -180 fills the upper half-disc, capping the top of a bar. A sweep of +180 fills the
        // lower half.
        canvas.drawArc(left, top, right, bottom, 0, sweepAngle, false, paint);
    }

    /**
     * 数据取绝对值后排序
     *
     * @param data
     * @return
     */
    private byte[] readyData(byte[] data) {
        // Only the first lumpSize + 2 samples are used. If the buffer is shorter, the remaining
        // slots stay 0 and sort to the front.
        byte[] res = new byte[lumpSize + 2];
        for (int i = 0; i < Math.min(data.length, lumpSize + 2); i++) {
            // Math.abs(-128) is 128, which would wrap to -128 in a byte, so the magnitude is
            // clamped to 127 first.
            res[i] = (byte) Math.min(Math.abs(data[i]), Byte.MAX_VALUE);
        }
        // Sorting ascending puts the loudest sample last, where drawLump reads it for the centre
        // bar. For example, {-128, 5, -3} becomes {3, 5, 127}.
        Arrays.sort(res);
        return res;
    }

    /**
     * 在画布上画字符串
     *
     * @param canvas   java画布
     * @param text     画的文字
     * @param textSize 字体大小
     * @param x        横坐标
     * @param y        竖坐标
     * @param color    颜色
     */
    private void drawText(Canvas canvas, String text, float textSize, float x, float y, int color) {
        textPaint.setColor(color);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        // This second setTypeface replaces the bold one set just above; the bold look comes from
        // setFakeBoldText instead.
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(textSize);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        float textWidth = textPaint.measureText(text);
        // With CENTER alignment the text is centred on x, then shifted right by a quarter of its
        // width and down 20 px.
        canvas.drawText(text, x + textWidth / 4, y + 20, textPaint);
    }

    /**
     * 触点的X，Y坐标
     */
    float lastX;
    float lastY;
    float downX;
    float downY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are truncated to whole pixels before they are compared with downY.
        int x = (int) event.getX();
        int y = (int) event.getY();

        // This runs before the switch, so the current event already sees the multi-finger flag.
        if (event.getPointerCount() > 1) {
            pointer = true;
        }

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: //第一个手指按下
                downX = x;
                downY = y;
                System.out.println("ACTION_DOWN...");
                // A new gesture starts with a single pointer, so the multi-finger flag is cleared
                // here before audioStart is sent.
                pointer = false;
                if (listener != null) {
                    listener.audioStart();
                }
                break;
            case MotionEvent.ACTION_UP:  //最后一个手指抬起
                // Stop is reported wherever the finger is lifted.
                if (!pointer) {
                    System.out.println("ACTION_UP...松手取消");
                    if (listener != null) {
                        listener.audioStop();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:    //有手指移动
                // The absolute difference means dragging down past 100 px counts the same as
                // dragging up.
                float distanceY = Math.abs(y - downY);
                if (!pointer) {
                    System.out.println("ACTION_MOVE...");

                    if (isData) {
                        if (listener != null) {
                            // This is sent on every move event in waveform mode, with true once
                            // the finger is more than 100 px from where it went down, and false
                            // otherwise.
                            listener.audioIsStop(distanceY > 100);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN: // 有非主要的手指按下(即不是第一个按下的手指，而是除此之外手指)
                System.out.println("ACTION_POINTER_DOWN...");
                break;
            case MotionEvent.ACTION_POINTER_UP: //有非主要的手指抬起
                System.out.println("ACTION_POINTER_UP...");
                break;
            default:
        }
        lastX = x;
        lastY = y;
        // Returning true for every event claims the whole gesture, so the later MOVE and UP events
        // reach this view.
        return true;
    }


    /**
     * audioIsStop may be called many times per gesture, and its argument can switch between true
     * and false as the finger moves.
     */
    public interface AudioListener {
        /**
         * 开始录音
         */
        void audioStart();

        /**
         * 停止录音
         */
        void audioStop();

        /**
         * 是否上滑语音消失
         */
        void audioIsStop(boolean onUp);
    }

    /**
     * Can be null; every callback above checks for null before calling it.
     */
    AudioListener listener;

    public void setListener(AudioListener listener) {
        this.listener = listener;
    }
}
