/*
 * Builds a budget summary panel for one period page: a header with the available balance (income
 * minus expenses) and a ring, an expenses/income toggle pair, a bar chart, three statistic cells,
 * and then category rows ranked by amount. setData stores the period index and a Callback, then
 * refresh reads the ledgers from BudgetCore, fills the fixed views, rebuilds the category rows and
 * hands the same sorted rows to the nested ChartView. The Callback is queried for and told which
 * side (expenses or income) is shown and how many category rows are visible. The toggle clicks and
 * the "More" row write to it and then trigger a full refresh or an append of the remaining rows.
 * ChartView recomputes its totals from BudgetCore on every draw, using the period, mode and
 * category list last given to setSeries.
 */
package app.ui.transaction;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import app.account.CurrencyUtils;
import app.account.AppSettings;
import app.account.CommonUtils;
import app.account.Currency2;
import app.account.IconCatalog;
import app.account.AccountFilter;
import app.account.Ledger;
import app.account.PeriodSettings;
import app.account.BudgetCore;
import app.account.Account2;
import app.account.Transaction;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.MaterialShapeDrawable;
import app.keypad.CircleProgressView;
import app.keypad.TitledMoneyView;
import app.account.Amount;
import app.ui.AppUtils;
import app.ui.ColorScheme;
import app.ui.DateUtils;
import app.ui.ScreenUtils;
import app.ui.LayoutHelper;
import app.ui.TypefaceManager;
import app.ui.ViewStyles;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import org.bravidor.moneyiq.R;

/**
 * Vertical layout whose first summaryCount children are fixed and built once in the constructor;
 * every child after them is a category row or "More" row that refresh removes and re-creates.
 */
public class BalanceView extends LinearLayout {

    /**
     * Set only by setData; refresh and the click handlers dereference it, so setData must run
     * before the toggles or rows are used.
     */
    private Callback callback;
    /**
     * Page index passed to BudgetCore.getBudgetPage and getPeriodRangeFor; refresh gives index 0
     * special handling, labelling it "today" on day pages and using today's and this week's
     * figures on week and month pages.
     */
    private int period;
    private final TitledMoneyView titleBalance;
    private final CircleProgressView progressRing;
    private final TitledMoneyView expensesView, incomeView;
    /**
     * Three statistic cells whose meaning depends on the budget period and range length; refresh
     * fills each one through its switch on the cell index.
     */
    private final TitledMoneyView summaryViews[] = new TitledMoneyView[3];
    private final ChartView chart;
    /**
     * Count of fixed children (header row, toggle row, chart, statistic row), the boundary refresh
     * uses when stripping the dynamic category rows.
     */
    private final int summaryCount;

