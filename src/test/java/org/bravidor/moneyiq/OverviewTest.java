/*
 * Drives the Overview tab end to end on a first-started app. It adds four one-digit transactions,
 * two on the previous month's first days and two at time 0. It then reads each period's income,
 * expense and balance by binding every row of the shown page's adapter and flattening the row
 * texts. The checks run in a fixed order: months, then year, then a typed custom range, then the
 * week and month boundaries from the first-day settings. Each step relies on the budget period and
 * page index that the step before it left in BudgetCore.
 */
package org.bravidor.moneyiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.account.AccountManager;
import app.account.AppFlow;
import app.account.BudgetCore;
import app.account.CalcEntry;
import app.account.CommonUtils;
import app.account.Transaction;
import app.account.TransactionEditor;
import app.dialogs.FirstDayOfMonthDialog;
import app.dialogs.FirstDayOfWeekDialog;
import app.pages.OverviewPagerFragment;
import app.pages.PageFragment;
import app.pages.PeriodPickerDialog;
import app.ui.DateUtils;

import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The Overview tab: each month's income, expense and balance; then a year and a custom range. */
@RunWith(RobolectricTestRunner.class)
public class OverviewTest {
    @Test
    public void monthsYearAndCustomRange() throws Exception {
        ActivityController<ActivityApplicationIQ> controller = AppHost.firstStart();
        ActivityApplicationIQ activity = controller.get();
        // The previous month's first two days, and now.
        long day1 = BudgetCore.getPeriodRangeFor(BudgetCore.getBudgetPeriod(), -1).first + 7200_000L, day2 = day1 + 86400_000L;
        // The key digit is the amount: previous month income 9 and expense 5, this month income 8
        // and expense 3, which gives the expected "9 5 4" and "8 3 5".
        add(Transaction.TransactionType.EXPENSE, day1, CalcEntry.Key.MATH_5);
        add(Transaction.TransactionType.INCOME, day2, CalcEntry.Key.MATH_9);
        add(Transaction.TransactionType.INCOME, 0L, CalcEntry.Key.MATH_8);
        add(Transaction.TransactionType.EXPENSE, 0L, CalcEntry.Key.MATH_3);

        // Each month's page shows its own income, expense and balance.
        View overview = AppHost.findByText(activity.findViewById(R.id.bottom_navigation_bar), "Overview");
        // findByText returns the label, so the walk climbs to the first clickable ancestor, which
        // is the navigation item.
        while (!overview.isClickable()) {
            overview = (View) overview.getParent();
        }
        overview.performClick();
        AppHost.idle();
        assertEquals("8 3 5", figures(activity));
        // Tapping a category's row opens its sheet, whose "Expense" starts a new expense in it.
        Screens.tap(AppHost.findByText(list(activity), "Other"));
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(sheet).contains("Expense|History|"));
        Screens.tap(AppHost.findByText(sheet, "Expense"));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("To category|Other|"));
        ShadowDialog.getLatestDialog().cancel();
        AppHost.idle();
        // The toolbar's previous arrow moves to the previous month; a long press on the range returns to today.
        ViewGroup range = activity.findViewById(R.id.appbar_range);
        // Child 0 of the range bar is the previous arrow and child 1 the range label; a month back
        // the page shows income 9, expense 5 and balance 4.
        range.getChildAt(0).performClick();
        AppHost.idle();
        assertEquals("9 5 4", figures(activity));
        range.getChildAt(1).performLongClick();
        AppHost.idle();
        assertEquals("8 3 5", figures(activity));

        // The year, from the period picker that the toolbar's range label opens: the previous month counts when in this year.
        ((ViewGroup) activity.findViewById(R.id.appbar_range)).getChildAt(1).performClick();
        AppHost.idle();
        option(activity, "Year");
        assertEquals(BudgetCore.Period.YEAR, BudgetCore.getBudgetPeriod());
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(day1);
        // In January the previous month falls in last year, so only this month's 8 3 5 counts;
        // otherwise it is 9+8, 5+3 and 17-8.
        assertEquals(calendar.get(Calendar.YEAR) == year ? "17 8 9" : "8 3 5", figures(activity));

        // A custom range from the previous month's second day to today, typed into the range picker.
        // What the range label does: a second tap within its debounce (1250 ms of wall clock) would be dropped.
        new PeriodPickerDialog().show(activity.getSupportFragmentManager(), null);
        // Shown directly rather than through the label, so the period is changed without a second
        // tap on the label.
        AppHost.idle();
        option(activity, "Set range");
        // The range picker is looked up by its "DATE_PICKER" tag, and the header toggle switches
        // it from the calendar to typed text fields.
        View picker = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DATE_PICKER")).getDialog().getWindow().getDecorView();
        picker.findViewById(com.google.android.material.R.id.mtrl_picker_header_toggle).performClick();
        AppHost.idle();
        // The fields take the date as month, day and year; the fixed US locale keeps that order.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        ((TextInputLayout) picker.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_start)).getEditText().setText(format.format(new Date(day2)));
        ((TextInputLayout) picker.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_end)).getEditText().setText(format.format(new Date()));
        picker.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        AppHost.idle();
        assertEquals(BudgetCore.Period.CUSTOM_RANGE, BudgetCore.getBudgetPeriod());
        // The range starts at day2, so day1's expense of 5 drops out: income 9+8=17, expense 3,
        // balance 14.
        assertEquals("17 3 14", figures(activity));

        // The first days of the week and of the month, chosen in their settings dialogs, cut the periods.
        // Weeks from tomorrow's weekday: this week began six days ago, and a day ten weeks back is ten pages back.
        new PeriodPickerDialog().show(activity.getSupportFragmentManager(), null);
        AppHost.idle();
        option(activity, "Week");
        calendar.setTimeInMillis(BudgetCore.getNowMillis());
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so %7+1 gives tomorrow's day: Saturday 7 gives 1,
        // Wednesday 4 gives 5.
        choose(activity, new FirstDayOfWeekDialog(), CommonUtils.weekdayName(calendar.get(Calendar.DAY_OF_WEEK) % 7 + 1));
        long week = BudgetCore.getPeriodRangeFor(BudgetCore.Period.WEEK, 0).first;
        assertEquals(DateUtils.addDays(BudgetCore.getStartOfDay(), -6), week);
        // 43200000 ms is twelve hours, so the probe lands at midday, clear of either week edge,
        // exactly ten weeks before this week's start.
        assertEquals(-10, BudgetCore.getPageIndex(DateUtils.addDays(week, -70) + 43200_000L));
        // Months from the 15th (a premium setting: the test pays) run from the 15th to the 14th.
        AppFlow.getSessionState().setPaid(true);
        choose(activity, new FirstDayOfMonthDialog(), "15");
        Pair<Long, Long> month = BudgetCore.getPeriodRangeFor(BudgetCore.Period.MONTH, -5);
        calendar.setTimeInMillis(month.first);
        int start = calendar.get(Calendar.DAY_OF_MONTH), first = calendar.get(Calendar.MONTH);
        calendar.setTimeInMillis(month.second);
        // month.second is on the 15th of the following month. The +12 and %12 keep the month gap
        // at 1 across a year end: December (11) to January (0) gives (0-11+12)%12=1.
        assertEquals("15 15 1", start + " " + calendar.get(Calendar.DAY_OF_MONTH) + " " + (calendar.get(Calendar.MONTH) - first + 12) % 12);
    }

    /** Opens a settings dialog and taps the item of its list. */
    private static void choose(ActivityApplicationIQ activity, DialogFragment dialog, String item) {
        // Idling after show lets the fragment create its AlertDialog, so getLatestDialog returns
        // this dialog.
        dialog.show(activity.getSupportFragmentManager(), null);
        AppHost.idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int position = 0;
        // The item must be in the adapter; the loop compares each entry's text until it matches.
        while (!item.contentEquals((CharSequence) list.getAdapter().getItem(position))) {
            position++;
        }
        // Scrolling to the position makes its row view exist, so findByText can hand that row to
        // performItemClick.
        list.setSelection(position);
        AppHost.idle();
        list.performItemClick(AppHost.findByText(list, item), position, position);
        AppHost.idle();
    }

    /**
     * Clicks the titled option in every PeriodPickerDialog that the fragment manager holds,
     * climbing from the label to its clickable row.
     */
    private static void option(ActivityApplicationIQ activity, String title) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PeriodPickerDialog) {
                View view = AppHost.findByText(((DialogFragment) fragment).getDialog().getWindow().getDecorView(), title);
                while (!view.isClickable()) {
                    view = (View) view.getParent();
                }
                view.performClick();
                AppHost.idle();
            }
        }
    }

    /**
     * Opens a new transaction on the first visible account with a null category argument. It types
     * one digit as the amount and applies it; the assert fails if the editor refuses to apply.
     */
    private static void add(Transaction.TransactionType type, long time, CalcEntry.Key digit) {
        TransactionEditor.createTransaction(type, AccountManager.getVisibleAccounts().get(0), null, time);
        TransactionEditor.getStateUpdater().onKey(digit);
        assertTrue(TransactionEditor.finishEdit(TransactionEditor.EditAction.APPLY));
        AppHost.idle();
    }

    /** The shown period's income, expense and balance ("Available"). */
    private static String figures(ActivityApplicationIQ activity) {
        // Spaces, thin spaces, no-break spaces and dollar signs are stripped, then the text is
        // split on runs of "|". For example "Income|$ 8|" becomes the tokens Income and 8.
        List<String> texts = Arrays.asList(page(activity).replaceAll("[\\s\u2009\u00a0$]", "").split("\\|+"));
        // Each figure is the token right after its label, in the order income, expense, balance.
        return texts.get(texts.indexOf("Income") + 1) + " " + texts.get(texts.indexOf("Expenses") + 1) + " " + texts.get(texts.indexOf("Available") + 1);
    }

    /** The texts of the shown period's overview rows, bound by the page's own adapter. */
    private static String page(ActivityApplicationIQ activity) {
        StringBuilder text = new StringBuilder();
        RecyclerView list = list(activity);
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row is created and bound into a fresh holder, so rows that are scrolled off
            // screen still count.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            text.append(texts(holder.itemView));
        }
        return text.toString();
    }

    /** The list of the shown period's page. */
    private static RecyclerView list(ActivityApplicationIQ activity) {
        // The current page is the PageFragment under the OverviewPagerFragment whose "page"
        // argument equals BudgetCore's current page index; its view's first child is taken as the
        // list.
        for (Fragment tab : activity.getMainFragment().getChildFragmentManager().getFragments()) {
            if (tab.getClass() == OverviewPagerFragment.class) {
                for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                    if (page instanceof PageFragment && page.getArguments().getInt("page") == BudgetCore.getBudgetPageIndex()) {
                        return (RecyclerView) ((ViewGroup) page.getView()).getChildAt(0);
                    }
                }
            }
        }
        // Null when no overview page for that index is attached.
        return null;
    }

    /**
     * Walks the tree depth first and joins the text of each visible TextView followed by "|". A
     * view that is not VISIBLE hides its whole subtree, which is how the sheet check reads
     * "Expense|History|" as neighbours.
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
