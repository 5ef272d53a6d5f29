/*
 * Draws a tappable card with an icon, a one-line title and a subtitle, placed over a tiled pattern
 * layer and a rounded ripple background. The constructor builds the whole view tree once, and
 * setContent only swaps the icon drawable and the two texts. The pattern view is added with zero
 * height, so onLayout stretches it to the card's full bounds on every layout pass. Its position as
 * the first child keeps it drawn beneath the content row.
 */
package app.ui.filters;

import app.account.AppSettings;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.ui.AppUtils;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

import org.bravidor.moneyiq.R;

public class CategoryCard extends FrameLayout {

    private final ImageView icon;
    private final TextView title;
    private final TextView subtitle;
    /**
     * Pattern layer; it is the first child, so it draws under the icon and text.
     */
    private final View background;

    /**
     * May be called any number of times. The SRC_IN color filter set on the icon in the
     * constructor stays on the ImageView, so every new drawable is tinted colorNone.
     */
    public void setContent(int imageResId, String title, String subtitle) {
        icon.setImageDrawable(ResourceCache.getDrawable(imageResId));
        this.title.setText(title);
        this.subtitle.setText(subtitle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The regular pass gives the background view no height, because it was added with height
        // 0.
        super.onLayout(changed, left, top, right, bottom);
        // Lays out the pattern view at the origin, sized to the card's own width and height. For
        // example, a card laid out from 0,0 to 360,120 gets a 360 by 120 pattern.
        LayoutHelper.layoutViewWithSize(background, 0, 0, right - left, bottom - top, 3);
    }

    public CategoryCard(Context context) {
        this(context, null, 0);
    }

    public CategoryCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        background = new View(context);
        // The bitmap repeats horizontally and clamps vertically, so it tiles across any card width
        // while its edge rows stretch below its height. The SRC_IN filter with one fixed color
        // keeps the bitmap's alpha shape but replaces its colors.
        final BitmapDrawable bg = new BitmapDrawable(AppUtils.getAppResources(), ResourceCache.getBitmap(R.drawable.cat_dialog_background));
        bg.setTileModeX(Shader.TileMode.REPEAT);
        bg.setTileModeY(Shader.TileMode.CLAMP);
        bg.setColorFilter(0x0A000000, PorterDuff.Mode.SRC_IN);
        // A transparent ColorDrawable sits under the tiled bitmap in the layer list.
        final LayerDrawable item = new LayerDrawable(new Drawable[]{new ColorDrawable(0), bg});

        ViewStyles.setBackgroundDrawable(background, item);
        // Width -1 matches the parent and height 0 defers the real size to onLayout.
        addView(background, -1, 0);

        final LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.HORIZONTAL);
        contentView.setGravity(Gravity.CENTER);

        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setColorFilter(AppSettings.Palette.colorNone, PorterDuff.Mode.SRC_IN);
        // The icon is a 24dp square with 10dp before it and 26dp between it and the text column.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutHelper.dpToPx[24], LayoutHelper.dpToPx[24]);
        params.setMarginStart(LayoutHelper.dpToPx[10]);
        params.setMarginEnd(LayoutHelper.dpToPx[26]);
        contentView.addView(icon, params);

        LinearLayout textView = new LinearLayout(context);
        textView.setOrientation(LinearLayout.VERTICAL);

        title = new TextView(context);
        LayoutHelper.applyTextAppearanceSingleLineWithColor(title,
                Gravity.START | Gravity.TOP,
                AppSettings.TextStyle.LIST_TITLE1, 1, TextUtils.TruncateAt.END,
                AppSettings.Palette.colorNone);
        textView.addView(title, -2, -2);

        subtitle = new TextView(context);
        LayoutHelper.applyTextAppearanceSingleLineWithColor(subtitle,
                Gravity.START | Gravity.TOP,
                AppSettings.TextStyle.LIST_COMMENT1, 4, TextUtils.TruncateAt.END,
                AppSettings.Palette.colorNoneDim);
        textView.addView(subtitle, -2, -2);

        // Width 0 with weight 1 gives the text column all the width left after the icon, so long
        // titles are truncated at the end.
        contentView.addView(textView, new LinearLayout.LayoutParams(0, -2, 1.0f));
        addView(contentView, -1, -1);

        final Drawable ripple = ViewStyles.createGradientRipple(
                GradientDrawable.Orientation.TOP_BOTTOM,
                AppSettings.Palette.palettePrimary,
                AppSettings.Palette.getPressedColor(AppSettings.Palette.colorNone),
                LayoutHelper.dpToPx[16]);
        // The card's visible background is a top-to-bottom gradient ripple built from
        // palettePrimary and the pressed color of colorNone. It is inset 8dp on every side, so it
        // appears 8dp inside the view's bounds.
        ViewCompat.setBackground(this, new InsetDrawable(ripple,
                LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[8],
                LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[8]));

        contentView.setPadding(
                LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[12],
                LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[12]);
    }
}
