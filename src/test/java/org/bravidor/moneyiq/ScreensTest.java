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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.account.Account;
import app.account.Account2;
import app.account.AccountManager;
import app.account.Category;
import app.account.CategoryRegistry;
import app.account.PassCodeLock;

import org.bravidor.moneyiq.views.PassCodeView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

/** The secondary screens, opened the way their callers open them after the first start, and the dialogs their rows open. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static ActivityController<ActivityApplicationIQ> main;

    @Test
    public void secondaryScreensAndTheirDialogsShow() throws Exception {
        main = AppHost.firstStart();
        Activity app = main.get();

        ActivityController<?> settings = open(fromDrawer("Settings"));
        shows(settings.get(), "Theme");
        dialogShows(settings.get(), "Currency format", "Currency format", "–1,234,567.90 $");
        dialogShows(settings.get(), "First day of week", "First day of week", "Monday");
        click(settings.get(), "Passcode");
        Intent passCodeIntent = next();
        assertEquals(PassCodeView.PassCodeMode.PASS_CODE_SET, passCodeIntent.getSerializableExtra("mode"));
        ActivityController<?> passCode = open(passCodeIntent);
        shows(passCode.get(), "Enter a new passcode");
        for (String digit : new String[] {"1", "2", "3", "4"}) {
            click(passCode.get(), digit);
        }
        shows(passCode.get(), "Confirm the new passcode");
        close(passCode, settings);
        PassCodeLock.setPassCode("1234");
        dialogShows(settings.get(), "Passcode", "Lock after", "1 minute");
        PassCodeLock.setPassCode(null);
        close(settings, main);

        ActivityController<?> data = open(fromDrawer("Data"));
        shows(data.get(), "Delete all data");
        close(data, main);

        ActivityController<?> about = open(fromDrawer("About"));
        Dialog licenses = dialogShows(about.get(), "Open source licenses", "Open source licenses", "OK");
        assertTrue(shadowOf(find(licenses.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data.contains("Material Components for Android"));
        close(about, main);

        ActivityController<?> newAccount = open(ActivityAccount.newIntentForType(app, Account.AccountType.REGULAR, AccountManager.EditSource.ACCOUNTS));
        shows(newAccount.get(), "New account");
        shows(newAccount.get(), "US Dollar, $");
        close(newAccount, main);

        Account2 cash = null;
        for (Account2 account : AccountManager.getVisibleAccounts()) {
            if ("Cash".equals(account.getTitle())) {
                cash = account;
            }
        }
        ActivityController<?> editAccount = open(ActivityAccount.newIntentForId(app, cash, AccountManager.EditSource.ACCOUNTS));
        shows(editAccount.get(), "Edit account");
        shows(editAccount.get(), "Cash");
        close(editAccount, main);

        Account2 category = CategoryRegistry.listByType(Category.CategoryType.EXPENSE, false, false).get(0);
        ActivityController<?> editCategory = open(ActivityCategory.newIntentForId(app, category, CategoryRegistry.EditSource.EDITOR));
        shows(editCategory.get(), category.getTitle());
        shows(editCategory.get(), "Category currency");
        close(editCategory, main);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(WidgetIncomeAppExpense_3x1.class, R.layout.widget_income_app_expense_3x1);
        widgets.getViewFor(widget).findViewById(R.id.action_income).performClick();
        ActivityController<?> newIncome = open(next());
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertNotNull(AppHost.findByText(sheet.getWindow().getDecorView(), "Salary"));
        assertNull("no title bar over the transparent screen", AppHost.findByText(newIncome.get().getWindow().getDecorView(), "MoneyIQ"));
        close(newIncome, main);
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Opens the drawer from the toolbar's profile button, as the user does, and taps the row. The main screen
     * closes its drawer when it stops; that close ends on the frames drawn after the return, before the user taps.
     */
    private static Intent fromDrawer(String row) {
        DrawerLayout drawer = main.get().findViewById(R.id.drawer_layout);
        drawFramesUntil(drawer, false);
        main.get().findViewById(R.id.toolbar).findViewById(27).performClick();
        drawFramesUntil(drawer, true);
        click(main.get(), row);
        return next();
    }

    /** Draws the screen's frames, as the device does, until the drawer has settled open or closed. */
    private static void drawFramesUntil(DrawerLayout drawer, boolean open) {
        View root = main.get().getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 20 && (drawer.isDrawerOpen(GravityCompat.START) != open || drawer.isDrawerVisible(GravityCompat.START) != open); frame++) {
            root.draw(canvas);
            AppHost.idle();
        }
        assertEquals("drawer open", open, drawer.isDrawerOpen(GravityCompat.START));
    }

    /** Starts the screen as the system does: the caller pauses, the screen is created, started and resumed in one message, the caller stops. */
    private static ActivityController<?> open(Intent intent) throws Exception {
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        main.pause();
        shadowOf(Looper.getMainLooper()).runPaused(screen::setup);
        main.stop();
        AppHost.idle();
        return screen;
    }

    /** Goes back from the screen to the one below it. */
    private static void close(ActivityController<?> screen, ActivityController<?> below) {
        screen.pause();
        below.restart().resume();
        screen.stop().destroy();
        AppHost.idle();
    }

    /** Finds the shown text, scrolling the screen's list to it when needed. */
    private static View shows(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        View view = AppHost.findByText(root, text);
        RecyclerView list = find(root, RecyclerView.class);
        for (int i = 0; view == null && list != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppHost.idle();
            view = AppHost.findByText(root, text);
        }
        assertNotNull(activity.getClass().getSimpleName() + " shows " + text, view);
        return view;
    }

    private static void click(Activity activity, String text) {
        View view = shows(activity, text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppHost.idle();
    }

    /** Taps the row and checks that the dialog it opens shows its title and the given entry; the dialog is closed again. */
    private static Dialog dialogShows(Activity activity, String row, String title, String entry) {
        click(activity, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(row, dialog.isShowing());
        assertNotNull(title, AppHost.findByText(dialog.getWindow().getDecorView(), title));
        assertNotNull(entry, AppHost.findByText(dialog.getWindow().getDecorView(), entry));
        dialog.dismiss();
        AppHost.idle();
        return dialog;
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
