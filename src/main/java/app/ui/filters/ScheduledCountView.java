/*
 * Renders a horizontal banner laid out as arrow, count label, arrow, drawn over a filled shape
 * with shaped corners that is inset on the left and right. The constructor builds every child and
 * the background once. set(int) is the only method that changes anything afterwards, and it only
 * rewrites the label text, so the arrows, colors and shape stay fixed for the life of the view.
 */
package app.ui.filters;

import app.account.AppSettings.Palette;
import app.account.AppSettings.TextStyle;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import app.ui.AppUtils;
import app.ui.LayoutHelper;
import app.ui.ResourceCache;

import org.bravidor.moneyiq.R;

public class ScheduledCountView extends LinearLayout {

    /**
     * This is the only child kept in a field, because it is the only one that changes after
     * construction.
     */
    private final TextView label;

    public ScheduledCountView(Context context) {
        // Passes no attributes and a zero default style, so both constructors build the same
        // layout.
        this(context, null, 0);
    }

    public ScheduledCountView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(LayoutHelper.dpToPx[14], LayoutHelper.dpToPx[10],
                LayoutHelper.dpToPx[14], LayoutHelper.dpToPx[10]);

        ImageView leftArrow = new ImageView(context);
        leftArrow.setScaleType(ScaleType.FIT_CENTER);
        leftArrow.setImageDrawable(ResourceCache.getDrawable(R.drawable.toolbar_arrow_up));
        // SRC_IN keeps the drawable's alpha shape and fills it with bannerForeground, so the arrow
        // takes that color whatever colors the drawable has.
        leftArrow.setColorFilter(Palette.bannerForeground, PorterDuff.Mode.SRC_IN);
        final int arrowSize = LayoutHelper.dpToPx[14];
        // Both arrows share this one LayoutParams instance, so a later change to it affects the
        // left and right arrow alike.
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(arrowSize, arrowSize);
        arrowParams.setMargins(LayoutHelper.dpToPx[14], LayoutHelper.dpToPx[10],
                LayoutHelper.dpToPx[14], LayoutHelper.dpToPx[10]);
        addView(leftArrow, arrowParams);

        label = new TextView(context);
        LayoutHelper.applyTextAppearanceSingleLineWithColor(label, Gravity.CENTER,
                TextStyle.LIST_COMMENT1, 1, TextUtils.TruncateAt.END, Palette.bannerForeground);
        // Width 0 with weight 1 gives the label all the space left between the two fixed-size
        // arrows; its text is centered and ends in an ellipsis when too long.
        addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        ImageView rightArrow = new ImageView(context);
        rightArrow.setScaleType(ScaleType.FIT_CENTER);
        rightArrow.setImageDrawable(ResourceCache.getDrawable(R.drawable.toolbar_arrow_up));
        rightArrow.setColorFilter(Palette.bannerForeground, PorterDuff.Mode.SRC_IN);
        addView(rightArrow, arrowParams);

        ShapeAppearanceModel shapeBuilder = new ShapeAppearanceModel()
                .toBuilder()
                .setAllCorners(0, LayoutHelper.dpToPx[16])
                .build();
        MaterialShapeDrawable background = new MaterialShapeDrawable(shapeBuilder);
        background.setFillColor(ColorStateList.valueOf(Palette.headerTintAlt));

        // The fill is inset only on the left and right, so the colored shape is narrower than the
        // view but still spans its full height.
        InsetDrawable insetDrawable = new InsetDrawable(background,
                LayoutHelper.dpToPx[8], 0,
                LayoutHelper.dpToPx[8], 0);
        ViewCompat.setBackground(this, insetDrawable);
    }

    public void set(int count) {
        // count is passed twice: once as the quantity that selects the plural form and once as the
        // format argument.
        label.setText(AppUtils.getHtmlPluralText(R.plurals.transactions_scheduled, count, count));
    }
}
