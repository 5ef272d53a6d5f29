/*
 * Wraps a color and a blend mode into a new BlendModeColorFilter.
 */
package app.ui;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;

public abstract class ColorFilters {
    public static BlendModeColorFilter blendFilter(int color, BlendMode mode) {
        return new BlendModeColorFilter(color, mode);
    }
}
