/*
 * Renders a list header with a large two-digit day, a column holding the weekday and the month
 * with year, and an optional amount that fills the rest of the row. The constructor builds the
 * views once. bind recolors the row on every call, but it rewrites the date texts only when the
 * date differs from the last one it was given. The amount is hidden when there is no total. Rows
 * for future dates that are not highlighted are shown at half opacity.
 */
package app.ui.filters;

import app.account.CommonUtils;
import app.account.AppSettings;
import app.account.CurrencyUtils;
import app.account.Currency2;
import app.account.BudgetCore;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.account.Amount;
import app.ui.ColorScheme;
import app.ui.DateUtils;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

import org.bravidor.moneyiq.views.MoneyView;

/**
 * Header row showing a date (day, weekday, month) and an optional amount.
 */
public class DateHeaderRow extends LinearLayout {

    private final TextView dayView;
    private final TextView monthView;
    private final TextView weekdayView;
    private final MoneyView amountView;
    /**
     * Holds the day number and the weekday/month column so both can be dimmed together.
     */
    private final LinearLayout dateRow;

    /**
     * The last date bound; it starts at 0. A first bind with any nonzero date fills the texts,
     * while a first bind with date 0 leaves them empty.
     */
    private long date;

    public DateHeaderRow(Context ctx) {
        super(ctx);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(LayoutHelper.dpToPx[16], LayoutHelper.dpToPx[0], LayoutHelper.dpToPx[16], LayoutHelper.dpToPx[0]);

        dateRow = new LinearLayout(ctx);
        dateRow.setOrientation(LinearLayout.HORIZONTAL);
        // Bottom gravity keeps the day number and the two-line column aligned to a shared bottom
        // edge.
        dateRow.setGravity(Gravity.BOTTOM);

        dayView = new TextView(ctx);
        LayoutHelper.applyTextAppearanceSingleLine(
                dayView,
                Gravity.START | Gravity.TOP,
                AppSettings.TextStyle.HISTORY_LIST_DATE_DAY,
                1, TextUtils.TruncateAt.END);
        dateRow.addView(dayView, -2, -2);

        LinearLayout dateColumn = new LinearLayout(ctx);
        dateColumn.setOrientation(LinearLayout.VERTICAL);
        dateColumn.setGravity(Gravity.START);
        dateColumn.setBaselineAligned(true);

        weekdayView = new TextView(ctx);
        LayoutHelper.applyTextAppearanceSingleLine(
                weekdayView,
                Gravity.START | Gravity.TOP,
                AppSettings.TextStyle.HISTORY_LIST_DATE_WEEKDAY,
                1, TextUtils.TruncateAt.END);
        weekdayView.setAllCaps(true);
        dateColumn.addView(weekdayView, -2, -2);

        monthView = new TextView(ctx);
        LayoutHelper.applyTextAppearanceSingleLine(
                monthView,
                Gravity.START | Gravity.TOP,
                AppSettings.TextStyle.HISTORY_LIST_DATE_MONTH,
                1, TextUtils.TruncateAt.END);
        monthView.setAllCaps(true);
        dateColumn.addView(monthView, -2, -2);
        // Makes the month line the baseline that the column reports to its parent row.
        dateColumn.setBaselineAlignedChildIndex(1);

        ViewGroup.MarginLayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMarginStart(LayoutHelper.dpToPx[8]);
        dateRow.addView(dateColumn, p);
        addView(dateRow, -2, -2);

        amountView = new MoneyView(
                ctx,
                AppSettings.TextStyle.LIST_BALANCE0,
                AppSettings.TextStyle.LIST_BALANCE0_CURRENCY,
                true);
        // Width 0 with weight 1 lets the amount take the rest of the row after the date group. The
        // 6dp top and bottom margins set the row's height around it.
        p = new LinearLayout.LayoutParams(0, -2, 1.0f);
        p.setMarginStart(LayoutHelper.dpToPx[8]);
        p.topMargin = p.bottomMargin = LayoutHelper.dpToPx[6];
        addView(amountView, p);

        // Tap feedback
        final Drawable bg = ViewStyles.createRippleDrawable(
                AppSettings.Palette.statusBarTone,
                0,
                AppSettings.Palette.dimmedDialog,
                AppSettings.Palette.secondaryDim,
                0.0f);
        ViewCompat.setBackground(this, bg);
    }

    /**
     * highlight picks accentPrimary and otherwise headerTint for the day and month. The weekday
     * gets the same color after setAlpha with 128, so it reads fainter than the other two.
     */
    public void bind(boolean highlight, long date, Amount total) {
        int c1 = highlight ? AppSettings.Palette.accentPrimary : AppSettings.Palette.headerTint;

        dayView.setTextColor(c1);
        monthView.setTextColor(c1);
        c1 = ColorScheme.setAlpha(c1, 128);
        weekdayView.setTextColor(c1);
        // Skipping unchanged dates avoids reformatting the three texts when the same date is bound
        // again, as happens with recycled rows.
        if (this.date != date) {
            this.date = date;
            final int i = DateUtils.dayOfMonth(date);
            // Pads single digits with a leading zero, so 5 shows as "05" and 12 as "12".
            dayView.setText(i > 9 ? Integer.toString(i) : "0" + i);
            weekdayView.setText(CommonUtils.dateLabel(this.date));
            monthView.setText(BudgetCore.formatWithPattern("MMMM yyyy", this.date));
        }
        if (total == null) {
            amountView.setVisibility(View.GONE);
        } else {
            amountView.setVisibility(View.VISIBLE);
            // The currency is read from the selected currency on every bind; it is not passed in.
            // Both the formatted text and the symbol come from that currency.
            Currency2 currency = CurrencyUtils.getSelectedCurrency();
            amountView.setText(
                    AppSettings.Palette.getAccountColor(total, true),
                    CurrencyUtils.formatPrimary(currency, total, false),
                    currency.getSymbol());
        }
        // Only an unhighlighted date later than now is dimmed. For example, tomorrow unhighlighted
        // gives 0.5, tomorrow highlighted gives 1.0, and yesterday gives 1.0. The background is
        // not dimmed; only the date group and the amount are.
        final float dim = !highlight && date > DateUtils.now() ? 0.5f : 1.0f;
        dateRow.setAlpha(dim);
        amountView.setAlpha(dim);
    }
}
