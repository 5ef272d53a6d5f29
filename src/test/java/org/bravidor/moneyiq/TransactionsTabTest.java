/*
 * Runs the History tab through one scenario: four transactions go through the editor into the
 * previous budget period, then filters, a selection, an account move, a delete and a change of
 * date are applied, with rows and balances checked after each. Rows are read by binding every
 * adapter item anew (rowViews) and flattening each one to a string (rows, texts, plain). Dialogs
 * are reached through the main fragment's child manager, and the popup menu through the window
 * list. Every UI action is followed by AppHost.idle before anything is checked.
 */
package org.bravidor.moneyiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.account.Account2;
import app.account.AccountManager;
import app.account.BudgetCore;
import app.account.CalcEntry;
import app.account.Category;
import app.account.CategoryRegistry;
import app.account.RegularAccount;
import app.account.Transaction;
import app.account.TransactionEditor;
import app.dialogs.DeleteTransactionsDialog;
import app.pages.DestinationSheetFragment;
import app.pages.FilterSheetFragment;
import app.pages.TransactionTimeDialog;
import app.pages.TransactionsPageFragment;
import app.pages.TransactionsPagerAdapter;

import org.bravidor.moneyiq.views.toolbar.ToolBarIQ;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The History tab: transactions by day with daily totals, filters, and a selection deleted and moved. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTabTest {
    @Test
    public void historyFilterAndSelection() throws Exception {
        ActivityController<ActivityApplicationIQ> controller = AppHost.firstStart();
        ActivityApplicationIQ activity = controller.get();
        List<Account2> accounts = AccountManager.getVisibleAccounts();
        // The casts require the first two visible accounts to be RegularAccount; the rows below
        // show them as Card and Cash.
        RegularAccount card = (RegularAccount) accounts.get(0), cash = (RegularAccount) accounts.get(1);
        Account2 other = CategoryRegistry.getDefaultExpense();
        Account2 food = CategoryRegistry.listByType(Category.CategoryType.EXPENSE, false, false).get(0);
        String f = food.getTitle();
        // Two days of the previous period, its first and its second.
        long day1 = BudgetCore.getPeriodRangeFor(BudgetCore.getBudgetPeriod(), -1).first + 7200_000L, day2 = day1 + 86400_000L;
        // day1 lies 2 hours (7 200 000 ms) after the previous period's start and day2 one day (86
        // 400 000 ms) later; each amount is a single key, so the four are 7, 3, 9 and 5.
        add(Transaction.TransactionType.EXPENSE, card, other, day1, CalcEntry.Key.MATH_7);
        add(Transaction.TransactionType.EXPENSE, cash, food, day1, CalcEntry.Key.MATH_3);
        add(Transaction.TransactionType.INCOME, card, null, day2, CalcEntry.Key.MATH_9);
        add(Transaction.TransactionType.EXPENSE, card, food, day2, CalcEntry.Key.MATH_5);

        // The previous period's page lists them newest day first, each day under its header with its total.
        Screens.tap(AppHost.findByText(activity.findViewById(R.id.bottom_navigation_bar), "History"));
        BudgetCore.setBudgetPageIndex(-1, true); // the swipe to the previous period
        AppHost.idle();
        // Headers are rows too: day 02 first with total 4 (income 9 against expense 5), then day
        // 01 with 10 (7 and 3).
        List<String> all = Arrays.asList("02:4", f + "5Card", "Salary9Card", "01:10", f + "3Cash", "Other7Card");
        assertEquals(all, rows(activity));

        // Each filter narrows the list; back, and the chip in the filter bar, clear it.
        ToolBarIQ toolbar = activity.findViewById(R.id.toolbar);
        filter(activity, cash.getTitle());
        // The header total follows the filter: 3, not 10.
        assertEquals(Arrays.asList("01:3", f + "3Cash"), rows(activity));
        activity.onBackPressed();
        AppHost.idle();
        assertEquals(all, rows(activity));
        filter(activity, f);
        assertEquals(Arrays.asList("02:5", f + "5Card", "01:3", f + "3Cash"), rows(activity));
        activity.onBackPressed();
        AppHost.idle();
        filter(activity, Transaction.TransactionType.INCOME.toString());
        assertEquals(Arrays.asList("02:9", "Salary9Card"), rows(activity));
        Screens.tap(AppHost.findByText(activity.findViewById(R.id.filter), Transaction.TransactionType.INCOME.toString()));
        assertEquals(all, rows(activity));

        // A long press selects, a second one adds; the toolbar counts them and the bar below sums them.
        rowViews(activity).get(5).performLongClick();
        rowViews(activity).get(1).performLongClick();
        AppHost.idle();
        assertEquals(ToolBarIQ.ToolBarType.TRANSACTIONS_SELECTION, toolbar.getType());
        assertTrue(texts(toolbar).startsWith("2"));
        // The two selected are expenses of 7 and 5, so once spaces and the dollar sign are
        // stripped the bar reads Expenses(2) and 12.
        assertEquals("Expenses(2)12", plain(texts(activity.findViewById(R.id.transactions_selection_view))));
        // Moved to the cash account from the more menu's "Change account".
        toolbar.getButtonMore().performClick();
        AppHost.idle();
        menuItem("Change account");
        Screens.tap(AppHost.findByText(dialog(activity, DestinationSheetFragment.class).getWindow().getDecorView(), cash.getTitle()));
        assertEquals(Arrays.asList("02:4", f + "5Cash", "Salary9Card", "01:10", "Other7Cash", f + "3Cash"), rows(activity));
        // Card keeps only the income, 9; cash holds all three expenses, -3 - 7 - 5 = -15.
        assertEquals("9 -15", card.getBalance() + " " + cash.getBalance());

        // Two selected and deleted from the toolbar's delete button and its dialog.
        rowViews(activity).get(2).performLongClick();
        rowViews(activity).get(5).performLongClick();
        AppHost.idle();
        toolbar.findViewById(15).performClick();
        AppHost.idle();
        ((AlertDialog) dialog(activity, DeleteTransactionsDialog.class)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(Arrays.asList("02:5", f + "5Cash", "01:7", "Other7Cash"), rows(activity));
        // Removing the income leaves card at 0, and removing the 3 leaves cash at -5 - 7 = -12;
        // day 02's total becomes 5.
        assertEquals("0 -12", card.getBalance() + " " + cash.getBalance());
        assertEquals(ToolBarIQ.ToolBarType.APP_TRANSACTIONS, toolbar.getType());

        // One selected and extended to all by the toolbar's "select all", then dated today from the more menu's "Change date".
        rowViews(activity).get(1).performLongClick();
        AppHost.idle();
        toolbar.findViewById(20).performClick();
        AppHost.idle();
        assertEquals("Expenses(2)12", plain(texts(activity.findViewById(R.id.transactions_selection_view))));
        toolbar.getButtonMore().performClick();
        AppHost.idle();
        menuItem("Change date");
        Screens.tap(AppHost.findByText(dialog(activity, TransactionTimeDialog.class).getWindow().getDecorView(), "Today"));
        assertEquals(Arrays.asList(), rows(activity));
        BudgetCore.setBudgetPageIndex(0, true);
        AppHost.idle();
        // On the current page, index 0 is today's header, whose day number depends on when the
        // test runs, so only the two rows after it are compared.
        assertEquals(Arrays.asList(f + "5Cash", "Other7Cash"), rows(activity).subList(1, 3));
    }

    /**
     * Static and never reset: only the first filter call after the class is loaded taps the
     * toolbar button.
     */
    private static boolean opened;

    /** Opens the filter sheet, taps the chip with the given text and the sheet's Done. */
    private static void filter(ActivityApplicationIQ activity, String chip) {
        if (!opened) {
            activity.findViewById(R.id.toolbar).findViewById(30).performClick();
            opened = true;
        } else {
            // What the filter button does: a second tap within its debounce (1250 ms of wall clock) would be dropped.
            FilterSheetFragment.newInstance(FilterSheetFragment.FilterTarget.TRANSACTIONS).show(activity.getMainFragment().getChildFragmentManager(), null);
        }
        AppHost.idle();
        View sheet = dialog(activity, FilterSheetFragment.class).getWindow().getDecorView();
        View found;
        // A chip may lie below the sheet's visible area, so the sheet is scrolled 400 pixels at a
        // time, with an idle after each scroll, until a view with the chip's text has been bound.
        while ((found = AppHost.findByText(sheet, chip)) == null) {
            scrollable(sheet).scrollBy(0, 400); // the user scrolls down to the chip
            AppHost.idle();
        }
        Screens.tap(found);
        sheet.findViewById(24).performClick();
        AppHost.idle();
    }

    /**
     * Depth-first over the children in order; returns the view itself if it is a RecyclerView,
     * else the first one found, or null.
     */
    private static RecyclerView scrollable(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = scrollable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The dialog of the main screen's shown dialog fragment of the given class. */
    private static Dialog dialog(ActivityApplicationIQ activity, Class<?> type) {
        for (Fragment fragment : activity.getMainFragment().getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return ((DialogFragment) fragment).getDialog();
            }
        }
        return null;
    }

    /** A transaction entered in the app's editor: type, account, category, date and a one-digit amount. */
    private static void add(Transaction.TransactionType type, Account2 account, Account2 category, long time, CalcEntry.Key digit) {
        // One key press gives a one-digit amount, e.g. MATH_7 gives the 7 seen in the rows;
        // finishEdit must return true, or the test fails here.
        TransactionEditor.createTransaction(type, account, category, time);
        TransactionEditor.getStateUpdater().onKey(digit);
        assertTrue(TransactionEditor.finishEdit(TransactionEditor.EditAction.APPLY));
        AppHost.idle();
    }

    /** The rows of the shown period's list, bound by the list's own adapter; the balance card is left out. */
    private static List<View> rowViews(ActivityApplicationIQ activity) {
        RecyclerView list = null;
        // The shown page is the TransactionsPageFragment whose "page" argument equals the current
        // budget page index, e.g. -1 after the swipe; the first child of its view is taken as the
        // list.
        for (Fragment tab : activity.getMainFragment().getChildFragmentManager().getFragments()) {
            if (tab instanceof TransactionsPagerAdapter) {
                for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                    if (page instanceof TransactionsPageFragment && page.getArguments().getInt("page") == BudgetCore.getBudgetPageIndex()) {
                        list = (RecyclerView) ((ViewGroup) page.getView()).getChildAt(0);
                    }
                }
            }
        }
        // Items are created and bound anew through the adapter rather than read from the list's
        // children, so rows that are off screen are included and indices follow adapter positions.
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) != 1) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                rows.add(holder.itemView);
            }
        }
        return rows;
    }

    /** Each row's texts without spaces; a day header as "day:total". */
    private static List<String> rows(ActivityApplicationIQ activity) {
        List<String> rows = new ArrayList<>();
        for (View row : rowViews(activity)) {
            // Keeps a header's leading two-digit day and turns the non-digits and the four digits
            // after it into a colon, so the total stays at the end, as in 02:4. Rows that don't
            // start with two digits are unchanged.
            rows.add(plain(texts(row)).replaceAll("^(\\d\\d)\\D+\\d{4}", "$1:"));
        }
        return rows;
    }

    private static String plain(String text) {
        // Removes whitespace, thin spaces (U+2009), no-break spaces (U+00A0) and the dollar sign,
        // so formatted amounts compare as bare digits.
        return text.replaceAll("[\\s\u2009\u00a0$]", "");
    }

    /** Taps the item with the given text in the newest window, the popup menu. */
    private static void menuItem(String text) throws Exception {
        // WindowManagerGlobal keeps the root view of every added window in the hidden field
        // mViews; the last entry is the newest window, here the popup menu.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(global.getMethod("getInstance").invoke(null));
        View item = AppHost.findByText(roots.get(roots.size() - 1), text);
        // Climbs to the direct child of the menu's ListView, because performItemClick needs that
        // item view and its position in the list.
        while (!(item.getParent() instanceof ListView)) {
            item = (View) item.getParent();
        }
        ListView list = (ListView) item.getParent();
        list.performItemClick(item, list.getPositionForView(item), 0);
        AppHost.idle();
    }

    private static String texts(View view) {
        // Only this view's own visibility is checked, so a GONE or INVISIBLE subtree gives an
        // empty string; texts are joined with no separator, which is why expected rows run
        // together, as in Salary9Card.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
