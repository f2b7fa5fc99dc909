/*
 * Animates between two IMGHoming states over 250 ms on an accelerate-decelerate curve, handing the
 * update listener a new IMGHoming on each frame.
 */
package com.xh.photoplus.core.anim;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.xh.photoplus.homing.IMGHoming;

/**
 * 在两个归位状态之间做动画，animatedValue 为插值后的新 IMGHoming
 */
public class IMGHomingAnimator extends ValueAnimator {

    private boolean rotate = false;

    /**
     * Each field moves linearly with the eased fraction. For example, x going from 0 to 100 is 50
     * at fraction 0.5. Rotate is interpolated the same way.
     */
    private final TypeEvaluator<IMGHoming> evaluator = (fraction, start, end) -> new IMGHoming(
            start.x + fraction * (end.x - start.x),
            start.y + fraction * (end.y - start.y),
            start.scale + fraction * (end.scale - start.scale),
            start.rotate + fraction * (end.rotate - start.rotate)
    );

    public IMGHomingAnimator(AnimatorUpdateListener updateListener, Animator.AnimatorListener listener) {
        setInterpolator(new AccelerateDecelerateInterpolator());
        setDuration(250);
        addUpdateListener(updateListener);
        addListener(listener);
    }

    public void setHomingValues(IMGHoming start, IMGHoming end) {
        // The evaluator only sticks once the values exist.
        setObjectValues(start, end);
        setEvaluator(evaluator);
        // Lets listeners tell a rotation from a plain move or zoom; the angles are compared as
        // exact floats.
        rotate = start.rotate != end.rotate;
    }

    public boolean isRotate() {
        return rotate;
    }
}
