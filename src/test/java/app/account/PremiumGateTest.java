/*
 * Runs PremiumGate through the free tier, the paid tier and back on an app that has completed its
 * first start. Accounts are added through AccountManager's edit cycle until countActive reaches
 * LIMIT_ACCOUNTS, and then creation and settings must report blocked. The gate's check methods get
 * counting callbacks, so the test can see which branch ran. The tier is switched by calling
 * setPaid on the one session PremiumState object, so every later gate call reads the new value.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.bravidor.moneyiq.ActivityApplicationIQ;
import org.bravidor.moneyiq.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PremiumGateTest {
    /**
     * beginEdit, setEditedName and performEdit must run in this order. The account is then read
     * back by id after the main thread idles, so the stored instance is returned. The identity
     * test account == beyond further down depends on that.
     */
    private static Account2 addAccount(String title) {
        Account2 account = AccountManager.beginEdit(null, AccountManager.EditSource.ACCOUNTS, Account.AccountType.REGULAR);
        AccountManager.setEditedName(title);
        assertTrue(AccountManager.performEdit(AccountManager.EditAction.APPLY));
        AppHost.idle();
        return AccountManager.findAccountById(account.getId());
    }

    @Test
    public void freeUserIsHeldAtTheCapsAndPaidUserIsNot() throws Exception {
        ActivityController<ActivityApplicationIQ> controller = AppHost.firstStart();
        ActivityApplicationIQ activity = controller.get();
        SettingsStore.PremiumState premium = AppFlow.getSessionState();
        // The rest of the test assumes the session starts on the free tier.
        assertTrue("nothing in the program sets the user paid", premium.isLimited());

        // The default data leaves room for an account; the one that fills the cap blocks the next.
        assertTrue(AccountManager.countActive() < PremiumGate.LIMIT_ACCOUNTS);
        assertFalse(PremiumGate.isFeatureBlocked(PremiumGate.Feature.CREATE_ACCOUNT, null));
        // The loop stops as soon as the count reaches the cap. The assertion above guarantees it
        // adds at least one account. i only keeps the titles distinct.
        for (int i = 0; AccountManager.countActive() < PremiumGate.LIMIT_ACCOUNTS; i++) {
            addAccount("Extra " + i);
        }
        assertTrue(PremiumGate.isFeatureBlocked(PremiumGate.Feature.CREATE_ACCOUNT, null));
        assertTrue(PremiumGate.isFeatureBlocked(PremiumGate.Feature.SETTINGS, null));
        // The user leaves the app and comes back: the accounts within the cap are the unlocked ones.
        controller.pause().resume();
        AppHost.idle();

        // A blocked action does not run; the creation's fallback is the limit one.
        int[] allowed = {0};
        int[] limit = {0};
        int[] premiumRequired = {0};
        // The callbacks are, in order: allowed, premium-required and limit. The call returns false
        // when the feature is blocked, and only the matching fallback should run.
        assertFalse(PremiumGate.checkFeatureFull(activity, PremiumGate.Feature.CREATE_ACCOUNT, null,
                () -> allowed[0]++, () -> premiumRequired[0]++, () -> limit[0]++));
        assertFalse(PremiumGate.checkFeature(activity, PremiumGate.Feature.SETTINGS, null, () -> allowed[0]++));
        AppHost.idle();
        assertEquals(0, allowed[0]);
        // Exactly one limit callback fires, from the creation check. The settings check passes no
        // fallback, so it counts nothing.
        assertEquals(1, limit[0]);
        assertEquals(0, premiumRequired[0]);

        // A paid user is blocked from nothing, and the action runs.
        premium.setPaid(true);
        assertTrue(PremiumGate.checkFeature(activity, PremiumGate.Feature.CREATE_ACCOUNT, null, () -> allowed[0]++));
        assertTrue(PremiumGate.checkFeature(activity, PremiumGate.Feature.SETTINGS, null, () -> allowed[0]++));
        Account2 beyond = addAccount("Beyond the cap");
        assertFalse(PremiumGate.isFeatureBlocked(PremiumGate.Feature.USE_ACCOUNT, beyond));
        AppHost.idle();
        // Both checks made while paid ran their actions, and none ran while free, which gives 2 in
        // total.
        assertEquals(2, allowed[0]);

        // Back on the free tier, the account beyond the cap is locked, those within it are not.
        premium.setPaid(false);
        assertTrue(PremiumGate.isFeatureBlocked(PremiumGate.Feature.USE_ACCOUNT, beyond));
        ArrayList<Account2> active = new ArrayList<>();
        AccountManager.fillActive(active);
        // LIMIT_ACCOUNTS + 1 because "Beyond the cap" was added while paid, one past the accounts
        // that filled the cap.
        assertEquals(PremiumGate.LIMIT_ACCOUNTS + 1, active.size());
        for (Account2 account : active) {
            // The title is the failure message, and only the one account added past the cap may be
            // locked.
            assertEquals(account.getTitle(), account == beyond, PremiumGate.isFeatureBlocked(PremiumGate.Feature.USE_ACCOUNT, account));
        }
    }
}
