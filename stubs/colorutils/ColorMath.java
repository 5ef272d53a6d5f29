// Stand-in for the colorutils library's ColorMath, which no registry serves: colour blending, on Material's Blend.
package colorutils;

import com.google.android.material.color.utilities.Blend;

public final class ColorMath {
    private ColorMath() {
    }

    // Turns the hue of color toward that of target (by at most 15 degrees), keeping its chroma and tone.
    public static int blend(int color, int target) {
        return Blend.harmonize(color, target);
    }
}
