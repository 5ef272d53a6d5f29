/*
 * Decides, for a session whose PremiumState is limited, whether a feature or a single account or
 * category may be used, and shows a premium dialog or toast when it may not. Creation limits count
 * the active accounts, or a type's top-level categories, against fixed caps. Per-item locks
 * consult the unlocked id set in SettingsStore.LockedItems, which onItemAdded grows as items are
 * created. refreshUnlocked prunes that set and re-seeds it from the current data. checkFeatureFull
 * is the common path: it evaluates isFeatureBlocked, posts the matching callback on the UI thread,
 * and shows the message when blocked.
 */
package app.account;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import app.ui.AppUtils;
import app.ui.ViewStyles;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashSet;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.StageRoutingActivity;

/**
 * The free-tier check that AppFlow and the screens ask. For a user who has not paid (the
 * session's PremiumState; nothing in the program sets it paid):
 * - SETTINGS (backup restore, database export and import, CSV export, pass code, palette, first
 *   day of the month) is always blocked, ALLOW_ALL never;
 * - CREATE_ACCOUNT, CREATE_CATEGORY_EXPENSE and CREATE_CATEGORY_INCOME are blocked once that many
 *   active accounts, or top-level categories of the type besides its default one, exist as the
 *   cap allows;
 * - USE_ACCOUNT and USE_DESTINATION block an account or category outside the unlocked selection
 *   (SettingsStore.LockedItems) once more items of its kind exist than the cap and the selection
 *   is full. While everything fits within the cap, every item is unlocked; the default category
 *   of each type never counts and is never blocked.
 * A paid user is never blocked.
 */
public abstract class PremiumGate {

	/**
	 * The features of the old IQPremium.LockFeature, in its order.
	 */
	public enum Feature {
		USE_ACCOUNT,
		USE_DESTINATION,
		CREATE_CATEGORY_EXPENSE,
		CREATE_CATEGORY_INCOME,
		CREATE_ACCOUNT,
		SETTINGS,
		ALLOW_ALL,
	}

	// The free tier's caps. The old code read them from the remote config keys lima, lime and
	// limi; these are fixed defaults. They leave room above the default data (2 accounts, 8
	// expense categories and 1 income category besides the defaults).
	static final int LIMIT_ACCOUNTS = 3;
	static final int LIMIT_EXPENSE_CATEGORIES = 10;
	static final int LIMIT_INCOME_CATEGORIES = 3;

	/**
	 * A paid session returns before the switch. ALLOW_ALL and any feature not listed fall to
	 * default and are never blocked. Example with the account cap of 3: two active accounts allow
	 * CREATE_ACCOUNT, and with a third the size reaches 3 >= 3 and blocks it.
	 */
	public static boolean isFeatureBlocked(Feature feature, Object item) {
		if (!AppFlow.getSessionState().isLimited()) {
			return false;
		}
		switch (feature) {
			case SETTINGS:
				return true;
			case CREATE_ACCOUNT:
				// Only active accounts are counted (fillActive), so archived ones do not use up
				// the cap.
				return listAccounts().size() >= LIMIT_ACCOUNTS;
			case CREATE_CATEGORY_EXPENSE:
				// Example: with 10 expense categories besides the default one, 10 >= 10 blocks
				// creating an eleventh. With 9 it is still allowed.
				return listCategories(true).size() >= LIMIT_EXPENSE_CATEGORIES;
			case CREATE_CATEGORY_INCOME:
				return listCategories(false).size() >= LIMIT_INCOME_CATEGORIES;
			case USE_ACCOUNT:
			case USE_DESTINATION:
				// A null item, or one that is not an Account2, is never blocked here.
				return item instanceof Account2 && isItemLocked((Account2) item);
			default:
				return false;
		}
	}

	/**
	 * Runs onAllowed when the feature is not blocked. Otherwise it shows the premium message and
	 * does not run it. Returns whether it was allowed.
	 */
	public static boolean checkFeature(Context context, Feature feature, Object item, Runnable onAllowed) {
		return checkFeatureFull(context, feature, item, onAllowed, null, null);
	}

