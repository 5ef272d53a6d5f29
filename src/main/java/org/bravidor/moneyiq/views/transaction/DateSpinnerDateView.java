/*
 * Shows one row of a date spinner: an icon with a title and an optional value line, stacked above
 * a list separator in a vertical LinearLayout. setData picks the icon and texts from a Type and
 * passes them to the inner DateSpinnerItemView, which measures and lays out its three children
 * itself. The showTopPadding flag fixed at construction is shared by the outer view and the inner
 * class. It switches the row to a compact size (56dp text offset, 24dp icon, 48dp minimum height
 * instead of 72, 28 and 64) and adds 8dp of padding above the separator.
 */
package org.bravidor.moneyiq.views.transaction;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.data.DataManager;
import org.bravidor.moneyiq.data.IQOverview;
import org.bravidor.moneyiq.data.PeriodSource;
import org.bravidor.moneyiq.helpers.LayoutHelper;
import org.bravidor.moneyiq.helpers.ResourceHelper;
import org.bravidor.moneyiq.helpers.Strings;
import org.bravidor.moneyiq.helpers.ViewUtils;

public class DateSpinnerDateView extends LinearLayout {

    /**
     * Selects which content setData shows; only PERIOD_BEGIN fills the second text line.
     */
    public static enum Type {
        PERIOD_BEGIN,
        SELECT_DAY,
        PERIOD
    }

    //------ members ------//
    private DateSpinnerItemView contentView;
    /**
     * Read by the inner item view on every measure and layout pass, so it must not change after
     * construction without a new layout request.
     */
    private boolean showTopPadding;

