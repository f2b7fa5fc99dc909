/*
 * Custom view that draws a scrolling amplitude waveform over a horizontal baseline through the
 * middle of the view. Amplitudes are kept in a fixed-length window, oldest first: setAmplitude
 * clamps each new value, normalises it against a slowly decaying peak, adds small jitter, then
 * drops the oldest entry and appends the new one. onDraw rebuilds the wave as a chain of quadratic
 * curves from that window on every frame, while the baseline path is rebuilt only when the size
 * changes. Between startAnimation and stopAnimation, a main-looper runnable redraws every
 * updateInterval ms and, while simulation is enabled, feeds it random smoothed amplitudes;
 * otherwise callers supply values with setAmplitude.
 */
package com.baidu.aip.asrwakeup3.uiasr.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.aip.asrwakeup3.uiasr.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 音频波形可视化视图
 */
public class WaveformView extends View {

    // 绘制相关
    private Paint wavePaint;
    private Paint baselinePaint;
    private Path wavePath;
    private Path baselinePath;

    // 波形颜色，可通过XML属性自定义
    private int waveColor = Color.parseColor("#3B82F6");
    private int baselineColor = Color.parseColor("#E6F0FF");

    // 波形参数
    private float waveStrokeWidth = 3f;
    private float baselineStrokeWidth = 2f;

    // 音频振幅数据
    private List<Float> audioAmplitudes;
    private int maxAmplitudes = 100; // 保留历史振幅数量
    /**
     * Running peak used for normalisation; it also serves as the floor that setAmplitude divides
     * by.
     */
    private float maxAmplitude = 0.01f; // 防止除零

    // 动画更新
    private Handler animationHandler;
    private Runnable animationRunnable;
    private boolean isAnimating = false;
    /**
     * At 50 ms the animation redraws about 20 times a second.
     */
    private int updateInterval = 50; // 更新间隔，毫秒

    // 随机波动参数
    private float currentAmplitude;
    private Random random = new Random();
    /**
     * Defaults to true, so a started animation draws random data until setUseSimulatedData(false)
     * is called.
     */
    private boolean useSimulatedData = true; // 是否使用模拟数据

    public WaveformView(Context context) {
        super(context);
        init(null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public WaveformView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);


    }

