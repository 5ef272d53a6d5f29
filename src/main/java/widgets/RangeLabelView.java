/*
 * Builds a horizontal row of icon, text and arrow once in the constructor, then only updates them
 * through bind. onMeasure caps the text's width before the normal LinearLayout measure, so the
 * three children fit the offered width. The icon and the arrow have fixed sizes and margins, which
 * widthOf reads back from their layout params. iconRes remembers the shown icon so bind can skip
 * reloading it.
 */
package widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.account.AppSettings.TextStyle;
import app.ui.LayoutHelper;
import app.ui.ResourceCache;

import org.bravidor.moneyiq.R;

/**
 * The period label of the toolbar's date range bar: the period icon, the period text and, when the
 * period can be picked, a drop-down arrow after it, all in one colour and centred.
 */
public class RangeLabelView extends LinearLayout {

    private final ImageView iconView;
    private final TextView labelView;
    private final ImageView arrowView;
    /**
     * The icon passed to the last bind, or 0 after a bind without an icon.
     */
    private int iconRes;

    public RangeLabelView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams lp = new LayoutParams(LayoutHelper.dpToPx[24], LayoutHelper.dpToPx[24]);
        lp.setMarginEnd(LayoutHelper.dpToPx[8]);
        addView(iconView, lp);

        labelView = new TextView(context);
        LayoutHelper.applyTextAppearanceSingleLine(labelView, Gravity.CENTER, TextStyle.TOOLBAR_SUBTITLE, 1, TextUtils.TruncateAt.END);
        addView(labelView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        arrowView = new ImageView(context);
        arrowView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        arrowView.setImageDrawable(ResourceCache.getDrawable(R.drawable.toolbar_arrow_down));
        lp = new LayoutParams(LayoutHelper.dpToPx[18], LayoutHelper.dpToPx[18]);
        lp.setMarginStart(LayoutHelper.dpToPx[4]);
        addView(arrowView, lp);
    }

    /**
     * The label is capped to the width the icon and the arrow leave, so a long period text is
     * ellipsized while the three stay centred together.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Under an unspecified width there is nothing to cap, and the label keeps the cap from the
        // last bounded measure.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // At 3 px per dp, take 360 px offered and 16 px of padding on each side. The icon's 72
            // + 24 px and the arrow's 54 + 12 px then leave 360 - 32 - 96 - 66 = 166 px for the
            // text.
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight()
                    - widthOf(iconView) - widthOf(arrowView);
            // Clamped at zero when the offered width is smaller than the icon, the arrow and the
            // padding together.
            maxWidth = Math.max(0, maxWidth);
            // setMaxWidth requests a new layout, so it is only called when the cap changes. This
            // keeps measure from requesting a layout on every pass.
            if (labelView.getMaxWidth() != maxWidth) {
                labelView.setMaxWidth(maxWidth);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private static int widthOf(ImageView view) {
        // A hidden image takes no room, so a GONE arrow leaves its width to the text.
        if (view.getVisibility() == GONE) {
            return 0;
        }
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        // Reads the fixed px width set in the constructor, not a measured width.
        return lp.width + lp.getMarginStart() + lp.getMarginEnd();
    }

    /**
     * An icon of 0 hides the icon. withArrow shows the drop-down arrow that marks the label as
     * opening the period picker.
     */
    public void bind(int color, int icon, String label, boolean withArrow) {
        if (icon == 0) {
            iconView.setVisibility(GONE);
        } else {
            // The drawable is only replaced when the period icon changes.
            if (iconRes != icon) {
                iconView.setImageDrawable(ResourceCache.getDrawable(icon));
            }
            // The tint is set on every bind because the colour can change while the icon stays the
            // same.
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            iconView.setVisibility(VISIBLE);
        }
        // Stored even when 0, so after a bind without an icon the next icon is always loaded
        // again.
        iconRes = icon;

        labelView.setText(label);
        labelView.setTextColor(color);
        // The period text doubles as the description spoken for the whole label.
        setContentDescription(label);

        // The arrow is tinted even while hidden, so it already has the right colour when shown.
        arrowView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        arrowView.setVisibility(withArrow ? VISIBLE : GONE);
    }
}
