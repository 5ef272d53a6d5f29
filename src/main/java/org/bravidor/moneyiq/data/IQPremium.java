/*
 * Tracks in-app purchases reported by the billing helper, pushes them to the cloud, and gates
 * features behind usage limits and premium status. initBilling starts the helper. When setup
 * finishes, the listener sets initialized and queries the inventory, and every purchase found goes
 * into one shared map keyed by SKU plus order id. onPurchased and inventory loads set or honour
 * the PREMIUM_NEED_TO_CONSUME flag and call syncPremium, which pushes each stored purchase through
 * IQFirebase. consumePurchases signs in anonymously first when nobody is signed in, and
 * checkFeatureAccess opens a limit or premium screen in place of the allowed action.
 */
package org.bravidor.moneyiq.data;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;

import java.util.ArrayList;
import java.util.HashMap;

import org.bravidor.moneyiq.ActivityPremium;
import org.bravidor.moneyiq.ActivityPremiumFeature;
import org.bravidor.moneyiq.ApplicationIQ;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.helpers.LayoutHelper;
import org.bravidor.moneyiq.helpers.ResourceHelper;
import org.bravidor.moneyiq.helpers.Strings;
import org.bravidor.moneyiq.helpers.ThemeHelper;
import org.bravidor.moneyiq.helpers.ViewUtils;
import org.bravidor.moneyiq.registration.BillingHelper;
import org.bravidor.moneyiq.registration.BillingManager;
import org.bravidor.moneyiq.registration.util.Inventory;
import org.bravidor.moneyiq.registration.util.Purchase;

/**
 * Premium management.
 */
public class IQPremium {

    private static final String TAG = IQPremium.class.getSimpleName();

    /**
     * One helper shared by the whole class: initBilling sets it up, and refreshPurchases, the
     * listener and disconnectBilling all act on it afterwards.
     */
    private static final BillingHelper billingHelper = new BillingHelper();
    /**
     * Filled by registerPurchase and never emptied here; hasPurchases, syncPremium and
     * consumePurchases all read this same map.
     */
    private static final HashMap<String, Purchase> purchases = new HashMap<>();

    /**
     * Set only in onSetupFinished; until then refreshPurchases is a no-op and disconnectBilling
     * skips dispose.
     */
    private static boolean initialized;

    /**
     * checkFeatureAccess passes ordinal() as an intent extra, so reordering these constants
     * changes which feature a stored int refers to.
     */
    public enum LockFeature {
        USE_ACCOUNT,
        USE_DESTINATION,
        CREATE_CATEGORY_EXPENSE,
        CREATE_CATEGORY_INCOME,
        CREATE_ACCOUNT,
        SETTINGS,
        ALLOW_ALL,
    }

    /**
     * A null type and INFINITE both give 0, so a caller can't tell an unknown plan from an
     * unlimited one by this value alone.
     */
    static int subscriptionMonths(IQ.InAppSubscriptionType type) {
        if (type != null) {
            switch (type) {
                case SUBSCRIPTION_1:  return 1;
                case SUBSCRIPTION_3:  return 3;
                case SUBSCRIPTION_12: return 12;
                case INFINITE:        return 0;
            }
        }
        return 0;
    }

    /**
     * Picks the plan from the start of the SKU string and returns null when no prefix matches; a
     * null sku throws NullPointerException at startsWith.
     */
    public static IQ.InAppSubscriptionType parseSubscriptionType(String sku) {
        if (sku.startsWith(Strings.decode("vxeb4b", false))) {
            return IQ.InAppSubscriptionType.SUBSCRIPTION_1;
        } else if (sku.startsWith(Strings.decode("vxeb6b", false))) {
            return IQ.InAppSubscriptionType.SUBSCRIPTION_3;
        } else if (sku.startsWith(Strings.decode("vxeb45b", false))) {
            return IQ.InAppSubscriptionType.SUBSCRIPTION_12;
        } else if (sku.startsWith(Strings.decode("suhplxpb", false))) {
            return IQ.InAppSubscriptionType.INFINITE;
        }
        return null;
    }

    static void initBilling() {
        billingHelper.setup(new PremiumInventoryListener(), BillingHelper.getConfig(ApplicationIQ.instance));
    }

    static void disconnectBilling() {
        if (initialized) {
            billingHelper.dispose();
        }
    }

    /**
     * The query runs asynchronously; only when it completes is syncPremium called with no
     * callback.
     */
    public static void refreshPurchases() {
        if (!initialized) return;
        billingHelper.queryPurchases(new Runnable() {
            @Override
            public void run() {
                syncPremium(null, null);
            }
        });
    }

