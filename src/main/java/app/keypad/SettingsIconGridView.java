/*
 * Shows the theme colour presets as a wrapping grid of ColorSwatch views. The preset rows are
 * flattened, in order, into one swatch per colour. populate rebuilds every swatch and marks the
 * one matching the current theme colour. A tap runs a PremiumGate check for SETTINGS and hands it
 * a callback that stores the tapped colour as the theme colour.
 */
package app.keypad;

import app.account.AppSettings;
import app.account.PremiumGate;

import android.content.Context;
import android.view.View;

import app.ui.LayoutHelper;

import app.currency.picker.IconColorPicker;

import com.google.android.flexbox.AlignContent;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;

public class SettingsIconGridView extends FlexboxLayout {
    public SettingsIconGridView(Context context) {
        super(context);
        setClipToPadding(false);
        setPadding(LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[4], LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[4]);
        setFlexDirection(FlexDirection.ROW);
        setFlexWrap(FlexWrap.WRAP);
        // SPACE_EVENLY spreads the leftover width evenly around the swatches in each line.
        setJustifyContent(JustifyContent.SPACE_EVENLY);
        setAlignItems(AlignItems.STRETCH);
        setAlignContent(AlignContent.FLEX_START);
    }

    private static void applyThemeColor(int color) {
        AppSettings.setThemeColor(color);
    }

    private static void onIconClick(IconColorPicker.ColorSwatch view, final int color, final View anchor) {
        // The colour is only stored if PremiumGate runs the callback; the tap handler does nothing
        // else.
        PremiumGate.checkFeature(view.getContext(), PremiumGate.Feature.SETTINGS, null, () ->
                applyThemeColor(color));
    }

    public void populate() {
        removeAllViews();

        // Preset rows only set the order; where lines actually break is decided by flex wrapping
        // and the available width.
        for (int[] row : AppSettings.Palette.colorPresets) {
            for (final int color : row) {
                final IconColorPicker.ColorSwatch view = new IconColorPicker.ColorSwatch(getContext());
                // A fixed 52 dp square plus 8 dp margins on each side takes 68 dp per swatch
                // across.
                FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(
                        LayoutHelper.dpToPx[52],
                        LayoutHelper.dpToPx[52]);
                params.leftMargin = LayoutHelper.dpToPx[8];
                params.rightMargin = LayoutHelper.dpToPx[8];
                params.topMargin = LayoutHelper.dpToPx[8];
                params.bottomMargin = LayoutHelper.dpToPx[8];
                addView(view, params);
                // Comparing with the stored theme colour means at most one preset value is marked,
                // though every swatch with that value is marked if the colour appears twice.
                boolean selected = color == AppSettings.getThemeColor();
                // The selected swatch gets colorNone as its second colour, while the others pass
                // their own colour again; the pressed colour and the dpToPx[26] size are the same
                // for all.
                view.bind(color,
                        selected ? AppSettings.Palette.colorNone : color,
                        AppSettings.Palette.getPressedColor(AppSettings.Palette.colorNone),
                        LayoutHelper.dpToPx[26]);
                view.setOnClickListener((v) -> onIconClick(view, color, v));
            }
        }
    }
}
