/*
 * Draws a rounded premium button: a tinted, horizontally repeating bitmap sits behind a small icon
 * and a one-line title, and all three are placed by hand. init creates the three children, and
 * setContent then supplies the icon, the text and the gradient ripple background. Until setContent
 * runs, the icon and title are empty. onMeasure fixes the height at 56dp and sizes the width to
 * the title plus fixed margins, limited by the parent's spec. onLayout then centres the children
 * vertically, mirroring the icon and title for right-to-left layouts.
 */
package settings.ui;

import android.content.Context;
import android.graphics.Color;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.account.AppSettings;
import app.ui.AppUtils;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

import org.bravidor.moneyiq.R;

public class PremiumItemView extends ViewGroup
{
    /**
     * This texture layer is laid out 12dp in from each side, the same inset as the ripple
     * background, so the pattern stays inside the button shape.
     */
    private View background;
    private TextView title;
    private ImageView icon;

    public PremiumItemView(final Context context)
    {
        this(context, null);
    }

    public PremiumItemView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PremiumItemView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(final Context context)
    {
        background = new View(context);
        final BitmapDrawable bitmap = new BitmapDrawable(AppUtils.getAppResources(), ResourceCache.getBitmap(R.drawable.cat_dialog_background));
        // The bitmap repeats across whatever width the button gets. Vertically, its edge pixels
        // are stretched rather than tiled.
        bitmap.setTileModeX(Shader.TileMode.REPEAT);
        bitmap.setTileModeY(Shader.TileMode.CLAMP);
        // SRC_IN keeps only the bitmap's shape and fills it with this one constant color, so the
        // texture shows as a single-color pattern.
        bitmap.setColorFilter(0x0a000000, PorterDuff.Mode.SRC_IN);
        ViewStyles.setBackgroundDrawable(background, new LayerDrawable(new Drawable[]{new ColorDrawable(Color.TRANSPARENT), bitmap}));
        addView(background, -1, -1);

        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setColorFilter(AppSettings.Palette.colorNone, PorterDuff.Mode.SRC_IN);
        addView(icon, LayoutHelper.dpToPx[24], LayoutHelper.dpToPx[24]);

        title = new TextView(context);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LayoutHelper.applyTextAppearanceWithColor(title, 8388659, AppSettings.TextStyle.LIST_HEADER2, AppSettings.Palette.colorNone);
        addView(title, -2, -2);
    }

    public void setContent(final int iconId, final String titleText)
    {
        icon.setImageDrawable(ResourceCache.getDrawable(iconId));
        title.setText(titleText);
        // The ripple corner radius of 28dp is half the fixed 56dp height, so the button ends are
        // fully round. The ripple is inset 12dp horizontally to line up with the texture child.
        final Drawable p = ViewStyles.createGradientRipple(GradientDrawable.Orientation.TOP_BOTTOM, AppSettings.Palette.palettePrimary,
                AppSettings.Palette.getPressedColor(AppSettings.Palette.colorNone), LayoutHelper.dpToPx[28]);
        ViewCompat.setBackground(this, new InsetDrawable(p, LayoutHelper.dpToPx[12], 0, LayoutHelper.dpToPx[12], 0));
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
    {
        // cy is the vertical centre shared by both children. Example with a 200dp width: in LTR
        // the icon is placed at 28dp and the title at 28+24+12 = 64dp. In RTL the icon is placed
        // at 200-28 = 172dp and the title at 172-36 = 136dp. Both branches rely on the icon's
        // width from the previous layout pass.
        final int w = r - l;
        final int h = b - t;
        final int cy = h / 2;
        LayoutHelper.layoutViewWithSize(background, LayoutHelper.dpToPx[12], 0, w - LayoutHelper.dpToPx[12] * 2, h, 3);
        final int padding = LayoutHelper.dpToPx[28];
        final int pos = w - padding;
        if (AppUtils.isRtl())
        {
            LayoutHelper.layoutView(icon, pos, cy, 144);
            LayoutHelper.layoutView(title, pos - (icon.getWidth() + LayoutHelper.dpToPx[12]), cy, 144);
        }
        else
        {
            LayoutHelper.layoutView(icon, padding, cy, 129);
            LayoutHelper.layoutView(title, padding + icon.getWidth() + LayoutHelper.dpToPx[12], cy, 129);
        }
    }

    @Override
    protected void onMeasure(final int wms, final int hms)
    {
        // The fixed horizontal parts are two 28dp paddings, the 24dp icon and the 12dp gap, 92dp
        // in total. The title is measured in what remains of the parent's width, using the
        // parent's mode. The view's width is 92dp plus the title's width, for example 92+100 =
        // 192dp. resolveSize then clamps that to the parent's spec. The height is always 56dp
        // whatever hms asks for. The texture is measured exactly 24dp narrower than the view, to
        // match its 12dp insets.
        final int width = MeasureSpec.getSize(wms);
        final int wmode = MeasureSpec.getMode(wms);
        final int fullWidth = LayoutHelper.dpToPx[28] * 2;
        final int fullHeight = LayoutHelper.dpToPx[56];
        int iconSize = LayoutHelper.dpToPx[24];
        measureChild(icon, resolveSize(iconSize, MeasureSpec.EXACTLY), resolveSize(iconSize, MeasureSpec.EXACTLY));
        measureChild(title, MeasureSpec.makeMeasureSpec(width - (fullWidth + iconSize + LayoutHelper.dpToPx[12]), wmode), hms);
        final int viewWidth = fullWidth + iconSize + LayoutHelper.dpToPx[12] + title.getMeasuredWidth();
        measureChild(background, MeasureSpec.makeMeasureSpec(viewWidth - LayoutHelper.dpToPx[12] * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(fullHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(resolveSize(viewWidth, wms), fullHeight);
    }
}