    public BalanceView(Context context) {
        super(context);

        setOrientation(VERTICAL);
        setPadding(0, LayoutHelper.dpToPx[8], 0, 0);

        LinearLayout headerLayout = new LinearLayout(context);
        // The extra 40 dp lands on the leading side, left in LTR and right in RTL, matching the 40
        // dp ring added at the trailing end of the same row.
        headerLayout.setPadding(
            LayoutHelper.dpToPx[12] + (AppUtils.isRtl() ? 0 : LayoutHelper.dpToPx[40]), LayoutHelper.dpToPx[0],
            LayoutHelper.dpToPx[12] + (AppUtils.isRtl() ? LayoutHelper.dpToPx[40] : 0), LayoutHelper.dpToPx[0]);
        headerLayout.setOrientation(HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        addView(headerLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        titleBalance = new TitledMoneyView(context,
            AppSettings.TextStyle.BALANCE_VIEW_TITLE,
            AppSettings.TextStyle.LIST_BALANCE1,
            AppSettings.TextStyle.LIST_BALANCE1_CURRENCY
        );
        titleBalance.setPadding(0, 0, 0, 0);
        // Zero width with weight 1 lets the title take all the width the ring leaves free.
        headerLayout.addView(titleBalance, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        int dim = 72;
        progressRing = new CircleProgressView(context, 36, dim, 360, true);
        headerLayout.addView(progressRing, new LayoutParams(LayoutHelper.dpToPx[40], LayoutHelper.dpToPx[40]));

        LinearLayout summaryLayout = new LinearLayout(context);
        summaryLayout.setOrientation(HORIZONTAL);
        summaryLayout.setPadding(LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[8]);
        addView(summaryLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        expensesView = new TitledMoneyView(context,
            AppSettings.TextStyle.BALANCE_VIEW_TITLE,
            AppSettings.TextStyle.LIST_BALANCE1,
            AppSettings.TextStyle.LIST_BALANCE1_CURRENCY
        );
        expensesView.setPadding(
            LayoutHelper.dpToPx[6],
            LayoutHelper.dpToPx[8],
            LayoutHelper.dpToPx[6],
            LayoutHelper.dpToPx[8]
        );
        // A tap asks the callback to switch sides and rebuilds only when it answers true, so the
        // callback decides whether a tap changes anything.
        expensesView.setOnClickListener(this::onExpenseClick);
        LayoutParams expensesParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        // This 1 dp end margin and the 1 dp start margin on income leave a 2 dp gap between the
        // halves, whose inner corners refresh rounds less than the outer ones.
        expensesParams.setMarginEnd(LayoutHelper.dpToPx[1]);
        summaryLayout.addView(expensesView, expensesParams);

        incomeView = new TitledMoneyView(context,
            AppSettings.TextStyle.BALANCE_VIEW_TITLE,
            AppSettings.TextStyle.LIST_BALANCE1,
            AppSettings.TextStyle.LIST_BALANCE1_CURRENCY
        );
        incomeView.setPadding(
            LayoutHelper.dpToPx[6],
            LayoutHelper.dpToPx[8],
            LayoutHelper.dpToPx[6],
            LayoutHelper.dpToPx[8]
        );
        incomeView.setOnClickListener(this::onIncomeClick);
        LayoutParams incomeParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        incomeParams.setMarginStart(LayoutHelper.dpToPx[1]);
        summaryLayout.addView(incomeView, incomeParams);

        chart = new ChartView(context);
        chart.setPadding(
            LayoutHelper.dpToPx[12],
            LayoutHelper.dpToPx[8],
            LayoutHelper.dpToPx[12],
            LayoutHelper.dpToPx[8]
        );
        // Fixed chart height: 224 dp on tablets, 140 dp on small screens, 156 dp otherwise;
        // ChartView.onMeasure accepts whatever size it is given.
        addView(chart, LayoutParams.MATCH_PARENT, LayoutHelper.dpToPx[ScreenUtils.isTablet() ? 224 : (ScreenUtils.isSmallScreen() ? 140 : 156)]);

        LinearLayout summaryLayout2 = new LinearLayout(context);
        summaryLayout2.setOrientation(HORIZONTAL);
        summaryLayout2.setPadding(LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[8]);
        addView(summaryLayout2, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        for (int i = 0; i < summaryViews.length; i++) {
            TitledMoneyView view = new TitledMoneyView(context,
                AppSettings.TextStyle.BALANCE_VIEW_TITLE,
                AppSettings.TextStyle.LIST_BALANCE3,
                AppSettings.TextStyle.LIST_BALANCE3_CURRENCY
            );
            view.setPadding(
                LayoutHelper.dpToPx[4],
                LayoutHelper.dpToPx[4],
                LayoutHelper.dpToPx[4],
                LayoutHelper.dpToPx[4]
            );
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            // Only cells after the first get a 2 dp start margin, so gaps appear between cells but
            // not at the row edges.
            if (i != 0) {
                params.setMarginStart(LayoutHelper.dpToPx[2]);
            }
            summaryLayout2.addView(view, params);
            summaryViews[i] = view;
        }
        // Read after the four fixed children are added; dynamic category rows are always appended
        // after this index.
        summaryCount = getChildCount();
    }

    /**
     * Orders by amount descending (b compared with a), so the largest categories come first in
     * both the list and the chart's stacking.
     */
    private static int compareRows(Pair<Account2, Amount> a, Pair<Account2, Amount> b) {
        return b.second.compareTo(a.second);
    }

    /**
     * Switches the callback to income; refresh runs only when the callback reports a change.
     */
    private void onIncomeClick(View view) {
        if (callback.setExpenses(false)) {
            refresh();
        }
    }

    private void onExpenseClick(View view) {
        if (callback.setExpenses(true)) {
            refresh();
        }
    }

    /**
     * Appends category rows from start up to stop and, when the list is too long, a trailing
     * "More" row; returns the largest positive amount among the first stop rows or the uncovered
     * remainder. amountTotal is the total of the selected type that shown rows are subtracted
     * from; a zero amountScale means the computed maximum is used as the bar scale.
     */
    private Amount addRows(ArrayList<Pair<Account2, Amount>> rows, int start, Amount amountTotal, Amount amountScale) {
        Amount amountPositive = CommonUtils.ZERO;
        int visibleCount = callback.getVisibleCount();
        // When exactly one row would be hidden, all rows are shown instead of a "More" row
        // standing for one category. With visibleCount 5: 6 rows give stop 6, 8 rows give stop 5,
        // 3 rows give stop 3.
        int stop = rows.size() == visibleCount + 1 ? visibleCount + 1 : Math.min(visibleCount, rows.size());
        boolean addMoreButton = false;
        // Starts from the total and subtracts every shown row, leaving the part of the total the
        // shown rows do not cover; e.g. total 500 with shown rows 200 and 150 leaves 150 for the
        // "More" row.
        Amount amountSum = amountTotal;
        Amount amountMax = CommonUtils.ZERO;
        for (int i = 0; i < stop; i++) {
            Pair<Account2, Amount> row = rows.get(i);
            if (CommonUtils.isPositive(row.second) && amountMax.compareTo(row.second) < 0) {
                amountMax = row.second;
            }
            amountSum = amountSum.subtract(row.second);
        }
        // Sums positive amounts over all rows, shown or hidden, so each row is measured against
        // the same figure whatever the visible count.
        for (int i = 0; i < rows.size(); i++) {
            Pair<Account2, Amount> row = rows.get(i);
            if (CommonUtils.isPositive(row.second)) {
                amountPositive = amountPositive.add(row.second);
            }
        }
        // Only a list more than one row longer than the visible count gets a "More" row, matching
        // the stop rule above.
        if (rows.size() > visibleCount + 1) {
            addMoreButton = true;
        }
        // The remainder competes for the maximum so the "More" row's bar fits on the same scale as
        // the category bars.
        if (CommonUtils.isPositive(amountSum) && amountMax.compareTo(amountSum) < 0) {
            amountMax = amountSum;
        }
        // The first call from refresh scales by the computed maximum; the "More" click passes
        // moreRow.getLimit() so appended rows are bound against that value instead.
        if (CommonUtils.isZero(amountScale)) {
            amountScale = amountMax;
        }
        // Only rows from start to stop are created, so a later call with start set to the old stop
        // appends after the existing rows without duplicating them.
        for (int i = start; i < stop; i++) {
            Pair<Account2, Amount> row = rows.get(i);
            CategoryRowView2 categoryRow = new CategoryRowView2(getContext());
            // Each row gets its own amount, the shared scale, the positive total of all rows, and
            // its account for the click event.
            categoryRow.bind(row.second, amountScale, amountPositive, row.first);
            categoryRow.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    AppSettings.notifyWithValue(AppSettings.Event.REPORT_DESTINATION_ACTIONS, row.first);
                }
            });
            addView(categoryRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // With a "More" row pending, creation stops after the first zero-amount row past index
            // 0; because rows are sorted descending, everything after it is zero or negative.
            if (i > 0 && addMoreButton && CommonUtils.isZero(row.second)) {
                break;
            }
        }
        if (addMoreButton) {
            // "More" row shows the remainder of the hidden categories
            CategoryRowView2 moreRow = new CategoryRowView2(getContext());
            // Bound with no account: its amount is the uncovered remainder, with the same scale
            // and positive total as the category rows.
            moreRow.bind(amountSum, amountScale, amountPositive, null);
            // Captured as the start index for the append, so tapping adds exactly the rows after
            // the original stop.
            int endIndex = stop;
            moreRow.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
                // Animates every category row now in this layout, old and newly appended, toward
                // one maximum so all bars end on a single scale.
                private void animateRows(Amount newMax) {
                    for (int i = 0; i < getChildCount(); i++) {
                        if (getChildAt(i) instanceof CategoryRowView2) {
                            ((CategoryRowView2) getChildAt(i)).animateProgress(newMax, 500);
                        }
                    }
                }
                @Override
                public void onDebouncedClick(View v) {
                    // The "More" row is removed first so the appended rows take its place at the
                    // end of the layout.
                    removeView(moreRow);
                    // Raising the visible count to the full size makes the recursive addRows
                    // compute stop = rows.size() with no "More" row, and keeps the expanded state
                    // for later refreshes.
                    callback.setVisibleCount(rows.size());
                    // Same total and start at the old stop; the returned maximum now covers every
                    // row and drives the animation.
                    Amount newMax = addRows(rows, endIndex, amountTotal, moreRow.getLimit());
                    // Lets the chart stack every category rather than only the previously visible
                    // ones.
                    chart.setLimit(rows.size(), true);
                    // The animation is posted to the UI thread 200 ms after the rows are appended.
                    AppUtils.runOnUiThreadDelayed(() -> animateRows(newMax), 200L);
                }
            });
            addView(moreRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        // The initial call from refresh ignores this value; only the "More" click uses it.
        return amountMax;
    }

    /**
     * Rebuilds the panel for the stored period and the callback's current side: removes old
     * category rows, then fills the header, toggles, category rows, chart and statistic cells in
     * that order.
     */
    private void refresh() {
        boolean isExpenses = callback.isExpenses();
        AccountFilter filter  = BudgetCore.getAccountFilter();
        // Keeps the fixed children and drops every category row and "More" row from the previous
        // pass.
        removeViews(summaryCount, getChildCount() - summaryCount);
        Currency2 cur = CurrencyUtils.getSelectedCurrency();
        int alphaDim    = 0x1f;
        int alphaFull   = 0xff;
        BudgetCore.Period budgetPeriod = BudgetCore.getBudgetPeriod();
        Ledger pageSource = BudgetCore.getLedgerFor(BudgetCore.TransactionSource.HISTORY);
        Ledger budgetSource = BudgetCore.getBudgetPage(period);

        Pair<Long, Long> periodRange = BudgetCore.getPeriodRangeFor(BudgetCore.getBudgetPeriod(), period);
        // Converts the range to whole days, adding half a day before dividing so days shortened or
        // lengthened by a daylight-saving shift still round correctly; a week one hour short gives
        // (604800000 - 3600000 + 43200000) / 86400000 = 7.
        int rangeDays = (int) ((periodRange.second - periodRange.first + 43200000L) / 86400000L);

        // 1. Header
        Amount amountExpenses   = budgetSource.getBalanceByType(filter, periodRange.first, periodRange.second, cur, BudgetCore.SummaryType.EXPENSES);
        Amount amountIncome     = budgetSource.getBalanceByType(filter, periodRange.first, periodRange.second, cur, BudgetCore.SummaryType.INCOME);
        // Income minus expenses for the period, negative when spending exceeds income.
        Amount amountAvailable  = amountIncome.subtract(amountExpenses);
        titleBalance.update(
            AppUtils.getStringOrNull(R.string.toolbar_available),
            CurrencyUtils.formatCodeAmount(cur, amountAvailable, false),
            cur,
            AppSettings.Palette.tertiaryDim,
            AppSettings.Palette.getAccountColor(amountAvailable, true)
        );

        // Fraction of income still available, clamped to 0..1; zero income gives 0 rather than a
        // division by zero. Income 1000 with expenses 250 gives 750 / 1000 = 0.75.
        float v = CommonUtils.isZero(amountIncome) ? 0 :
            Math.max(0F, Math.min(1F, (float) (amountAvailable.doubleValue() / amountIncome.doubleValue())));
        progressRing.setProgress(v, false);
        // INVISIBLE rather than GONE keeps the ring's 40 dp slot, so the title width does not
        // change when the ring reports complete or nothing is left.
        progressRing.setVisibility(progressRing.isComplete() || CommonUtils.isNegative(amountAvailable) ? View.INVISIBLE : View.VISIBLE);

        // 2. Expenses/Incomes
        int clr1 = AppSettings.Palette.colorNone;
        int clrIncome   = AppSettings.Palette.getTransactionColor(Transaction.TransactionType.INCOME, true);
        int clrExpense  = AppSettings.Palette.getTransactionColor(Transaction.TransactionType.EXPENSE, true);
        int clr2 = AppSettings.Palette.headerTone;
        // The selected side uses colorNone for title and amount over a full-alpha fill of its type
        // color; the other side shows a headerTone title and a type-colored amount over a
        // 0x1f-alpha fill.
        incomeView.update(AppUtils.getStringOrNull(R.string.toolbar_incomes),
            CurrencyUtils.formatCodeAmount(cur, amountIncome, true),
            cur,
            !isExpenses ? clr1 : clr2,
            !isExpenses ? clr1 : clrIncome
        );
        expensesView.update(AppUtils.getStringOrNull(R.string.toolbar_expenses),
            CurrencyUtils.formatCodeAmount(cur, amountExpenses, true),
            cur,
            isExpenses ? clr1 : clr2,
            isExpenses ? clr1 : clrExpense
        );
        // Outer corners get 16 dp and inner corners 4 dp; the values swap in RTL so the large
        // radius stays on the outer edge of each half.
        int r4 = (AppUtils.isRtl() ? LayoutHelper.dpToPx[4] : LayoutHelper.dpToPx[16]);
        int r1 = (AppUtils.isRtl() ? LayoutHelper.dpToPx[16] : LayoutHelper.dpToPx[4]);
        int rMid = LayoutHelper.dpToPx[4];
        // Corner family 0 is the rounded family of the Material shape library; in LTR this expense
        // shape is rounded strongly on its left side.
        MaterialShapeDrawable bk2 = new MaterialShapeDrawable(new ShapeAppearanceModel()
            .toBuilder()
            .setTopLeftCorner(0, r4)
            .setTopRightCorner(0, r1)
            .setBottomRightCorner(0, r1)
            .setBottomLeftCorner(0, r4)
            .build()
        );
        bk2.setFillColor(ColorStateList.valueOf(ColorScheme.setAlpha(clrExpense, isExpenses ? alphaFull : alphaDim)));
        expensesView.setBackground(ViewStyles.createRippleOverlay(bk2, isExpenses ? AppSettings.Palette.listDividerAlt : AppSettings.Palette.listDivider));
        MaterialShapeDrawable bk1 = new MaterialShapeDrawable(new ShapeAppearanceModel()
            .toBuilder()
            .setTopLeftCorner(0, r1)
            .setTopRightCorner(0, r4)
            .setBottomRightCorner(0, r4)
            .setBottomLeftCorner(0, r1)
            .build()
        );
        bk1.setFillColor(ColorStateList.valueOf(ColorScheme.setAlpha(clrIncome, !isExpenses ? alphaFull : alphaDim)));
        incomeView.setBackground(ViewStyles.createRippleOverlay(bk1, !isExpenses ? AppSettings.Palette.listDividerAlt : AppSettings.Palette.listDivider));

        // 3. Categories
        ArrayList<Account2> items = BudgetCore.getItems(true, isExpenses, true, true);
        ArrayList<Pair<Account2, Amount>> rows = new ArrayList<>();
        for (Account2 item : items) {
            Amount amount = budgetSource.getCategoryAmount(filter, item, cur, true);
            // Archived or hidden categories are dropped only when their amount is zero, so one
            // that still has activity in the period is listed.
            if (!((item.isArchived() || item.isHidden()) && CommonUtils.isZero(amount))) {
                rows.add(Pair.create(item, amount));
            }
        }
        // Descending order lets addRows treat the first rows as the largest and stop at the first
        // zero row.
        Collections.sort(rows, BalanceView::compareRows);
        // From here on amountExpenses holds the total of the shown side, so the "More" remainder,
        // the daily average and the statistic cells all follow the selected type.
        if (!isExpenses) {
            amountExpenses = amountIncome;
        }
        // An empty list adds neither category rows nor a "More" row.
        if (!rows.isEmpty()) {
            addRows(rows, 0, amountExpenses, CommonUtils.ZERO);
        }

        // 4. Chart
        chart.setSeries(period, isExpenses, rows, callback.getVisibleCount(), true);

        // 5. Averages
        long firstRecord = BudgetCore.getFirstTransactionDay();
        // The average counts only days between the first recorded transaction and nextDay that
        // fall inside the period.
        long nextDay = BudgetCore.getNextDay();
        Amount avgPerDay = CommonUtils.ZERO;
        // Same half-day rounding over that overlap; for a 30-day period starting before the first
        // record is irrelevant and nextDay at the start of its 11th day, 10 days count, so 300
        // spent averages 30.
        int activeDays = (int) ((Math.min(periodRange.second, nextDay) - Math.max(firstRecord, periodRange.first) + 43200000L) / 86400000L);
        // Zero active days leave the average at zero instead of dividing by zero.
        if (activeDays != 0) {
            // Rounded to the currency's digits, so the statistics derived from it start from a
            // displayable value.
            avgPerDay = amountExpenses.multiply(1F / activeDays).round(cur.getRoundingDigits());
        }
        for (int i = 0; i < summaryViews.length; i++) {
            TitledMoneyView view = summaryViews[i];
            Amount amountStat = null;
            String descStat = null;
            // All three cells share a faint 0x0f-alpha fill of the selected type's color.
            ColorStateList bk = ColorStateList.valueOf(ColorScheme.setAlpha(isExpenses ? clrExpense : clrIncome, 0x0f));
            boolean lt = (i == 0);
            boolean rt = (i == summaryViews.length - 1);
            // The first cell takes the outer radius on its start corners, the last on its end
            // corners, and a middle cell 4 dp on both, so the row reads as one rounded strip.
            int rStart = lt ? r4 : (rt ? r1 : rMid);
            int rEnd = rt ? r4 : (lt ? r1 : rMid);
            bk2 = new MaterialShapeDrawable(new ShapeAppearanceModel()
                .toBuilder()
                .setTopLeftCorner(0, rStart)
                .setTopRightCorner(0, rEnd)
                .setBottomRightCorner(0, rEnd)
                .setBottomLeftCorner(0, rStart)
                .build()
            );
            bk2.setFillColor(bk);
            view.setBackground(bk2);
            switch (i) {
                case 0:
                    // On day pages the daily average spans the week around the day, read from the
                    // history ledger and divided by that week's days between the first record and
                    // nextDay, at least 1; 140 over 4 such days gives 35.
                    if (budgetPeriod == BudgetCore.Period.DAY) {
                        Pair<Long, Long> week = BudgetCore.getPeriodRange(BudgetCore.Period.WEEK, periodRange.first, 0);
                        int days = Math.max(1, (int) ((Math.min(nextDay, week.second) - Math.max(firstRecord, week.first) + 43200000L) / 86400000L));
                        amountStat = pageSource.getBalanceByType(filter, week.first, week.second, cur, isExpenses ? BudgetCore.SummaryType.EXPENSES : BudgetCore.SummaryType.INCOME).multiply(1.0 / days);
                        descStat = AppUtils.getStringOrNull(R.string.period_day_average);
                    } else {
                        descStat = AppUtils.getStringOrNull(R.string.period_day_average);
                        // Other periods use the page average computed above.
                        amountStat = avgPerDay;
                    }
                    break;
                case 1:
                    // Ranges of 1825 days or more turn this cell into a monthly average: daily
                    // average times the mean days per month from the first to the last month of
                    // the range; 60 months spanning 1826 days give a factor of about 30.4.
                    if (rangeDays >= 365*5) {
                        Pair<Long, Long> firstMonth = BudgetCore.getPeriodRange(BudgetCore.Period.MONTH_FROM_FIRST_DAY, periodRange.first, 0);
                        Pair<Long, Long> lastMonth = BudgetCore.getPeriodRange(BudgetCore.Period.MONTH_FROM_FIRST_DAY, periodRange.second - 1L, 0);
                        // Inclusive month count from year*12+month of both ends plus one; January
                        // of one year to December four years later gives 60.
                        int months = DateUtils.yearOf(lastMonth.first) * 12 + DateUtils.monthOf(lastMonth.first) - (DateUtils.yearOf(firstMonth.first) * 12 + DateUtils.monthOf(firstMonth.first)) + 1;
                        int days2  = (int) ((lastMonth.second - firstMonth.first + 43200000L) / 86400000L);
                        amountStat = avgPerDay.multiply((double) days2 / months);
                        descStat = AppUtils.getStringOrNull(R.string.period_month_average);
                    } else if (budgetPeriod == BudgetCore.Period.DAY) {
                        // On day pages the cell shows the day's own total, labelled "today" for
                        // index 0.
                        descStat = AppUtils.getStringOrNull(period != 0 ? R.string.period_day : R.string.time_today);
                        amountStat = amountExpenses;
                    } else if (period == 0 && (budgetPeriod == BudgetCore.Period.WEEK || budgetPeriod == BudgetCore.Period.MONTH)) {
                        // On the current week or month page the cell shows today's total from the
                        // history ledger.
                        Pair<Long, Long> todayRange = BudgetCore.getPeriodRangeFor(BudgetCore.Period.DAY, 0);
                        amountStat = pageSource.getBalanceByType(filter, todayRange.first, todayRange.second, cur, isExpenses ? BudgetCore.SummaryType.EXPENSES : BudgetCore.SummaryType.INCOME);
                        descStat = AppUtils.getStringOrNull(R.string.time_today);
                    } else if (budgetPeriod != BudgetCore.Period.WEEK) {
                        // Remaining non-week periods show a weekly figure of seven times the daily
                        // average.
                        amountStat = avgPerDay.multiply(7.0);
                        descStat = AppUtils.getStringOrNull(R.string.period_week_average);
                    } else {
                        // Past week pages show the week's own total.
                        descStat = AppUtils.getStringOrNull(R.string.period_week);
                        amountStat = amountExpenses;
                    }
                    break;
                case 2:
                    // Ranges of 1825 days or more show a yearly figure of 365 times the daily
                    // average.
                    if (rangeDays >= 365*5) {
                        amountStat = avgPerDay.multiply(365L);
                        descStat = AppUtils.getStringOrNull(R.string.period_year_average);
                    } else if (budgetPeriod == BudgetCore.Period.DAY) {
                        // Day pages show the total of the whole week containing the day, from the
                        // history ledger.
                        Pair<Long, Long> week = BudgetCore.getPeriodRange(BudgetCore.Period.WEEK, periodRange.first, 0);
                        amountStat = pageSource.getBalanceByType(filter, week.first, week.second, cur, isExpenses ? BudgetCore.SummaryType.EXPENSES : BudgetCore.SummaryType.INCOME);
                        descStat = AppUtils.getStringOrNull(R.string.period_week);
                    } else if (period == 0 && budgetPeriod == BudgetCore.Period.WEEK) {
                        // The current week page shows its own total here, while cell 1 shows
                        // today's.
                        descStat = AppUtils.getStringOrNull(R.string.period_week);
                        amountStat = amountExpenses;
                    } else if (period == 0 && budgetPeriod == BudgetCore.Period.MONTH) {
                        // The current month page shows this week's total clipped to the month, so
                        // days of the week lying in a neighbouring month are not counted.
                        Pair<Long, Long> week = BudgetCore.getPeriodRangeFor(BudgetCore.Period.WEEK, 0);
                        long from = Math.max(periodRange.first, week.first);
                        long till = Math.min(periodRange.second, week.second);
                        amountStat = budgetSource.getBalanceByType(filter, from, till, cur, isExpenses ? BudgetCore.SummaryType.EXPENSES : BudgetCore.SummaryType.INCOME);
                        descStat = AppUtils.getStringOrNull(R.string.period_week);
                    } else if (budgetPeriod != BudgetCore.Period.MONTH) {
                        // Remaining non-month periods show a monthly average: on year pages
                        // BudgetCore.getPageDays over 12 months, otherwise the range's calendar
                        // months as in cell 1; a 365-day year gives 365 / 12, about 30.4.
                        double days;
                        double months;
                        if (budgetPeriod == BudgetCore.Period.YEAR) {
                            days = BudgetCore.getPageDays(budgetPeriod, period);
                            months = 12.0;
                        } else {
                            Pair<Long, Long> firstMonth = BudgetCore.getPeriodRange(BudgetCore.Period.MONTH_FROM_FIRST_DAY, periodRange.first, 0);
                            Pair<Long, Long> lastMonth = BudgetCore.getPeriodRange(BudgetCore.Period.MONTH_FROM_FIRST_DAY, periodRange.second - 1L, 0);
                            int monthCount = DateUtils.yearOf(lastMonth.first) * 12 + DateUtils.monthOf(lastMonth.first) - (DateUtils.yearOf(firstMonth.first) * 12 + DateUtils.monthOf(firstMonth.first)) + 1;
                            days = (int) ((lastMonth.second - firstMonth.first + 43200000L) / 86400000L);
                            months = monthCount;
                        }
                        amountStat = avgPerDay.multiply(days / months);
                        descStat = AppUtils.getStringOrNull(R.string.period_month_average);
                    } else {
                        // Past month pages show the month's own total.
                        descStat = AppUtils.getStringOrNull(R.string.period_month);
                        amountStat = amountExpenses;
                    }
                    break;
            }
            // Expense amounts are negated before choosing the color, so spending gets the color
            // getAccountColor gives negative amounts and income that of positive ones.
            view.update(descStat, CurrencyUtils.formatCodeAmount(cur, amountStat, true), cur, AppSettings.Palette.tertiaryDim, AppSettings.Palette.getAccountColor(isExpenses ? amountStat.negate() : amountStat, true));
        }
    }

    /**
     * Stores both values before refresh because refresh and the click handlers read them; calling
     * it again with another period rebuilds the panel.
     */
    public void setData(int period, Callback callback) {
        this.callback = callback;
        this.period = period;
        refresh();
    }

    /**
     * isExpenses() returning true means expenses are shown. setExpenses() reports whether a
     * refresh is needed. getVisibleCount() is the number of rows shown before "More".
     */
    public interface Callback {

        int getVisibleCount();
        boolean setExpenses(boolean expenses);
        boolean isExpenses();
        void setVisibleCount(int count);
    }

    /**
     * Bar chart of the selected type's totals per day, month or year across the period, each bar
     * overlaid with stacked segments for the first limit categories from setSeries. It holds only
     * those arguments and queries BudgetCore for every total on each draw.
     */
    public static class ChartView extends View {
        private Path linePath = new Path();
        /**
         * linePaint draws solid axes and hatching, gridPaint dashed grid lines, fillPaint bars and
         * blocks; they are shared, so each draw helper sets color and style before use.
         */
        private Paint linePaint, fillPaint, gridPaint;
        private boolean invalidated, expenseMode;
        /**
         * periodIndex and expenseMode are set only by setSeries, limit by setSeries or setLimit;
         * limit caps how many categories are stacked per bar.
         */
        private int periodIndex, limit;
        private WeakReference<Bitmap> cachedBitmap;
        private ArrayList<Pair<Account2, Amount>> items;

        /**
         * fillPaint's 1 dp stroke matters only for non-flat bars, which drawBar outlines with it.
         */
        public ChartView(Context context) {
            super(context);
            gridPaint = new Paint();
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setStrokeWidth(1);
            // Dashes 2 dp long with 2 dp gaps.
            gridPaint.setPathEffect(new DashPathEffect(new float[] {LayoutHelper.dpToPx[2], LayoutHelper.dpToPx[2]}, 0));
            linePaint = new Paint();
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(1);
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setDither(true);
            fillPaint.setStrokeWidth(LayoutHelper.dpToPx[1]);
        }

        /**
         * Picks a bar unit, collects per-unit totals, rounds their maximum into a scale, then
         * walks every unit boundary once to draw hatching, highlight, vertical lines, labels, the
         * bar and its stacked segments, and finally the scale amounts on the right.
         */
        protected void drawChart(Canvas canvas) {

            AccountFilter filter = BudgetCore.getAccountFilter();
            final int left = getPaddingLeft();
            final int right = getMeasuredWidth() - getPaddingRight();
            final int top = getPaddingTop();
            final int bottom = getMeasuredHeight() - getPaddingBottom();
            int dx = right - left;

            final Currency2 cur = CurrencyUtils.getSelectedCurrency();
            final BudgetCore.Period budgetPeriod = BudgetCore.getBudgetPeriod();
            // Day pages read the history ledger because the chart widens them to the surrounding
            // week, which lies outside the single-day budget page.
            Ledger pageSource = budgetPeriod == BudgetCore.Period.DAY ? BudgetCore.getLedgerFor(BudgetCore.TransactionSource.HISTORY) : BudgetCore.getBudgetPage(periodIndex);

            long today = BudgetCore.getNowMillis();
            // The unit containing this instant is highlighted: the selected day on day pages,
            // otherwise now, which falls in no unit on past pages.
            final long activePeriod = budgetPeriod == BudgetCore.Period.DAY ? BudgetCore.getPeriodStart(periodIndex) : today;
            Pair<Long, Long> periodRange = BudgetCore.getPeriodRangeFor(budgetPeriod, periodIndex);
            int rangeDays = (int) ((periodRange.second - periodRange.first + 43200000L) / 86400000L);
            ArrayList<Double> sums = new ArrayList<>();

            double base = 0;
            int activeUnit = -1;
            int minReferenceIndex = -1;
            int rulerIndex = -1;
            boolean yearUnits = false;
            boolean labelEveryYear = false;
            boolean monthUnits = false;
            boolean labelEveryMonth = false;
            boolean longDayRange = false;
            boolean shortDayRange = false;

            // Custom and all-time ranges of at least 1825 days get yearly bars; labelEveryYear
            // keeps a label on each year up to 14 years.
            if ((budgetPeriod == BudgetCore.Period.CUSTOM_RANGE || budgetPeriod == BudgetCore.Period.ALL_TIME) && rangeDays >= 365*5) {
                // One bar per year
                yearUnits = true;
                labelEveryYear = rangeDays <= 365*14;
                int x = 0;
                Pair<Long, Long> r;
                do {
                    r = BudgetCore.getPeriodRange(BudgetCore.Period.YEAR, periodRange.first, x);
                    // Year x is counted from the range start; the loop stops after the first year
                    // whose end reaches the range end.
                    double v = pageSource.getBalanceUncached(filter, r.first, r.second, cur, expenseMode ? BudgetCore.SummaryType.EXPENSES : BudgetCore.SummaryType.INCOME).doubleValue();
                    if (x >= sums.size()) {
                        sums.add(v);
                    } else {
                        v += sums.get(x);
                        sums.set(x, v);
                    }
                    // base tracks the largest unit total starting at 0, so if every total is
                    // negative base stays 0 and all bars get zero height.
                    if (v >= base) {
                        base = v;
                    }
                    if (activePeriod > r.first && activePeriod < r.second) {
                        activeUnit = x;
                    }
                    x++;
                } while (r.second < periodRange.second);
            } else
            if (budgetPeriod == BudgetCore.Period.YEAR || (budgetPeriod == BudgetCore.Period.CUSTOM_RANGE || budgetPeriod == BudgetCore.Period.ALL_TIME) && rangeDays > 62) {
                // One bar per month
                monthUnits = true;
                // Month bars serve year pages and custom or all-time ranges over 62 days; every
                // month is labelled only up to 540 days.
                labelEveryMonth = rangeDays <= 540;
                int startMonth = 0;
                Pair<Long, Long> r;
                do {
                    r = BudgetCore.getPeriodRange(BudgetCore.Period.MONTH_FROM_FIRST_DAY, periodRange.first, startMonth);
                    double v = pageSource.getBalanceUncached(filter, r.first, r.second, cur, expenseMode ? BudgetCore.SummaryType.EXPENSES : BudgetCore.SummaryType.INCOME).doubleValue();
                    if (startMonth >= sums.size()) {
                        sums.add(v);
                    } else {
                        v += sums.get(startMonth);
                        sums.set(startMonth, v);
                    }
                    if (v >= base) {
                        base = v;
                    }
                    if (activePeriod > r.first && activePeriod < r.second) {
                        activeUnit = startMonth;
                    }
                    startMonth++;
                } while (r.second < periodRange.second);
            } else {
                // One bar per day
                longDayRange = rangeDays > 21;
                // Shorter ranges get daily bars; longDayRange (over 21 days) drops the label band
                // below the bars and the in-chart letters.
                shortDayRange = !longDayRange;
                periodRange = BudgetCore.getPeriodRangeFor(budgetPeriod, periodIndex);
                Pair<Long, Long> r2 = BudgetCore.getPeriodRangeFor(BudgetCore.Period.WEEK, periodIndex);
                // A single day is drawn inside its whole week so the selected day's column sits
                // among its neighbours.
                if (budgetPeriod == BudgetCore.Period.DAY) {
                    periodRange = BudgetCore.getPeriodRange(BudgetCore.Period.WEEK, periodRange.first, 0);
                }
                // Same half-day rounding as elsewhere; each bar spans addDays(first, x) to the
                // following day.
                long days = (periodRange.second - periodRange.first + 43200000L) / 86400000L;
                for (int x = 0; x < days; x++) {
                    long dayFrom = DateUtils.addDays(periodRange.first, x);
                    long dayTill = DateUtils.addDays(dayFrom, 1);
                    double v = pageSource.getBalanceUncached(filter, dayFrom, dayTill, cur, expenseMode ? BudgetCore.SummaryType.EXPENSES : BudgetCore.SummaryType.INCOME).doubleValue();
                    if (x >= sums.size()) {
                        sums.add(v);
                    } else {
                        v += sums.get(x);
                        sums.set(x, v);
                    }
                    if (v >= base) {
                        base = v;
                    }
                    if (activePeriod > dayFrom && activePeriod < dayTill) {
                        activeUnit = x;
                    }
                    if (minReferenceIndex == -1 && r2.first <= dayFrom && dayFrom < r2.second) {
                        rulerIndex = minReferenceIndex = x;
                    }
                    if (rulerIndex != -1 && dayFrom <= r2.second) {
                        rulerIndex = x;
                    }
                }
            }

            // Guarantees at least one bar, so count - 1 in the slot division below is never zero.
            if (sums.isEmpty()) {
                sums.add(0.0);
            }
            int size = sums.size();
            // Boundaries outnumber bars by one; the last loop pass draws only the closing edge and
            // its label.
            int count = size + 1;

            // Gap on each side of a bar inside its slot: dx / (7*size) in long day ranges, dx /
            // (5*size) otherwise, never below 1 px (long ranges over 31 days) or half of 3 dp. dx
            // 700 with 7 short-range days gives 20 px per side, a 60 px bar in a 100 px slot.
            int barW = Math.max(longDayRange && rangeDays > 31 ? 1 : (LayoutHelper.dpToPx[3] / 2), size == 0 ? 1 : (dx / (longDayRange ? size * 7 : size * 5)));
            // Long day ranges over 36 days get a 1 dp top radius, others 2 dp.
            int barR = longDayRange && rangeDays > 36 ? LayoutHelper.dpToPx[1] : LayoutHelper.dpToPx[2];
            // zero is the plot bottom; short ranges keep 16 dp below it for bottom labels, and
            // bars end a further 16 dp above zero (barTop), where the in-chart letters are drawn.
            final int zero = longDayRange ? bottom : (bottom - LayoutHelper.dpToPx[16]);
            int zeroHeight = zero - top;
            int scaleFactor = zeroHeight - LayoutHelper.dpToPx[16];
            // Minimum spacing that keeps inner rulers clear of the edge labels: 40 dp for month
            // bars, 20 dp otherwise.
            int minRulerPs = LayoutHelper.dpToPx[monthUnits ? 40 : 20];
            int gridColor = AppSettings.Palette.headerTintDim;

            // Round the scale maximum up to two significant digits
            if (base > 10.0) {
                // step is 10 to the power of one less than the digit count; base 1234 gives step
                // 100 and (1234 + 99) / 100 = 13, so base becomes 1300. Values of 10 or less stay
                // exact.
                int step = (int) Math.pow(10.0, (int) Math.log10(base) - 1.0);
                base = (int) ((base + step - 1.0) / step) * step;
            }
            // Three horizontal lines at the top, middle and bottom of the bar scale; only the
            // bottom one is solid.
            int rulers = 3;
            for (int i = 0; i < rulers; i++) {
                int y = top + (scaleFactor - 1) * i / (rulers - 1);
                if (i == rulers - 1) {
                    drawAxisLine(canvas, gridColor, left, y, right, y);
                } else {
                    drawGridLine(canvas, gridColor, left, y, right, y);
                }
            }

            // Month (or year, for month and year units) of the previous bottom label; MAX_VALUE
            // means none has been drawn yet.
            int monthIndex = Integer.MAX_VALUE;
            for (int i = 0; i < count; i++) {

                long dayFrom, dayTill;
                if (yearUnits) {
                    Pair<Long, Long> r = BudgetCore.getPeriodRange(BudgetCore.Period.YEAR, periodRange.first, i);
                    dayFrom = r.first;
                    dayTill = r.second;
                } else
                if (!monthUnits) {
                    dayFrom = DateUtils.addDays(periodRange.first, i);
                    dayTill = DateUtils.addDays(dayFrom, 1);
                } else {
                    Pair<Long, Long> r = BudgetCore.getPeriodRange(BudgetCore.Period.MONTH_FROM_FIRST_DAY, periodRange.first, i);
                    dayFrom = r.first;
                    dayTill = r.second;
                }
                // Boundary i sits at i/(count-1) of the width; with 7 bars and dx 701 each slot is
                // 100 px wide.
                int xFrom = left + (dx - 1) * i / (count - 1);
                int xTill = left + (dx - 1) * (i + 1) / (count - 1);
                int barTop = top + scaleFactor;
                boolean first = (i == 0);
                boolean last = (i == count - 1);
                boolean edge = first || last;
                // A day is labelled when its weekday equals PeriodSettings.getDayOfWeek(); only
                // day charts use this.
                boolean labeledDay = !monthUnits && !yearUnits && PeriodSettings.getDayOfWeek() == DateUtils.dayOfWeek(dayFrom);
                // Units beginning on day 1 of the year are marked in month charts, and in year
                // charts only when labelEveryYear.
                boolean labeledMonth = (yearUnits && labelEveryYear || monthUnits) && DateUtils.dayOfYear(dayFrom) == 1;
                // In year charts, years divisible by 10 are marked.
                boolean labeledYear = yearUnits && DateUtils.yearOf(dayFrom) % 10 == 0;
                // In-chart letters appear at every boundary except the closing one, never in long
                // day ranges, and in month or year charts only where every unit is labelled or the
                // unit is marked.
                boolean showChartLabel = !last && !longDayRange &&
                    (!monthUnits || labelEveryMonth || labeledMonth) &&
                    (!yearUnits || labeledYear || labelEveryYear);
                // Bottom date labels always appear at both edges; elsewhere only at labelled days,
                // or at year starts in fully labelled month charts, and only 2 × minRulerPs from
                // the left and 3 × from the right so they cannot overlap the edge labels.
                boolean showRuler = edge || (labeledDay || monthUnits && labelEveryMonth && labeledMonth) &&
                    xFrom - left >= minRulerPs * 2 &&
                    right - xFrom >= minRulerPs * 3;

                // On day pages, every day except the selected one is drawn faded and without
                // category segments.
                boolean inactivePeriod = budgetPeriod == BudgetCore.Period.DAY && (activePeriod < dayFrom || activePeriod >= dayTill);
                if (!last) {
                    if (!monthUnits && !yearUnits) {
                        // Ranges of 7 days or less hatch only today's column and only on day
                        // pages; week pages get no hatching.
                        if (shortDayRange && rangeDays <= 7) {
                            if (budgetPeriod == BudgetCore.Period.DAY && today >= dayFrom && today < dayTill) {
                                drawHatch(canvas, gridColor, xFrom, barTop, xTill, top);
                            }
                        } else
                        if (today >= dayFrom) {
                            // Hatch the days that have not passed yet
                            int days;
                            // A labelled day less than a week before today hatches 7 columns; the
                            // first column hatches to the end of its week while today is before
                            // that end; other columns get a zero-width hatch.
                            if (labeledDay && today - dayFrom + 43200000L < 604800000L) {
                                days = 7;
                            } else
                            if (first) {
                                Pair<Long, Long> r = BudgetCore.getPeriodRange(BudgetCore.Period.WEEK, dayFrom, 0);
                                if (today < r.second) {
                                    days = (int) ((r.second - dayFrom + 43200000L) / 86400000L);
                                } else {
                                    days = 0;
                                }
                            } else {
                                days = 0;
                            }
                            // Clipped to the right edge so a 7-column span near the end cannot run
                            // past the chart.
                            int xEnd = Math.min(right, left + (dx - 1) * (i + days) / (count - 1));
                            drawHatch(canvas, gridColor, xFrom, barTop, xEnd, top);
                        }
                    }
                    // The slot holding activePeriod gets a faint 0x18-alpha block behind its bar,
                    // in a color chosen by expenseMode.
                    if (activePeriod >= dayFrom && activePeriod < dayTill) {
                        fillBlock(canvas, ColorScheme.setAlpha(expenseMode ?
                            AppSettings.Palette.savingsColor : AppSettings.Palette.expenseColor,
                            0x18), xFrom, top, xTill, barTop);
                    }
                }
                // Edges get solid full-height lines; labelled days get solid lines in short ranges
                // and dashed ones in long ranges; year starts in month charts and decades in year
                // charts get solid lines, other year starts and plain labelled units dashed ones;
                // a line reaches the bottom where a date label sits under it.
                if (edge || labeledDay || labeledMonth || labeledYear || showChartLabel) {
                    if (edge) {
                        drawAxisLine(canvas, gridColor, xFrom, bottom, xFrom, top);
                    } else
                    if (labeledDay) {
                        if (!longDayRange) {
                            drawAxisLine(canvas, gridColor, xFrom, showRuler ? bottom : zero, xFrom, top);
                        } else {
                            drawGridLine(canvas, gridColor, xFrom, showRuler ? zero : barTop, xFrom, top);
                        }
                    } else
                    if (!labeledMonth && !labeledYear) {
                        if (showChartLabel) {
                            drawGridLine(canvas, gridColor, xFrom, zero, xFrom, top);
                        }
                    } else
                    if (edge || monthUnits || labeledYear) {
                        drawAxisLine(canvas, gridColor, xFrom, showRuler ? bottom : zero, xFrom, top);
                    } else {
                        drawGridLine(canvas, gridColor, xFrom, showRuler ? bottom : (showChartLabel ? zero : barTop), xFrom, top);
                    }
                    // Date under this boundary: the year start (clamped to the range) or month
                    // start for those units, otherwise the day itself.
                    long rulerDate;
                    if (yearUnits) {
                        rulerDate = Math.max(periodRange.first,
                            Math.min(periodRange.second,
                                (Long) BudgetCore.getPeriodRange(BudgetCore.Period.YEAR, periodRange.first, i).first));
                    } else
                    if (monthUnits) {
                        rulerDate = (Long) BudgetCore.getPeriodRange(BudgetCore.Period.MONTH_FROM_FIRST_DAY, periodRange.first, i).first;
                    } else {
                        rulerDate = DateUtils.addDays(periodRange.first, i);
                    }
                    // The closing boundary shows the last day inside the range rather than the
                    // first day after it.
                    if (last) {
                        rulerDate = DateUtils.addDays(rulerDate, -1);
                    }
                    if (showRuler) {
                        // For month and year units this holds the year, so the comparisons below
                        // work on years there.
                        int month = !monthUnits && !yearUnits ? DateUtils.monthOf(rulerDate) : DateUtils.yearOf(rulerDate);
                        if (monthIndex == Integer.MAX_VALUE) {
                            monthIndex = month;
                        }
                        String text;

                        if (!yearUnits) {
                            if (!monthUnits) {
                                // In day charts an inner label shows only the day number when it
                                // is in the same month as the previous label or too close to the
                                // right edge for a full date; edges and month changes show the
                                // full date.
                                if (!edge && (month == monthIndex || right - xFrom < minRulerPs * 4)) {
                                    text = Integer.toString(DateUtils.dayOfMonth(rulerDate));
                                } else {
                                    text = BudgetCore.formatDate(rulerDate, false);
                                }
                            } else {
                                // Month charts print the year at inner rulers and a short date at
                                // the edges.
                                text = !edge ? Integer.toString(month) :
                                    BudgetCore.formatShortDate(rulerDate, true);
                            }
                        } else {
                            text = BudgetCore.formatShortDate(rulerDate, true);
                        }

                        // The closing label is right-aligned (0x30) so it stays inside the chart;
                        // the others start 4 dp right of their line, baseline 1 dp above the
                        // bottom.
                        drawLabel(canvas, text.toLowerCase(), AppSettings.TextStyle.LIST_COMMENT3,
                            gridColor, last ? xFrom - LayoutHelper.dpToPx[4] : xFrom + LayoutHelper.dpToPx[4],
                            bottom - LayoutHelper.dpToPx[1], last ? 0x30 : 0x21
                        );
                        monthIndex = month;
                    }
                    if (showChartLabel) {
                        String text;
                        if (yearUnits) {
                            if (labelEveryYear) {
                                // Year charts print two-digit years when every year is labelled,
                                // otherwise the full year at decade marks.
                                text = String.format("%02d", DateUtils.yearOf(rulerDate) % 100);
                            } else {
                                text = Integer.toString(DateUtils.yearOf(rulerDate));
                            }
                        } else
                        if (monthUnits) {
                            // Month charts print the month's initial when every month is labelled,
                            // otherwise the year at year starts.
                            text = labelEveryMonth ? CommonUtils.monthName(DateUtils.monthOf(rulerDate), true).substring(0, 1) :
                                Integer.toString(DateUtils.yearOf(rulerDate));
                        } else {
                            // Day charts print the weekday's initial.
                            text = CommonUtils.weekdayName(DateUtils.dayOfWeek(rulerDate)).substring(0, 1);
                        }
                        drawLabel(canvas, text.toUpperCase(), AppSettings.TextStyle.LIST_COMMENT3,
                            gridColor, xFrom + LayoutHelper.dpToPx[4], zero - LayoutHelper.dpToPx[1],
                            0x21
                        );
                    }
                }
                // The closing boundary has no bar.
                if (i == count - 1) {
                    continue;
                }

                double valueHS = sums.get(i);
                float scale = scaleFactor;
                // Bar top scales linearly from barTop (value 0) to top (value base); base 1300,
                // value 650 and scale 200 put yTop 100 px below top.
                int yTop = top + Math.round((1.0F - (base == 0 ? 0.0F : (float) (valueHS / base))) * scale);

                // Total bar
                int barLeft = xFrom + barW;
                int barRight = xTill - barW;
                // The total bar uses the icon background color, faded to 0x30 alpha on
                // non-selected days of a day page.
                drawBar(canvas, ColorScheme.setAlpha(IconCatalog.getBackgroundColor(), inactivePeriod ? 0x30 : 0xff), barLeft, yTop, barRight, barTop, barR, true);
                // Category breakdown stacked on the bar
                if (!inactivePeriod) {
                    int y1 = barTop;
                    float stacked = 0.0F;
                    // Categories stack in list order, largest first, up to limit; each segment is
                    // that category's own total for this unit, negatives taken as zero, on the
                    // same scale as the bar.
                    for (int j = 0; j < Math.min(limit, items.size()); j++) {
                        Account2 node = items.get(j).first;
                        double value2 = Math.max(0.0, pageSource.getBalance(filter, dayFrom, dayTill, node, cur, true).doubleValue());
                        float stackedNext = stacked + (base == 0 ? 0.0F : (float) (value2 / base));
                        int y2 = top + Math.round((1.0F - stackedNext) * scale);
                        // A segment is drawn only when at least two radii tall or holding at least
                        // half of the bar; smaller ones are skipped without advancing the stack,
                        // so the next category starts at the same height.
                        if (y1 - y2 >= barR * 2 || value2 >= valueHS / 2.0) {
                            int clr = AppSettings.Palette.adjustTone(node.getIconColor(), true);
                            if (value2 != 0.0) {
                                // Segments are at least barR tall; if that pushes one below the
                                // bar bottom, it is shifted up by the overflow instead.
                                int segBottom = Math.max(y2 + barR, y1);
                                int segTop;
                                if (segBottom > barTop) {
                                    int overflow = segBottom - barTop;
                                    segBottom -= overflow;
                                    segTop = y2 - overflow;
                                } else {
                                    segTop = y2;
                                }
                                // Segments well below the bar top are plain rectangles; one within
                                // barR of the top gets the rounded top so it matches the bar's
                                // outline.
                                if (yTop + barR <= segTop) {
                                    fillRect(canvas, clr, barLeft, segTop, barRight, segBottom, true);
                                } else {
                                    drawBar(canvas, clr, barLeft, segTop, barRight, segBottom, barR, true);
                                }
                            }
                            // Only drawn or qualifying segments advance the stack and the next
                            // segment's bottom.
                            stacked = stackedNext;
                            y1 = y2;
                        }
                    }
                }
            }
            // Scale labels: i = 0 prints base at the top line, i = 1 prints base / 2 at the middle
            // line, right-aligned 4 dp from the right edge with the text below the line; a zero
            // amount prints nothing.
            for (int i = 0; i < 2; i++) {
                Amount amount = Amount.valueOf((2 - i) * base / 2.0);
                if (!CommonUtils.isZero(amount)) {
                    int y = top + (scaleFactor - 1) * i / 2;
                    drawTwoLabels(canvas, CurrencyUtils.formatCodeAmount(cur, amount, true), cur.getSymbol(), AppSettings.TextStyle.LIST_COMMENT3,
                        gridColor, right - LayoutHelper.dpToPx[4],
                        y + LayoutHelper.dpToPx[2], 0x12
                    );
                }
            }
        }

        /**
         * Dashed line built in the shared linePath and stroked with gridPaint.
         */
        void drawGridLine(Canvas canvas, int color, int x1, int y1, int x2, int y2) {
            gridPaint.setColor(color);
            linePath.reset();
            linePath.moveTo(x1, y1);
            linePath.lineTo(x2, y2);
            canvas.drawPath(linePath, gridPaint);
        }

        /**
         * Solid 1 px line with linePaint.
         */
        void drawAxisLine(Canvas canvas, int color, int x1, int y1, int x2, int y2) {
            linePaint.setColor(color);
            canvas.drawLine(x1, y1, x2, y2, linePaint);
        }

        private final Path fillPath = new Path();

        /**
         * Draws nothing for a zero or inverted height.
         */
        void fillRect(Canvas canvas, int color, int x1, int y1, int x2, int y2, boolean shape) {
            if (y2 - y1 <= 0) {
                return;
            }
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(color);
            canvas.drawRect(x1, y1, x2, y2, fillPaint);
        }

        /**
         * Bar with only its top corners rounded by rad; a flat bar is filled, otherwise it is
         * inset by half the stroke and drawn as a half-transparent fill with a solid outline.
         */
        void drawBar(
            Canvas canvas, int color, int x1, int y1, int x2, int y2, int rad, boolean flat) {
            if (y2 - y1 <= 0) {
                return;
            }
            // A bar shorter than its radius is raised to rad height so both corner curves fit; 1
            // px tall with rad 4 becomes 4 px tall.
            if (y2 - y1 < rad) {
                y1 = y2 - rad;
            }
            if (!flat) {
                int inset = Math.max(1, (int) (fillPaint.getStrokeWidth() / 2));
                x1 += inset;
                x2 -= inset;
                y1 += inset;
                y2 -= inset;
            }
            // Starts on the right side rad below the top, curves into the top edge, runs left,
            // curves down at the left corner, then closes along the flat bottom.
            fillPath.reset();
            fillPath.moveTo(x2, y1 + rad);
            fillPath.rQuadTo(0, -rad, -rad, -rad);
            fillPath.lineTo(x1 + rad, y1);
            fillPath.rQuadTo(-rad, 0, -rad, rad);
            fillPath.lineTo(x1, y2);
            fillPath.lineTo(x2, y2);
            fillPath.close();
            if (flat) {
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(color);
            } else {
                fillPaint.setColor(ColorScheme.setAlpha(color, 0x80));
                fillPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(fillPath, fillPaint);
                fillPaint.setColor(color);
                fillPaint.setStyle(Paint.Style.STROKE);
            }
            canvas.drawPath(fillPath, fillPaint);
        }

        /**
         * Plain filled rectangle with no height check, used for the active-slot highlight.
         */
        void fillBlock(Canvas canvas, int color, int x1, int y1, int x2, int y2) {
            fillPaint.setColor(color);
            fillPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x1, y1, x2, y2, fillPaint);
        }

        // Flag 0x10 aligns the text's right edge to x; without flag 0x20 the text is drawn below y
        void drawLabel(Canvas canvas, String text, AppSettings.TextStyle style, int color, int x, int y, int h) {
            Paint paint = TypefaceManager.getPaint(style);
            paint.setColor(color);
            if ((h & 0x10) != 0) {
                x -= paint.measureText(text);
            }
            if ((h & 0x20) == 0) {
                y += paint.getTextSize();
            }
            canvas.drawText(text, x, y, paint);
        }

        /**
         * Places the text by the same flags as drawLabel.
         */
        void drawTwoLabels(Canvas canvas, String text, String addition, AppSettings.TextStyle style, int color, int x, int y, int h) {
            Paint paint = TypefaceManager.getPaint(style);
            paint.setColor(color);
            if ((h & 0x10) != 0) {
                x -= paint.measureText(text);
            }
            if ((h & 0x20) == 0) {
                y += paint.getTextSize();
            }
            canvas.drawText(text, x, y, paint);
        }

        void drawHatch(Canvas canvas, int color, int x1, int y1, int x2, int y2) {
            linePaint.setColor(color);
            linePath.reset();
            int step = LayoutHelper.dpToPx[4];
            // Enough lines to sweep width plus height at one step each; 60 px wide and 100 px tall
            // with 8 px steps gives 20 lines.
            int n = (x2 - x1 + (y1 - y2)) / step;
            int offset_x = x1;
            int offset_y = y1;
            for (int i = 0; i < n; i++) {
                offset_x += step;
                offset_y -= step;
                int startX = x1, startY = offset_y;
                // Lines whose start lies above the top edge slide along their slope to start on
                // it.
                if (offset_y < y2) {
                    startX = x1 + (y2 - offset_y);
                    startY = y2;
                }
                int finalX = offset_x, finalY = y1;
                // Lines ending past the right edge are cut there, raising the end by the same
                // amount.
                if (offset_x > x2) {
                    finalX = x2;
                    finalY = y1 - (offset_x - x2);
                }
                linePath.moveTo(startX, startY);
                linePath.lineTo(finalX, finalY);
            }
            canvas.drawPath(linePath, linePaint);
        }

        /**
         * Stores page, mode, the sorted category pairs and the stack limit, then redraws; the list
         * is kept as given, the same instance BalanceView's "More" row later counts when calling
         * setLimit.
         */
        public void setSeries(int period, boolean expenses, ArrayList<Pair<Account2, Amount>> items, int n, boolean expand) {
            this.periodIndex = period;
            this.expenseMode = expenses;
            this.items = items;
            this.limit = n;
            invalidate();
        }

        /**
         * Changes only how many categories are stacked, then redraws.
         */
        public void setLimit(int n, boolean expand) {
            this.limit = n;
            invalidate();
        }

        private void resetCache() {}

        @Override
        protected void onDraw(Canvas canvas) {
            resetCache();
            if (cachedBitmap != null) {
                canvas.drawBitmap(cachedBitmap.get(), 0, 0, null);
            }
            drawChart(canvas);
        }

        @Override
        public void invalidate() {
            this.invalidated = true;
            super.invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            resetCache();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the offered size whatever the measure mode, so the fixed height BalanceView
            // assigns is used directly.
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(w, h);
        }
    }
}
