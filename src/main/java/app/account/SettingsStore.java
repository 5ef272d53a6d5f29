/*
 * Holds one session's settings as instance fields. Each setter changes its field only on a real
 * change and then marks BackupManager dirty. The nested LockedItems keeps the free tier's unlocked
 * id set, which PremiumGate reads and updates, and PremiumState reports whether limits apply.
 * handleEvent and refreshFromDatabase pull values from AccountManager and BudgetCore into the
 * fields, so save writes what the loaded data shows. load restores them from SharedPreferences,
 * where missing keys keep the defaults.
 */
package app.account;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import app.ui.AppUtils;
import app.ui.BackupManager;
import app.ui.DensityManager;
import app.ui.TypefaceManager;

import java.util.ArrayList;
import java.util.HashSet;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.ReceiverNotifications;

/**
 * The session's own settings, returned by AppFlow.getSession(): the page shown at start, how
 * amounts are written, the time of the daily reminder, the default and filtered accounts, the
 * custom date range, a few times, the free tier's unlocked items and the premium state. They are
 * kept in the "DataPreferences" SharedPreferences through AppFlow.load and savePrefs, which
 * AppSettings.readFrom and writeTo call. Changes mark BackupManager dirty, so the next save writes
 * them.
 */
public class SettingsStore {

	/**
	 * These are SharedPreferences keys. Renaming one strands the value stored under the old key,
	 * and load then treats it as missing.
	 */
	private static final String KEY_STARTUP_PAGE = "s_page";
	private static final String KEY_CURRENCY_PATTERN = "dm_fo_cu";
	private static final String KEY_NOTIFICATION_MINUTES = "s_n_min";
	private static final String KEY_DEFAULT_ACCOUNT = "iq_pp_a_d";
	private static final String KEY_FILTER_COUNT = "s_f_a_c";
	/**
	 * KEY_FILTER_ID and KEY_UNLOCKED_ID are prefixes with the index appended. Each list is stored
	 * as entries prefix0, prefix1, ..., with its size under the matching count key.
	 */
	private static final String KEY_FILTER_ID = "s_f_a_i_";
	private static final String KEY_RANGE_FROM = "s_r_from";
	private static final String KEY_RANGE_TO = "s_r_to";
	private static final String KEY_FIRST_LAUNCH = "iq_pp_f_l_t";
	private static final String KEY_LAST_UPDATE = "s_l_u_t";
	private static final String KEY_LAST_MODIFIED = "s_l_m_t";
	private static final String KEY_UNLOCKED_COUNT = "iq_l_d_c";
	private static final String KEY_UNLOCKED_ID = "iq_l_d_i_";

	// The daily reminder comes at 20:00 until the user picks another time.
	private static final int DEFAULT_NOTIFICATION_MINUTES = 20 * 60;

	private AppSettings.Page startupPage = AppSettings.Page.CATEGORIES;
	// null until chosen or loaded: the device locale's pattern is then used.
	private CurrencyUtils.CurrencyPattern currencyPattern;
	private int notificationMinutes = DEFAULT_NOTIFICATION_MINUTES;
	/**
	 * null when there is no default account. load restores it only when the key was written.
	 */
	private Long defaultAccountId;
	/**
	 * Holds the ids as last read from the filter. getFilterAccountIds drops missing accounts at
	 * read time, while this list keeps them all.
	 */
	private final ArrayList<Long> filterAccountIds = new ArrayList<>();
	private Pair<Long, Long> customRange;
	/**
	 * 0 means not yet recorded, which setFirstLaunchTime relies on.
	 */
	private long firstLaunchTime;
	private long lastUpdateTime;
	private long lastModified;

	/**
	 * getLockedItems returns this same object, so the changes PremiumGate makes are the ones that
	 * get saved.
	 */
	private final LockedItems lockedItems = new LockedItems();
	private final PremiumState premiumState = new PremiumState();

	/**
	 * The free tier's unlocked selection: ids of the accounts and categories a user who has not
	 * paid may still use once more of them exist than PremiumGate's caps allow. Also the icons
	 * drawn on locked items and premium rows.
	 */
	public static class LockedItems {
		/**
		 * SettingsStore.load and save read and fill the set directly. Otherwise it changes only
		 * through add, remove, retainAll and clear, and each marks BackupManager dirty only when
		 * the set actually changed.
		 */
		private final HashSet<Long> unlockedIds = new HashSet<>();

		// Trailing icon of a premium settings row.
		public Drawable getIcon() {
			return DensityManager.getDrawable(R.drawable.nav_premium);
		}

