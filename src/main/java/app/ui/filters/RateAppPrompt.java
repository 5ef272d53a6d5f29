/*
 * Draws a static row made of a 44dp rate-app icon and a text column with a title and a
 * description. The title is formatted with the app name. Everything is built in the constructor;
 * there are no binding methods and no click listener in this class. The ripple background gives
 * press feedback and is inset 8dp from the view's edges.
 */
package app.ui.filters;

import app.account.AppSettings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.ui.AppUtils;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

import org.bravidor.moneyiq.R;

/**
 * Row with a rate-app icon, a title and a description.
 */
public class RateAppPrompt extends LinearLayout {

    /**
     * Delegates to the three-argument constructor with no attributes and style 0.
     */
    public RateAppPrompt(Context context) {
        this(context, null, 0);
    }

    public RateAppPrompt(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);

        // Icon
        final ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setImageDrawable(ResourceCache.getDrawable(R.drawable.rate_app));
        final int iconSz = LayoutHelper.dpToPx[44];
        addView(icon, iconSz, iconSz);

        // Text column
        final LinearLayout col = new LinearLayout(context);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.START);

        final TextView title = new TextView(context);
        LayoutHelper.applyTextAppearanceSingleLineWithColor(title,
                Gravity.START | Gravity.TOP,
                AppSettings.TextStyle.LIST_COMMENT0, 1, TextUtils.TruncateAt.END,
                AppSettings.Palette.headerSource);
        // The title string is a format that takes the app name as its argument.
        title.setText(ResourceCache.getFormattedString(R.string.prefs_dlg_rate_app,
                AppUtils.getStringOrNull(R.string.app_name)));
        col.addView(title, -1, -2);

        final TextView desc = new TextView(context);
        LayoutHelper.applyTextAppearanceSingleLineWithColor(desc,
                Gravity.START | Gravity.TOP,
                AppSettings.TextStyle.LIST_COMMENT1, 4, TextUtils.TruncateAt.END,
                AppSettings.Palette.headerTintFaint);
        desc.setText(ResourceCache.getString2(R.string.prefs_dlg_rate_app_desc));
        col.addView(desc, -1, -2);

        // Width 0 with weight 1 gives the text column all the width after the icon and its 16dp
        // start margin.
        ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1.0f);
        lp.setMarginStart(LayoutHelper.dpToPx[16]);
        addView(col, lp);

        // Tap feedback
        final int bg = AppSettings.Palette.headerTintAlt;
        // The ripple uses headerTintAlt for its first three colors and listDivider for the fourth,
        // with 16dp as its last argument.
        Drawable fg = ViewStyles.createRippleDrawable(bg, bg, bg,
                AppSettings.Palette.listDivider, LayoutHelper.dpToPx[16]);
        // The 8dp inset draws the ripple inside the view's bounds. The 16dp padding set next
        // therefore places the content 8dp inside the ripple's visible edge (16 minus 8).
        ViewCompat.setBackground(this, new InsetDrawable(
                fg, LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[8]));

        // Padding
        final int pad = LayoutHelper.dpToPx[16];
        setPadding(pad, pad, pad, pad);
    }
}
