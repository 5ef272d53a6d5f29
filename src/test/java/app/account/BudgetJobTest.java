/*
 * Records two expenses, then sets budgets through the category sheets on the Budget tab. After
 * each step it reads the page's amount rows and the saved budget table: setting, zeroing, deleting
 * the whole budget, and filling it with the assistant. It finally recreates the activity while the
 * assistant is open. It borrows CategoriesJobTest's helpers for spending, text collection and view
 * lookup, which search only views on the current pager page. The page checks compare runs of
 * bracketed text, so they depend on the order in which the views are laid out.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.dialogs.DeleteBudgetDialog;

import java.util.HashMap;

import org.bravidor.moneyiq.ActivityApplicationIQ;
import org.bravidor.moneyiq.AppHost;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.Screens;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Budget: amounts set through the Budget tab's sheet show against spending and in the totals, are saved, and go with the budget's deletion. */
@RunWith(RobolectricTestRunner.class)
public class BudgetJobTest {
    @Test
    public void budgetsShowAreSavedAndDeleted() throws Exception {
        ActivityController<ActivityApplicationIQ> main = AppHost.firstStart();
        ActivityApplicationIQ activity = main.get();
        View root = activity.getWindow().getDecorView();
        // Starts from the default expense category and is replaced if a category titled Groceries
        // is listed; restaurant stays null if none is.
        Account2 groceries = CategoryRegistry.getDefaultExpense(), restaurant = null;
        for (Account2 c : CategoryRegistry.listByType(Category.CategoryType.EXPENSE, false, false)) {
            if ("Groceries".equals(c.getTitle())) groceries = c;
            if ("Restaurant".equals(c.getTitle())) restaurant = c;
        }
        // 30 goes to Groceries and 50 to Restaurant; every total checked below derives from these
        // two.
        CategoriesJobTest.spend(groceries, CalcEntry.Key.MATH_3, CalcEntry.Key.MATH_0);
        CategoriesJobTest.spend(restaurant, CalcEntry.Key.MATH_5, CalcEntry.Key.MATH_0);
        Screens.tap(AppHost.findByText(activity.findViewById(R.id.bottom_navigation_bar), "Budget"));

        setBudget(root, "Groceries", "Digit 1", "Digit 0", "Digit 0");
        setBudget(root, "Restaurant", "Digit 4", "Digit 0");
        // Each budget against its spending (left, spent, budget; Restaurant is 10 over), and the totals.
        String page = CategoriesJobTest.texts(root);
        // Totals: budget 100 + 40 = 140, spent 30 + 50 = 80, left 140 - 80 = 60. Groceries has 100
        // - 30 = 70 left, and Restaurant's 40 - 50 shows as 10.
        assertTrue(page, page.contains("[Expenses][$][ 60][Spent][$][ 80][Budget][$][ 140]"));
        assertTrue(page, page.contains("[Groceries][$][ 70][$][ 30][Budget][$][ 100]"));
        assertTrue(page, page.contains("[Restaurant][$][ 10][$][ 50][Budget][$][ 40]"));
        assertEquals("100", saved(groceries));
        assertEquals("40", saved(restaurant));

        // A zero amount takes the category out of the budget, on the page and in the saved data.
        setBudget(root, "Groceries", "Digit 0");
        page = CategoriesJobTest.texts(root);
        // With Groceries out, only Restaurant makes the totals: 40 budget, 50 spent, 10 over.
        // Restaurant's row now follows the totals directly.
        assertTrue(page, page.contains("[Expenses][$][ 10][Spent][$][ 50][Budget][$][ 40][Restaurant]"));
        // A zero removes the entry rather than storing 0, so the lookup by id finds nothing.
        assertEquals("null", saved(groceries));

        // Deleting the budget, as MainFragment's menu id 9 does.
        new DeleteBudgetDialog().show(activity.getMainFragment().getChildFragmentManager(), null);
        AppHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        page = CategoriesJobTest.texts(root);
        // Every total drops to zero while the categories are still listed, and Restaurant's saved
        // entry is gone too.
        assertTrue(page, page.contains("[Expenses][$][ 0][Spent][$][ 0][Budget][$][ 0][Groceries]"));
        assertEquals("null", saved(restaurant));

        // The budget assistant (the toolbar's budget button) fills each budget with what was spent this period.
        activity.findViewById(R.id.toolbar).findViewById(18).performClick();
        AppHost.idle();
        // The sheet can't be dragged, so it opens whole.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(ShadowDialog.getLatestDialog().findViewById(R.id.design_bottom_sheet)).getState());
        Screens.tap(AppHost.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Expenses this period"));
        page = CategoriesJobTest.texts(root);
        // Each budget becomes its spending, Groceries 30 and Restaurant 50, so the totals are 80
        // budget, 80 spent and 0 left.
        assertTrue(page, page.contains("[Expenses][$][ 0][Spent][$][ 80][Budget][$][ 80][Groceries][$][ 0][$][ 30][Budget][$][ 30]"));
        assertEquals("50", saved(restaurant));

        // Turned while the assistant shows: the main screen is built again from the stage, and the
        // assistant, whose budget is not saved, is not restored.
        activity.findViewById(R.id.toolbar).findViewById(18).performClick();
        AppHost.idle();
        // recreate destroys and rebuilds the activity, as a configuration change does.
        main.recreate();
        AppHost.idle();
        // Any DialogFragment left among the main fragment's children would mean the assistant came
        // back.
        for (Fragment shown : main.get().getMainFragment().getChildFragmentManager().getFragments()) {
            assertFalse(shown instanceof DialogFragment);
        }
    }

    /** Taps the category on the Budget page and enters the amount in the sheet's keypad, as the user does. */
    private static void setBudget(View root, String category, String... keys) {
        Screens.tap(CategoriesJobTest.findText(root, category));
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Clear is long-pressed before the digits, so the entry starts empty even when the
        // category already has a budget, as in the second Groceries call.
        CategoriesJobTest.byDesc(sheet, "Clear").performLongClick();
        for (String key : keys) Screens.tap(CategoriesJobTest.byDesc(sheet, key));
        Screens.tap(CategoriesJobTest.byDesc(sheet, "Apply"));
    }

    /** The budget amounts (table bs) of the snapshot the next start reads. */
    private static String saved(Account2 category) {
        BackupStore.LoadedData[] data = new BackupStore.LoadedData[1];
        AppFlow.getDatabase().loadLatestBackup(BackupStore.BackupType.REGULAR, d -> data[0] = d);
        // Exactly one budget must be saved; its map from category id to amount is then read.
        assertEquals(1, data[0].balances.size());
        // String.valueOf turns an absent id into "null", the text the tests compare after a
        // removal.
        return String.valueOf(((HashMap<?, ?>) data[0].balances.valueAt(0)).get(category.getId()));
    }
}