		// Badge on a locked category or account tile.
		public Drawable getBadgeIcon() {
			return DensityManager.getDrawable(R.drawable.nav_premium);
		}

		// Close icon of a locked chip; drawn in its own colours.
		public Drawable getLockIcon() {
			return DensityManager.getDrawable(R.drawable.nav_premium);
		}

		// Badge on a locked account row.
		public Drawable getDrawable() {
			return DensityManager.getDrawable(R.drawable.nav_premium);
		}

		boolean contains(Long id) {
			// null never counts as unlocked, so countIn treats an item without an id as locked.
			return id != null && unlockedIds.contains(id);
		}

		void add(Long id) {
			if (id != null && unlockedIds.add(id)) {
				BackupManager.markDirty();
			}
		}

		void remove(Long id) {
			if (id != null && unlockedIds.remove(id)) {
				BackupManager.markDirty();
			}
		}

		// How many of the given items are unlocked.
		int countIn(ArrayList<Account2> items) {
			int count = 0;
			// Example: with unlocked ids {1, 4} and items with ids 1, 2 and 3, the count is 1.
			for (Account2 item : items) {
				if (contains(item.getId())) {
					count++;
				}
			}
			return count;
		}

		// Drops ids of items that no longer exist.
		void retainAll(HashSet<Long> existing) {
			// HashSet.retainAll returns true only when something was removed, so an unchanged set
			// causes no dirty mark.
			if (unlockedIds.retainAll(existing)) {
				BackupManager.markDirty();
			}
		}

		void clear() {
			if (!unlockedIds.isEmpty()) {
				unlockedIds.clear();
				BackupManager.markDirty();
			}
		}
	}

	/**
	 * Whether the user has paid. Nothing in the program sets it paid: it is not saved, no billing
	 * service is asked, and only a test's own call to setPaid changes it.
	 */
	public static class PremiumState {
		private boolean paid;
		// Whether the premium state was settled for the data now loaded (SettingsStore.setPremium).
		// It never makes the user paid.
		private boolean checked;

		// True while the free tier's limits apply, that is for every user who has not paid.
		public boolean isLimited() {
			return !paid;
		}

		// For tests only.
		public void setPaid(boolean value) {
			paid = value;
		}
	}

	public LockedItems getLockedItems() {
		return lockedItems;
	}

	public PremiumState getPremiumState() {
		return premiumState;
	}

	/**
	 * AppFlow clears this when MAIN starts loading and sets it once a reset session has asked for
	 * its data again. It records only that; whether the user has paid stays as it is.
	 */
	public void setPremium(boolean checked) {
		premiumState.checked = checked;
	}

	/**
	 * The free tier starts over: no item is unlocked until PremiumGate picks them again.
	 */
	public void resetLocks() {
		// Marks BackupManager dirty only if something was unlocked before.
		lockedItems.clear();
	}

	public AppSettings.Page getStartupPage() {
		return startupPage;
	}

	public void setStartupPage(AppSettings.Page page) {
		// A null page, or the page already set, changes nothing and fires no event.
		if (page != null && page != startupPage) {
			startupPage = page;
			BackupManager.markDirty();
			// The settings list shows the new choice on PARAMS.
			AppSettings.fireEvent(AppSettings.Event.PARAMS);
		}
	}

	public CurrencyUtils.CurrencyPattern getCurrencyPattern() {
		// The pattern is detected on first read and cached. save writes any non-null pattern, so
		// the detected one is then stored like a chosen one.
		if (currencyPattern == null) {
			currencyPattern = CurrencyUtils.detectFormatPattern();
		}
		return currencyPattern;
	}

	/**
	 * The caller fires PARAMS_CURRENCY_FORMAT, on which the cached formats are dropped.
	 */
	public void setCurrencyPattern(CurrencyUtils.CurrencyPattern pattern) {
		// The pattern is an enum, so the identity comparison is a value comparison.
		if (pattern != null && pattern != currencyPattern) {
			currencyPattern = pattern;
			BackupManager.markDirty();
		}
	}

	// Minutes after local midnight, e.g. 510 for 8:30.
	public int getNotificationMinutes() {
		return notificationMinutes;
	}

	/**
	 * A new time also moves the daily reminder, when reminders are on.
	 */
	public void setNotificationMinutes(int minutes) {
		if (minutes != notificationMinutes) {
			notificationMinutes = minutes;
			BackupManager.markDirty();
			// Rescheduling happens only while the NOTIFICATIONS flag is set; with it off, the new
			// time is just stored.
			if (TypefaceManager.isFlagSet(AppSettings.Flag.NOTIFICATIONS)) {
				ReceiverNotifications.scheduleTransactionsReminder(AppUtils.getContext(), isNotificationsEnabled());
			}
		}
	}

