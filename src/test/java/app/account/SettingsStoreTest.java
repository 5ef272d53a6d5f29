/*
 * Checks that a currency pattern and a first weekday changed in the app are saved when it pauses
 * and are read back by a restore. Each value is moved to the next one in its cycle, wrapping
 * around, so it always differs from the current value. The values are then changed again in memory
 * only, so the restore has to bring back the saved ones.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;

import app.ui.BackupManager;

import org.bravidor.moneyiq.ActivityApplicationIQ;
import org.bravidor.moneyiq.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    /** Settings changed in the app are saved to "DataPreferences" when it pauses and read back as the next start reads them. */
    @Test
    public void changedSettingsAreSavedAndReadBack() throws Exception {
        ActivityController<ActivityApplicationIQ> controller = AppHost.firstStart();
        SettingsStore session = AppFlow.getSession();
        CurrencyUtils.CurrencyPattern[] patterns = CurrencyUtils.CurrencyPattern.values();
        // This picks the next pattern in declaration order. The modulo wraps the last one back to
        // the first.
        CurrencyUtils.CurrencyPattern pattern = patterns[(session.getCurrencyPattern().ordinal() + 1) % patterns.length];
        // The next weekday, with 7 wrapping to 1.
        int day = PeriodSettings.getDayOfWeek() % 7 + 1;
        session.setCurrencyPattern(pattern);
        PeriodSettings.setDayOfWeek(day);
        // Pausing the activity is what saves the settings.
        controller.pause();
        ArrayList<Account2> accounts = new ArrayList<>();
        AccountManager.fillActive(accounts);
        // Every active account must be counted by the session status, both now and after the
        // restore.
        assertEquals(accounts.size(), AppFlow.getSessionStatus().countIn(accounts));

        // Changed again in memory only: what the start reads must be what was saved.
        session.setCurrencyPattern(patterns[(pattern.ordinal() + 1) % patterns.length]);
        PeriodSettings.setDayOfWeek(day % 7 + 1);
        session.resetLocks();
        assertNotEquals(pattern, session.getCurrencyPattern());
        // The restore reads back the saved values and must overwrite the in-memory changes made
        // above.
        BackupManager.restore();
        assertEquals(pattern, session.getCurrencyPattern());
        assertEquals(day, PeriodSettings.getDayOfWeek());
        assertEquals(accounts.size(), AppFlow.getSessionStatus().countIn(accounts));
    }
}
