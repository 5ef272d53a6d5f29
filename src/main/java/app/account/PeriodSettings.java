/*
 * Holds the period settings in one static PeriodState, which callers read through getters or as a
 * copy. They replace it wholesale with setState or field by field with the setters. Every change
 * marks BackupManager dirty, setState also pushes the period into BudgetCore, and the day setters
 * hand a copy to CategoryStorage. load and save map the four fields to SharedPreferences keys, and
 * load rebuilds the state from the defaults.
 */
package app.account;

import android.content.SharedPreferences;

import app.ui.BackupManager;
import app.ui.DateUtils;

/**
 * How periods are cut: the budget period, the day a week starts on (Calendar.SUNDAY..SATURDAY),
 * the day of the month a monthly period starts on (1..31) and the time the period settings began.
 * All state is static. It is kept in the "DataPreferences" SharedPreferences (AppFlow.load and
 * savePrefs) and written with every backup (BackupStore.savePeriods).
 */
public abstract class PeriodSettings {

	private static final String KEY_START_TIME = "period_start";
	private static final String KEY_PERIOD = "period";
	private static final String KEY_DAY_OF_WEEK = "period_dow";
	private static final String KEY_DAY_OF_MONTH = "period_dom";

	/**
	 * One snapshot of the period settings. A new state holds the defaults: a monthly period from
	 * the 1st, weeks starting on the locale's first day, and no start time.
	 */
	public static class PeriodState {
		/**
		 * 0 in a new state. Only createState and load put a real time here.
		 */
		private long startTime;
		private BudgetCore.Period period = BudgetCore.Period.MONTH;
		private int dayOfWeek = DateUtils.firstDayOfWeek();
		private int dayOfMonth = 1;

		public PeriodState() {
		}

		private PeriodState(PeriodState other) {
			startTime = other.startTime;
			period = other.period;
			dayOfWeek = other.dayOfWeek;
			dayOfMonth = other.dayOfMonth;
		}
	}

	/**
	 * getState hands out copies, and setState and load install new objects. Callers therefore
	 * never hold a reference to this object, and it changes only through the methods of this
	 * class.
	 */
	private static PeriodState state = new PeriodState();

	/**
	 * The defaults for fresh data, starting now.
	 */
	public static PeriodState createState() {
		PeriodState fresh = new PeriodState();
		fresh.startTime = DateUtils.now();
		return fresh;
	}

	/**
	 * A copy: changing it does not change the settings until it is passed to setState.
	 */
	public static PeriodState getState() {
		return new PeriodState(state);
	}

	/**
	 * Takes over the given state and applies its period to BudgetCore. The same period rebuilds
	 * BudgetCore's pages too, since the callers set the state once new data is loaded.
	 */
	public static void setState(PeriodState periods) {
		// Copied so that later changes to the caller's object never reach the settings.
		state = new PeriodState(periods);
		BackupManager.markDirty();
		// The state is assigned before BudgetCore is told. Anything read back through the getters
		// during setPeriod or onParamsChanged therefore already sees the new values.
		if (!BudgetCore.setPeriod(state.period, DateUtils.now())) {
			BudgetCore.onParamsChanged();
		}
	}

	public static long getStartTime() {
		return state.startTime;
	}

	public static BudgetCore.Period getPeriod() {
		return state.period;
	}

	public static int getDayOfWeek() {
		return state.dayOfWeek;
	}

	public static int getDayOfMonth() {
		return state.dayOfMonth;
	}

	/**
	 * Follows the budget period BudgetCore shows (SettingsStore calls this on BUDGET_PERIOD), so the
	 * next start and the next backup keep it.
	 */
	static void setPeriod(BudgetCore.Period period) {
		// A null period is ignored and the last one kept. Passing the period already held is a
		// no-op with no dirty mark.
		if (period != null && period != state.period) {
			state.period = period;
			BackupManager.markDirty();
		}
	}

	/**
	 * The caller fires PARAMS, on which BudgetCore rebuilds its periods. The change is also written
	 * to the database snapshot, which holds the period settings.
	 */
	public static void setDayOfWeek(int day) {
		if (day != state.dayOfWeek) {
			state.dayOfWeek = day;
			BackupManager.markDirty();
			// getState passes a copy, so CategoryStorage cannot alter the live settings through
			// what it receives.
			CategoryStorage.handleItemUpdate(getState());
		}
	}

	public static void setDayOfMonth(int day) {
		if (day != state.dayOfMonth) {
			state.dayOfMonth = day;
			BackupManager.markDirty();
			CategoryStorage.handleItemUpdate(getState());
		}
	}

	/**
	 * Missing keys keep the defaults of a new state. The period is stored by ordinal; an ordinal
	 * out of range also falls back to the default.
	 */
	static void load(SharedPreferences prefs) {
		PeriodState loaded = new PeriodState();
		loaded.startTime = prefs.getLong(KEY_START_TIME, loaded.startTime);
		int ordinal = prefs.getInt(KEY_PERIOD, loaded.period.ordinal());
		// A negative ordinal, or one at or beyond values().length, leaves MONTH in place. Because
		// the period is stored by ordinal, reordering BudgetCore.Period changes what stored
		// numbers mean.
		if (ordinal >= 0 && ordinal < BudgetCore.Period.values().length) {
			loaded.period = BudgetCore.Period.values()[ordinal];
		}
		loaded.dayOfWeek = prefs.getInt(KEY_DAY_OF_WEEK, loaded.dayOfWeek);
		loaded.dayOfMonth = prefs.getInt(KEY_DAY_OF_MONTH, loaded.dayOfMonth);
		// The state is replaced only after all fields are read. Unlike setState, loading neither
		// marks anything dirty nor updates BudgetCore.
		state = loaded;
	}

	static void save(SharedPreferences.Editor editor) {
		// All four keys are written every time, defaults included, so a later load never falls
		// back for data that was saved.
		editor.putLong(KEY_START_TIME, state.startTime);
		editor.putInt(KEY_PERIOD, state.period.ordinal());
		editor.putInt(KEY_DAY_OF_WEEK, state.dayOfWeek);
		editor.putInt(KEY_DAY_OF_MONTH, state.dayOfMonth);
	}
}
