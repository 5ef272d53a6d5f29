// Stand-in for MPAndroidChart's ChartAnimator, which no registry serves: the members this app calls.
package com.github.mikephil.charting.animation;

import android.animation.ValueAnimator;

// Holds the x and y drawing phases (1 = fully drawn) and animates them, telling the listener on every frame.
public class ChartAnimator {
    private final ValueAnimator.AnimatorUpdateListener listener;
    /**
     * phaseX is never changed here, because this stub has no animateX, unlike MPAndroidChart's
     * ChartAnimator, where animateX runs it from 0 to 1.
     */
    private float phaseX = 1f;
    private float phaseY = 1f;
    private ValueAnimator animatorY;

    public ChartAnimator(ValueAnimator.AnimatorUpdateListener listener) {
        this.listener = listener;
    }

    // Runs phaseY from 0 to 1 over durationMillis along the easing curve; a running y animation is replaced.
    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        if (animatorY != null) {
            animatorY.cancel();
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (float) animation.getAnimatedValue();
                if (listener != null) {
                    listener.onAnimationUpdate(animation);
                }
            }
        });
        animatorY = animator;
        phaseY = 0f;
        animator.start();
    }

    public float getPhaseX() {
        return phaseX;
    }

    public float getPhaseY() {
        return phaseY;
    }
}