	/**
	 * As checkFeature; when blocked, onBlocked runs as well.
	 */
	public static boolean checkFeatureWithFallback(Context context, Feature feature, Object item, Runnable onAllowed, Runnable onBlocked) {
		return checkFeatureFull(context, feature, item, onAllowed, onBlocked, onBlocked);
	}

	/**
	 * As checkFeature. When blocked, onPremiumRequired runs for a locked feature or item, and
	 * onLimitReached for a creation over the cap.
	 */
	public static boolean checkFeatureFull(Context context, Feature feature, Object item, Runnable onAllowed,
										   Runnable onPremiumRequired, Runnable onLimitReached) {
		if (isFeatureBlocked(feature, item)) {
			// Only the three creation features count as a reached limit. USE_ACCOUNT,
			// USE_DESTINATION and SETTINGS take the premium-required callback.
			boolean limit = feature == Feature.CREATE_ACCOUNT
					|| feature == Feature.CREATE_CATEGORY_EXPENSE
					|| feature == Feature.CREATE_CATEGORY_INCOME;
			// The chosen callback is posted before the message is shown. Through checkFeature both
			// blocked callbacks are null.
			AppUtils.runOnUiThreadDelayed(limit ? onLimitReached : onPremiumRequired, null);
			showPremiumMessage(context);
			return false;
		}
		AppUtils.runOnUiThreadDelayed(onAllowed, null);
		return true;
	}

	/**
	 * True would mean a premium verification is under way and onLoaded follows. There is no billing
	 * service to ask, so no verification is ever pending: this returns false and onLoaded is not
	 * called.
	 */
	public static boolean isUnlocked(Runnable onLoaded) {
		return false;
	}

	/**
	 * The old code first synced or consumed pending purchases here. There are none, so r is just
	 * posted after the delay (a null delay runs it at once on the UI thread).
	 */
	public static void runDelayed(Runnable r, Long delay) {
		AppUtils.runOnUiThreadDelayed(r, delay);
	}

	// The old code disconnected its billing client here; there is no billing connection.
	public static void onPause() {
	}

	// The old code connected its billing client here; there is no billing connection.
	public static void onResume() {
	}

	/**
	 * A new account or category joins the unlocked selection while the selection of its kind holds
	 * fewer items than the cap.
	 */
	static void onItemAdded(Account2 item) {
		// A paid session never adds to the selection, so the set stays as it is until
		// refreshUnlocked or resetLocks changes it.
		if (!AppFlow.getSessionState().isLimited()) {
			return;
		}
		ArrayList<Account2> kind = kindOf(item);
		// Archived accounts and default categories, for which kindOf gives null, never join the
		// selection.
		if (kind == null) {
			return;
		}
		SettingsStore.LockedItems unlocked = AppFlow.getSessionStatus();
		// The new item is not yet unlocked, so it does not count itself. Example with the account
		// cap of 3: with two of the existing accounts unlocked, the new one is added. With three
		// unlocked, it stays out.
		if (unlocked.countIn(kind) < limitOf(item)) {
			unlocked.add(item.getId());
		}
	}

	/**
	 * Drops ids of items that are gone, and unlocks every item of a kind that fits within its cap.
	 */
	static void refreshUnlocked(SettingsStore.LockedItems unlocked) {
		ArrayList<Account2> accounts = listAccounts();
		ArrayList<Account2> expenses = listCategories(true);
		ArrayList<Account2> incomes = listCategories(false);
		HashSet<Long> existing = new HashSet<>();
		for (Account2 item : accounts) {
			existing.add(item.getId());
		}
		for (Account2 item : expenses) {
			existing.add(item.getId());
		}
		for (Account2 item : incomes) {
			existing.add(item.getId());
		}
		// Pruning runs for paid sessions too, so ids of vanished items are dropped whatever the
		// state. Seeding applies only while limited.
		unlocked.retainAll(existing);
		if (!AppFlow.getSessionState().isLimited()) {
			return;
		}
		seed(unlocked, accounts, LIMIT_ACCOUNTS);
		seed(unlocked, expenses, LIMIT_EXPENSE_CATEGORIES);
		seed(unlocked, incomes, LIMIT_INCOME_CATEGORIES);
	}

