/*
 * Builds a horizontal header row that shows the launcher icon, clipped to a rounded shape, beside
 * the app name, over an inset ripple background. All three constructors chain to the
 * three-argument form, which runs init once to create and style every child. Nothing is rebuilt
 * after that, so the header shows the same icon and name for as long as the view exists.
 */
package settings.ui;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.account.AppSettings;
import app.ui.AppUtils;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

import org.bravidor.moneyiq.R;

public class AppHeaderView extends LinearLayout
{
    public AppHeaderView(final Context context) {
        this(context, null);
    }

    public AppHeaderView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends up here, so init runs once per instance and only after the
     * LinearLayout base has been set up.
     */
    public AppHeaderView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setHighlighted(final boolean highlighted) {
    }

    private void init(final Context context) {
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER);

        final ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setImageDrawable(ResourceCache.getDrawable(R.mipmap.ic_launcher));
        icon.setClipToOutline(true);
        // The clip radius is a fixed half of 48dp, not half of the view's measured size. With the
        // 48dp square icon added below, the shape is a circle: a 48dp side gives a 24dp radius.
        icon.setOutlineProvider(new ViewOutlineProvider()
        {
            @Override
            public void getOutline(final View view, final Outline outline)
            {
                final int iconRadius = LayoutHelper.dpToPx[48] / 2;
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), iconRadius);
            }
        });
        final int iconSize = LayoutHelper.dpToPx[48];
        // The icon is added as a fixed 48dp square, which the outline radius above assumes.
        this.addView(icon, iconSize, iconSize);

        final LinearLayout textBlock = new LinearLayout(context);
        textBlock.setOrientation(LinearLayout.VERTICAL);
        textBlock.setGravity(Gravity.START);

        final TextView label = new TextView(context);
        LayoutHelper.applyTextAppearanceSingleLine(label, 8388659, AppSettings.TextStyle.HEADLINE_2, 1, TextUtils.TruncateAt.END);
        label.setText(AppUtils.getStringOrNull(R.string.app_name));
        label.setTextColor(AppSettings.Palette.headerSource);
        textBlock.addView(label, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // A zero width with weight 1 gives the text column all the space left after the icon and
        // the 12dp margin. A long app name is then cut off with an ellipsis by the single-line END
        // truncation instead of making the row wider.
        LinearLayout.LayoutParams textBlockLayoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        textBlockLayoutParams.setMarginStart(LayoutHelper.dpToPx[12]);
        this.addView(textBlock, textBlockLayoutParams);

        final Drawable ripple = ViewStyles.createRippleDrawable(0, 0, 0,
                AppSettings.Palette.listDivider, LayoutHelper.dpToPx[32]);
        // The ripple is inset 8dp on each horizontal side, so the pressed highlight stops short of
        // the row edges. The 16dp horizontal padding keeps the icon and text 8dp inside the
        // highlight.
        this.setBackground(new InsetDrawable(ripple, LayoutHelper.dpToPx[8], 0, LayoutHelper.dpToPx[8], 0));
        this.setPadding(LayoutHelper.dpToPx[16], LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[16], LayoutHelper.dpToPx[8]);
    }
}
