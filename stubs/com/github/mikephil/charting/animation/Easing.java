// Stand-in for MPAndroidChart's Easing, which no registry serves: the members this app calls.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public final class Easing {
    private Easing() {
    }

    // Maps elapsed time 0..1 to progress 0..1.
    public interface EasingFunction extends TimeInterpolator {
        @Override
        float getInterpolation(float input);
    }

    // Quadratic: speeds up over the first half and slows down over the second.
    public static final EasingFunction EaseInOutQuad = new EasingFunction() {
        @Override
        public float getInterpolation(float t) {
            if (t < 0.5f) {
                return 2f * t * t;
            }
            float r = 1f - t;
            return 1f - 2f * r * r;
        }
    };
}
