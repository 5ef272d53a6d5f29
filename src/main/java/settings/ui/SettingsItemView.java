/*
 * A settings list row: a tinted icon followed by a one-line label, at least 56dp tall, over an
 * inset ripple background. The constructor builds the children once. bind swaps the icon and text
 * and records a type and a data object, which callers read back with getType and getData. This
 * lets a recycled row be rebound to any entry.
 */
package settings.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.account.AppSettings;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

public class SettingsItemView extends LinearLayout
{
    private final ImageView icon;
    private final TextView label;
    /**
     * Assigned only by bind, so it is null until the first bind.
     */
    private Enum type;
    private Object data;

    public SettingsItemView(final Context context)
    {
        super(context);
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);
        this.setMinimumHeight(LayoutHelper.dpToPx[56]);

        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // SRC_IN repaints any drawable bound later in the headerSource color, so icons match the
        // label color whatever their own colors are.
        icon.setColorFilter(AppSettings.Palette.headerSource, PorterDuff.Mode.SRC_IN);
        final int iconSize = LayoutHelper.dpToPx[24];
        this.addView(icon, iconSize, iconSize);

        label = new TextView(context);
        LayoutHelper.applyTextAppearanceSingleLineWithColor(label, 8388659,
                AppSettings.TextStyle.LIST_HEADER2, 1, TextUtils.TruncateAt.END,
                AppSettings.Palette.headerSource);
        final LinearLayout.LayoutParams labelLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelLayoutParams.setMarginStart(LayoutHelper.dpToPx[12]);
        this.addView(label, labelLayoutParams);

        // The ripple radius of 28dp is half the 56dp minimum height, which rounds the ends fully
        // when the row is at that height. The ripple is inset 12dp on each side.
        final Drawable ripple = ViewStyles.createRippleDrawable(0, 0, 0,
                AppSettings.Palette.listDivider, LayoutHelper.dpToPx[28]);
        this.setBackground(new InsetDrawable(ripple,
                LayoutHelper.dpToPx[12], 0, LayoutHelper.dpToPx[12], 0));
        // With 28dp of padding, the icon starts 16dp inside the ripple's 12dp inset edge.
        final int padding = LayoutHelper.dpToPx[28];
        this.setPadding(padding, 0, padding, 0);
    }

    /**
     * Only the icon and text are applied to views; type and data are just stored until getType or
     * getData reads them.
     */
    public void bind(final Enum type, final Object data, final int iconId, final String text)
    {
        this.type = type;
        this.data = data;
        icon.setImageDrawable(ResourceCache.getDrawable(iconId));
        label.setText(text);
    }

    public Object getData()
    {
        return data;
    }

    public Enum<?> getType()
    {
        return type;
    }
}