    /**
     * Shared by all three constructors; XML attributes override the field defaults, and attrs is
     * null only for the code-only constructor.
     */
    private void init(AttributeSet attrs) {
        // 读取XML属性
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.WaveformView);
            waveColor = a.getColor(R.styleable.WaveformView_waveColor, waveColor);
            baselineColor = a.getColor(R.styleable.WaveformView_baselineColor, baselineColor);
            waveStrokeWidth = a.getDimension(R.styleable.WaveformView_waveStrokeWidth, waveStrokeWidth);
            baselineStrokeWidth = a.getDimension(R.styleable.WaveformView_baselineStrokeWidth, baselineStrokeWidth);
            // The TypedArray must be recycled once its values are copied into fields.
            a.recycle();
        }

        // 初始化画笔
        wavePaint = new Paint();
        wavePaint.setColor(waveColor);
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setStrokeWidth(waveStrokeWidth);
        wavePaint.setAntiAlias(true);

        baselinePaint = new Paint();
        baselinePaint.setColor(baselineColor);
        baselinePaint.setStyle(Paint.Style.STROKE);
        baselinePaint.setStrokeWidth(baselineStrokeWidth);
        baselinePaint.setAntiAlias(true);

        // 初始化路径
        wavePath = new Path();
        baselinePath = new Path();

        // 初始化振幅数据
        audioAmplitudes = new ArrayList<>();
        // Prefilling with zeros keeps the list at exactly maxAmplitudes entries, so a flat line
        // spans the full width before any data arrives.
        for (int i = 0; i < maxAmplitudes; i++) {
            audioAmplitudes.add(0f);
        }

        // 初始化动画
        animationHandler = new Handler(Looper.getMainLooper());
        // The runnable reposts itself only while isAnimating is true, so clearing that flag ends
        // the loop after at most one more pass.
        animationRunnable = new Runnable() {
            @Override
            public void run() {
                if (useSimulatedData) {
                    updateWithSimulatedData();
                }

                invalidate();

                if (isAnimating) {
                    animationHandler.postDelayed(this, updateInterval);
                }
            }
        };
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The baseline depends only on width and height, so it is rebuilt here and not on every
        // draw.
        updateBaselinePath();
    }

    private void updateBaselinePath() {
        baselinePath.reset();
        float centerY = getHeight() / 2f;
        baselinePath.moveTo(0, centerY);
        baselinePath.lineTo(getWidth(), centerY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制基准线
        canvas.drawPath(baselinePath, baselinePaint);

        // 更新并绘制波形
        updateWavePath();
        canvas.drawPath(wavePath, wavePaint);
    }

    /**
     * Rebuilds the wave from scratch on each draw; with a width of 990 and 100 points, the
     * segments are 10 px wide and the last point lands at x = 990. An amplitude of 1 in a 300 px
     * tall view is drawn 100 px below the centre.
     */
    private void updateWavePath() {
        wavePath.reset();

        int width = getWidth();
        float height = getHeight();
        float centerY = height / 2f;

        if (audioAmplitudes.isEmpty()) {
            return;
        }

        // 计算每个分段的宽度
        float segmentWidth = (float) width / (maxAmplitudes - 1);

        // 起始点
        wavePath.moveTo(0, centerY + audioAmplitudes.get(0) * height / 3);

        // 使用贝塞尔曲线平滑波形
        for (int i = 0; i < audioAmplitudes.size() - 1; i++) {
            float x1 = i * segmentWidth;
            float y1 = centerY + audioAmplitudes.get(i) * height / 3;
            float x2 = (i + 1) * segmentWidth;
            float y2 = centerY + audioAmplitudes.get(i + 1) * height / 3;

            float cx = (x1 + x2) / 2;

            // The control point uses the left point's height at the segment midpoint, which rounds
            // each step between neighbouring samples.
            wavePath.quadTo(cx, y1, x2, y2);
        }
    }

    private void updateWithSimulatedData() {
        // 模拟随机音频数据，使波形更自然
        float targetAmplitude;
        // About 20% of ticks pick a large target in [0.2, 1.0); the rest pick a small one in [0,
        // 0.4).
        if (random.nextFloat() > 0.8) {
            // 有时产生较大波动
            targetAmplitude = 0.2f + random.nextFloat() * 0.8f;
        } else {
            // 大部分时间较小波动
            targetAmplitude = random.nextFloat() * 0.4f;
        }

        // 平滑过渡
        currentAmplitude = currentAmplitude * 0.7f + 0.3f * targetAmplitude;

        // 更新振幅数据
        setAmplitude(currentAmplitude);
    }

    /**
     * 设置当前振幅值，用于实时音频可视化
     * @param amplitude 振幅值，范围0-1
     */
    public void setAmplitude(float amplitude) {
        // 限制振幅在合理范围内
        amplitude = Math.max(0, Math.min(1, amplitude));

        // 更新最大振幅，用于自适应缩放
        if (amplitude > maxAmplitude) {
            // A new peak makes the normalised value exactly 1.
            maxAmplitude = amplitude;
        } else {
            // 缓慢衰减最大振幅
            maxAmplitude = maxAmplitude * 0.99f + amplitude * 0.01f;
        }

        // 归一化振幅
        float normalizedAmplitude = amplitude / Math.max(maxAmplitude, 0.01f);

        // 添加到振幅列表
        if (audioAmplitudes.size() >= maxAmplitudes) {
            // Dropping the head keeps the window size fixed and scrolls the wave to the left.
            audioAmplitudes.remove(0);
        }

        // 添加一些随机波动，使波形更自然
        float fluctuation = (random.nextFloat() * 0.1f - 0.05f) * normalizedAmplitude;
        audioAmplitudes.add(normalizedAmplitude + fluctuation);

        // 刷新视图
        invalidate();
    }

    /**
     * 开始动画
     */
    public void startAnimation() {
        // The guard keeps a second start from queuing a second copy of the runnable, which would
        // double the update rate.
        if (!isAnimating) {
            isAnimating = true;
            animationHandler.post(animationRunnable);
        }
    }

    /**
     * 停止动画
     */
    public void stopAnimation() {
        isAnimating = false;
        // Removes any pending post, so the stop takes effect at once and does not wait for the
        // next tick.
        animationHandler.removeCallbacks(animationRunnable);
    }

    /**
     * 清除所有数据
     */
    public void clearData() {
        // Zeros the entries without resizing the list; the running peak and smoothed amplitude are
        // kept as they were.
        for (int i = 0; i < audioAmplitudes.size(); i++) {
            audioAmplitudes.set(i, 0f);
        }
        invalidate();
    }

    /**
     * 设置是否使用模拟数据
     */
    public void setUseSimulatedData(boolean useSimulatedData) {
        // When false, the animation loop only redraws, and the data changes only through
        // setAmplitude.
        this.useSimulatedData = useSimulatedData;
    }

    /**
     * 设置波形颜色
     */
    public void setWaveColor(int color) {
        this.waveColor = color;
        wavePaint.setColor(color);
        invalidate();
    }

    /**
     * 设置基准线颜色
     */
    public void setBaselineColor(int color) {
        this.baselineColor = color;
        baselinePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping here ends the self-reposting runnable on the main looper once the view is
        // detached.
        stopAnimation();
    }
}
