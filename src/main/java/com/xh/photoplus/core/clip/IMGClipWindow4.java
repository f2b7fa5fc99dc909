/*
 * Holds the crop or manual-selection window as a rectangle in view coordinates and handles its hit
 * tests, drags, fitting and homing. setClipWinSize must run first, because fitting uses the inset
 * placement area it computes; until then testHoming returns frames unchanged. reset and testHoming
 * fit a rectangle into that area. getAnchor maps a touch to the edges it grabs, and the two
 * onScroll variants move those edges within a bound. homing() records a start and a target; the
 * caller then drives homing(fraction) and clears the flag itself.
 */
package com.xh.photoplus.core.clip;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * 裁剪窗口。frame 为视图坐标；getOffsetFrame 加上滚动量得到内容坐标。
 */
public class IMGClipWindow4 implements IMGClip4 {

    /**
     * Same bit values as Anchor, so the OR built in getAnchor can be looked up with Anchor.of.
     */
    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8;

    /**
     * 手指离边多近算拿到了这条边
     */
    private static final float TOUCH_SLOP = 48f;

    /**
     * Arm length of each corner mark drawn by onDraw.
     */
    private static final float CORNER_LENGTH = 48f;

    /**
     * Current window: drawn, hit-tested and moved by drags.
     */
    private final RectF mFrame = new RectF();

    /**
     * Start of a homing animation, set by homing().
     */
    private final RectF mBaseFrame = new RectF();

    /**
     * Final position. It matches mFrame except while homing interpolates toward it.
     */
    private final RectF mTargetFrame = new RectF();

    /**
     * 视图区域，以及裁剪框可以摆放的区域（视图四周留白）
     */
    private final RectF mWin = new RectF();

    private final RectF mWinFrame = new RectF();

    /**
     * isResetting hides the window in onDraw, and isHoming gates homing(fraction); isClipping is
     * only stored for callers. No method here clears isResetting or isHoming except their setters.
     */
    private boolean isClipping = false, isResetting = false, isHoming = false;

    /**
     * Scratch matrix reused by reset.
     */
    private final Matrix M = new Matrix();

    /**
     * White anti-aliased stroke. onDraw switches its width between the outline and the corner
     * marks.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IMGClipWindow4() {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
    }

    public void setClipWinSize(float width, float height) {
        mWin.set(0, 0, width, height);
        // Example: 1080 by 1920 gives a margin of 54 and a placement area from (54, 54) to (1026,
        // 1866).
        float margin = Math.min(width, height) / 20f;
        mWinFrame.set(margin, margin, width - margin, height - margin);
    }

    /**
     * 按旋转后的裁剪区域重置窗口：适配并居中到可摆放区域
     */
    public void reset(RectF clipFrame, float rotate) {
        RectF r = new RectF();
        // Rotating about the centre and then mapRect gives the rotated rectangle's bounding box: a
        // 400 by 300 frame at 90 degrees becomes 300 by 400.
        M.setRotate(rotate, clipFrame.centerX(), clipFrame.centerY());
        M.mapRect(r, clipFrame);
        mFrame.set(testHoming(r));
        mTargetFrame.set(mFrame);
        // The window stays hidden in onDraw until a caller clears this.
        isResetting = true;
    }

    /**
     * 窗口直接放到给定区域（手动框选的当前框，未旋转的图片框坐标），空区域即隐藏
     */
    public void resetSrc(RectF frame, float rotate) {
        // Used as given, with no fitting; the resetting flag is left as it is.
        mFrame.set(frame);
        mTargetFrame.set(frame);
    }

    public RectF getTargetFrame() {
        return mTargetFrame;
    }

    public RectF getOffsetFrame(float offsetX, float offsetY) {
        // A copy, so callers cannot move the window by editing the result.
        RectF frame = new RectF(mFrame);
        frame.offset(offsetX, offsetY);
        return frame;
    }

