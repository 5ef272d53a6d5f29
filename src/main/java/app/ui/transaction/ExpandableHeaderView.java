/*
 * Draws a section header with a fixed 56dp height: a single-line title near the left and a round
 * arrow button near the right that rotates to show the expanded state. It measures and places both
 * children itself over a rounded background inset 8dp on the left and right. setHeader sets the
 * text and snaps the arrow, while setExpanded can animate it.
 */
package app.ui.transaction;

import app.account.AppSettings;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import org.bravidor.moneyiq.R;

public class ExpandableHeaderView extends ViewGroup {
    private final TextView titleView;
    private final ImageView arrowView;

    public ExpandableHeaderView(Context context) {
        super(context);
        titleView = new TextView(context);
        LayoutHelper.applyTextAppearanceSingleLineWithColor(titleView, Gravity.START | Gravity.TOP, AppSettings.TextStyle.LIST_HEADER0, 1, TextUtils.TruncateAt.END, AppSettings.Palette.accentPrimary);
        addView(titleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        arrowView = new ImageView(context);
        int padding = LayoutHelper.dpToPx[6];
        arrowView.setPadding(padding, padding, padding, padding);
        arrowView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        arrowView.setImageDrawable(ResourceCache.getDrawable(R.drawable.toolbar_arrow_down));
        arrowView.setColorFilter(AppSettings.Palette.tertiaryDim, PorterDuff.Mode.SRC_IN);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setCornerRadius(0f);
        bg.setColor(AppSettings.Palette.listTitleColor);
        arrowView.setBackground(bg);

        int iconSize = LayoutHelper.dpToPx[26];
        addView(arrowView, iconSize, iconSize);
        ShapeAppearanceModel shape = new ShapeAppearanceModel()
                .toBuilder()
                .setAllCorners(0, LayoutHelper.dpToPx[16])
                .build();

        MaterialShapeDrawable border = new MaterialShapeDrawable(shape);
        border.setFillColor(ColorStateList.valueOf(AppSettings.Palette.headerTintAlt));
        // The 8dp horizontal inset pulls the rounded background in from the row edges.
        ViewCompat.setBackground(this, new InsetDrawable(border, LayoutHelper.dpToPx[8], 0, LayoutHelper.dpToPx[8], 0));
    }

    /**
     * Snaps the arrow without animation, suited to setting state while binding.
     */
    public void setHeader(boolean expanded, String title) {
        titleView.setText(title);
        setExpanded(expanded, false);
    }

    public void setExpanded(boolean expanded, boolean animate) {
        // -180 degrees turns the down arrow upward when expanded; 0 restores it.
        float rotation = expanded ? -180f : 0.0f;
        if (animate) {
            // Animates from the current rotation over 300 ms; the other branch sets the final
            // angle at once.
            ViewCompat.animate(arrowView).rotation(rotation).setDuration(300L).start();
        } else {
            arrowView.setRotation(rotation);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Both children are placed at half the fixed 56dp height, with x offsets 24dp from the
        // left and right edges; the flags passed to layoutView pick how each child aligns to its
        // point.
        LayoutHelper.layoutView(titleView, LayoutHelper.dpToPx[24], LayoutHelper.dpToPx[56] / 2, 129);
        LayoutHelper.layoutView(arrowView, (right - left) - LayoutHelper.dpToPx[24], LayoutHelper.dpToPx[56] / 2, 144);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getSize(heightMeasureSpec);
        // The title's width excludes 24dp on each side.
        measureChild(titleView, MeasureSpec.makeMeasureSpec(width - (LayoutHelper.dpToPx[24] * 2), MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
        // measureChild applies the arrow's own 26dp layout size, so passing the parent specs still
        // yields a 26dp square.
        measureChild(arrowView, widthMeasureSpec, heightMeasureSpec);
        // Height is always 56dp whatever the parent asks, matching the vertical center used in
        // onLayout.
        setMeasuredDimension(width, LayoutHelper.dpToPx[56]);
    }
}