	/**
	 * The reminder needs a time within the day; a stored time outside 0..23:59 keeps it off.
	 */
	public boolean isNotificationsEnabled() {
		// Example: 0 (midnight) and 1439 (23:59) turn the reminder on, while 1440 and -1 keep it
		// off.
		return notificationMinutes >= 0 && notificationMinutes < 24 * 60;
	}

	public Long getDefaultAccountId() {
		return defaultAccountId;
	}

	/**
	 * The accounts the lists were filtered by; empty when they show all accounts. Ids that no
	 * longer name an account (fresh data gets new ids until it is first saved) are left out.
	 */
	public ArrayList<Long> getFilterAccountIds() {
		ArrayList<Long> ids = new ArrayList<>();
		for (Long id : filterAccountIds) {
			// Example: with stored ids 5 and 9 and account 9 deleted, only 5 is returned. The
			// stored list itself is not trimmed here.
			if (AccountManager.findAccountById(id) != null) {
				ids.add(id);
			}
		}
		return ids;
	}

	// null when no custom range was chosen.
	public Pair<Long, Long> getCustomRange() {
		return customRange;
	}

	/**
	 * Only the first time is kept: once set, later calls change nothing.
	 */
	public void setFirstLaunchTime(long time) {
		// 0 also means no time: a call with 0 is ignored, and a stored 0 lets the next call set
		// the time.
		if (firstLaunchTime == 0L && time != 0L) {
			firstLaunchTime = time;
			BackupManager.markDirty();
		}
	}

	// Time of the last change to the data (CategoryStorage).
	public void setLastUpdateTime(long time) {
		// Unlike the other setters, this one marks dirty even when the time is unchanged.
		lastUpdateTime = time;
		BackupManager.markDirty();
	}

	// Time of the last change to a transaction (TransactionEditor).
	public void setLastModified(long time) {
		lastModified = time;
		BackupManager.markDirty();
	}

