/*
 * Mutable transform state that corrections are merged into through rConcat; the test flag marks a
 * probe result that changes nothing.
 */
package com.xh.photoplus.homing;

/**
 * 归位状态：x、y 为视图滚动位置，scale 为图片绝对缩放比，rotate 为旋转角度
 */
public class IMGHoming {

    public float x, y;

    public float scale;

    public float rotate;

    private final boolean test;

    public IMGHoming(float x, float y, float scale, float rotate) {
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.rotate = rotate;
        this.test = false;
    }

    /**
     * 试探结果：本次拖动被拒绝，只消费事件，不做任何变换
     */
    public IMGHoming(boolean isTest) {
        // Leaves x, y and rotate at 0 with scale 1, which is an identity change.
        this.scale = 1f;
        this.test = isTest;
    }

    public boolean isTest() {
        return test;
    }

    /**
     * 叠加一次修正：delta 的 x、y 为内容需要移动的距离（滚动方向相反），scale 为缩放倍数
     */
    public void rConcat(IMGHoming delta) {
        // Example: scale 2 with a delta scale of 1.5 becomes 3, and a delta x of 30 lowers x by
        // 30. Rotate is not touched.
        scale *= delta.scale;
        x -= delta.x;
        y -= delta.y;
    }

    @Override
    public String toString() {
        return "IMGHoming{x=" + x + ", y=" + y + ", scale=" + scale + ", rotate=" + rotate + '}';
    }
}
