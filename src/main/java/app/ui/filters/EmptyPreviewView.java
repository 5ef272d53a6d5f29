/*
 * Shows a centered placeholder: a large icon, a one-line title and a description of up to four
 * lines, stacked vertically. The constructor builds and styles the three children once.
 * showPreview then fills the icon, the texts and their color from resources, so the view has no
 * content until it runs. The title is added hidden (GONE), and showPreview sets its text and color
 * without changing its visibility.
 */
package app.ui.filters;

import app.account.AppSettings.Palette;
import app.account.AppSettings.TextStyle;
import app.account.BudgetCore;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.AppUtils;
import app.ui.LayoutHelper;
import app.ui.ResourceCache;

import org.bravidor.moneyiq.R;

public class EmptyPreviewView extends LinearLayout {

    public enum PreviewType {
        TRANSACTIONS
    }

    private final ImageView iconView;
    private final TextView titleView;
    private final TextView descriptionView;

    public EmptyPreviewView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setPadding(LayoutHelper.dpToPx[32], LayoutHelper.dpToPx[32],
                LayoutHelper.dpToPx[32], LayoutHelper.dpToPx[32]);
        // The placeholder is marked disabled when it is built, and nothing in this class enables
        // it again.
        setEnabled(false);

        iconView = new ImageView(context);
        iconView.setScaleType(ScaleType.FIT_CENTER);
        // The icon box uses the same size for width and height, and FIT_CENTER scales the drawable
        // to fit inside it without changing its aspect ratio.
        LayoutParams iconParams = new LayoutParams(LayoutHelper.dpToPx[144], LayoutHelper.dpToPx[144]);
        iconParams.bottomMargin = LayoutHelper.dpToPx[0];
        addView(iconView, iconParams);

        titleView = new TextView(context);
        LayoutHelper.applyTextAppearance(titleView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, TextStyle.LIST_HEADER0);
        // The title is held to one line with a trailing ellipsis; the description below allows up
        // to four lines before it is cut the same way.
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams titleParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.bottomMargin = LayoutHelper.dpToPx[8];
        addView(titleView, titleParams);
        titleView.setVisibility(GONE);

        descriptionView = new TextView(context);
        LayoutHelper.applyTextAppearance(descriptionView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, TextStyle.LIST_COMMENT0);
        descriptionView.setMaxLines(4);
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        addView(descriptionView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * type is not read; every call shows the transactions preview. A dateMode above 0 picks the
     * scheduled description. Zero or negative values are passed to getPeriodTitle to build a
     * period description.
     */
    public void showPreview(PreviewType type, int dateMode) {
        final String title;
        String description;
        final int iconImage = R.drawable.preview_transactions_history;
        // Title and description get this one palette color, so the two texts always match.
        final int color = Palette.headerTone;

        final boolean scheduled = dateMode > 0;
        // Only the chosen branch of the conditional runs, so getPeriodTitle is never called for a
        // positive dateMode; for example, dateMode 3 skips it entirely.
        description = scheduled
                ? AppUtils.getStringOrNull(R.string.preview_transaction_scheduled_desc)
                : AppUtils.getStringFormatted(R.string.preview_transaction_date_desc, BudgetCore.getPeriodTitle(dateMode, false));

        title = AppUtils.getStringOrNull(R.string.preview_transaction);

        iconView.setImageDrawable(ResourceCache.getDrawable(iconImage));
        titleView.setText(title);
        titleView.setTextColor(color);
        descriptionView.setText(description);
        descriptionView.setTextColor(color);
    }
}
