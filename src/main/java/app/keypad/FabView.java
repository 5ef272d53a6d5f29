/*
 * Draws a floating button as two stacked images: a background shape chosen by whether the button
 * is for a category or an account, and a tinted icon on top of it. setIcons fills both images.
 * onMeasure sizes the view to the background and forces the icon to a square edge from
 * getIconSize, and onLayout centers both images at the view's midpoint. The smallIcon flag is read
 * only while measuring, so setSmallIcon takes effect on the next measure pass.
 */
package app.keypad;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import app.ui.ResourceCache;
import app.ui.LayoutHelper;

import org.bravidor.moneyiq.R;

public class FabView extends ViewGroup {
    private ImageView backgroundIcon;
    private ImageView icon;
    private boolean smallIcon;

    public FabView(@NonNull final Context context) {
        this(context, null);
    }

    public FabView(@NonNull final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FabView(@NonNull final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(@NonNull final Context context) {
        backgroundIcon = new ImageView(context);
        backgroundIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The -1 arguments are MATCH_PARENT. Because children draw in index order, adding the
        // background first makes it draw beneath the icon.
        addView(backgroundIcon, -1, -1);

        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(icon, -1, -1);
    }

    public void setIcons(final boolean isCategory, @DrawableRes final int drawableRes, @ColorInt final int iconColor) {
        backgroundIcon.setImageDrawable(ResourceCache.getDrawable(isCategory ? R.drawable.fab_back_category : R.drawable.fab_back_account));
        icon.setImageDrawable(ResourceCache.getDrawable(drawableRes));
        // SRC_IN keeps the drawable's alpha and replaces its colors with iconColor, so any icon
        // drawable becomes a single-color glyph.
        icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    public int getIconSize() {
        // Square icon edge: the dpToPx entry at 23 when smallIcon is set, otherwise the entry at
        // 24.
        return LayoutHelper.dpToPx[smallIcon ? 23 : 24];
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // The center is relative to this view: a 168 px wide view gives x 84, whatever its left
        // offset in the parent.
        LayoutHelper.layoutView(icon, (right - left) / 2, (bottom - top) / 2, 192);
        LayoutHelper.layoutView(backgroundIcon, (right - left) / 2, (bottom - top) / 2, 192);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        measureChild(backgroundIcon, widthMeasureSpec, heightMeasureSpec);
        measureChild(icon,
                MeasureSpec.makeMeasureSpec(getIconSize(), MeasureSpec.getMode(MeasureSpec.EXACTLY)),
                MeasureSpec.makeMeasureSpec(getIconSize(), MeasureSpec.getMode(MeasureSpec.EXACTLY)));
        setMeasuredDimension(backgroundIcon.getMeasuredWidth(), backgroundIcon.getMeasuredHeight());
    }

    public void setSmallIcon(final boolean smallIcon) {
        this.smallIcon = smallIcon;
    }
}
