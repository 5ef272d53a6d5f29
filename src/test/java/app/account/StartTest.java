/*
 * Follows a first run from the welcome page to the main screen and checks what gets saved. The app
 * is launched directly rather than through firstStart, so the welcome page is still showing, and
 * ACCEPT is clicked by hand. The accounts and categories shown in memory are compared, as sorted
 * "id title" strings, with those in the latest regular backup. The first-launch flag in
 * "DataPreferences" must be cleared, so the next start skips the welcome page.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.TreeSet;

import app.pages.MainFragment;

import org.bravidor.moneyiq.ActivityApplicationIQ;
import org.bravidor.moneyiq.AppHost;
import org.bravidor.moneyiq.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartWelcomesSavesTheDefaultsAndShowsTheMainScreen() throws Exception {
        AppHost.installProviders();
        ActivityApplicationIQ activity = AppHost.launch(null).get();
        View accept = AppHost.findByText(activity.getWindow().getDecorView(), "ACCEPT");
        assertNotNull("the welcome page shows on a first run", accept);
        // Nothing is created before the user accepts.
        assertTrue(AccountManager.getAccounts().isEmpty());

        accept.performClick();
        AppHost.idle();
        assertEquals(AppFlow.Stage.MAIN, AppFlow.getStage());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_iq) instanceof MainFragment);
        assertNull(AppHost.findByText(activity.getWindow().getDecorView(), "ACCEPT"));

        // The defaults are in the database "data", as the next start reads them.
        TreeSet<String> shown = new TreeSet<>();
        // Each entry is stored as its id plus its title, so equal titles with different ids stay
        // distinct. The TreeSet makes the comparison independent of order.
        for (Account2 node : AccountManager.getAccounts()) shown.add(node.getId() + " " + node.getTitle());
        for (Account2 node : CategoryRegistry.getAllValues()) shown.add(node.getId() + " " + node.getTitle());
        // The set must hold more than ten defaults and include one titled "Cash".
        assertTrue(shown.toString(), shown.size() > 10 && shown.stream().anyMatch(s -> s.endsWith(" Cash")));
        BackupStore.LoadedData[] saved = new BackupStore.LoadedData[1];
        AppFlow.getDatabase().loadLatestBackup(BackupStore.BackupType.REGULAR, data -> saved[0] = data);
        TreeSet<String> read = new TreeSet<>();
        // The saved custom and regular category lists are merged into one set, to match everything
        // shown by the two registries.
        for (Account2 node : saved[0].customCategories) read.add(node.getId() + " " + node.getTitle());
        for (Account2 node : saved[0].categories) read.add(node.getId() + " " + node.getTitle());
        assertEquals(shown, read);
        // ... and the next start skips the welcome page.
        String firstLaunch = String.format("Flag.%02d", AppSettings.Flag.FIRST_LAUNCH.ordinal());
        // The default is true, so a missing key fails the check just as an unchanged flag would.
        assertFalse(AppHost.context().getSharedPreferences("DataPreferences", 0).getBoolean(firstLaunch, true));
    }
}
