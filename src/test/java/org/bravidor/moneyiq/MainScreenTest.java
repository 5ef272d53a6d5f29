/*
 * Runs the main screen's jobs on one first-started activity. It switches tabs through the bottom
 * navigation, opens and closes the drawer, and makes back undo one UI state at a time on the
 * categories and history pages. It then delivers a "tr_id" intent to the running activity. Each
 * step leaves state behind for the next, so the order matters. The final back, with nothing left
 * to undo, must finish the activity.
 */
package org.bravidor.moneyiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.account.Account2;
import app.account.AccountFilter;
import app.account.AppSettings;
import app.account.BudgetCore;
import app.account.CategoryRegistry;
import app.account.Transaction;
import app.account.TransactionEditor;
import app.pages.DestinationSheetFragment;

import org.bravidor.moneyiq.views.toolbar.ToolBarIQ;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The main screen after a first start: tabs, back one UI state at a time, the drawer, and a "tr_id" intent. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * One start for all three jobs: the app's state is static, and a JVM holds one "process", so a
     * second first start in the same run would find the welcome page already accepted.
     */
    @Test
    public void tabsBackDrawerAndTrIdIntent() throws Exception {
        ActivityController<ActivityApplicationIQ> controller = AppHost.firstStart();
        ActivityApplicationIQ activity = controller.get();
        View nav = activity.findViewById(R.id.bottom_navigation_bar);
        ToolBarIQ toolbar = activity.findViewById(R.id.toolbar);

        // Tabs switch: each bottom item shows its own page, and only that one.
        String[] labels = {"Accounts", "Categories", "History", "Budget", "Overview"};
        // Listed in the same order as labels, so index i pairs a label with its page.
        AppSettings.Page[] pages = {AppSettings.Page.ACCOUNTS, AppSettings.Page.CATEGORIES, AppSettings.Page.TRANSACTIONS, AppSettings.Page.BUDGET, AppSettings.Page.OVERVIEW};
        for (int i = 0; i < labels.length; i++) {
            // The Budget tab is skipped when budgets are turned off.
            if (pages[i] == AppSettings.Page.BUDGET && !AppSettings.isBudgetEnabled()) {
                continue;
            }
            Screens.tap(AppHost.findByText(nav, labels[i]));
            assertEquals(pages[i], AppSettings.getCurrentPage());
            // Exactly one visible child fragment, tagged with the page's name, is expected.
            assertEquals(Collections.singletonList(pages[i].toString()), shownTabs(activity));
        }

        // The drawer opens from the toolbar's profile button, with the settings rows; back closes it.
        Screens.tap(AppHost.findByText(nav, "Categories"));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        toolbar.findViewById(27).performClick();
        // The drawer animates, so frames are drawn until it reaches the open state before it is
        // checked.
        Screens.drawFramesUntil(activity, drawer, true);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertNotNull(AppHost.findByText(activity.findViewById(R.id.navigation_drawer_list), "Settings"));
        activity.onBackPressed();
        Screens.drawFramesUntil(activity, drawer, false);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // Categories: back undoes the highlight, then edit mode, then budget mode.
        Account2 category = CategoryRegistry.getDefaultExpense();
        // Budget mode, edit mode and the highlight are set in that order. Each back then undoes
        // them in the reverse order.
        BudgetCore.setBudgetMode(true, true);
        BudgetCore.setEditMode(true, true);
        BudgetCore.setHighlight(category, true);
        assertSame(category, BudgetCore.getHighlightedItem());
        back(activity);
        assertNull(BudgetCore.getHighlightedItem());
        assertEquals(ToolBarIQ.ToolBarType.CATEGORIES_EDIT, toolbar.getType());
        back(activity);
        assertEquals(ToolBarIQ.ToolBarType.CATEGORIES_BUDGET, toolbar.getType());
        back(activity);
        assertEquals(ToolBarIQ.ToolBarType.APP_CATEGORIES, toolbar.getType());

        // History: back undoes the search, then the selection, then the filter.
        Transaction transaction = createTransaction();
        Screens.tap(AppHost.findByText(nav, "History"));
        AccountFilter filter = new AccountFilter();
        filter.addItem(category);
        BudgetCore.setTransactionFilter(filter, true);
        // The filter, the selection and the search are applied in that order, and the backs below
        // remove them from last to first.
        TransactionEditor.addToSelection(Collections.singleton(transaction));
        BudgetCore.setSearchMode(BudgetCore.SearchMode.SEARCH, true);
        AppHost.idle();
        View filterBar = activity.findViewById(R.id.filter);
        assertEquals(ToolBarIQ.ToolBarType.TRANSACTIONS_SEARCH, toolbar.getType());
        back(activity);
        assertEquals(ToolBarIQ.ToolBarType.TRANSACTIONS_SELECTION, toolbar.getType());
        back(activity);
        assertEquals(ToolBarIQ.ToolBarType.APP_TRANSACTIONS, toolbar.getType());
        // The filter bar stays visible until the last of the three backs removes the filter.
        assertTrue(filterBar.isShown());
        back(activity);
        assertFalse(filterBar.isShown());

        // A "tr_id" intent to the running (singleTask) activity opens that transaction in the editor sheet.
        controller.newIntent(new Intent(activity, ActivityApplicationIQ.class).putExtra("tr_id", transaction.getTransactionId()));
        AppHost.idle();
        assertSame(transaction, TransactionEditor.getOriginal());
        DialogFragment sheet = null;
        // Scans the main fragment's children and keeps the last DestinationSheetFragment found.
        for (Fragment fragment : activity.getMainFragment().getChildFragmentManager().getFragments()) {
            if (fragment instanceof DestinationSheetFragment) {
                sheet = (DialogFragment) fragment;
            }
        }
        assertTrue(sheet != null && sheet.getDialog().isShowing());
        assertNotNull(AppHost.findByText(sheet.getDialog().getWindow().getDecorView(), "Delete"));
        sheet.getDialog().onBackPressed(); // back in the sheet closes it and the edit
        AppHost.idle();
        // A null selection shows that the edit was closed along with the sheet.
        assertNull(TransactionEditor.getSelected());
        assertFalse(activity.isFinishing());

        // Nothing left to undo: back leaves the app.
        back(activity);
        // With no UI state left to undo, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    /** A new expense, entered and saved through the app's transaction editor. */
    private static Transaction createTransaction() {
        // The type, account and category are null and the date is 0, so the editor fills them in.
        // The draft's id is read before saving, so the saved transaction can be found by it.
        TransactionEditor.createTransaction(null, null, null, 0L);
        Long id = TransactionEditor.getSelected().getTransactionId();
        assertTrue(TransactionEditor.finishEdit(TransactionEditor.EditAction.APPLY));
        AppHost.idle();
        Transaction saved = TransactionEditor.findById(id);
        assertNotNull(saved);
        return saved;
    }

    /**
     * Idles after each back so the toolbar and views show the new state before they are checked.
     */
    private static void back(ActivityApplicationIQ activity) {
        activity.onBackPressed();
        AppHost.idle();
    }

    private static List<String> shownTabs(ActivityApplicationIQ activity) {
        List<String> tags = new ArrayList<>();
        for (Fragment fragment : activity.getMainFragment().getChildFragmentManager().getFragments()) {
            // A tab is counted only when its fragment is visible and its view is actually on
            // screen.
            if (fragment.isVisible() && fragment.getView().isShown()) {
                tags.add(fragment.getTag());
            }
        }
        return tags;
    }
}