	/**
	 * Sees every event before the stages do (AppFlow's observer). Keeps the stored values in step
	 * with the data, and the unlocked selection with added and deleted items.
	 */
	public void handleEvent(AppSettings.Event event, Object data) {
		switch (event) {
			case ACCOUNT_ADDED:
			case CATEGORY_ADDED:
				// The instanceof check skips event data that is not an Account2, null included.
				if (data instanceof Account2) {
					PremiumGate.onItemAdded((Account2) data);
				}
				break;
			case ACCOUNT_DELETED:
			case CATEGORY_DELETED:
				if (data instanceof Account2) {
					// A deleted item leaves the unlocked selection, which lowers countIn for its
					// kind and so frees a place under the cap.
					lockedItems.remove(((Account2) data).getId());
				}
				break;
			case ACCOUNT_DEFAULT:
				readDefaultAccount();
				break;
			case FILTER_ACCOUNTS:
				readFilterAccounts();
				break;
			case BUDGET_PERIOD:
				// A null range from BudgetCore keeps the last custom range, so switching to
				// another period does not forget it.
				PeriodSettings.setPeriod(BudgetCore.getBudgetPeriod());
				if (BudgetCore.getCustomRange() != null) {
					customRange = BudgetCore.getCustomRange();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Reads back, from the loaded data, what is stored about it: the default account, the account
	 * filter and the free tier's unlocked selection. AppFlow calls this before the settings are
	 * saved.
	 */
	public void refreshFromDatabase() {
		readDefaultAccount();
		readFilterAccounts();
		if (BudgetCore.getCustomRange() != null) {
			customRange = BudgetCore.getCustomRange();
		}
		// Drops unlocked ids of deleted items and, while limited, unlocks every kind that fits
		// within its cap.
		PremiumGate.refreshUnlocked(lockedItems);
	}

	private void readDefaultAccount() {
		Account account = AccountManager.getDefaultAccount();
		Long id = account != null ? account.getId() : null;
		// Marks BackupManager dirty only when the id differs from the stored one.
		if (!CommonUtils.equalsLong(id, defaultAccountId)) {
			defaultAccountId = id;
			BackupManager.markDirty();
		}
	}

	private void readFilterAccounts() {
		ArrayList<Long> ids = new ArrayList<>();
		AccountFilter filter = BudgetCore.getAccountFilter();
		if (filter != null) {
			for (Object account : filter.getAccounts()) {
				// Entries that are not an Account2, or that have no id, are dropped.
				if (account instanceof Account2 && ((Account2) account).getId() != null) {
					ids.add(((Account2) account).getId());
				}
			}
		}
		// ArrayList.equals also compares order, so the same accounts in another order count as a
		// change.
		if (!ids.equals(filterAccountIds)) {
			filterAccountIds.clear();
			filterAccountIds.addAll(ids);
			BackupManager.markDirty();
		}
	}

	/**
	 * Missing keys keep the defaults. Enums are stored by ordinal; one out of range also keeps the
	 * default. A range is kept only when both ends were stored.
	 */
	public void load(SharedPreferences prefs) {
		int page = prefs.getInt(KEY_STARTUP_PAGE, startupPage.ordinal());
		if (page >= 0 && page < AppSettings.Page.values().length) {
			startupPage = AppSettings.Page.values()[page];
		}
		int pattern = prefs.getInt(KEY_CURRENCY_PATTERN, -1);
		// Unlike the page, a missing or out-of-range pattern resets to null, so getCurrencyPattern
		// detects it from the locale again.
		currencyPattern = pattern >= 0 && pattern < CurrencyUtils.CurrencyPattern.values().length
				? CurrencyUtils.CurrencyPattern.values()[pattern] : null;
		notificationMinutes = prefs.getInt(KEY_NOTIFICATION_MINUTES, DEFAULT_NOTIFICATION_MINUTES);
		// The contains check keeps "never stored" (null) apart from a stored 0.
		defaultAccountId = prefs.contains(KEY_DEFAULT_ACCOUNT) ? prefs.getLong(KEY_DEFAULT_ACCOUNT, 0L) : null;
		filterAccountIds.clear();
		int count = prefs.getInt(KEY_FILTER_COUNT, 0);
		for (int i = 0; i < count; i++) {
			filterAccountIds.add(prefs.getLong(KEY_FILTER_ID + i, 0L));
		}
		// A range with only one end stored loads as null.
		customRange = prefs.contains(KEY_RANGE_FROM) && prefs.contains(KEY_RANGE_TO)
				? Pair.create(prefs.getLong(KEY_RANGE_FROM, 0L), prefs.getLong(KEY_RANGE_TO, 0L)) : null;
		firstLaunchTime = prefs.getLong(KEY_FIRST_LAUNCH, 0L);
		lastUpdateTime = prefs.getLong(KEY_LAST_UPDATE, 0L);
		lastModified = prefs.getLong(KEY_LAST_MODIFIED, 0L);
		// The set is cleared and filled directly, without markDirty, since the loaded values are
		// already the saved state.
		lockedItems.unlockedIds.clear();
		count = prefs.getInt(KEY_UNLOCKED_COUNT, 0);
		for (int i = 0; i < count; i++) {
			lockedItems.unlockedIds.add(prefs.getLong(KEY_UNLOCKED_ID + i, 0L));
		}
	}

	public void save(SharedPreferences.Editor editor) {
		editor.putInt(KEY_STARTUP_PAGE, startupPage.ordinal());
		if (currencyPattern != null) {
			editor.putInt(KEY_CURRENCY_PATTERN, currencyPattern.ordinal());
		}
		editor.putInt(KEY_NOTIFICATION_MINUTES, notificationMinutes);
		if (defaultAccountId != null) {
			editor.putLong(KEY_DEFAULT_ACCOUNT, defaultAccountId);
		}
		// The count is written with the entries. Entries past a smaller new count, left from an
		// earlier save, stay in the preferences, but load reads only count entries.
		editor.putInt(KEY_FILTER_COUNT, filterAccountIds.size());
		for (int i = 0; i < filterAccountIds.size(); i++) {
			editor.putLong(KEY_FILTER_ID + i, filterAccountIds.get(i));
		}
		if (customRange != null) {
			editor.putLong(KEY_RANGE_FROM, customRange.first);
			editor.putLong(KEY_RANGE_TO, customRange.second);
		}
		editor.putLong(KEY_FIRST_LAUNCH, firstLaunchTime);
		editor.putLong(KEY_LAST_UPDATE, lastUpdateTime);
		editor.putLong(KEY_LAST_MODIFIED, lastModified);
		int i = 0;
		editor.putInt(KEY_UNLOCKED_COUNT, lockedItems.unlockedIds.size());
		// HashSet order is unspecified, so the indexes can differ between saves. load puts the ids
		// back into a set, so the order does not matter.
		for (Long id : lockedItems.unlockedIds) {
			editor.putLong(KEY_UNLOCKED_ID + i++, id);
		}
	}
}
