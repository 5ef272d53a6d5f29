package org.bravidor.moneyiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.account.AccountManager;
import app.account.BudgetCore;
import app.account.CalcEntry;
import app.account.Transaction;
import app.account.TransactionEditor;
import app.pages.OverviewPagerFragment;
import app.pages.PageFragment;
import app.pages.PeriodPickerDialog;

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

/** The Overview tab: each month's income, expense and balance; then a year and a custom range. */
@RunWith(RobolectricTestRunner.class)
public class OverviewTest {
    @Test
    public void monthsYearAndCustomRange() throws Exception {
        ActivityController<ActivityApplicationIQ> controller = AppHost.firstStart();
        ActivityApplicationIQ activity = controller.get();
        // The previous month's first two days, and now.
        long day1 = BudgetCore.getPeriodRangeFor(BudgetCore.getBudgetPeriod(), -1).first + 7200_000L, day2 = day1 + 86400_000L;
        add(Transaction.TransactionType.EXPENSE, day1, CalcEntry.Key.MATH_5);
        add(Transaction.TransactionType.INCOME, day2, CalcEntry.Key.MATH_9);
        add(Transaction.TransactionType.INCOME, 0L, CalcEntry.Key.MATH_8);
        add(Transaction.TransactionType.EXPENSE, 0L, CalcEntry.Key.MATH_3);

        // Each month's page shows its own income, expense and balance.
        View overview = AppHost.findByText(activity.findViewById(R.id.bottom_navigation_bar), "Overview");
        while (!overview.isClickable()) {
            overview = (View) overview.getParent();
        }
        overview.performClick();
        AppHost.idle();
        assertEquals("8 3 5", figures(activity));
        BudgetCore.setBudgetPageIndex(-1, true); // the swipe to the previous month
        AppHost.idle();
        assertEquals("9 5 4", figures(activity));

        // The year, from the period picker that the toolbar's range label opens: the previous month counts when in this year.
        ((ViewGroup) activity.findViewById(R.id.appbar_range)).getChildAt(1).performClick();
        AppHost.idle();
        option(activity, "Year");
        assertEquals(BudgetCore.Period.YEAR, BudgetCore.getBudgetPeriod());
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(day1);
        assertEquals(calendar.get(Calendar.YEAR) == year ? "17 8 9" : "8 3 5", figures(activity));

        // A custom range from the previous month's second day to today, typed into the range picker.
        // What the range label does: a second tap within its debounce (1250 ms of wall clock) would be dropped.
        new PeriodPickerDialog().show(activity.getSupportFragmentManager(), null);
        AppHost.idle();
        option(activity, "Set range");
        View picker = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DATE_PICKER")).getDialog().getWindow().getDecorView();
        picker.findViewById(com.google.android.material.R.id.mtrl_picker_header_toggle).performClick();
        AppHost.idle();
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        ((TextInputLayout) picker.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_start)).getEditText().setText(format.format(new Date(day2)));
        ((TextInputLayout) picker.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_end)).getEditText().setText(format.format(new Date()));
        picker.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        AppHost.idle();
        assertEquals(BudgetCore.Period.CUSTOM_RANGE, BudgetCore.getBudgetPeriod());
        assertEquals("17 3 14", figures(activity));
    }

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

    private static void add(Transaction.TransactionType type, long time, CalcEntry.Key digit) {
        TransactionEditor.createTransaction(type, AccountManager.getVisibleAccounts().get(0), null, time);
        TransactionEditor.getStateUpdater().onKey(digit);
        assertTrue(TransactionEditor.finishEdit(TransactionEditor.EditAction.APPLY));
        AppHost.idle();
    }

    /** The shown period's income, expense and balance ("Available"). */
    private static String figures(ActivityApplicationIQ activity) {
        List<String> texts = Arrays.asList(page(activity).replaceAll("[\\s\u2009\u00a0$]", "").split("\\|+"));
        return texts.get(texts.indexOf("Income") + 1) + " " + texts.get(texts.indexOf("Expenses") + 1) + " " + texts.get(texts.indexOf("Available") + 1);
    }

    /** The texts of the shown period's overview rows, bound by the page's own adapter. */
    private static String page(ActivityApplicationIQ activity) {
        StringBuilder text = new StringBuilder();
        for (Fragment tab : activity.getMainFragment().getChildFragmentManager().getFragments()) {
            if (tab.getClass() == OverviewPagerFragment.class) {
                for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                    if (page instanceof PageFragment && page.getArguments().getInt("page") == BudgetCore.getBudgetPageIndex()) {
                        RecyclerView list = (RecyclerView) ((ViewGroup) page.getView()).getChildAt(0);
                        RecyclerView.Adapter adapter = list.getAdapter();
                        for (int i = 0; i < adapter.getItemCount(); i++) {
                            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                            adapter.bindViewHolder(holder, i);
                            text.append(texts(holder.itemView));
                        }
                    }
                }
            }
        }
        return text.toString();
    }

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
