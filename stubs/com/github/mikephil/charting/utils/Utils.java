// Stand-in for MPAndroidChart's Utils, which no registry serves: the members this app calls.
package com.github.mikephil.charting.utils;

import android.content.Context;

/**
 * FLOAT_EPSILON here is 1e-4; in MPAndroidChart it is the smallest positive float.
 */
public final class Utils {
    // Tolerance for float rounding in slice shares and angles (about one float step at 360).
    public static final float FLOAT_EPSILON = 1e-4f;

    private Utils() {
    }

    // Nothing in these stand-ins depends on the context, so there is nothing to set up.
    public static void init(Context context) {
    }

    // The same angle in degrees, within [0, 360).
    public static float getNormalizedAngle(float angle) {
        float a = angle % 360f;
        return a < 0f ? (a + 360f) % 360f : a;
    }
}