    /**
     * Each purchase is pushed on its own, and every completion handler removes that purchase from
     * the shared remaining list. Whichever handler empties the list fires the PROFILE update and
     * posts the callback. Only the success handler also clears PREMIUM_NEED_TO_CONSUME, so if the
     * last push to finish fails, the flag stays set for the next sync.
     */
    static void syncPremium(final Runnable callback, final Long delay) {
        if (IQ.isCloudSyncEnabled() && hasPurchases()) {
            // A copy is used, so purchases registered during the pushes don't change the
            // countdown.
            final ArrayList<Purchase> remaining = new ArrayList<>(getPurchases().values());
            for (final Purchase purchase : remaining) {
                IQFirebase.pushPurchase(purchase,
                    new Runnable() {
                        @Override
                        public void run() {
                            remaining.remove(purchase);
                            if (remaining.isEmpty()) {
                                DM.setFlag(DM.Flag.PREMIUM_NEED_TO_CONSUME, false);
                                DM.fireUpdate(DM.UpdateType.PROFILE);
                                Strings.post(callback, delay);
                            }
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            remaining.remove(purchase);
                            if (remaining.isEmpty()) {
                                DM.fireUpdate(DM.UpdateType.PROFILE);
                                Strings.post(callback, delay);
                            }
                        }
                    }, 0L);
            }
            // Fallback timer: if pushes are still outstanding after 10 seconds, the callback is
            // posted anyway. If the pushes finish later, the completion path posts it again.
            if (callback != null) {
                Strings.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!remaining.isEmpty()) {
                            Strings.post(callback, delay);
                        }
                    }
                }, 10000L);
            }
        } else {
            // Without any purchase there is nothing left to consume, so the flag is dropped; with
            // sync disabled it stays set for a later sync.
            if (!hasPurchases()) {
                DM.setFlag(DM.Flag.PREMIUM_NEED_TO_CONSUME, false);
            }
            Strings.post(callback, delay);
        }
    }

    /**
     * onFailure runs synchronously when there are no purchases. Otherwise every callback is
     * posted, either after an anonymous sign-in or at once.
     */
    public static void consumePurchases(final Runnable onSuccess, final Runnable onFailure) {
        if (!hasPurchases()) {
            onFailure.run();
            return;
        }
        final ArrayList<Purchase> list = new ArrayList<>(getPurchases().values());
        // Recorded before signing in, so later only a session this call created is signed out
        // again.
        final boolean needAuth = !BillingManager.isSignedIn();
        final Runnable consumeAll = new Runnable() {
            @Override
            public void run() {
                for (final Purchase purchase : list) {
                    IQFirebase.consumePurchase(purchase,
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The first successful consume clears the list. Every later
                                    // handler then sees it empty and does nothing, so onSuccess is
                                    // posted once even when several purchases succeed.
                                    if (!list.isEmpty()) {
                                        list.clear();
                                        if (needAuth && BillingManager.isAnonymous()) {
                                            BillingManager.signOut();
                                        }
                                        Strings.post(onSuccess, 0L);
                                    }
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Failures count down one by one, and onFailure is posted only
                                    // when every purchase has failed before any success cleared
                                    // the list.
                                    if (!list.isEmpty()) {
                                        list.remove(purchase);
                                        if (list.isEmpty()) {
                                            if (needAuth && BillingManager.isAnonymous()) {
                                                BillingManager.signOut();
                                            }
                                            Strings.post(onFailure, 0L);
                                        }
                                    }
                                }
                            }, 0L);
                }
            }
        };
        if (needAuth) {
            // If the anonymous sign-in fails, no consume is attempted and onFailure is posted.
            BillingManager.getAuth().signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    Strings.post(task.isSuccessful() ? consumeAll : onFailure, 0L);
                }
            });
        } else {
            Strings.post(consumeAll, 0L);
        }
    }

    /**
     * The flag is set before syncing, so a sync that doesn't complete leaves it set, and the next
     * inventory load retries.
     */
    public static void onPurchased(Purchase purchase) {
        DM.setFlag(DM.Flag.PREMIUM_NEED_TO_CONSUME, true);
        registerPurchase(purchase);
        DM.fireUpdate(DM.UpdateType.PARAMS_ORDERS);
        syncPremium(null, null);
    }

    public static void showPurchaseResult(boolean success) {
        // Builds a custom toast view: the message inside a horizontal bar with a themed
        // background, centred in a vertical wrapper.
        TextView message = new AppCompatTextView(Strings.getContext());
        LayoutHelper.setupTextView(message, Gravity.TOP | Gravity.CENTER_HORIZONTAL, DM.Font.LIST_VALUE, ResourceHelper.getColor(R.array.list_title));
        message.setEllipsize(TextUtils.TruncateAt.END);
        message.setText(Strings.getString(success ? R.string.premium_purchase_success : R.string.premium_purchase_failed));

        LinearLayout container = new LinearLayout(Strings.getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        // mutate() gives this view its own drawable state, so setAlpha(228) of 255 doesn't change
        // other users of the same menu drawable.
        Drawable background = ResourceHelper.getDrawable(
                (ThemeHelper.getThemeType() == 0) ?
                        R.drawable.ui_menu_light :
                        R.drawable.ui_menu_dark
        ).mutate();
        background.setAlpha(228);
        ViewUtils.setBackground(container, background);
        container.addView(message, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        message.setPadding(LayoutHelper.dp[16], LayoutHelper.dp[8], LayoutHelper.dp[16], LayoutHelper.dp[8]);

        final LinearLayout container_wrapper = new LinearLayout(Strings.getContext());
        container_wrapper.setOrientation(LinearLayout.VERTICAL);
        container_wrapper.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        container_wrapper.addView(container, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The toast is shown from a posted runnable, with a long duration and 128dp above the
        // bottom edge across the full width.
        Strings.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = new Toast(Strings.getContext());
                toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, LayoutHelper.dp[128]);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(container_wrapper);
                toast.show();
            }
        }, null);
    }

    public static boolean checkFeatureAccess(Context context, LockFeature feature, Object value, Runnable onAllowed) {
        return checkFeatureAccess(context, feature, value, onAllowed, null);
    }

    /**
     * Returns true only when the action may go ahead, and then onAllowed is posted rather than run
     * inline. Usage limits are checked before premium locks, so a reached limit opens the feature
     * screen even for a locked feature. For a locked feature, onPremiumRequired runs synchronously
     * before the premium screen starts.
     */
    public static boolean checkFeatureAccess(Context context, LockFeature feature, Object value, Runnable onAllowed, Runnable onPremiumRequired) {
        if (IQ.getLimits().isLimitReached(feature, value)) {
            Intent intent = new Intent(context, ActivityPremiumFeature.class);
            // Using a feature is shown as the matching creation feature. For USE_DESTINATION,
            // value must be a Destination, or the cast throws; an expense destination maps to
            // CREATE_CATEGORY_EXPENSE.
            if (feature == LockFeature.USE_DESTINATION) {
                feature = ((Destination) value).isExpense() ? LockFeature.CREATE_CATEGORY_EXPENSE : LockFeature.CREATE_CATEGORY_INCOME;
            } else
            if (feature == LockFeature.USE_ACCOUNT) {
                feature = LockFeature.CREATE_ACCOUNT;
            }
            intent.putExtra("feature", feature.ordinal());
            Strings.startActivity(context, intent);
            return false;
        }
        else
        if (isFeatureLocked(feature, value)) {
            if (onPremiumRequired != null) {
                onPremiumRequired.run();
            }
            Strings.startActivity(context, new Intent(context, ActivityPremium.class));
            return false;
        }
        Strings.post(onAllowed, null);
        return true;
    }

    public static boolean isFeatureLocked(LockFeature feature, Object value) {
        return IQ.getLimits().isLocked(feature, value);
    }

    private static class PremiumInventoryListener implements BillingHelper.InventoryListener {
        @Override
        public void onSetupFinished() {
            // Marks billing usable before the first query, so refreshPurchases and
            // disconnectBilling act from now on.
            initialized = true;
            billingHelper.queryPurchases(null);
        }

        @Override
        public void onInventoryLoaded(Inventory inventory, boolean success) {
            if (success && inventory != null) {
                for (Purchase p : inventory.getAllPurchases()) {
                    registerPurchase(p);
                }
                // A sync is started only when a purchase is still waiting to be pushed, so
                // ordinary inventory loads cause no cloud traffic.
                if (DM.isFlagSet(DM.Flag.PREMIUM_NEED_TO_CONSUME)) {
                    syncPremium(null, null);
                }
            }
        }
        @Override
        public boolean verifyPurchase(Purchase purchase) {
            return false;
        }
        @Override
        public void onPurchaseFinished(Purchase purchase, boolean success) { }
        @Override
        public void onPurchasesUpdated() {
            // Re-queries the whole inventory rather than taking a delta; onInventoryLoaded then
            // registers the results again.
            billingHelper.queryPurchases(null);
        }
    }

    private static void registerPurchase(Purchase purchase) {
        // Key is SKU and order id joined, e.g. SKU "x" with order "7" gives "x7". Reporting the
        // same purchase again overwrites its entry instead of adding a duplicate.
        purchases.put(purchase.getSku() + purchase.getOrderId(), purchase);
    }

    public static boolean hasPurchases() {
        return !purchases.isEmpty();
    }

    /**
     * Returns the live map, not a copy, so callers that change it change the state every method
     * here reads.
     */
    public static HashMap<String, Purchase> getPurchases() {
        return purchases;
    }

    public static String getAccountId() {
        return IQFirebase.getUserId().toString();
    }
}
