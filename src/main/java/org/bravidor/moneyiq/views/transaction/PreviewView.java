/*
 * Draws a disabled, centred preview block: an icon, then an optional one-line title and an
 * optional description of up to four lines. setPreview fills the children from a Type and hides
 * whatever that type doesn't supply. onMeasure then counts only the visible children toward the
 * height. onLayout stacks icon, 16dp gap, title, 8dp gap and description, each anchored at the
 * horizontal midpoint.
 */
package org.bravidor.moneyiq.views.transaction;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.data.DataManager;
import org.bravidor.moneyiq.data.IQOverview;
import org.bravidor.moneyiq.helpers.LayoutHelper;
import org.bravidor.moneyiq.helpers.ResourceHelper;
import org.bravidor.moneyiq.helpers.Strings;

public class PreviewView extends ViewGroup {

    public static enum Type {
        TRANSACTIONS,
        TOP_EXPENSES
    }

    // header icon
    private ImageView iconView;
    private TextView titleView;
    private TextView valueView;

    public PreviewView(Context context) {
        super(context);
        // Disabled because the view only displays content.
        setEnabled(false);
        // icon
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(iconView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // title
        titleView = new AppCompatTextView(context);
        LayoutHelper.setupText(titleView, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                DataManager.Font.LIST_TITLE, ResourceHelper.getArray(R.array.list_title));
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // description
        valueView = new AppCompatTextView(context);
        LayoutHelper.setupText(valueView, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                DataManager.Font.LIST_VALUE, ResourceHelper.getArray(R.array.list_value));
        valueView.setMaxLines(4);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        addView(valueView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * pad is passed unchanged to IQOverview.formatDate to build the transactions description.
     */
    public void setPreview(Type type, int pad) {
        int icon = 0;
        int title = 0;
        String desc = null;
        switch (type) {
            case TRANSACTIONS:
                icon = R.drawable.transactions_preview;
                title = R.string.preview_transaction;
                desc = Strings.format(R.string.preview_transaction_date_desc, new Object[]{IQOverview.formatDate(pad, false)});
                break;
            // TOP_EXPENSES sets only the icon, so title and description both become hidden below.
            case TOP_EXPENSES:
                icon = R.drawable.preview_top_expenses;
                break;
        }
        iconView.setImageDrawable(ResourceHelper.getDrawable(icon));
        // A zero resource id means no title, and the view is made INVISIBLE rather than GONE.
        if (title == 0) {
            titleView.setVisibility(INVISIBLE);
        } else {
            titleView.setVisibility(VISIBLE);
            titleView.setText(Strings.get(title));
        }
        if (TextUtils.isEmpty(desc)) {
            valueView.setVisibility(INVISIBLE);
        } else {
            valueView.setVisibility(VISIBLE);
            valueView.setText(desc);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout uses the same 16dp and 8dp gaps as onMeasure, so the stacked heights add up to
        // the measured height.
        int pt = 0;
        LayoutHelper.layoutView(iconView, (r - l) / 2, pt, 4);
        pt += iconView.getMeasuredHeight() + LayoutHelper.dp[16];
        LayoutHelper.layoutView(titleView, (r - l) / 2, pt, 4);
        pt += titleView.getMeasuredHeight() + LayoutHelper.dp[8];
        LayoutHelper.layoutView(valueView, (r - l) / 2, pt, 4);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        // The icon is measured against the full parent specs and always counts toward the height.
        measureChild(iconView, widthMeasureSpec, heightMeasureSpec);
        int actualHeight = iconView.getMeasuredHeight();
        if (titleView.getVisibility() == VISIBLE) {
            // Text is measured 24dp narrower on each side. Example: a 360-wide spec leaves 312 for
            // the title and description.
            titleView.measure(MeasureSpec.makeMeasureSpec(w - LayoutHelper.dp[24] * 2,
                    MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
            actualHeight += LayoutHelper.dp[16] + titleView.getMeasuredHeight();
        }
        if (valueView.getVisibility() == VISIBLE) {
            valueView.measure(MeasureSpec.makeMeasureSpec(w - LayoutHelper.dp[24] * 2,
                    MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
            actualHeight += LayoutHelper.dp[8] + valueView.getMeasuredHeight();
        }
        // Width is the spec size and height is the stacked total. For TOP_EXPENSES that is just
        // the icon height.
        setMeasuredDimension(w, actualHeight);
    }

}
