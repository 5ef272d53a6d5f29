/*
 * Runs one scenario on the History list. A 50 Groceries expense is entered through the keypad,
 * then edited, duplicated, deleted and joined by a monthly repeat, and the Card balance is checked
 * after each step. Rows are found by view class name, so each step opens the first shown
 * TransactionItemView in the view tree. The last part resets the app to the splash stage and
 * delivers a "tr_id" intent. It then checks that the data reads back unchanged and that the sheet
 * opens on that transaction.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;

import app.ui.DateUtils;

import org.bravidor.moneyiq.ActivityApplicationIQ;
import org.bravidor.moneyiq.AppHost;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.Screens;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Edit, duplicate, delete and a monthly repeat from the History tab, then a reload that opens a "tr_id". */
@RunWith(RobolectricTestRunner.class)
public class EditTransactionTest {
    @Test
    public void editDuplicateDeleteAndRepeatAreSavedAndTrIdOpensTheSheet() throws Exception {
        ActivityController<ActivityApplicationIQ> controller = AppHost.firstStart();
        ActivityApplicationIQ activity = controller.get();
        View fab = activity.findViewById(R.id.fab);
        fab.performClick();
        Screens.keys(Screens.pick("Groceries"), "Digit 5", "Digit 0", "Apply");
        Screens.tap(AppHost.findByText(activity.findViewById(R.id.bottom_navigation_bar), "History"));
        // An expense is taken from Card, so the balance is negative.
        assertEquals(Amount.parse("-50"), card().getBalance());

        // Edit: the amount row opens the keypad; 50 becomes 75.
        Dialog sheet = openRow(activity);
        Screens.tap(byClass(sheet.getWindow().getDecorView(), "ExpressionRowView"));
        // Two Clears empty the "50" before "75" is typed.
        Screens.keys(sheet, "Clear", "Clear", "Digit 7", "Digit 5", "Apply");
        assertEquals(1, TransactionEditor.getCount());
        assertEquals(Amount.parse("-75"), card().getBalance());

        // The duplicate also holds 75, so the balance goes from -75 to -150.
        Screens.keys(openRow(activity), "Duplicate", "Apply");
        assertEquals(2, TransactionEditor.getCount());
        assertEquals(Amount.parse("-150"), card().getBalance());

        // The positive button must be pressed before the delete takes effect; one 75 remains.
        Screens.keys(openRow(activity), "Delete");
        confirm();
        assertEquals(1, TransactionEditor.getCount());
        assertEquals(Amount.parse("-75"), card().getBalance());

        // A monthly 10 dated 45 days back: the app asks to create the 2 due copies and keeps the next as a template.
        fab.performLongClick();
        sheet = Screens.pick("Groceries");
        Screens.keys(sheet, "Digit 1", "Digit 0");
        // Dated 45 days back with a monthly repeat, two dates are already due. Their two copies of
        // 10 take the balance from -75 to -95, while the template of 10 is not counted.
        TransactionEditor.setDate(DateUtils.addDays(DateUtils.now(), -45)); // as TransactionTimeDialog and RecurrenceDialog set them
        TransactionEditor.setRepeat(Transaction.Recurrence.MONTH_1);
        Screens.keys(sheet, "Apply");
        confirm();
        // The strings are sorted, so "false" entries come before the single "true" template.
        assertEquals("[false 10, false 10, false 75, true 10]", transactions());
        assertEquals(Amount.parse("-95"), card().getBalance());

        // The data is read again from what was saved (as after a merge), while a notification's
        // "tr_id" arrives before the main screen is back: once it is, the transaction's sheet shows.
        Transaction copy = null;
        // A non-template with an origin id is a copy made from the template; the last one found is
        // used.
        for (Transaction t : TransactionEditor.getAllTransactions()) {
            if (!t.isTemplate() && t.getOriginId() != null) {
                copy = t;
            }
        }
        // Clearing the ready flag and going back to SPLASH make the activity read the data again
        // when the intent arrives.
        CategoryStorage.clearReady();
        AppFlow.setStage(AppFlow.Stage.SPLASH);
        controller.newIntent(new Intent(activity, ActivityApplicationIQ.class).putExtra("tr_id", copy.getTransactionId()));
        AppHost.idle();
        assertEquals(AppFlow.Stage.MAIN, AppFlow.getStage());
        assertEquals("[false 10, false 10, false 75, true 10]", transactions());
        assertEquals(Amount.parse("-95"), card().getBalance());
        // The editor's original is the transaction named by "tr_id".
        assertEquals(copy.getTransactionId(), TransactionEditor.getOriginal().getTransactionId());
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertNotNull(AppHost.findByText(shown.getWindow().getDecorView(), "Duplicate"));
    }

    private static RegularAccount card() {
        // Returns the first account titled "Card", or null if there is none, which would make the
        // caller's balance check throw.
        for (Account2 account : AccountManager.getAccounts()) {
            if ("Card".equals(account.getTitle())) {
                return (RegularAccount) account;
            }
        }
        return null;
    }

    private static String transactions() {
        ArrayList<String> all = new ArrayList<>();
        for (Transaction t : TransactionEditor.getAllTransactions()) {
            // Each entry is the template flag and the amount summed for the destination category,
            // sorted so the result does not depend on listing order.
            all.add(t.isTemplate() + " " + t.sumAmountsFor(t.getDestCategory()));
        }
        Collections.sort(all);
        return all.toString();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private static Dialog openRow(ActivityApplicationIQ activity) {
        // Depth-first search means the first shown row in the tree is opened, so after the edits
        // it may be any of the transactions.
        byClass(activity.getWindow().getDecorView(), "TransactionItemView").performClick();
        AppHost.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static View byClass(View view, String name) {
        // Compares the simple class name and skips views that are not shown. The search is
        // depth-first in child order and returns null if nothing matches.
        if (view.getClass().getSimpleName().equals(name) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byClass(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

}