    /**
     * 区域 frame 归位后的位置：等比适配并居中到可摆放区域
     */
    public RectF testHoming(RectF frame) {
        RectF t = new RectF(frame);
        // An empty frame or an unsized placement area returns an unchanged copy. This also avoids
        // dividing by a zero width or height.
        if (frame.isEmpty() || mWinFrame.isEmpty()) return t;
        // The smaller ratio keeps the aspect ratio. Fitting 400 by 300 into 972 by 1812 gives s =
        // 2.43, a 972 by 729 frame centred at (540, 960).
        float s = Math.min(mWinFrame.width() / frame.width(), mWinFrame.height() / frame.height());
        float w = frame.width() * s, h = frame.height() * s;
        t.set(mWinFrame.centerX() - w / 2, mWinFrame.centerY() - h / 2,
                mWinFrame.centerX() + w / 2, mWinFrame.centerY() + h / 2);
        return t;
    }

    /**
     * 点 (x, y) 拿到的边或角，拿不到时为 null；框内部不算
     */
    public Anchor getAnchor(float x, float y) {
        if (mFrame.isEmpty()) return null;
        RectF outer = new RectF(mFrame);
        // Touches up to TOUCH_SLOP outside the frame still count.
        outer.inset(-TOUCH_SLOP, -TOUCH_SLOP);
        if (!outer.contains(x, y)) return null;
        float dl = Math.abs(x - mFrame.left), dr = Math.abs(x - mFrame.right);
        float dt = Math.abs(y - mFrame.top), db = Math.abs(y - mFrame.bottom);
        int edges = 0;
        // Each axis picks the nearer edge, with left and top winning a tie. For a frame with left
        // 100 and right 500, x 120 gives LEFT. A touch far from all four edges ORs nothing, and
        // Anchor.of(0) is null.
        if (Math.min(dl, dr) <= TOUCH_SLOP) edges |= dl <= dr ? LEFT : RIGHT;
        if (Math.min(dt, db) <= TOUCH_SLOP) edges |= dt <= db ? TOP : BOTTOM;
        return Anchor.of(edges);
    }

    /**
     * 裁剪模式拖动：返回移动后的候选窗口（不小于最小尺寸、不出视图），不生效
     */
    public RectF onScroll(Anchor anchor, float dx, float dy) {
        RectF f = new RectF(mFrame);
        // The bound is the whole view. mFrame stays unchanged until applyFrame.
        move(f, mWin, anchor, dx, dy);
        return f;
    }

    /**
     * 手动框选拖动：在 bound 内移动（L_T_R_B）或改变当前框的大小，并生效
     */
    public RectF onScroll(RectF bound, Anchor anchor, float rotate, float dx, float dy) {
        RectF f = new RectF(mFrame);
        move(f, bound, anchor, dx, dy);
        // Applied at once, so consecutive drag steps build on each other.
        mFrame.set(f);
        mTargetFrame.set(f);
        return f;
    }

    private static void move(RectF f, RectF bound, Anchor anchor, float dx, float dy) {
        // Translation keeps the size; the frame is then pushed back inside the bound.
        if (anchor == Anchor.L_T_R_B) {
            f.offset(dx, dy);
            f.offset(shift(f.left, f.right, bound.left, bound.right), shift(f.top, f.bottom, bound.top, bound.bottom));
            return;
        }
        // Each moved edge stays inside the bound and at least the minimum size away from its
        // opposite edge. With left 100, right 300 and dx 180, left stops at 240. When the two
        // limits conflict, clamp returns its min argument: the bound for left and top, the minimum
        // size for right and bottom.
        if (anchor.has(LEFT)) f.left = clamp(f.left + dx, bound.left, f.right - CLIP_FRAME_WIDTH_MIN);
        if (anchor.has(RIGHT)) f.right = clamp(f.right + dx, f.left + CLIP_FRAME_WIDTH_MIN, bound.right);
        if (anchor.has(TOP)) f.top = clamp(f.top + dy, bound.top, f.bottom - CLIP_FRAME_HEIGHT_MIN);
        if (anchor.has(BOTTOM)) f.bottom = clamp(f.bottom + dy, f.top + CLIP_FRAME_HEIGHT_MIN, bound.bottom);
    }

