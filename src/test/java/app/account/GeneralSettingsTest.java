/*
 * Runs one scenario that changes each general setting from the Settings screen and checks its
 * visible effect. It then destroys the main activity and overwrites those settings in memory with
 * other values. Calling BackupManager.restore must bring back the values saved when the app
 * paused. The reminder's state is read from Robolectric's alarm shadow. The paid flag set midway
 * unlocks theme, palette and first day of month for every later step. The palette colour captured
 * then is compared again after the restore.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.timepicker.MaterialTimePicker;

import java.util.Calendar;

import app.keypad.ListItemView;
import app.keypad.SettingsIconGridView;
import app.ui.BackupManager;
import app.ui.TypefaceManager;

import org.bravidor.moneyiq.ActivityAccount;
import org.bravidor.moneyiq.ActivityApplicationIQ;
import org.bravidor.moneyiq.ActivitySettingsAbout;
import org.bravidor.moneyiq.ActivitySettingsGeneral;
import org.bravidor.moneyiq.AppHost;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.Screens;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Each general setting changed from the drawer's Settings shows its effect and is read back as the next start reads it; About lists the licences. */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsTest {
    @Test
    public void eachSettingShowsItsEffectAndIsKept() throws Exception {
        ActivityController<ActivityApplicationIQ> main = AppHost.firstStart();
        TransactionEditor.createTransaction(Transaction.TransactionType.EXPENSE, null, null, 0L);
        TransactionEditor.setAmountForEdit(Amount.parse("1234.5"));
        assertTrue(TransactionEditor.finishEdit(TransactionEditor.EditAction.APPLY));
        AppHost.idle();
        // The Budget tab is present now; the budget is turned off below, so it is asserted gone
        // later.
        assertNotNull(AppHost.findByText(main.get().findViewById(R.id.bottom_navigation_bar), "Budget"));

        ActivityController<? extends Activity> settings = Screens.open(main, Screens.fromDrawer(main.get(), "Settings"));
        Activity screen = settings.get();
        Screens.click(screen, "Startup screen");
        Screens.click(Screens.dialog(), "History");
        Screens.shows(screen.getWindow().getDecorView(), "History");
        // Clicking this row turns the budget off, as the later isBudgetEnabled and tab checks
        // confirm.
        Screens.click(screen, "Budget");
        Screens.click(screen, "Currency format");
        // This format turns the 1234.5 expense into "1.234,50" on the next start, matching the
        // AFTER_PERIOD_COMMA pattern asserted later.
        Screens.click(Screens.dialog(), "–1.234.567,90 $");
        Screens.click(screen, "Default currency");
        Screens.click(Screens.dialog(), "Euro");
        Screens.click(Screens.dialog(), "€");
        Screens.shows(screen.getWindow().getDecorView(), "Euro, €");
        Screens.click(screen, "First day of week");
        Screens.click(Screens.dialog(), "Monday");
        Screens.shows(screen.getWindow().getDecorView(), "Monday");

        // Reminders: a new time moves the daily alarm; the row's switch takes it off and sets it again.
        Screens.click(screen, "Notifications");
        // The time picker is a fragment found by its tag, and its hour and minute are set directly
        // before OK.
        MaterialTimePicker time = (MaterialTimePicker) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("TIME_PICKER");
        time.setHour(21);
        time.setMinute(15);
        Screens.click(Screens.dialog(), "OK");
        // 21:15 is 21 × 60 + 15 = 1275 minutes.
        assertEquals(21 * 60 + 15, reminderMinutes());
        View reminders = Screens.shows(screen.getWindow().getDecorView(), "Notifications");
        // Climbs from the label to its ListItemView so that the switch found belongs to this row.
        while (!(reminders instanceof ListItemView)) {
            reminders = (View) reminders.getParent();
        }
        Screens.find(reminders, MaterialSwitch.class).performClick();
        // With the switch off, no alarm carries the reminder's extra, so the helper returns -1.
        assertEquals(-1, reminderMinutes());
        Screens.find(reminders, MaterialSwitch.class).performClick();
        assertEquals(21 * 60 + 15, reminderMinutes());

        // Theme and palette are premium settings: the free user is refused, the paid one's palette recolours the screen.
        Screens.click(screen, "Theme");
        Screens.click(Screens.find(screen.getWindow().getDecorView(), RecyclerView.class), "Theme");
        Screens.click(Screens.dialog(), "Dark");
        // The refusal leaves the theme at LIGHT.
        Screens.shows(Screens.dialog(), "Premium");
        assertEquals(AppSettings.ThemeMode.LIGHT, AppSettings.getTheme());
        AppFlow.getSessionState().setPaid(true);
        View appBar = screen.findViewById(R.id.appbar);
        int header = ((ColorDrawable) appBar.getBackground()).getColor();
        int color = AppSettings.Palette.colorPresets[1][2];
        // Grid children run through preset row 0 and then row 1, so row 0's length + 2 picks row
        // 1's third preset. For example, if row 0 held 6 presets, child 8 would be picked.
        Screens.find(screen.getWindow().getDecorView(), SettingsIconGridView.class).getChildAt(AppSettings.Palette.colorPresets[0].length + 2).performClick();
        AppHost.idle();
        assertEquals(color, AppSettings.getThemeColor());
        assertNotEquals(header, ((ColorDrawable) appBar.getBackground()).getColor());
        // The dark theme takes the palette's dark tones.
        header = ((ColorDrawable) appBar.getBackground()).getColor();
        Screens.click(Screens.find(screen.getWindow().getDecorView(), RecyclerView.class), "Theme");
        Screens.click(Screens.dialog(), "Dark");
        assertTrue(AppSettings.isNightMode());
        // A luminance below 0.1 shows that the background took a dark tone.
        assertTrue(Color.luminance(AppSettings.Palette.background) < 0.1f);
        assertNotEquals(header, ((ColorDrawable) appBar.getBackground()).getColor());
        // Back from the theme page, by the toolbar's arrow and by the system's key, shows the settings list; back there closes Settings.
        Screens.tap(screen.findViewById(R.id.toolbar).findViewById(12));
        Screens.shows(screen.getWindow().getDecorView(), "Startup screen");
        Screens.click(screen, "Theme");
        // The key is dispatched as both down and up events.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.idle();
        Screens.shows(screen.getWindow().getDecorView(), "Startup screen");
        // Back from the theme page returns to the list without finishing the activity;
        // onBackPressed on the list then finishes it.
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        Screens.close(settings, main);

        // The main screen has no budget tab.
        assertNull(AppHost.findByText(main.get().findViewById(R.id.bottom_navigation_bar), "Budget"));

        // A new account takes the new default currency.
        ActivityController<? extends Activity> account = Screens.open(main, ActivityAccount.newIntentForType(main.get(), Account.AccountType.REGULAR, AccountManager.EditSource.ACCOUNTS));
        // The new account's editor shows the default currency chosen above.
        Screens.shows(account.get().getWindow().getDecorView(), "Euro, €");
        Screens.close(account, main);

        // About lists the licences.
        // (The drawer's About row starts this intent; a second tap on the drawer's button within its debounce time would be dropped.)
        ActivityController<? extends Activity> about = Screens.open(main, new Intent(main.get(), ActivitySettingsAbout.class));
        Screens.click(about.get(), "Open source licenses");
        WebView licences = Screens.find(Screens.dialog(), WebView.class);
        // The licences are loaded with loadDataWithBaseURL, so the check reads that data.
        assertTrue(shadowOf(licences).getLastLoadDataWithBaseURL().data.contains("Material Components for Android"));
        Screens.close(about, main);

        // The first day of month (premium), then a language: the choice is kept, settings close and the main screen starts again.
        settings = Screens.open(main, new Intent(main.get(), ActivitySettingsGeneral.class));
        Screens.click(settings.get(), "First day of month");
        // This is a premium choice, and it is allowed because the user is paid by now.
        Screens.click(Screens.dialog(), "5");
        Screens.click(settings.get(), "Language");
        while (Screens.next() != null) {
            // the starts before this one are passed over
        }
        Screens.click(Screens.dialog(), "English (US)");
        assertTrue(settings.get().isFinishing());
        assertTrue(main.get().isFinishing());
        // The language change restarts the main activity; the earlier draining makes this intent
        // the restart.
        assertEquals(ActivityApplicationIQ.class.getName(), Screens.next().getComponent().getClassName());
        Screens.close(settings, main);

        // Kept: saved when the app pauses, read back as the next start reads them, and the next start opens on the chosen page.
        main.pause().stop().destroy();
        SettingsStore session = AppFlow.getSession();
        // The pattern is captured before the overwrite so that it can be checked as the one
        // chosen, and then as the one restored.
        CurrencyUtils.CurrencyPattern pattern = session.getCurrencyPattern();
        // Each setting is set to a value other than the chosen one, so only the restore can make
        // the asserts pass.
        session.setStartupPage(AppSettings.Page.CATEGORIES);
        session.setCurrencyPattern(CurrencyUtils.CurrencyPattern.BEFORE_SPACE_COMMA);
        TypefaceManager.setFlag(AppSettings.Flag.DISPLAY_BUDGET, true);
        AppSettings.setThemeColor(AppSettings.Palette.colorPresets[0][0]);
        AppSettings.applyTheme(AppSettings.ThemeMode.LIGHT);
        PeriodSettings.setDayOfWeek(Calendar.SUNDAY);
        PeriodSettings.setDayOfMonth(1);
        BackupManager.restore();
        assertEquals(AppSettings.ThemeMode.DARK, AppSettings.getTheme());
        assertEquals(Calendar.MONDAY, PeriodSettings.getDayOfWeek());
        assertEquals(5, PeriodSettings.getDayOfMonth());
        assertEquals("en_US", AppHost.context().getSharedPreferences("DataPreferences", 0).getString("s_g_uil", null));
        assertEquals(CurrencyUtils.CurrencyPattern.AFTER_PERIOD_COMMA, pattern);
        assertEquals(pattern, session.getCurrencyPattern());
        assertEquals(color, AppSettings.getThemeColor());
        assertFalse(AppSettings.isBudgetEnabled());
        BackupStore.LoadedData[] saved = new BackupStore.LoadedData[1];
        // The callback fills a one-element array because a lambda cannot assign a local. The next
        // lines read saved[0] at once, so they rely on the callback having run by then.
        AppFlow.getDatabase().loadLatestBackup(BackupStore.BackupType.REGULAR, data -> saved[0] = data);
        String allCurrency = null;
        for (Account2 node : saved[0].customCategories) {
            // The ALL account's currency must follow the new default, EUR.
            if (node instanceof Account && ((Account) node).getType() == Account.AccountType.ALL) {
                allCurrency = node.getCurrency().getIso();
            }
        }
        assertEquals("EUR", allCurrency);
        ActivityApplicationIQ next = AppHost.launch(null).get();
        // History was chosen as the startup screen, and the page the new start opens on is
        // TRANSACTIONS.
        assertEquals(AppSettings.Page.TRANSACTIONS, AppSettings.getCurrentPage());
        assertNull(AppHost.findByText(next.findViewById(R.id.bottom_navigation_bar), "Budget"));
        // ... where the amounts take the new format and currency.
        assertTrue(Screens.showsContaining(next.getWindow().getDecorView(), "1.234,50"));
        assertNotNull(AppHost.findByText(next.getWindow().getDecorView(), "€"));

        // Back while the splash shows (the data is read again, as after a merge) does nothing.
        CategoryStorage.clearReady();
        AppFlow.setStage(AppFlow.Stage.SPLASH);
        // Pending fragment transactions are run so that the splash fragment is attached before its
        // visibility is checked.
        next.getSupportFragmentManager().executePendingTransactions();
        assertTrue(next.getSupportFragmentManager().findFragmentByTag("splash").isVisible());
        // Back while the splash shows leaves the activity open.
        next.onBackPressed();
        assertFalse(next.isFinishing());
    }

    /** The minute of the day the daily reminder's alarm is set for, or -1 with none. */
    private static int reminderMinutes() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(AppHost.context().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Only an alarm whose saved intent has "eNotify" equal to 0 counts; the default of -1
            // skips all others. The trigger time is converted in the default time zone, and the
            // first match wins.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("eNotify", -1) == 0) {
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(alarm.triggerAtTime);
                return at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
            }
        }
        return -1;
    }
}