	private static void seed(SettingsStore.LockedItems unlocked, ArrayList<Account2> kind, int limit) {
		// Only a kind that fits wholly within its cap is seeded: 3 accounts with the cap of 3 are
		// all unlocked. With 4, nothing is added, and whatever was unlocked before stays.
		if (kind.size() <= limit) {
			for (Account2 item : kind) {
				unlocked.add(item.getId());
			}
		}
	}

	private static boolean isItemLocked(Account2 item) {
		ArrayList<Account2> kind = kindOf(item);
		if (kind == null) {
			return false;
		}
		int limit = limitOf(item);
		if (kind.size() <= limit) {
			return false;
		}
		// While fewer items than the cap are unlocked, the user may still pick, and nothing of the
		// kind is locked.
		SettingsStore.LockedItems unlocked = AppFlow.getSessionStatus();
		// Example with the account cap of 3 and four active accounts: while only two are unlocked
		// nothing is locked, and once three are, the fourth is. A subcategory is looked up by its
		// top-level id, so it shares its parent's lock.
		return unlocked.countIn(kind) >= limit && !unlocked.contains(topLevel(item).getId());
	}

	/**
	 * The list an item counts in: the active accounts, or the top-level categories of its type
	 * besides the default one. A subcategory counts as its top-level category. null for anything
	 * else (the all-accounts group, the default categories), which is never locked.
	 */
	private static ArrayList<Account2> kindOf(Account2 item) {
		if (AccountManager.isManaged(item)) {
			return item.isArchived() ? null : listAccounts();
		}
		if (CategoryRegistry.isCategory(item)) {
			ArrayList<Account2> categories = listCategories(item.isExpense());
			// The default category is absent from listCategories, so contains fails for it and
			// null is returned.
			return categories.contains(topLevel(item)) ? categories : null;
		}
		return null;
	}

	private static int limitOf(Account2 item) {
		if (AccountManager.isManaged(item)) {
			return LIMIT_ACCOUNTS;
		}
		// Any category that is not an expense uses the income cap.
		return item.isExpense() ? LIMIT_EXPENSE_CATEGORIES : LIMIT_INCOME_CATEGORIES;
	}

	private static Account2 topLevel(Account2 item) {
		Account2 node = item;
		// Stops at a top-level node, or at a node without a parent even if it is not flagged
		// top-level, so the walk always ends at the root of the chain.
		while (!node.isTopLevel() && node.getParent() != null) {
			node = node.getParent();
		}
		return node;
	}

	private static ArrayList<Account2> listAccounts() {
		ArrayList<Account2> accounts = new ArrayList<>();
		AccountManager.fillActive(accounts);
		return accounts;
	}

	private static ArrayList<Account2> listCategories(boolean expense) {
		return CategoryRegistry.listByType(expense ? Category.CategoryType.EXPENSE : Category.CategoryType.INCOME, false, false);
	}

	/**
	 * A dialog with the premium icon and title. Without an activity to show it in, a toast says
	 * the same.
	 */
	private static void showPremiumMessage(Context context) {
		// Unwraps the context to its FragmentActivity. A null context, or one with no activity
		// behind it, falls back to the toast.
		FragmentActivity activity = context != null ? ViewStyles.unwrapFragmentActivity(context) : null;
		if (activity == null) {
			AppUtils.showToast(AppUtils.getStringOrNull(R.string.prefs_premium), false);
			return;
		}
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, R.style.AppDialog);
		builder.setIcon(AppFlow.getSessionStatus().getLockIcon())
				.setTitle(AppUtils.getStringOrNull(R.string.prefs_premium))
				.setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_ok), null);
		StageRoutingActivity.showDialogSafely(activity, builder.create());
	}
}
