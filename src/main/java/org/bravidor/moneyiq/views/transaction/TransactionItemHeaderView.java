/*
 * Shows a fixed-height section header: a single ellipsized title line on the style's header
 * colour. setData maps each Type value to a string resource, and every enum value has a case.
 * onMeasure always gives the header full width and 32dp height, and onLayout places the title 16dp
 * from the left, anchored at the bottom edge.
 */
package org.bravidor.moneyiq.views.transaction;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.data.DataManager;
import org.bravidor.moneyiq.helpers.LayoutHelper;
import org.bravidor.moneyiq.helpers.ResourceHelper;
import org.bravidor.moneyiq.helpers.Strings;

public class TransactionItemHeaderView extends ViewGroup {

    public static enum Type {
        ACCOUNT,
        ACCOUNT_FROM,
        ACCOUNT_TO,
        CATEGORY,
        CATEGORY_TO,
        CATEGORIES_TO,
        CATEGORY_FROM,
        CATEGORIES_FROM,
        CATEGORIES,
        CREDITS,
        NOTES
    }

    private Type type;
    // title
    private TextView titleView;

    public TransactionItemHeaderView(Context context) {
        super(context);
        // The background comes from the current style at construction and is not updated
        // afterwards.
        setBackgroundColor(DataManager.getStyle().headerColor);
        // Header title view
        titleView = new AppCompatTextView(context);
        LayoutHelper.setupText(titleView, Gravity.TOP | Gravity.LEFT, DataManager.Font.LIST_HEADER, ResourceHelper.getArray(R.array.list_header));
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The title is anchored at x = 16dp and y = the view's height, the bottom edge.
        final int titleOffset = LayoutHelper.dp[16];
        // Header child title
        LayoutHelper.layoutView(titleView, titleOffset, b - t, 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(titleView, widthMeasureSpec, heightMeasureSpec);
        // The height is always 32dp no matter how tall the measured title is.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), LayoutHelper.dp[32]);
    }

    /**
     * A null t throws on the switch. Each of the eleven Type values maps to its own string, so
     * title is never left at 0.
     */
    public void setData(Type t) {
        type = t;
        int title = 0;
        switch (type) {
            case ACCOUNT:
                title = R.string.transaction_account;
                break;
            case CATEGORY:
                title = R.string.transaction_category;
                break;
            case CATEGORY_TO:
                title = R.string.transaction_to_category;
                break;
            case CATEGORIES_TO:
                title = R.string.transaction_to_categories;
                break;
            case CATEGORY_FROM:
                title = R.string.transaction_from_category;
                break;
            case CATEGORIES_FROM:
                title = R.string.transaction_from_categories;
                break;
            case CREDITS:
                title = R.string.transaction_credits;
                break;
            case ACCOUNT_FROM:
                title = R.string.transaction_account_from;
                break;
            case ACCOUNT_TO:
                title = R.string.transaction_account_to;
                break;
            case NOTES:
                title = R.string.transaction_notes;
                break;
            case CATEGORIES:
                title = R.string.transaction_categories;
                break;
        }
        titleView.setText(Strings.get(title));
    }

}
