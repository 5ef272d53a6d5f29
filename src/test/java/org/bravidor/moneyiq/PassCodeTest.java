/*
 * Checks the pass code lock across app restarts. A settings screen and a pass code screen are
 * opened with Screens, which mimics the system's lifecycle order. Codes are typed by tapping digit
 * keys. A restart is simulated by destroying the activity, pushing a saved preferences value back
 * by an hour, restoring state and launching again. The lock or main screen is then told apart by
 * which fragment sits in container_iq.
 */
package org.bravidor.moneyiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.account.AppFlow;
import app.account.PassCodeLock;
import app.keypad.ListItemView;
import app.pages.MainFragment;
import app.pages.PassCodeFragment;
import app.ui.BackupManager;

import com.google.android.material.materialswitch.MaterialSwitch;

import org.bravidor.moneyiq.views.PassCodeView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A pass code, refused to a free user, set and repeated by a paid one, locks the next start; a wrong code is refused, the right one opens; turned off, no lock. */
@RunWith(RobolectricTestRunner.class)
public class PassCodeTest {
    @Test
    public void passCodeLocksTheNextStartUntilTheRightCodeAndTurnsOff() throws Exception {
        ActivityController<ActivityApplicationIQ> main = AppHost.firstStart();
        Intent settingsIntent = Screens.fromDrawer(main.get(), "Settings");
        // The free user enters and repeats a code: the premium message shows and no code is kept. Then paid, by the test's own call, it is kept.
        for (boolean paid : new boolean[] {false, true}) {
            if (paid) {
                AppFlow.getSessionState().setPaid(true);
            }
            // Settings is reopened on each pass because the previous pass closed it back to main.
            ActivityController<? extends Activity> settings = Screens.open(main, settingsIntent);
            Screens.click(settings.get(), "Passcode");
            Intent setIntent = Screens.next();
            // The "mode" extra tells the pass code screen to set a new code rather than check one.
            assertEquals(PassCodeView.PassCodeMode.PASS_CODE_SET, setIntent.getSerializableExtra("mode"));
            ActivityController<? extends Activity> passCode = Screens.open(settings, setIntent);
            type(passCode.get(), "1234", true);
            Screens.shows(passCode.get().getWindow().getDecorView(), "Confirm the new passcode");
            type(passCode.get(), "1234", true);
            // The second matching entry completes the set; the code is kept only on the paid pass.
            assertEquals(paid, PassCodeLock.hasPassCode());
            assertTrue(passCode.get().isFinishing());
            if (!paid) {
                Screens.shows(Screens.dialog(), "Premium");
                Screens.click(Screens.dialog(), "OK");
            }
            // Screens close top down, passCode then settings, so each lower screen is restarted in
            // turn.
            Screens.close(passCode, settings);
            Screens.close(settings, main);
        }

        // The next start, after the lock's timeout, shows the lock screen: a wrong code is refused, the right one opens the main screen.
        ActivityController<ActivityApplicationIQ> next = nextStartAfterTimeout(main);
        Activity locked = next.get();
        Screens.shows(locked.getWindow().getDecorView(), "Enter passcode to unlock");
        // No idle follows here, so the message is read straight after the keys; the idle
        // afterwards clears that state before the right code is typed.
        type(locked, "1111", false);
        Screens.shows(locked.getWindow().getDecorView(), "Wrong passcode");
        assertTrue(shown(locked) instanceof PassCodeFragment);
        AppHost.idle();
        type(locked, "1234", true);
        assertTrue(shown(locked) instanceof MainFragment);

        // Turned off with the row's switch, the next start shows no lock.
        ActivityController<? extends Activity> settings = Screens.open(next, settingsIntent);
        View row = Screens.shows(settings.get().getWindow().getDecorView(), "Passcode");
        // The label's ancestors are climbed up to the ListItemView row, because the switch sits
        // elsewhere in that row, not under the label.
        while (!(row instanceof ListItemView)) {
            row = (View) row.getParent();
        }
        Screens.find(row, MaterialSwitch.class).performClick();
        AppHost.idle();
        assertFalse(PassCodeLock.hasPassCode());
        Screens.close(settings, next);
        // With no code kept, the restarted app lands directly on MainFragment.
        assertTrue(shown(nextStartAfterTimeout(next).get()) instanceof MainFragment);
    }

    /** Taps the keys, then lets the main thread run (the view's checks follow a key with a delay). */
    private static void type(Activity activity, String code, boolean thenIdle) {
        for (char digit : code.toCharArray()) {
            ((View) Screens.shows(activity.getWindow().getDecorView(), String.valueOf(digit)).getParent()).performClick();
        }
        if (thenIdle) {
            AppHost.idle();
        }
    }

    private static Fragment shown(Activity activity) {
        // Whichever fragment fills container_iq tells the lock screen from the main screen.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container_iq);
    }

    /** The app leaves (its state saved), and starts again an hour later: the saved unlock time is moved back by the hour the wall clock would have run, and the start reads the saved preferences. */
    private static ActivityController<ActivityApplicationIQ> nextStartAfterTimeout(ActivityController<ActivityApplicationIQ> running) {
        // The full teardown saves the state that the next launch reads back.
        running.pause().stop().destroy();
        SharedPreferences prefs = AppHost.context().getSharedPreferences("DataPreferences", 0);
        // The stored long is moved back by one hour (3600000 ms), with 0 when it is absent. commit
        // writes it synchronously, so the restore right after sees the new value.
        prefs.edit().putLong("iq_s_l_a", prefs.getLong("iq_s_l_a", 0) - 3_600_000L).commit();
        BackupManager.restore();
        return AppHost.launch(null);
    }
}
