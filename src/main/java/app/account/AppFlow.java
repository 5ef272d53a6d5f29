/*
 * Drives the app's launch sequence as a static state machine over Stage, holding the current
 * stage, a lazily opened backup database, a locale key and one shared SettingsStore session.
 * start() registers an observer on the settings event source and enters START. enterStage sets the
 * stage, runs that stage's side effects and fires LAUNCH_STAGE. advanceStage picks the next stage
 * only when called with the stage currently held, so stale or repeated callbacks do nothing. The
 * remaining helpers create, list, restore and merge backups of the "data" database, and the
 * observer reacts to registration and language events.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.ui.AppUtils;
import app.ui.BackupManager;
import app.ui.DateUtils;
import app.ui.TypefaceManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.ReceiverNotifications;
import org.bravidor.moneyiq.workers.WorkerBackup;

public abstract class AppFlow {

	public enum Stage {
		START,
		SPLASH,
		WELCOME,
		WELCOME_BACK,
		WIZARD,
		DATA_PREPARE,
		PREMIUM_CHECK,
		PREMIUM_EXPIRED,
		MAIN
	}

	/**
	 * Set when START is entered; DATA_PREPARE subtracts it from the current time to decide how
	 * much longer the splash must stay.
	 */
	private static long startTime = 0;
	/**
	 * Language, country and variant joined by underscores, for example "en_US_" when the variant
	 * is empty; the LANGUAGE handler splits it back into a Locale.
	 */
	private static String localeKey = "";
	/**
	 * Created on the first getDatabase call; the close() calls in this code do not reset it to
	 * null, so later calls reuse the same object.
	 */
	private static BackupStore database = null;
	/**
	 * Set by setLoading(true) when WIZARD or MAIN is entered; start() returns early while it is
	 * true, and stopPrefsObserving clears it.
	 */
	private static boolean initialized = false;

	/**
	 * The single current stage; advanceStage compares its argument against this before doing
	 * anything.
	 */
	private static Stage stage = Stage.START;
	static final TypefaceManager.EventBus settingsObservable = new TypefaceManager.EventBus();
	private static final PrefsObserver prefsObserver = new PrefsObserver();
	private static final SettingsStore session = new SettingsStore();

	static final Character EN_DASH = '\u2013';
	static final Character THIN_SPACE = '\u2009';

	public static SettingsStore.LockedItems getSessionStatus() {
		return session.getLockedItems();
	}

	public static SettingsStore getSession() {
		return session;
	}

	public static SettingsStore.PremiumState getSessionState() {
		return session.getPremiumState();
	}

	public static Stage getStage() {
		return stage;
	}

	public static void start() {
		if (initialized) return;
		updateLocaleKey();
		PremiumGate.onPause();
		TypefaceManager.addObserver(prefsObserver);
		TypefaceManager.setEventsEnabled(false);
		Stage begin = Stage.START;
		// enterStage(START) records startTime and posts goSplash, then advanceStage(START) enters
		// SPLASH directly. If the posted goSplash runs afterwards it finds SPLASH and advances; if
		// it ran while the stage was still START, the stage check makes it a no-op.
		enterStage(begin);
		advanceStage(begin, true);
	}

	/**
	 * Undoes start's observer registration and clears initialized, but only when the loaded state
	 * is active.
	 */
	static void stopPrefsObserving() {
		if (!initialized) return;
		PremiumGate.onResume();
		TypefaceManager.removeObserver(prefsObserver);
		TypefaceManager.setEventsEnabled(false);
		initialized = false;
	}

	public static boolean isWizard() {
		return stage == Stage.WIZARD;
	}

	/**
	 * Requires not just the MAIN stage but also a selected currency and a non-null account list.
	 */
	public static boolean isMainReady() {
		return stage == Stage.MAIN && CurrencyUtils.getSelectedCurrency() != null && AccountManager.getAllAccount() != null;
	}

	public static boolean isEnabled() {
		return true;
	}

	public static boolean isSessionActive() {
		return getSessionState().isLimited();
	}

	/**
	 * Each event is first forwarded to the session together with the bus's last data; only
	 * REGISTRATION_OK and LANGUAGE get extra handling here.
	 */
	private static class PrefsObserver implements Observer {
		@Override public void update(Observable observable, Object data) {
			TypefaceManager.EventBus event = (TypefaceManager.EventBus) observable;
			AppSettings.Event e = (AppSettings.Event) data;
			getSessionForObserver().handleEvent(e, event.getLastData());
			switch (e) {
			case REGISTRATION_OK -> {
				TypefaceManager.setFlagAndApply(AppSettings.Flag.PREMIUM_CONSUME_PURCHASES, true);
				switch (AppFlow.getStage()) {
				// During the splash and welcome stages a registration counts as a successful step
				// forward.
				case SPLASH, WELCOME, WELCOME_BACK -> {
					AppFlow.advanceStage(AppFlow.getStage(), true);
				}

				case MAIN -> {
					if (isEnabled()) {
						// A non-null limit of 0 skips trimming in addBackupEntry but still closes
						// the store and copies the database file into the backup directory.
						addBackupEntry(BackupStore.BackupType.DAILY, AppUtils.getStringOrNull(R.string.prefs_premium), 0);
						mergeBackup(
								PrefsObserver::onMergeFinished,
								PrefsObserver::onMergeFailed);
					} else {
						PremiumGate.isUnlocked(null);
					}
				}
				}
			}
			case LANGUAGE -> {
				// split drops trailing empty strings, so "en_US_" gives ["en", "US"] and takes
				// case 2, while "en__" gives ["en"] and takes the default.
				String[] tokens = AppFlow.getLocaleKey().split("_");
				Locale userLocale = switch (tokens.length) {
				case 2 -> new Locale(tokens[0], tokens[1]);
				case 3 -> new Locale(tokens[0], tokens[1], tokens[2]);
				default -> new Locale(tokens[0]);
				};
				Resources res = AppFlow.createResources(AppUtils.getContext(), userLocale);
				// Re-reads the current device locale into localeKey; the resources built above
				// still use the locale parsed from the old key.
				AppFlow.onLocaleChanged();
				BudgetCore.onConfigurationChanged(res);
				CategoryRegistry.localizeDefaults(res);
				AccountManager.localizeDefaultTitles(res);
				CurrencyUtils.clearSymbolCache(res);
			}
			}
		}

		private static void onMergeFailed() {
			PremiumGate.isUnlocked(null);
		}

		/**
		 * Clearing readiness makes the next DATA_PREPARE pass request a fresh sync before the flow
		 * returns to SPLASH.
		 */
		private static void onMergeFinished() {
			TypefaceManager.setFlagAndApply(AppSettings.Flag.DATA_PREPARE_RESTORE_MERGER_BACKUP, true);
			CategoryStorage.clearReady();
			AppFlow.setStage(Stage.SPLASH);
		}
	}

	/**
	 * Clearing the flag first means the DATA_PREPARE pass started here skips the restore branch
	 * and takes the splash-delay path.
	 */
	private static void onFirebaseLaunchDone() {
		TypefaceManager.setFlagAndApply(AppSettings.Flag.FIRST_LAUNCH_AFTER_FIREBASE, false);
		advanceStage(Stage.DATA_PREPARE, true);
	}

	/**
	 * The meaning of success depends on the stage. Cases that return leave the stage unchanged;
	 * cases that set nextStage fall through to enterStage at the end.
	 */
	public static void advanceStage(Stage expected, boolean success) {
		if (getStage() != expected) return;
		Stage nextStage;
		switch (expected) {
		case START -> {
			session.setFirstLaunchTime(DateUtils.now());
			nextStage = Stage.SPLASH;
		}

		case SPLASH -> {
			if (TypefaceManager.isFlagSet(AppSettings.Flag.FIRST_LAUNCH)) {
				nextStage = Stage.WELCOME;
			} else {
				nextStage = Stage.DATA_PREPARE;
			}
		}

		// A failed welcome step keeps the flow on the same stage.
		case WELCOME, WELCOME_BACK -> {
			if (success) {
				TypefaceManager.setFlagAndApply(AppSettings.Flag.FIRST_LAUNCH, false);
				nextStage = Stage.DATA_PREPARE;
			} else {
				return;
			}
		}

		// A successful advance from MAIN is a no-op; a failure drops back to PREMIUM_CHECK.
		case MAIN -> {
			if (success) {
				return;
			}
			nextStage = Stage.PREMIUM_CHECK;
		}

		case PREMIUM_CHECK -> {
			nextStage = Stage.DATA_PREPARE;
		}

		case PREMIUM_EXPIRED -> {
			if (success) {
				nextStage = Stage.SPLASH;
			} else {
				nextStage = Stage.PREMIUM_CHECK;
			}
		}

		// WIZARD moves to MAIN whether or not the step succeeded.
		case WIZARD -> nextStage = Stage.MAIN;

		case DATA_PREPARE -> {
			// break leaves the switch so the fallback reaches enterStage like the other cases.
			if (!success) {
				nextStage = Stage.WELCOME;
				break;
			}
			// The first successful pass only marks readiness and stays on DATA_PREPARE; a later
			// call with DATA_PREPARE continues past this check.
			if (!CategoryStorage.isReady()) {
				CategoryStorage.markReady();
				return;
			}
			if (TypefaceManager.isFlagSet(AppSettings.Flag.FIRST_LAUNCH_AFTER_FIREBASE)) {
				BackupStore db = getDatabase();
				BackupStore.BackupInfo newest = null;
				ArrayList<BackupStore.BackupInfo> daily = db.listBackups(BackupStore.BackupType.DAILY);
				ArrayList<BackupStore.BackupInfo> user = db.listBackups(BackupStore.BackupType.USER);
				// The first element of each list is taken as the newest. A user backup wins only
				// if strictly newer, so daily 100 against user 200 picks USER, and equal times
				// pick DAILY; with both lists empty, DAILY is requested.
				if (!daily.isEmpty()) newest = daily.get(0);
				if (!user.isEmpty() && (newest == null || newest.createdAt < user.get(0).createdAt)) {
					newest = user.get(0);
				}
				BackupStore.BackupType targetKind = newest != null ? newest.type : BackupStore.BackupType.DAILY;
				restoreFromStorage(targetKind);
				return;
			}
			// Example: elapsed 300 ms gives a 700 ms delay, and elapsed 1500 ms gives a null
			// delay. A negative elapsed is clamped to 0, so the delay is 1000 ms.
			long elapsed = DateUtils.now() - startTime;
			// keep the splash visible for at least one second
			Long minDuration = elapsed < 1000
					? Long.valueOf(1000 - Math.max(0, elapsed))
					: null;
			AppUtils.runOnUiThreadDelayed(
					AppFlow::goMain,
					minDuration);
			return;
		}

		default -> {
			return;
		}
		}
		enterStage(nextStage);
	}

	/**
	 * Acts only when the value changes. Turning on resets premium and enables events; turning off
	 * disables events, clears the pass code, locks and readiness, then re-enters SPLASH.
	 */
	private static void setLoading(boolean running) {
		if (initialized == running) {
			return;
		}
		initialized = running;
		if (running) {
			session.setPremium(false);
			TypefaceManager.setEventsEnabled(true);
		} else {
			TypefaceManager.setEventsEnabled(false);
			PassCodeLock.setPassCode(null);
			session.resetLocks();
			CategoryStorage.clearReady();
			onBusyChanged(true);
			enterStage(Stage.SPLASH);
		}
	}

	public static void onMainEntered() {}

	/**
	 * The stage is assigned before the side effects, so nested advanceStage or enterStage calls
	 * see the new value. LAUNCH_STAGE fires after them, once per enterStage call, including nested
	 * ones.
	 */
	private static void enterStage(Stage nextStage) {
		stage = nextStage;
		switch (stage) {
		case START -> {
			startTime = DateUtils.now();
			AppUtils.runOnUiThreadDelayed(
					AppFlow::goSplash,
					0L);
		}
		case SPLASH -> AppUtils.runOnUiThreadDelayed(
				AppFlow::goSplash,
				0L);

		case WIZARD, MAIN -> {
			setLoading(true);
			// With no accounts the loaded state is undone. setLoading(false) itself enters SPLASH,
			// then WELCOME is entered, so the stage reads WELCOME when the outer event fires.
			if (AccountManager.getAllAccount() == null) {
				setLoading(false);
				enterStage(Stage.WELCOME);
			} else {
				TypefaceManager.setFlag(AppSettings.Flag.USER_SUGGEST_ANONYM_TO_SIGN_IN, false);
				onMainEntered();
				WorkerBackup.scheduleDaily();
				ReceiverNotifications.scheduleTransactionsReminder(
						AppUtils.getContext(),
						TypefaceManager.isFlagSet(AppSettings.Flag.NOTIFICATIONS));
				// The flag is cleared before runDelayed, so the purchase step is requested only
				// once per flag set.
				if (TypefaceManager.isFlagSet(AppSettings.Flag.PREMIUM_CONSUME_PURCHASES)) {
					TypefaceManager.setFlagAndApply(AppSettings.Flag.PREMIUM_CONSUME_PURCHASES, false);
					PremiumGate.runDelayed(null, null);
				}
			}
		}

		case PREMIUM_CHECK -> {
			// If isUnlocked returns false the flow moves on at once; otherwise it continues
			// through the goPremiumCheckAfterLoad callback. Either way PREMIUM_CHECK leads to
			// DATA_PREPARE.
			if (!PremiumGate.isUnlocked(AppFlow::goPremiumCheckAfterLoad)) {
				advanceStage(Stage.PREMIUM_CHECK, true);
			}
		}

		case DATA_PREPARE -> {
			// When not ready, the flow waits on the requested sync instead of advancing.
			if (CategoryStorage.isReady()) {
				AppUtils.runOnUiThreadDelayed(
						AppFlow::goDataPrepare,
						0L);
			} else {
				CategoryStorage.clearReady();
				CategoryStorage.requestSync();
			}
		}
		}

		AppSettings.fireEvent(AppSettings.Event.LAUNCH_STAGE);
	}

	private static void goSplash() {
		advanceStage(Stage.SPLASH, true);
	}

	private static void goPremiumCheck() {
		advanceStage(Stage.PREMIUM_CHECK, true);
	}

	private static void goPremiumCheckAfterLoad() {
		PremiumGate.runDelayed(AppFlow::goPremiumCheck, 0L);
	}

	private static void goDataPrepare() {
		advanceStage(Stage.DATA_PREPARE, true);
	}

	private static void goMain() {
		enterStage(Stage.MAIN);
	}

	public static void onBusyChanged(@SuppressWarnings("unused") boolean busy) {}

	static SettingsStore getSessionForObserver() {
		return session;
	}

	/**
	 * load and savePrefs touch the same three stores in the same order.
	 */
	static void load(SharedPreferences prefs) {
		PassCodeLock.load(prefs);
		session.load(prefs);
		PeriodSettings.load(prefs);
	}

	static void savePrefs(SharedPreferences.Editor prefs) {
		PassCodeLock.save(prefs);
		session.save(prefs);
		PeriodSettings.save(prefs);
	}

	/**
	 * action runs on the UI thread after resetSession has reset locks and restarted the sync.
	 */
	public static void whenReady(Runnable action) {
		CategoryStorage.onDataReady(
				null,
				() -> resetSession(action));
	}

	/**
	 * The session is refreshed only when MAIN is ready and categories are loaded;
	 * BackupManager.save runs in every case.
	 */
	public static void flushPending() {
		if (isMainReady() && CategoryStorage.isReady()) {
			session.refreshFromDatabase();
		}
		BackupManager.save();
	}

	/**
	 * "data" is the same database name that the file-copy helpers here and in BackupHelper read
	 * and write.
	 */
	public static BackupStore getDatabase() {
		if (database == null) {
			database = new BackupStore(AppUtils.getContext(), "data", null);
		}
		return database;
	}

	/**
	 * Chooses the newest backup with the same rule as DATA_PREPARE; when there are no backups,
	 * neither callback runs.
	 */
	public static void restoreLatest(Runnable success, Runnable failure) {
		BackupStore db = getDatabase();
		BackupStore.BackupInfo target = null;
		ArrayList<BackupStore.BackupInfo> daily = db.listBackups(BackupStore.BackupType.DAILY);
		ArrayList<BackupStore.BackupInfo> user = db.listBackups(BackupStore.BackupType.USER);
		if (!daily.isEmpty()) target = daily.get(0);
		if (!user.isEmpty() && (target == null || target.createdAt < user.get(0).createdAt)) {
			target = user.get(0);
		}
		if (target != null) {
			restoreEntry(target, false, success, failure);
		}
	}

	/**
	 * A null snapshot posts failure. Otherwise flattenParams chooses between merging into and
	 * replacing the loaded data, and both paths end in finishSync.
	 */
	private static void mergeThenRun(Runnable failure, Runnable success, boolean flattenParams, BackupStore.LoadedData snapshot) {
		if (snapshot == null) {
			AppUtils.runOnUiThreadDelayed(failure, 0L);
			return;
		}
		onBusyChanged(false);
		Runnable callback = () -> finishSync(success);
		if (flattenParams) {
			CategoryStorage.mergeSnapshot(snapshot, callback);
		} else {
			CategoryStorage.onDataReady(snapshot, callback);
		}
	}

	private static void finishSync(Runnable next) {
		CategoryStorage.clearReady();
		CategoryStorage.requestSync();
		AppUtils.runOnUiThreadDelayed(next, 0L);
	}

	/**
	 * Flushing first puts the latest session state into the MERGER backup; when categories are not
	 * ready, failure is posted without a backup.
	 */
	public static void mergeBackup(Runnable success, Runnable failure) {
		if (CategoryStorage.isReady()) {
			AppFlow.flushPending();
			getDatabase().backupInBackground(BackupStore.BackupType.MERGER, success, failure);
		} else {
			AppUtils.runOnUiThreadDelayed(failure, 0L);
		}
	}

	/**
	 * Runs only when both the USER and the DAILY lists are empty; the database is closed first so
	 * its file can be replaced.
	 */
	public static void restoreFileBackupIfEmpty() {
		if (getDatabase().listBackups(BackupStore.BackupType.USER).isEmpty()
				&& getDatabase().listBackups(BackupStore.BackupType.DAILY).isEmpty()) {
			getDatabase().close();
			String dir = getBackupPath();
			BackupStore.BackupFiles.restoreFromBackup(
					AppUtils.getContext(),
					"data",
					dir);
		}
	}

	/**
	 * Unlike setLoading(true), this sets premium to true.
	 */
	private static void resetSession(Runnable action) {
		SettingsStore s = getSession();
		s.resetLocks();
		CategoryStorage.clearReady();
		CategoryStorage.requestSync();
		s.setPremium(true);
		AppUtils.runOnUiThreadDelayed(action, 0L);
	}

	private static void updateLocaleKey() {
		Locale current = AppUtils.getCurrentLocale();
		// Example: language "en", country "US" and an empty variant give "en_US_".
		localeKey = current.getLanguage() + "_"
				+ current.getCountry() + "_"
				+ current.getVariant();
	}

	static String getLocaleKey() {
		return localeKey;
	}

	static Resources createResources(Context base, Locale locale) {
		return createLocalizedResources(base, locale);
	}

	/**
	 * Does nothing until categories are ready. A null limit only creates the database entry. Any
	 * non-null limit also copies the database file, trimming the copies to 5, and a positive limit
	 * also trims the database entries. Exceptions are swallowed, so callers cannot tell whether
	 * the backup worked.
	 */
	public static synchronized void addBackupEntry(BackupStore.BackupType type, String label, Integer limit) {
		try {
			if (!CategoryStorage.isReady()) return;
			BackupStore store = getDatabase();
			store.createBackup(type, label);
			if (limit != null) {
				if (limit > 0) {
					store.limitBackups(type, limit);
				}
				store.close();
				String backupDir = getBackupPath();
				if (BackupStore.BackupFiles.copyDatabaseToBackup(
						AppUtils.getContext(),
						"data",
						backupDir)) {
					BackupStore.BackupFiles.trimOldBackups(
							AppUtils.getContext(),
							backupDir,
							5);
				}
			}
		} catch (Exception ignored) {}
	}

	private static String getBackupPath() {
		return AppUtils.getStringOrNull(R.string.app_name) + "/backup";
	}

	private static void restoreFromStorage(BackupStore.BackupType type) {
		BackupStore db = getDatabase();
		db.loadLatestBackup(type, AppFlow::runAfterSync);
	}

	/**
	 * The flow continues to onFirebaseLaunchDone even when no data was loaded.
	 */
	private static void runAfterSync(BackupStore.LoadedData ready) {
		Runnable afterSync = AppFlow::onFirebaseLaunchDone;
		if (ready != null) {
			CategoryStorage.onDataReady(ready, afterSync);
		} else {
			AppUtils.runOnUiThreadDelayed(afterSync, 0L);
		}
	}

	public static void restoreEntry(BackupStore.BackupInfo entry, boolean flatten, Runnable success, Runnable failure) {
		getDatabase().restoreBackup(entry, result -> mergeThenRun(failure, success, flatten, result));
	}

	private static Resources createLocalizedResources(Context context, Locale targetLocale) {
		// The first branch derives a new configuration and context. The fallback sets the locale
		// directly on the application context's own configuration object, then builds Resources
		// from the display metrics.
		if (AppUtils.supportsAdvancedFeatures()) {
			Configuration config = context.getResources().getConfiguration();
			Configuration updated = new Configuration(config);
			updated.setLocale(targetLocale);
			return context.createConfigurationContext(updated).getResources();
		}
		Configuration cfg = AppUtils.getContext().getResources().getConfiguration();
		cfg.locale = targetLocale;
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm =
				(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		wm.getDefaultDisplay().getMetrics(metrics);
		return new Resources(context.getAssets(), metrics, cfg);
	}

	/**
	 * Enters the stage directly, without advanceStage's expected-stage check.
	 */
	static void setStage(Stage splash) {
		enterStage(splash);
	}

	static void onLocaleChanged() {
		updateLocaleKey();
	}
}