    /**
     * 把 [a, b] 推回 [min, max] 内所需的位移；放不下时与 min 对齐
     */
    private static float shift(float a, float b, float min, float max) {
        // Example: a span from -20 to 180 in a bound from 0 to 1080 shifts by 20. A span wider
        // than the bound is aligned to min and runs past max.
        if (a < min || b - a > max - min) return min - a;
        if (b > max) return max - b;
        return 0;
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(v, max));
    }

    /**
     * Commits a candidate from the crop-mode onScroll. The flags are untouched.
     */
    public void applyFrame(RectF frame) {
        mFrame.set(frame);
        mTargetFrame.set(frame);
    }

    /**
     * 窗口不在归位位置时开始归位，返回是否需要归位
     */
    public boolean homing() {
        RectF target = testHoming(mFrame);
        // Exact RectF equality, so any float difference starts homing.
        if (target.equals(mFrame)) return false;
        mBaseFrame.set(mFrame);
        mTargetFrame.set(target);
        // Stays true after the animation ends; the caller clears it with setHoming(false).
        isHoming = true;
        return true;
    }

    public void homing(float fraction) {
        // Fraction 0 gives the base frame and 1 the target. For example, base left 0 and target
        // left 100 give left 25 at fraction 0.25.
        if (!isHoming) return;
        mFrame.set(
                mBaseFrame.left + (mTargetFrame.left - mBaseFrame.left) * fraction,
                mBaseFrame.top + (mTargetFrame.top - mBaseFrame.top) * fraction,
                mBaseFrame.right + (mTargetFrame.right - mBaseFrame.right) * fraction,
                mBaseFrame.bottom + (mTargetFrame.bottom - mBaseFrame.bottom) * fraction
        );
    }

    public boolean isClipping() {
        return isClipping;
    }

    public void setClipping(boolean clipping) {
        isClipping = clipping;
    }

    public boolean isResetting() {
        return isResetting;
    }

    public void setResetting(boolean resetting) {
        isResetting = resetting;
    }

    public boolean isHoming() {
        return isHoming;
    }

    public void setHoming(boolean homing) {
        isHoming = homing;
    }

    /**
     * 边框与四角标记；空窗口或正在重置（手动框选时即没有当前框）时不画
     */
    public void onDraw(Canvas canvas) {
        // Draws a 2 px outline, then corner marks at CLIP_CORNER_STROKE_WIDTH.
        if (mFrame.isEmpty() || isResetting) return;
        mPaint.setStrokeWidth(2f);
        canvas.drawRect(mFrame, mPaint);
        mPaint.setStrokeWidth(CLIP_CORNER_STROKE_WIDTH);
        // Each arm is centred on the outline, starts h beyond its corner and is CORNER_LENGTH
        // long. With butt caps, the two 8 px strokes therefore fill the corner square.
        float h = CLIP_CORNER_STROKE_WIDTH / 2f;
        float l = mFrame.left - h, t = mFrame.top - h, r = mFrame.right + h, b = mFrame.bottom + h;
        float[] lines = {
                l, t + h, l + CORNER_LENGTH, t + h, l + h, t, l + h, t + CORNER_LENGTH,
                r, t + h, r - CORNER_LENGTH, t + h, r - h, t, r - h, t + CORNER_LENGTH,
                l, b - h, l + CORNER_LENGTH, b - h, l + h, b, l + h, b - CORNER_LENGTH,
                r, b - h, r - CORNER_LENGTH, b - h, r - h, b, r - h, b - CORNER_LENGTH
        };
        canvas.drawLines(lines, mPaint);
    }
}