    //------ constructor ------//
    public DateSpinnerDateView(Context context, boolean showTopPadding) {
        super(context);
        this.showTopPadding = showTopPadding;
        setOrientation(VERTICAL);
        // add main content holder
        contentView = new DateSpinnerItemView(context);
        addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // add divider
        ImageView sep = new ImageView(context);
        sep.setImageDrawable(ResourceHelper.getDrawable(R.drawable.list_separator));
        sep.setScaleType(ImageView.ScaleType.FIT_XY);
        // The 8dp top padding is applied only in compact mode and puts space between the item and
        // the separator line.
        sep.setPadding(0, this.showTopPadding ? LayoutHelper.dp[8] : 0, 0, 0);
        addView(sep, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    //------ helper functions ------//
    public void setData(Type value) {
        // data stays null for SELECT_DAY and PERIOD, so setContent hides the value line in those
        // cases.
        String title = null;
        String data = null;
        switch (value) {
            case PERIOD_BEGIN:
                title = Strings.get(R.string.prefs_time_period_begin);
                data = IQOverview.formatPeriodBegin(PeriodSource.getBegin(), false);
                contentView.setContent(R.drawable.ic_toolbar_date, title, data);
                break;
            case SELECT_DAY:
                title = Strings.get(R.string.prefs_time_set_date);
                contentView.setContent(R.drawable.ic_toolbar_date, title, data);
                break;
            // The formatted period is used as the title here, and the range icon replaces the date
            // icon.
            case PERIOD:
                title = IQOverview.formatPeriod(true, IQOverview.getPeriod());
                contentView.setContent(R.drawable.ic_toolbar_range, title, data);
                break;
        }
    }

    /**
     * Custom ViewGroup that positions its icon, title and value by hand rather than through a
     * layout manager; it is non-static so it can read the outer showTopPadding flag.
     */
    private class DateSpinnerItemView extends ViewGroup {
        // content
        private ImageView icon;
        private TextView titleView;
        private TextView valueView;

        DateSpinnerItemView(Context context) {
            super(context);
            ViewUtils.setSelectorBackground(this, 0, DataManager.getStyle().selectorColor, 0, DataManager.getStyle().rippleColor);
            // Toolbar spinner child icon
            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setColorFilter(ResourceHelper.getColor(R.color.list_item_content), PorterDuff.Mode.SRC_IN);
            addView(icon, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Toolbar spinner child title view
            titleView = new AppCompatTextView(context);
            LayoutHelper.setupText(titleView, Gravity.TOP | Gravity.LEFT, DataManager.Font.LIST_TITLE, ResourceHelper.getArray(R.array.list_title));
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            addView(titleView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Toolbar spinner child value view
            valueView = new AppCompatTextView(context);
            LayoutHelper.setupText(valueView, Gravity.TOP | Gravity.LEFT, DataManager.Font.SPINNER_LIST_TITLE, ResourceHelper.getArray(R.array.list_value));
            valueView.setSingleLine(true);
            valueView.setEllipsize(TextUtils.TruncateAt.END);
            addView(valueView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        /**
         * A null or empty valueText and a zero iconResId both hide their view with INVISIBLE
         * rather than GONE. onMeasure then drops the hidden value from the height.
         */
        public void setContent(int iconResId, String titleText, String valueText) {
            titleView.setText(titleText);
            if (TextUtils.isEmpty(valueText)) {
                valueView.setVisibility(INVISIBLE);
            } else {
                valueView.setVisibility(VISIBLE);
                valueView.setText(valueText);
            }
            // set icon
            if (iconResId == 0) {
                icon.setVisibility(INVISIBLE);
            } else {
                icon.setVisibility(VISIBLE);
                icon.setImageDrawable(ResourceHelper.getDrawable(iconResId));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // h is the row's own height, used to place the icon and the text block vertically.
            final int h = b - t;
            // Toolbar child icon
            int titleOffset = LayoutHelper.dp[72];
            if (showTopPadding) {
                titleOffset = LayoutHelper.dp[56];
            }
            // The icon is anchored at half the text offset horizontally and half the row height
            // vertically. In the normal 72dp mode that x is 36dp.
            LayoutHelper.layoutView(icon, titleOffset / 2, h / 2, 12);
            // Toolbar child title
            int titleTop = (h - titleView.getMeasuredHeight() -
                    (valueView.getMeasuredHeight())) / 2;
            // titleTop subtracts both text heights from h and halves the rest, so title and value
            // sit together as one block. Example: h=64, title 20, value 16 gives titleTop=14.
            LayoutHelper.layoutView(titleView, titleOffset, titleTop, Gravity.NO_GRAVITY);
            // Toolbar child value
            final int valueTop = titleTop + titleView.getMeasuredHeight();
            // The value line sits directly under the title with no gap and is only placed when
            // visible.
            if (valueView.getVisibility() == VISIBLE) {
                LayoutHelper.layoutView(valueView, titleOffset, valueTop, Gravity.NO_GRAVITY);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int w = MeasureSpec.getSize(widthMeasureSpec);
            final int m = MeasureSpec.getMode(widthMeasureSpec);

            // title offset
            int titleOffset = LayoutHelper.dp[72];
            if (showTopPadding) {
                titleOffset = LayoutHelper.dp[56];
            }
            int iconSize = LayoutHelper.dp[28];
            if (showTopPadding) {
                iconSize = LayoutHelper.dp[24];
            }
            // Text width is the parent width minus the title offset and another 16dp. With the
            // 72dp offset that removes 88dp.
            final int contentOffset = titleOffset + LayoutHelper.dp[16];
            // measure icon
            icon.measure(MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY));
            // measure views
            titleView.measure(MeasureSpec.makeMeasureSpec(w - contentOffset, m), heightMeasureSpec);
            // contentWidth starts as the wider of the two text lines, counting the value only when
            // it is visible and was measured this pass.
            int contentWidth = titleView.getMeasuredWidth();
            if (valueView.getVisibility() == VISIBLE) {
                valueView.measure(MeasureSpec.makeMeasureSpec(w - contentOffset, m), heightMeasureSpec);
                contentWidth = Math.max(titleView.getMeasuredWidth(), valueView.getMeasuredWidth());
            }
            // AT_MOST adds the offset back but caps at the parent size. Example: text 150, offset
            // 88, limit 400 gives min(238, 400) = 238. EXACTLY takes the given size, and
            // UNSPECIFIED uses the text width plus offset.
            switch (View.MeasureSpec.getMode(widthMeasureSpec)) {
                case View.MeasureSpec.AT_MOST:
                    contentWidth = Math.min(contentWidth + contentOffset, w);
                    break;
                case View.MeasureSpec.EXACTLY:
                    contentWidth = w;
                    break;
                case View.MeasureSpec.UNSPECIFIED:
                default:
                    contentWidth = contentWidth + contentOffset;
                    break;
            }
            int itemHeight = LayoutHelper.dp[64];
            if (showTopPadding) {
                itemHeight = LayoutHelper.dp[48];
            }
            // Height is the larger of the minimum row height and the text stack plus 8dp above and
            // below. Example: title 20 + value 16 + 16 = 52, so a normal row is still 64.
            setMeasuredDimension(contentWidth, Math.max(itemHeight,
                    titleView.getMeasuredHeight() + (valueView.getVisibility() == VISIBLE ? valueView.getMeasuredHeight() : 0) +
                            2 * LayoutHelper.dp[8]));
        }
    }
}
