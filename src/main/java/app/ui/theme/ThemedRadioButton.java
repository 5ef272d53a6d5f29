/*
 * A radio button that can take the Material component colours. The constructor wraps its context
 * with the Material theme overlay, reads the MaterialRadioButton buttonTint and
 * useMaterialThemeColors attributes, and applies any explicit tint at once. When the flag is set
 * and no tint is present, attaching to a window installs a tint list built from the theme's
 * primary, on-surface and surface colours, made on first use and cached.
 */
package app.ui.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.color.MaterialColors;

import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import com.google.android.material.R;

import com.google.android.material.resources.MaterialResources;

public class ThemedRadioButton extends AppCompatRadioButton {
    /**
     * Style used when neither the attributes nor the default style attribute supply a value.
     */
    private static final int defStyleRes = R.style.Widget_MaterialComponents_CompoundButton_RadioButton;

    /**
     * Order is enabled checked, enabled unchecked, disabled checked, disabled unchecked;
     * ColorStateList takes the first matching set, and tintColors are filled in the same order.
     */
    private static final int[][] checkedStateSets = new int[][]{
            new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}
    };

    private boolean useMaterialThemeColors;
    private ColorStateList tintList;

    public ThemedRadioButton(Context context) { this(context, null); }

    public ThemedRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.radioButtonStyle);
    }

    public ThemedRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        // The overlay-wrapped context goes to super, so getContext() next returns it and
        // attributes resolve against it.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
        Context themeContext = getContext();

        // Load the styled attributes and set their properties.
        TypedArray a = ThemeEnforcement.obtainStyledAttributes(
                themeContext,
                attrs,
                R.styleable.MaterialRadioButton,
                defStyleAttr,
                defStyleRes);

        if (a.hasValue(R.styleable.MaterialRadioButton_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(themeContext, a, R.styleable.MaterialRadioButton_buttonTint));
        }

        useMaterialThemeColors = a.getBoolean(R.styleable.MaterialRadioButton_useMaterialThemeColors, false);
        // Recycled as soon as both values have been read.
        a.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // The cache is never cleared, so a list built once keeps the colours read at that time.
        if (tintList == null) {
            int colorPrimary = MaterialColors.getColor(this, R.attr.colorPrimary);
            int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
            int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);
            int[] tintColors = new int[checkedStateSets.length];
            // Checked and enabled is full primary over surface, unchecked and enabled is
            // on-surface at 0.54 over surface, and both disabled states use on-surface at 0.38.
            tintColors[0] = MaterialColors.layer(colorSurface, colorPrimary, 1.0F);
            tintColors[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54F);
            tintColors[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38F);
            tintColors[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38F);
            tintList = new ColorStateList(checkedStateSets, tintColors);
        }
        return tintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (useMaterialThemeColors) {
            // A tint that is already set, from XML or from code, wins; the theme tint is applied
            // only when none is present.
            if (CompoundButtonCompat.getButtonTintList(this) == null) {
                setUseMaterialThemeColors(true);
            }
        }
    }

    public void setUseMaterialThemeColors(boolean useFlag) {
        this.useMaterialThemeColors = useFlag;
        // Passing false sets the tint list to null rather than restoring any earlier tint.
        CompoundButtonCompat.setButtonTintList(this, useFlag ? getMaterialThemeColorsTintList() : null);
    }
}
