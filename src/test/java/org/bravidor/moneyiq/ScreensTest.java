/*
 * Visits each secondary screen that the first-started app reaches: the Settings, Data and About
 * screens from the drawer, account and category editors from their intent factories, and a new
 * income from a home screen widget's button. Each is opened over main and closed back to it with
 * Screens, so main goes through a pause and restart every time. Rows that open dialogs are tapped
 * through dialogShows, which checks a title and an entry and dismisses the dialog again.
 */
package org.bravidor.moneyiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;


import app.account.Account;
import app.account.Account2;
import app.account.AccountManager;
import app.account.Category;
import app.account.CategoryRegistry;
import app.account.PassCodeLock;

import org.bravidor.moneyiq.views.PassCodeView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

/** The secondary screens, opened the way their callers open them after the first start, and the dialogs their rows open. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Holds the main screen's controller, which every sub-screen is opened above and closed back
     * to.
     */
    private static ActivityController<ActivityApplicationIQ> main;

    @Test
    public void secondaryScreensAndTheirDialogsShow() throws Exception {
        main = AppHost.firstStart();
        Activity app = main.get();

        ActivityController<?> settings = Screens.open(main, Screens.fromDrawer(main.get(), "Settings"));
        shows(settings.get(), "Theme");
        // The entry is a sample amount as the currency format lists it, with a minus sign and the
        // dollar sign after.
        dialogShows(settings.get(), "Currency format", "Currency format", "–1,234,567.90 $");
        dialogShows(settings.get(), "First day of week", "First day of week", "Monday");
        Screens.click(settings.get(), "Passcode");
        Intent passCodeIntent = Screens.next();
        assertEquals(PassCodeView.PassCodeMode.PASS_CODE_SET, passCodeIntent.getSerializableExtra("mode"));
        ActivityController<?> passCode = Screens.open(settings, passCodeIntent);
        shows(passCode.get(), "Enter a new passcode");
        for (String digit : new String[] {"1", "2", "3", "4"}) {
            Screens.click(passCode.get(), digit);
        }
        shows(passCode.get(), "Confirm the new passcode");
        // The pass code screen is closed after the first entry, so no code is kept from the UI.
        Screens.close(passCode, settings);
        // The code is set directly because the "Lock after" dialog is only offered while a code
        // exists; clearing it afterwards leaves later screens unlocked.
        PassCodeLock.setPassCode("1234");
        dialogShows(settings.get(), "Passcode", "Lock after", "3 minutes");
        PassCodeLock.setPassCode(null);
        Screens.close(settings, main);

        ActivityController<?> data = Screens.open(main, Screens.fromDrawer(main.get(), "Data"));
        shows(data.get(), "Delete all data");
        Screens.close(data, main);

        ActivityController<?> about = Screens.open(main, Screens.fromDrawer(main.get(), "About"));
        Dialog licenses = dialogShows(about.get(), "Open source licenses", "Open source licenses", "OK");
        // The licenses text reaches the WebView through loadDataWithBaseURL, which the shadow
        // records, and the check looks for one library name in it.
        assertTrue(shadowOf(Screens.find(licenses.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data.contains("Material Components for Android"));
        Screens.close(about, main);

        // A new regular account, opened as if from the accounts list, shows the dollar as its
        // default currency.
        ActivityController<?> newAccount = Screens.open(main, ActivityAccount.newIntentForType(app, Account.AccountType.REGULAR, AccountManager.EditSource.ACCOUNTS));
        shows(newAccount.get(), "New account");
        shows(newAccount.get(), "US Dollar, $");
        Screens.close(newAccount, main);

        Account2 cash = null;
        // The loop keeps the last account titled "Cash"; cash stays null if there is none.
        for (Account2 account : AccountManager.getVisibleAccounts()) {
            if ("Cash".equals(account.getTitle())) {
                cash = account;
            }
        }
        ActivityController<?> editAccount = Screens.open(main, ActivityAccount.newIntentForId(app, cash, AccountManager.EditSource.ACCOUNTS));
        shows(editAccount.get(), "Edit account");
        shows(editAccount.get(), "Cash");
        Screens.close(editAccount, main);

        // The first expense category; the two false flags are passed to listByType as they stand.
        Account2 category = CategoryRegistry.listByType(Category.CategoryType.EXPENSE, false, false).get(0);
        ActivityController<?> editCategory = Screens.open(main, ActivityCategory.newIntentForId(app, category, CategoryRegistry.EditSource.EDITOR));
        shows(editCategory.get(), category.getTitle());
        shows(editCategory.get(), "Category currency");
        Screens.close(editCategory, main);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The shadow widget manager creates and inflates the widget; clicking its income action
        // starts an activity, whose intent next captures.
        int widget = widgets.createWidget(WidgetIncomeAppExpense_3x1.class, R.layout.widget_income_app_expense_3x1);
        widgets.getViewFor(widget).findViewById(R.id.action_income).performClick();
        ActivityController<?> newIncome = Screens.open(main, Screens.next());
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertNotNull(AppHost.findByText(sheet.getWindow().getDecorView(), "Salary"));
        // Over the transparent screen the app title must not be found; only the sheet shows.
        assertNull("no title bar over the transparent screen", AppHost.findByText(newIncome.get().getWindow().getDecorView(), "MoneyIQ"));
        Screens.close(newIncome, main);
    }

    private static View shows(Activity activity, String text) {
        return Screens.shows(activity.getWindow().getDecorView(), text);
    }

    /** Taps the row and checks that the dialog it opens shows its title and the given entry; the dialog is closed again. */
    private static Dialog dialogShows(Activity activity, String row, String title, String entry) {
        Screens.click(activity, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(row, dialog.isShowing());
        assertNotNull(title, AppHost.findByText(dialog.getWindow().getDecorView(), title));
        assertNotNull(entry, AppHost.findByText(dialog.getWindow().getDecorView(), entry));
        dialog.dismiss();
        AppHost.idle();
        return dialog;
    }
}
