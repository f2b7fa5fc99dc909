/*
 * One doodle stroke: a path with a mode, a colour and a fixed width that draws itself with a paint
 * the caller supplies. The default constructor gives an empty red DOODLE path of width
 * BASE_DOODLE_WIDTH.
 */
package com.xh.photoplus.core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * 涂鸦路径：保存时为图片像素坐标，绘制时画布已平移到图片框并按比例缩放
 */
public class IMGPath {

    public static final float BASE_DOODLE_WIDTH = 10f;

    protected Path path;

    private IMGMode mode;

    private int color;

    /**
     * Final, unlike colour and mode. Because the canvas is scaled while drawing, this width is in
     * image pixels and scales with the picture.
     */
    private final float width;

    public IMGPath() {
        this(new Path(), IMGMode.DOODLE, Color.RED, BASE_DOODLE_WIDTH);
    }

    public IMGPath(Path path, IMGMode mode, int color, float width) {
        this.path = path;
        this.mode = mode;
        this.color = color;
        this.width = width;
    }

    public Path getPath() {
        return path;
    }

    public IMGMode getMode() {
        return mode;
    }

    public void setMode(IMGMode mode) {
        this.mode = mode;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    /**
     * Changes the stored path in place; the earlier shape is not kept.
     */
    public void transform(Matrix matrix) {
        path.transform(matrix);
    }

    /**
     * Sets colour and width on the shared paint and leaves them set there. Paths in any mode other
     * than DOODLE draw nothing.
     */
    public void onDrawDoodle(Canvas canvas, Paint paint) {
        if (mode == IMGMode.DOODLE) {
            paint.setColor(color);
            paint.setStrokeWidth(width);
            canvas.drawPath(path, paint);
        }
    }
}
