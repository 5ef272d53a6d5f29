/*
 * Drives the four home-screen widget providers and the expense quick-add path end to end. Each
 * widget is created through the shadow AppWidgetManager, its buttons are clicked, and the
 * activities they start are decoded into labels. The last expense intent is then replayed twice.
 * The first replay is a cold start, where it must hand off to the main screen. The second comes
 * after the main screen is ready, where it opens the quick-add sheet, and 42 is keyed in. The test
 * finally reads the saved backup and the Accounts tab to confirm the saved expense.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import app.pages.MainFragment;

import org.bravidor.moneyiq.ActivityApplicationIQ;
import org.bravidor.moneyiq.ActivityNewTransaction;
import org.bravidor.moneyiq.AppHost;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.Screens;
import org.bravidor.moneyiq.WidgetExpense_1x1;
import org.bravidor.moneyiq.WidgetIncomeAppExpense_2x1;
import org.bravidor.moneyiq.WidgetIncomeAppExpense_3x1;
import org.bravidor.moneyiq.WidgetIncomeExpense_2x1;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

/** Home-screen widgets and quick add: each widget's buttons, then an expense added from the 1x1 widget. */
@RunWith(RobolectricTestRunner.class)
public class QuickAddJobTest {
    @Test
    public void widgetButtonsStartTheirScreensAndAQuickExpenseIsSaved() throws Exception {
        // Providers are installed before any widget exists, so the start work they trigger is in
        // place when the widgets update.
        AppHost.installProviders();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(AppHost.context()));
        // Each row holds the provider class, its layout and the expected labels in button order
        // (income, app, expense), separated by spaces.
        Object[][] expected = {
                {WidgetExpense_1x1.class, R.layout.widget_expense_1x1, "expense"},
                {WidgetIncomeExpense_2x1.class, R.layout.widget_income_expense_2x1, "income expense"},
                {WidgetIncomeAppExpense_2x1.class, R.layout.widget_income_app_expense_2x1, "income app expense"},
                {WidgetIncomeAppExpense_3x1.class, R.layout.widget_income_app_expense_3x1, "income app expense"}};
        Intent expense = null;
        for (Object[] widget : expected) {
            // The host's update (onUpdate) sets the RemoteViews; a tap on each button starts its screen.
            View view = widgets.getViewFor(widgets.createWidget(((Class<?>) widget[0]).asSubclass(AppWidgetProvider.class), (Integer) widget[1]));
            StringBuilder started = new StringBuilder();
            // The ids are clicked in a fixed order, and buttons absent from a layout are skipped,
            // which is why the 1x1 widget yields only "expense".
            for (int id : new int[] {R.id.action_income, R.id.action_app, R.id.action_expense}) {
                if (view.findViewById(id) != null) {
                    view.findViewById(id).performClick();
                    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    // The type defaults to -1 when the extra is absent, and such an intent is
                    // reported as " ?".
                    int type = intent.getIntExtra("type", -1);
                    // The main activity maps to "app". The transaction activity maps to the
                    // lower-cased TransactionType whose ordinal is the "type" extra, so an expense
                    // button gives "expense". Anything else gives "?".
                    started.append(intent.getComponent().getClassName().equals(ActivityApplicationIQ.class.getName()) ? " app"
                            : intent.getComponent().getClassName().equals(ActivityNewTransaction.class.getName()) && type >= 0
                            ? " " + Transaction.TransactionType.values()[type].name().toLowerCase() : " ?");
                    // This is overwritten on every click. After the loop it holds the 3x1 widget's
                    // expense intent, the last button of the last row.
                    expense = intent;
                }
            }
            assertEquals(widget[0].toString(), widget[2], started.toString().trim());
        }

        // On a cold start (data not read yet) the expense button's intent hands off to the main screen, which shows once its data is read.
        assertFalse(AppFlow.isMainReady());
        // While the main screen's data is not ready, the transaction activity finishes at once
        // instead of showing itself.
        assertTrue(Robolectric.buildActivity(ActivityNewTransaction.class, expense).setup().get().isFinishing());
        // The activity it started instead must be the main screen, and that intent is used to
        // build it.
        Intent started = Screens.next();
        assertEquals(ActivityApplicationIQ.class.getName(), started.getComponent().getClassName());
        ActivityController<ActivityApplicationIQ> main = Robolectric.buildActivity(ActivityApplicationIQ.class, started).setup();
        AppHost.idle();
        // This is the app's first run, so the welcome page has to be accepted before MainFragment
        // replaces it.
        Screens.tap(AppHost.findByText(main.get().getWindow().getDecorView(), "ACCEPT"));
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.container_iq) instanceof MainFragment);

        // With data read, the intent opens the quick-add sheet over the main screen; 42 is entered and saved.
        ActivityController<? extends Activity> quickAdd = Robolectric.buildActivity(ActivityNewTransaction.class, expense);
        main.pause();
        // Setup runs with the main looper paused, so the tasks it posts wait until after main
        // stops. This follows the real order: the old activity pauses, the new one starts, then
        // the old one stops.
        shadowOf(Looper.getMainLooper()).runPaused(quickAdd::setup);
        main.stop();
        AppHost.idle();
        // The quick-add sheet is the most recently shown dialog.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (String key : new String[] {"Digit 4", "Digit 2", "Apply"}) {
            ArrayList<View> found = new ArrayList<>();
            // The keypad's buttons are matched by content description, not by visible text.
            sheet.findViewsWithText(found, key, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            // The first match is clicked. If none is found, get(0) throws and the test fails.
            found.get(0).performClick();
            AppHost.idle();
        }
        assertTrue(quickAdd.get().isFinishing());
        quickAdd.pause();
        // After quick add pauses, main restarts and resumes before quick add is stopped and
        // destroyed, as when returning to the activity underneath.
        main.restart().resume();
        quickAdd.stop().destroy();
        AppHost.idle();

        // The saved data the next start reads holds it, and the main screen's accounts show its account at -42.
        BackupStore.LoadedData[] saved = new BackupStore.LoadedData[1];
        // saved[0] is read immediately afterwards, so this relies on the callback running before
        // loadLatestBackup returns.
        AppFlow.getDatabase().loadLatestBackup(BackupStore.BackupType.REGULAR, data -> saved[0] = data);
        assertEquals(1, saved[0].transactions.size());
        Transaction transaction = saved[0].transactions.values().iterator().next();
        assertEquals(Transaction.TransactionType.EXPENSE, transaction.getType());
        // compareTo checks numeric equality whatever the scale of the stored amount.
        assertEquals(0, Amount.valueOf(42).compareTo(transaction.getTotalAmount()));
        View tab = AppHost.findByText(main.get().findViewById(R.id.bottom_navigation_bar), "Accounts");
        while (!tab.isClickable()) tab = (View) tab.getParent();
        tab.performClick();
        AppHost.idle();
        View row = AppHost.findByText(main.get().getWindow().getDecorView(), transaction.getCategory().getTitle());
        while (!(row instanceof accounts.ui.AccountItemView2)) row = (View) row.getParent();
        // Only en dashes and digits are kept from the row's shown texts, so the visible text must
        // reduce to exactly an en dash followed by 42.
        assertEquals("–42", texts(row).replaceAll("[^–0-9]", ""));
    }

    private static String texts(View view) {
        // A hidden TextView contributes an empty string, so only text on screen is compared.
        if (view instanceof TextView) return view.isShown() ? ((TextView) view).getText().toString() : "";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}
