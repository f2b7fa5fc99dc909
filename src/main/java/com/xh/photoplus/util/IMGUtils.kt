/*
 * Computes homing corrections that bring a content rectangle (frame) back onto a window rectangle
 * (win), as a scale factor plus an x/y shift. Each public method starts from the identity
 * correction (shift 0, scale 1) and returns it unchanged for an empty frame, which keeps the width
 * and height divisions away from zero. The fit and fill-crop methods measure their shifts on a
 * scaled copy of the frame made by scaled, and the two fill-crop methods share fillScale.
 */
package com.xh.photoplus.util

import android.graphics.Matrix
import android.graphics.RectF
import com.xh.photoplus.homing.IMGHoming
import kotlin.math.max
import kotlin.math.min

/**
 * 归位计算。返回的 IMGHoming 为修正量（交给 IMGHoming.rConcat）：x、y 为 frame 需要移动的距离，
 * scale 为缩放倍数，rotate 为 0。所有矩形都是内容坐标。
 */
object IMGUtils {

    /**
     * frame is only read, so callers can compare the scaled copy with win and still use the
     * original.
     */
    private fun scaled(frame: RectF, s: Float, px: Float, py: Float): RectF {
        val r = RectF()
        Matrix().apply { setScale(s, s, px, py) }.mapRect(r, frame)
        return r
    }

    /**
     * frame 缩放后正好落在 win 上（两者宽高比相同），以中心对齐
     */
    @JvmStatic
    fun fill(win: RectF, frame: RectF): IMGHoming {
        val h = IMGHoming(0F, 0F, 1F, 0F)
        if (frame.isEmpty) return h
        // The smaller ratio keeps the whole frame inside win: a 200x100 frame in a 400x400 win
        // gives min(2, 4) = 2.
        h.scale = min(win.width() / frame.width(), win.height() / frame.height())
        h.x = win.centerX() - frame.centerX()
        h.y = win.centerY() - frame.centerY()
        return h
    }

    /**
     * 非裁剪模式下的归位：isCenter 或 frame 在两个方向都小于 win 时缩放到适配 win；
     * 之后窄于 win 的方向居中，否则贴边，不露出空白
     */
    @JvmStatic
    fun fitHoming(win: RectF, frame: RectF, isCenter: Boolean): IMGHoming {
        val h = IMGHoming(0F, 0F, 1F, 0F)
        if (frame.isEmpty) return h
        // A frame larger than win in either direction keeps scale 1 unless isCenter is set; e.g.
        // 100x500 in 400x400 is not rescaled.
        if (isCenter || (frame.width() < win.width() && frame.height() < win.height())) {
            h.scale = min(win.width() / frame.width(), win.height() / frame.height())
        }
        val r = scaled(frame, h.scale, frame.centerX(), frame.centerY())
        // A narrower frame is centred; otherwise a gap on the left is closed first, then one on
        // the right. E.g. win 0..400 and r 50..500 give x = -50.
        h.x = when {
            r.width() < win.width() -> win.centerX() - r.centerX()
            r.left > win.left -> win.left - r.left
            r.right < win.right -> win.right - r.right
            else -> 0F
        }
        h.y = when {
            r.height() < win.height() -> win.centerY() - r.centerY()
            r.top > win.top -> win.top - r.top
            r.bottom < win.bottom -> win.bottom - r.bottom
            else -> 0F
        }
        return h
    }

    /**
     * 让 frame（图片）覆盖 win（裁剪框）：先绕 (px, py) 放大到足够大，再平移到刚好包含 win
     */
    @JvmStatic
    fun fillHomingByScale(win: RectF, frame: RectF, px: Float, py: Float): IMGHoming {
        val h = IMGHoming(0F, 0F, 1F, 0F)
        if (frame.isEmpty) return h
        h.scale = fillScale(win, frame)
        // Unlike fitHoming, scaling is about the caller's pivot, so the scaled rect can move as
        // well as grow.
        val r = scaled(frame, h.scale, px, py)
        // There is no centring case: after fillScale the rect is at least as wide as win, so at
        // most one edge leaves a gap.
        h.x = when {
            r.left > win.left -> win.left - r.left
            r.right < win.right -> win.right - r.right
            else -> 0F
        }
        h.y = when {
            r.top > win.top -> win.top - r.top
            r.bottom < win.bottom -> win.bottom - r.bottom
            else -> 0F
        }
        return h
    }

    /**
     * 覆盖 win 还需要增加的缩放倍数（不需要放大时为 0）
     */
    @JvmStatic
    fun fillHomingScale(win: RectF, frame: RectF, px: Float, py: Float): Float {
        if (frame.isEmpty) return 0F
        // Returns the extra factor, not the total: a frame needing 1.5x gives 0.5.
        return fillScale(win, frame) - 1F
    }

    /**
     * The larger ratio makes both sides cover win, e.g. max(1.5, 0.75) = 1.5; the outer max never
     * shrinks.
     */
    private fun fillScale(win: RectF, frame: RectF): Float =
        max(1F, max(win.width() / frame.width(), win.height() / frame.height()))

    /**
     * 解码采样率：不大于 raw 的最大 2 的幂，至少为 1
     */
    @JvmStatic
    fun inSampleSize(raw: Int): Int {
        var size = 1
        // raw 10 runs 1, 2, 4, 8 and returns 8; raw 1 or less returns 1.
        while (size * 2 <= raw) size *= 2
        return size
    }
}
