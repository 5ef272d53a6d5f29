package app.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;

import androidx.annotation.ColorInt;

/**
 * Fields are public and mutable.
 */
public final class ColorScheme {
    public int primary;
    public int secondary;
    public int tertiary;
    public int accent;

    /**
     * Color.rgb sets alpha to 255, so the placeholder is fully opaque.
     */
    public static final int PLACEHOLDER = Color.rgb(255, 0, 255);
    /**
     * EMPTY is a single shared instance with public fields, so a change to it is seen by every
     * user.
     */
    public static final ColorScheme EMPTY = new ColorScheme(
            PLACEHOLDER, PLACEHOLDER, PLACEHOLDER, PLACEHOLDER
    );

    public ColorScheme(@ColorInt int primary, @ColorInt int secondary, @ColorInt int tertiary,
                       @ColorInt int accent) {
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.accent = accent;
    }

    public static int withAlpha(@ColorInt int color, int alpha) {
        return ViewStyles.overlayColors(color, alpha);
    }

    /**
     * Create a color int with a given alpha value
     *
     * @param color  the rgb color to set the alpha component
     * @param factor the fraction of alpha component for the color
     * @return the resulting argb color
     */
    public static int withAlphaFraction(@ColorInt int color,
                                        float factor) {
        // For example, a factor of 0.5 gives round(127.5) = 128 = 0x80. A factor outside 0 to 1
        // gives an alpha outside 0 to 255.
        return setAlpha(color, Math.round(factor * 255));
    }

    /**
     * Set the alpha component of {@code color} to be {@code alpha}.
     */
    public static int setAlpha(@ColorInt int color, int alpha) {
        // alpha must be 0 to 255, because higher bits are shifted out. For example, 0x80FF0000
        // with alpha 0x40 gives 0x40FF0000.
        return (color & 0x00ffffff) | (alpha << 24);
    }

    /**
     * Create color state list parameter to describe checkbox-style states
     *
     * @param checked             color to use for checked item
     * @param unchecked           color to use for unchecked item
     * @param disabledChecked     color to use for checked disabled item
     * @param disabledUnchecked   color to use for unchecked disabled item
     * @return color state list object to use in ColorStateList-related calls
     */
    public static ColorStateList checkableStates(@ColorInt int checked, @ColorInt int unchecked,
                                                 @ColorInt int disabledChecked,
                                                 @ColorInt int disabledUnchecked) {
        // The first matching state set wins, so each disabled set comes before its enabled one.
        // Otherwise the enabled color would also be used while disabled.
        return new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked,
                                -android.R.attr.state_enabled},
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked,
                                -android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_checked},
                },
                new int[]{disabledUnchecked, unchecked, disabledChecked, checked}
        );
    }

    /**
     * Create color state list parameter to describe enabled/disabled-style states
     *
     * @param enabled  color to use for enabled
     * @param disabled color to use for disabled
     * @return color state list object to use in ColorStateList-related calls
     */
    public static ColorStateList enabledStates(@ColorInt int enabled, @ColorInt int disabled) {
        // An empty set matches any state, so it must stay last as the fallback.
        return new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{}
                },
                new int[]{disabled, enabled}
        );
    }

    /**
     * Create color state list parameter to describe focused/disabled/normal states
     *
     * @param normal   color to use for normal
     * @param focused  color to use for focused
     * @param disabled color to use for disabled
     * @return color state list object to use in ColorStateList-related calls
     */
    public static ColorStateList focusStates(@ColorInt int normal, @ColorInt int focused,
                                             @ColorInt int disabled) {
        // When a view is both focused and disabled, the focused color is used because it is listed
        // first.
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_focused},
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{}
                },
                new int[]{focused, disabled, normal}
        );
    }

    /**
     * Create color state list parameter to describe selected/non-selected-style states
     *
     * @param selected color to use for selected
     * @param normal   color to use for non-selected
     * @return color state list object to use in ColorStateList-related calls
     */
    public static ColorStateList selectedStates(@ColorInt int normal, @ColorInt int selected) {
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{}
                },
                new int[]{selected, normal}
        );
    }
}
