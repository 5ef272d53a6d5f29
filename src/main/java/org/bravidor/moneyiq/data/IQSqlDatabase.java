/*
 * Saves point-in-time snapshots of the app's currencies, tags, accounts and categories, overview
 * budgets, transactions and period settings into a local SQLite database, and reads them back.
 * backupAsync inserts one row into the backup table on a worker thread. It then copies each
 * in-memory collection into its own table, marking every row with that new backup id, all inside
 * one outer transaction. loadBackup reads every table filtered by a backup id through typed cursor
 * subclasses and gathers the rows into a BackupData that goes to a LoadCallback. Enum values are
 * stored as ordinals and amounts as text, so enum order and that text form must stay stable for
 * older snapshots to load.
 */
package org.bravidor.moneyiq.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteTransactionListener;
import android.support.v4.util.LongSparseArray;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;

import org.bravidor.moneyiq.helpers.Strings;
import org.bravidor.moneyiq.helpers.TimeHelper;

class IQSqlDatabase extends SQLiteOpenHelper {
	private static final String TAG = "IQSqlDatabase";

	/**
	 * Receives the assembled snapshot, or null when loadBackup is given the id -1, which
	 * queryLastBackupId returns when no backup of the requested type exists.
	 */
	interface LoadCallback {
		void onLoaded(BackupData data);
	}

	/**
	 * Each constant is written to the backup table as its ordinal and matched by ordinal in
	 * queryLastBackupId, so reordering or inserting constants changes which stored backups a type
	 * finds; for example USER is stored as 2.
	 */
	enum BackupType {
		MERGER,
		REGULAR,
		USER
	}

	/**
	 * Passes schema version 1, so SQLiteOpenHelper calls onCreate only when the database file does
	 * not yet exist, and never calls onUpgrade while the number stays 1.
	 */
	IQSqlDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory) {
		super(context, name, factory, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createBackupTable(db);
		createCurrencyTable(db);
		createTagTable(db);
		createAccountTable(db);
		createOverviewTable(db);
		createTransactionTable(db);
		createPreferencesTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	/**
	 * Finds the highest backup id of the given type and loads it; when none exists the id is -1
	 * and the callback receives null.
	 */
	void loadLastBackup(BackupType type, LoadCallback callback) {
		loadBackup(queryLastBackupId(getReadableDatabase(), type), callback);
	}

	/**
	 * Runs synchronously on the caller's thread, so the callback fires before this method returns.
	 * Tags must load before transactions, because loadTransactions resolves each transaction's
	 * stored tag ids through data.tagsById; swapping those two calls would leave every loaded
	 * transaction with an empty tag set.
	 */
	void loadBackup(long id, LoadCallback callback) {
		// -1 is the value queryLastBackupId returns when no backup matches.
		if (id == -1) {
			if (callback != null) {
				callback.onLoaded(null);
			}
			return;
		}

		SQLiteDatabase db = getReadableDatabase();
		BackupData data = new BackupData();
		loadCurrencies(db, id, data);
		loadTags(db, id, data);
		loadAccountsAndCategories(db, id, data);
		loadOverviews(db, id, data);
		loadTransactions(db, id, data);
		loadPreferences(db, id, data);
		if (callback != null) {
			callback.onLoaded(data);
		}
	}


	/**
	 * Snapshots the current in-memory data on a new thread and reports the outcome only through
	 * the runnables: onSuccess after the outer transaction commits, onFailure after it rolls back
	 * or when no writable database is available.
	 */
	void backupAsync(final BackupType type, final Runnable onSuccess, final Runnable onFailure) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Opening the writable database here, off the caller's thread, also covers the
				// case where the file is first created and onCreate runs.
				SQLiteDatabase db = getWritableDatabase();
				if (db == null) {
					// No transaction has begun yet, so the listener below cannot fire; failure is
					// reported directly instead.
					Strings.post(onFailure, null);
					return;
				}
				// Each save step below opens its own nested transaction; SQLiteDatabase rolls the
				// outer transaction back if any nested one ends without setTransactionSuccessful,
				// so a failure swallowed inside one step still discards the whole snapshot and
				// reaches onRollback.
				db.beginTransactionWithListener(new SQLiteTransactionListener() {
					@Override
					public void onBegin() {
					}

					@Override
					public void onCommit() {
						Strings.post(onSuccess, null);
					}

					@Override
					public void onRollback() {
						Strings.post(onFailure, null);
					}
				});
				try {
					// insertBackup returns -1 if its insert fails; the rows saved next would then
					// carry -1, but the failed nested transaction has already doomed the outer
					// one.
					long id = insertBackup(db, type, null);
					saveCurrencies(db, id);
					saveTags(db, id);
					saveAccountsAndCategories(db, id);
					saveOverviews(db, id);
					saveTransactions(db, id);
					savePreferences(db, id);
					// Skipped when a save step throws out of this block; endTransaction then rolls
					// back and triggers onRollback.
					db.setTransactionSuccessful();
				} catch (Exception ignored) {
				} finally {
					// Ending the outer transaction is what commits or rolls back and fires the
					// listener, so it has to run even after an exception.
					db.endTransaction();
				}
			}
		}).start();
	}

	/*
	 * Customize SQLiteCursor to access additional Destinations, Transaction and Budget fields
	 */

	private static class CurrencyCursor extends SQLiteCursor {
		/**
		 * Adds typed getters that look up their column by name on the current row, so the caller
		 * must have moved the cursor onto a row first.
		 */
		CurrencyCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
			super(driver, editTable, query);
		}

		private static class CurrencyCursorFactory implements SQLiteDatabase.CursorFactory {
			@Override
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver mask, String query, SQLiteQuery driver) {
				// Arguments are forwarded in the order the SQLiteCursor constructor takes them:
				// cursor driver, edit table, query.
				return new CurrencyCursor(mask, query, driver);
			}
		}

		private static CurrencyCursor queryByBackup(SQLiteDatabase db, long backupId) {
			// The cast holds because queryWithFactory builds the cursor through the given factory;
			// it selects every column of the rows whose backup id equals backupId, in no specified
			// order.
			return (CurrencyCursor) db.queryWithFactory(new CurrencyCursorFactory(), false, table_currency,
					null, column_backup_id + " = ?", new String[]{Long.toString(backupId)},
					null, null, null, null);
		}

		Long getId() {
			return getLong(getColumnIndex(column_id));
		}

		String getIso() {
			return getString(getColumnIndex(column_iso));
		}

		String getSymbol() {
			return getString(getColumnIndex(column_symbol));
		}

		IQCurrency.Fraction getFraction() {
			// The stored int is the ordinal written by saveCurrencies; an index outside values()
			// throws ArrayIndexOutOfBoundsException, so the enum's constants must keep their
			// order.
			return IQCurrency.Fraction.values()[getInt(getColumnIndex(column_fraction))];
		}

		IQCurrency.Round getRound() {
			return IQCurrency.Round.values()[getInt(getColumnIndex(column_round))];
		}
	}

	private static class TagCursor extends SQLiteCursor {
		TagCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
			super(driver, editTable, query);
		}

		private static class TagCursorFactory implements SQLiteDatabase.CursorFactory {
			@Override
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver mask, String query, SQLiteQuery driver) {
				return new TagCursor(mask, query, driver);
			}
		}

		private static TagCursor queryByBackup(SQLiteDatabase db, long backupId) {
			return (TagCursor) db.queryWithFactory(new TagCursorFactory(), false, table_tag,
					null, column_backup_id + " = ?", new String[]{Long.toString(backupId)},
					null, null, null, null);
		}

		public Long getId() {
			return getLong(getColumnIndex(column_id));
		}

		public int getColor() {
			return getInt(getColumnIndex(column_color));
		}

		/**
		 * Yields the position saveTags took from IQTags.getOrder; loadTags keeps it in
		 * tagOrdersById.
		 */
		public int getOrder() {
			return getInt(getColumnIndex(column_order));
		}

		public String getName() {
			return getString(getColumnIndex(column_name));
		}
	}

	/**
	 * Reads rows of the shared destination table, where accounts and categories sit side by side;
	 * isAccount decides which getters apply to the current row.
	 */
	private static class AccountCategoryCursor extends SQLiteCursor {
		AccountCategoryCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
			super(driver, editTable, query);
		}

		private static class AccountCategoryCursorFactory implements SQLiteDatabase.CursorFactory {
			@Override
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver mask, String query, SQLiteQuery driver) {
				return new AccountCategoryCursor(mask, query, driver);
			}
		}

		static AccountCategoryCursor queryByBackup(SQLiteDatabase db, long backupId) {
			return (AccountCategoryCursor) db.queryWithFactory(new AccountCategoryCursorFactory(), false,
					table_destination, null, column_backup_id + " = ?", new String[]{Long.toString(backupId)},
					null, null, null, null);
		}

		Long getId() {
			return getLong(getColumnIndex(column_id));
		}

		Long getCurrencyId() {
			return getLong(getColumnIndex(column_currency_id));
		}

		/**
		 * Reads the same type column as getAccountType and is meaningful only for rows where
		 * isAccount is false.
		 */
		IQCategory.Type getCategoryType() {
			return IQCategory.Type.values()[getInt(getColumnIndex(column_type))];
		}

		/**
		 * Meaningful only for rows where isAccount is true, since category rows store their own
		 * enum ordinal in this column.
		 */
		IQAccount.Type getAccountType() {
			return IQAccount.Type.values()[getInt(getColumnIndex(column_type))];
		}

		int getIcon() {
			return getInt(getColumnIndex(column_icon));
		}

		int getColor() {
			return getInt(getColumnIndex(column_color));
		}

		String getName() {
			return getString(getColumnIndex(column_name));
		}

		boolean isArchived() {
			// Booleans written through ContentValues are stored as 1 or 0, so any other value
			// reads as false.
			return getInt(getColumnIndex(column_archived)) == 1;
		}

		boolean isCategoryIconUse() {
			return getInt(getColumnIndex(column_category_icon_use)) == 1;
		}

		boolean isCategoryIconAsk() {
			return getInt(getColumnIndex(column_category_icon_ask)) == 1;
		}

		/**
		 * The index the account had in IQAccounts.getOrderedAccounts when it was saved, or -1 if
		 * it was absent from that list.
		 */
		int getOrder() {
			return getInt(getColumnIndex(column_account_order));
		}

		// only account rows have the budget balance flag set
		public boolean isAccount() {
			// The test is on NULL rather than on the value, because an account that is excluded
			// from the balance legitimately stores 0 here.
			return !isNull(getColumnIndex(column_account_include_in_budget_balance));
		}

		boolean isIncludedInBalance() {
			return getInt(getColumnIndex(column_account_include_in_budget_balance)) == 1;
		}

		boolean isIncludedInExpenses() {
			int columnIndex = getColumnIndex(column_account_include_in_budget_expenses);
			// getColumnIndex returns -1 when the result set lacks the column, and that case reads
			// as false instead of throwing.
			return columnIndex != -1 && (getInt(columnIndex) == 1);
		}

		b.a.a.b_2 getBalance() {
			// Text goes back through parseDate, giving null when the column is NULL, which is how
			// toStringOrNull saves an empty balance.
			return parseDate(getString(getColumnIndex(column_account_balance)));
		}

		b.a.a.b_2 getLimit() {
			return parseDate(getString(getColumnIndex(column_account_limit)));
		}

		b.a.a.b_2 getGoal() {
			return parseDate(getString(getColumnIndex(column_account_goal)));
		}
	}

	/**
	 * Rows come from saveOverviews: an id, its order, and a value stored as text in
	 * column_budget_date.
	 */
	private static class OverviewCursor extends SQLiteCursor {
		OverviewCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
			super(driver, editTable, query);
		}

		private static class OverviewCursorFactory implements SQLiteDatabase.CursorFactory {
			@Override
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver mask, String query, SQLiteQuery driver) {
				return new OverviewCursor(mask, query, driver);
			}
		}

		static OverviewCursor queryByBackup(SQLiteDatabase db, long backupId) {
			return (OverviewCursor) db.queryWithFactory(new OverviewCursorFactory(), false, table_budget,
					null, column_backup_id + " = ?", new String[]{Long.toString(backupId)},
					null, null, null, null);
		}

		Long getId() {
			return getLong(getColumnIndex(column_id));
		}

		int getOrder() {
			return getInt(getColumnIndex(column_order));
		}

		b.a.a.b_2 getBudgetDate() {
			return parseDate(getString(getColumnIndex(column_budget_date)));
		}
	}

	/**
	 * The amount and fee getters convert stored text through parseDate, and getTags needs the tag
	 * map that loadTags builds.
	 */
	private static class TransactionCursor extends SQLiteCursor {
		TransactionCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
			super(driver, editTable, query);
		}

		private static class TransactionCursorFactory implements SQLiteDatabase.CursorFactory {
			@Override
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver mask, String query, SQLiteQuery driver) {
				return new TransactionCursor(mask, query, driver);
			}
		}

		static TransactionCursor queryByBackup(SQLiteDatabase db, long backupId) {
			return (TransactionCursor) db.queryWithFactory(new TransactionCursorFactory(), false, table_transaction,
					null, column_backup_id + " = ?", new String[]{Long.toString(backupId)},
					null, null, null, null);
		}

		// tag ids are stored separated by '|'
		static String joinTagIds(HashSet<Tag> set) {
			// An absent or empty set is stored as NULL, never as an empty string; parseTagIds
			// relies on this, because splitting an empty string yields one empty token, on which
			// Long.parseLong throws.
			if (set == null || set.isEmpty()) {
				return null;
			}
			StringBuilder builder = new StringBuilder();
			// HashSet iteration order is unspecified, so ids 3 and 7 may come out as "3|7" or
			// "7|3"; parseTagIds rebuilds a set, so the order has no effect.
			for (Tag tag : set) {
				if (builder.length() != 0) {
					builder.append("|");
				}

				builder.append(tag.getId());
			}
			return builder.toString();
		}

		/**
		 * Reverses joinTagIds: "3|7" splits into "3" and "7", and each id is looked up in tagMap,
		 * while an id with no Tag there, say 9, is dropped. Returns null for a NULL column but an
		 * empty set when no id resolves.
		 */
		static HashSet<Tag> parseTagIds(LongSparseArray<Tag> tagMap, String ids) {
			if (ids == null) {
				return null;
			}
			// The pipe is escaped because String.split takes a regular expression, in which a bare
			// | would match the empty string.
			String[] tagIds = ids.split("\\|");
			HashSet<Tag> tagSet = new HashSet<>();
			for (String tagId : tagIds) {
				Tag tag = tagMap.get(Long.parseLong(tagId));
				if (tag != null) {
					tagSet.add(tag);
				}
			}

			return tagSet;
		}

		Long getId() {
			return getLong(getColumnIndex(column_id));
		}

		IQTransaction.Type getType() {
			return IQTransaction.Type.values()[getInt(getColumnIndex(column_type))];
		}

		long getDate() {
			return getLong(getColumnIndex(column_date));
		}

		Long getAccountId() {
			return getLong(getColumnIndex(column_account_id));
		}

		Long getDestinationId() {
			return getLong(getColumnIndex(column_destination_id));
		}

		Long getParentId() {
			// Cursor.getLong returns 0 for NULL, so the explicit check keeps a missing parent
			// distinct from id 0.
			return isNull(getColumnIndex(column_parent_id)) ? null : getLong(getColumnIndex(column_parent_id));
		}

		Long getCategoryId() {
			return isNull(getColumnIndex(column_category_id)) ? null : getLong(getColumnIndex(column_category_id));
		}

		b.a.a.b_2 getAccountAmount() {
			return parseDate(getString(getColumnIndex(column_account_amount)));
		}

		b.a.a.b_2 getDestinationAmount() {
			return parseDate(getString(getColumnIndex(column_destination_amount)));
		}

		b.a.a.b_2 getCommissionFee() {
			return isNull(getColumnIndex(column_commission_fee)) ? null
					: parseDate(getString(getColumnIndex(column_commission_fee)));
		}

		String getComment() {
			return getString(getColumnIndex(column_comment));
		}

		HashSet<Tag> getTags(LongSparseArray<Tag> tagsMap) {
			return parseTagIds(tagsMap, getString(getColumnIndex(column_tags)));
		}
	}

	/**
	 * Only this table has an autoincrement key, and its ids are the backup ids that every other
	 * table stores in column_backup_id. Column name strings repeat across tables (the backup type
	 * and the row type share one, as do color and comment), which works only because no single
	 * table holds two columns with the same string.
	 */
	private void createBackupTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + table_backup + " ("
				+ column_id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ column_name + " TEXT, "
				+ column_date + " INTEGER, "
				+ column_backup_type + " INTEGER);");
	}

	private void createCurrencyTable(SQLiteDatabase db) {
		// column_id is not a key here or in the tables below, because the same entity id repeats
		// once per backup; the rows of one snapshot are found by column_backup_id.
		db.execSQL("CREATE TABLE " + table_currency + " ("
				+ column_id + " INTEGER, "
				+ column_backup_id + " INTEGER, "
				+ column_iso + " TEXT, "
				+ column_symbol + " TEXT, "
				+ column_fraction + " INTEGER, "
				+ column_round + " INTEGER);");
	}

	private void createTagTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + table_tag + " ("
				+ column_id + " INTEGER, "
				+ column_backup_id + " INTEGER, "
				+ column_order + " INTEGER, "
				+ column_color + " INTEGER, "
				+ column_name + " TEXT);");
	}

	private void createAccountTable(SQLiteDatabase db) {
		// One table serves both accounts and categories. Category rows leave the account-only
		// columns NULL, and account rows leave the two category icon columns NULL.
		db.execSQL("CREATE TABLE " + table_destination + " ("
				+ column_id + " INTEGER, "
				+ column_backup_id + " INTEGER, "
				+ column_type + " INTEGER, "
				+ column_currency_id + " INTEGER, "
				+ column_icon + " INTEGER, "
				+ column_color + " INTEGER, "
				+ column_name + " TEXT, "
				+ column_archived + " INTEGER, "
				+ column_account_balance + " TEXT, "
				+ column_account_limit + " TEXT, "
				+ column_account_goal + " TEXT, "
				+ column_account_include_in_budget_balance + " INTEGER, "
				+ column_account_include_in_budget_expenses + " INTEGER, "
				+ column_account_order + " INTEGER, "
				+ column_category_icon_ask + " INTEGER, "
				+ column_category_icon_use + " INTEGER);");
	}

	private void createOverviewTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + table_budget + " ("
				+ column_id + " INTEGER, "
				+ column_backup_id + " INTEGER, "
				+ column_order + " INTEGER, "
				+ column_budget_date + " TEXT);");
	}

	private void createTransactionTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + table_transaction + " ("
				+ column_id + " INTEGER, "
				+ column_backup_id + " INTEGER, "
				+ column_type + " INTEGER, "
				+ column_date + " INTEGER, "
				+ column_account_id + " INTEGER, "
				+ column_destination_id + " INTEGER, "
				+ column_parent_id + " INTEGER, "
				+ column_category_id + " INTEGER, "
				+ column_account_amount + " TEXT, "
				+ column_destination_amount + " TEXT, "
				+ column_commission_fee + " TEXT, "
				+ column_comment + " TEXT, "
				+ column_tags + " TEXT);");
	}

	private void createPreferencesTable(SQLiteDatabase db) {
		// Has no id column; each backup gets a single row, found only by column_backup_id.
		db.execSQL("CREATE TABLE " + table_preferences + " ("
				+ column_backup_id + " INTEGER, "
				+ column_budget_period + " INTEGER, "
				+ column_week_start_day + " INTEGER, "
				+ column_budget_start + " INTEGER);");
	}


	/**
	 * Sorting ids in descending order and taking the first row picks the newest backup of that
	 * type, since autoincrement ids only grow. For example, with REGULAR backups 4 and 9 (type 1),
	 * 9 is returned. -1 means no row matched.
	 */
	private long queryLastBackupId(SQLiteDatabase db, BackupType type) {
		long id = -1;
		Cursor cursor = db.query(table_backup,
				new String[]{column_id},
				column_backup_type + " = ?",
				new String[]{Integer.toString(type.ordinal())}, null, null,
				column_id + " DESC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			cursor.close();
		}
		return id;
	}

	private long insertBackup(SQLiteDatabase db, BackupType type, String name) {
		long rowIndex = -1;
		// This is a nested transaction when called from backupAsync; a swallowed failure leaves
		// rowIndex at -1 and marks the enclosing transaction for rollback.
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(column_date, TimeHelper.getCurrentTime());
			values.put(column_backup_type, type.ordinal());
			values.put(column_name, name);
			rowIndex = db.insertOrThrow(table_backup, null, values);
			db.setTransactionSuccessful();
		} catch (Exception ignored) {
		} finally {
			db.endTransaction();
		}
		return rowIndex;
	}

	/**
	 * Writes one row per currency under backupId. As in the other save steps, any exception is
	 * swallowed, which leaves this nested transaction unsuccessful and so rolls back the enclosing
	 * backup.
	 */
	private void saveCurrencies(SQLiteDatabase db, long backupId) {
		db.beginTransaction();
		try {
			LongSparseArray<IQCurrency> currencyMap = IQCurrencies.getCurrencies();
			int count = currencyMap.size();
			for (int index = 0; index < count; index++) {
				IQCurrency currency = currencyMap.valueAt(index);
				ContentValues values = new ContentValues();
				values.put(column_id, currency.getId());
				values.put(column_backup_id, backupId);
				values.put(column_iso, currency.getIso());
				values.put(column_symbol, currency.getSymbol());
				values.put(column_fraction, currency.getFraction().ordinal());
				values.put(column_round, currency.getRound().ordinal());
				db.insertOrThrow(table_currency, null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception ignored) {
		} finally {
			db.endTransaction();
		}
	}

	private void saveTags(SQLiteDatabase db, long backupId) {
		db.beginTransaction();
		try {
			LongSparseArray<Tag> tagMap = IQTags.getTags();
			int count = tagMap.size();
			for (int index = 0; index < count; index++) {
				Tag tag = tagMap.valueAt(index);
				ContentValues values = new ContentValues();
				values.put(column_id, tag.getId());
				values.put(column_backup_id, backupId);
				values.put(column_color, tag.getColor());
				// The order comes from IQTags rather than from the tag itself; loadTags restores
				// it into tagOrdersById.
				values.put(column_order, IQTags.getOrder(tag));
				values.put(column_name, tag.getName());
				db.insertOrThrow(table_tag, null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception ignored) {

		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Categories are written before accounts into the same table, and both loops share one nested
	 * transaction, so a failure in either group rolls back both.
	 */
	private void saveAccountsAndCategories(SQLiteDatabase db, long backupId) {
		db.beginTransaction();
		try {
			LongSparseArray<Destination> categoryMap = IQCategories.getCategories();
			LongSparseArray<Destination> accountMap = IQAccounts.getAccounts();
			ArrayList<Destination> accountOrder = IQAccounts.getOrderedAccounts();
			int count = categoryMap.size();
			for (int index = 0; index < count; index++) {
				IQCategory category = IQCategories.toCategory(categoryMap.valueAt(index));
				ContentValues values = new ContentValues();
				values.put(column_id, category.getId());
				values.put(column_backup_id, backupId);
				values.put(column_type, category.getType().ordinal());
				values.put(column_currency_id, category.getCurrencyId());
				values.put(column_icon, category.getIcon());
				values.put(column_color, category.getColor());
				values.put(column_name, category.getName());
				// The boolean is stored as 1 or 0, which isArchived reads back by comparing with
				// 1.
				values.put(column_archived, category.isArchived());
				values.put(column_category_icon_use, category.isIconUse());
				values.put(column_category_icon_ask, category.isIconAsk());
				db.insertOrThrow(table_destination, null, values);
			}

			count = accountMap.size();
			for (int index = 0; index < count; index++) {
				IQAccount account = IQAccounts.toAccount(accountMap.valueAt(index));
				// indexOf compares with equals against the ordered list. With ordered accounts [A,
				// C, B], B is saved with order 2, and an account missing from the list gets -1.
				int accountOrderId = accountOrder.indexOf(account);
				ContentValues values = new ContentValues();
				values.put(column_id, account.getId());
				values.put(column_backup_id, backupId);
				values.put(column_type, account.getType().ordinal());
				values.put(column_currency_id, account.getCurrencyId());
				values.put(column_icon, account.getIcon());
				values.put(column_color, account.getColor());
				values.put(column_name, account.getName());
				values.put(column_archived, account.isArchived());
				// Empty amounts are saved as NULL through toStringOrNull.
				values.put(column_account_balance, toStringOrNull(account.getBalance()));
				values.put(column_account_limit, toStringOrNull(account.getLimit()));
				values.put(column_account_goal, toStringOrNull(account.getGoal()));
				// Always written for accounts, which makes this column the marker that isAccount
				// tests on load.
				values.put(column_account_include_in_budget_balance, account.isIncludedInBalance());
				values.put(column_account_include_in_budget_expenses, account.isIncludedInExpenses());
				values.put(column_account_order, accountOrderId);
				db.insertOrThrow(table_destination, null, values);
			}

			db.setTransactionSuccessful();
		} catch (Exception ignored) {
		} finally {
			db.endTransaction();
		}
	}

	private void saveOverviews(SQLiteDatabase db, long backupId) {
		db.beginTransaction();
		try {
			// IQOverview.fillBudgets fills the map keyed by id; each pair holds the order first
			// and the stored value second.
			LongSparseArray<Pair<Integer, b.a.a.b_2>> budgets = new LongSparseArray<>();
			IQOverview.fillBudgets(budgets);
			// The map is walked from the last index to the first; only the insertion order
			// changes, since every row carries its own id and order.
			for (int index = budgets.size() - 1; index >= 0; index--) {
				Long id = budgets.keyAt(index);
				Pair<Integer, b.a.a.b_2> pair = budgets.valueAt(index);
				ContentValues values = new ContentValues();
				values.put(column_id, id);
				values.put(column_backup_id, backupId);
				values.put(column_budget_date, toStringOrNull(pair.second));
				values.put(column_order, pair.first);
				db.insertOrThrow(table_budget, null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception ignored) {
		} finally {
			db.endTransaction();
		}
	}

	private void saveTransactions(SQLiteDatabase db, long backupId) {
		db.beginTransaction();
		try {
			LongSparseArray<IQTransaction> transactionMap = IQTransactions.getTransactions();
			int count = transactionMap.size();
			for (int index = 0; index < count; index++) {
				IQTransaction transaction = transactionMap.valueAt(index);
				ContentValues values = new ContentValues();
				values.put(column_id, transaction.getId());
				values.put(column_backup_id, backupId);
				values.put(column_type, transaction.getType().ordinal());
				values.put(column_date, transaction.getDate());
				values.put(column_account_id, transaction.getAccountId());
				values.put(column_destination_id, transaction.getDestinationId());
				values.put(column_parent_id, transaction.getParentId());
				values.put(column_category_id, transaction.getCategoryId());
				values.put(column_account_amount, toStringOrNull(transaction.getAccountAmount()));
				values.put(column_destination_amount, toStringOrNull(transaction.getDestinationAmount()));
				values.put(column_commission_fee, toStringOrNull(transaction.getCommissionFee()));
				values.put(column_comment, transaction.getComment());
				// A transaction with no tags stores NULL in column_tags.
				values.put(column_tags, TransactionCursor.joinTagIds(transaction.getTags()));
				db.insertOrThrow(table_transaction, null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception ignored) {
		} finally {
			db.endTransaction();
		}
	}

	private void savePreferences(SQLiteDatabase db, long backupId) {
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(column_backup_id, backupId);
			// Only one preferences row is inserted per backup, and loadPreferences reads only the
			// first row it finds.
			values.put(column_budget_start, PeriodSource.getBudgetStart());
			values.put(column_budget_period, PeriodSource.getPeriod().ordinal());
			values.put(column_week_start_day, PeriodSource.getWeekStartDay());
			db.insertOrThrow(table_preferences, null, values);
			db.setTransactionSuccessful();
		} catch (Exception ignored) {
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * An empty result leaves data.currencies empty, because moveToFirst returns false and the loop
	 * body never runs; the other loaders behave the same way.
	 */
	private void loadCurrencies(SQLiteDatabase db, long backupId, BackupData data) {
		CurrencyCursor cursor = CurrencyCursor.queryByBackup(db, backupId);
		if (cursor == null) {
			return;
		}

		if (cursor.moveToFirst()) {
			do {
				data.currencies.add(new IQCurrency(
						cursor.getId(),
						cursor.getIso(),
						cursor.getSymbol(),
						cursor.getFraction(),
						cursor.getRound()
				));
			}
			while (cursor.moveToNext());
		}
		cursor.close();
	}

	private void loadAccountsAndCategories(SQLiteDatabase db, long backupId, BackupData data) {
		AccountCategoryCursor cursor = AccountCategoryCursor.queryByBackup(db, backupId);
		if (cursor == null) {
			return;
		}

		if (cursor.moveToFirst()) {
			do {
				Long id = cursor.getId();
				// Fields that createAccount does not take, archived and included in expenses, are
				// set on the object right after it is built.
				if (cursor.isAccount()) {
					IQAccount account = IQAccounts.createAccount(
							id,
							cursor.getAccountType(),
							cursor.getCurrencyId(),
							cursor.getIcon(),
							cursor.getColor(),
							cursor.getName(),
							cursor.getBalance(),
							cursor.getLimit(),
							cursor.getGoal(),
							cursor.isIncludedInBalance());
					account.setArchived(cursor.isArchived());
					account.setIncludedInExpenses(cursor.isIncludedInExpenses());
					data.accounts.add(account);
					// The order is kept beside the account, keyed by id, rather than on the object
					// itself.
					data.accountOrdersById.put(id, cursor.getOrder());
				} else {
					IQCategory category = IQCategories.create(
							id,
							cursor.getCurrencyId(),
							cursor.getCategoryType(),
							cursor.getIcon(),
							cursor.getColor(),
							cursor.getName());
					category.setArchived(cursor.isArchived());
					category.setIconUse(cursor.isCategoryIconUse());
					category.setIconAsk(cursor.isCategoryIconAsk());
					data.categories.add(category);
				}
			}
			while (cursor.moveToNext());
		}
		cursor.close();
	}

	private void loadOverviews(SQLiteDatabase db, long backupId, BackupData data) {
		OverviewCursor cursor = OverviewCursor.queryByBackup(db, backupId);
		if (cursor == null) {
			return;
		}

		if (cursor.moveToFirst()) {
			do {
				Long id = cursor.getId();
				// Both maps share the overview id as key, so a caller can pair each date with its
				// order.
				data.overviewDatesById.put(id, cursor.getBudgetDate());
				data.overviewOrdersById.put(id, cursor.getOrder());
			}
			while (cursor.moveToNext());
		}
		cursor.close();
	}

	private void loadTransactions(SQLiteDatabase db, long backupId, BackupData data) {
		TransactionCursor cursor = TransactionCursor.queryByBackup(db, backupId);
		if (cursor == null) {
			return;
		}

		if (cursor.moveToFirst()) {
			do {
				Long id = cursor.getId();
				IQTransaction transaction = new IQTransaction(
						id,
						cursor.getType(),
						cursor.getDate(),
						cursor.getAccountId(),
						cursor.getDestinationId());
				transaction.setAccountAmount(cursor.getAccountAmount(), null);
				transaction.setDestinationAmount(cursor.getDestinationAmount(), null);
				transaction.setCommissionFee(cursor.getCommissionFee());
				transaction.setParentAndCategory(cursor.getParentId(), cursor.getCategoryId());
				transaction.setComment(cursor.getComment());
				transaction.setTags(cursor.getTags(data.tagsById));
				// Keyed by transaction id; a duplicate id within one backup would replace the
				// earlier entry.
				data.transactionsById.put(id, transaction);
			}
			while (cursor.moveToNext());
		}
		cursor.close();
	}

	private void loadTags(SQLiteDatabase db, long backupId, BackupData data) {
		TagCursor cursor = TagCursor.queryByBackup(db, backupId);
		if (cursor == null) {
			return;
		}

		if (cursor.moveToFirst()) {
			do {
				Long id = cursor.getId();
				int color = cursor.getColor();
				String name = cursor.getName();
				Tag tag = new Tag(id, color);
				tag.setName(name);
				data.tags.add(tag);
				// Each tag goes into both the list and the id map; a duplicate id within a backup
				// would add two list entries but leave only the later one in the map.
				data.tagsById.put(id, tag);
				data.tagOrdersById.put(tag.getId(), cursor.getOrder());
			}
			while (cursor.moveToNext());
		}
		cursor.close();
	}

	private void loadPreferences(SQLiteDatabase db, long backupId, BackupData data) {
		// read through plain Cursor accessors, so any SQLiteCursor factory serves here
		Cursor cursor = db.queryWithFactory(new AccountCategoryCursor.AccountCategoryCursorFactory(), false,
				table_preferences, null, column_backup_id + " = ?", new String[]{Long.toString(backupId)},
				null, null, null, null);
		if (cursor == null) {
			return;
		}
		// Only the first row is used; with no row, overviewPrefs keeps whatever a fresh
		// PeriodSource.Preferences holds.
		if (cursor.moveToFirst()) {
			data.overviewPrefs.setBudgetStart(cursor.getLong(cursor.getColumnIndex(column_budget_start)));
			// The period is stored as an ordinal, so the constants of IQOverview.Period must keep
			// their order.
			data.overviewPrefs.setPeriod(IQOverview.Period.values()[cursor.getInt(cursor.getColumnIndex(column_budget_period))]);
			data.overviewPrefs.setWeekStartDay(cursor.getInt(cursor.getColumnIndex(column_week_start_day)));
		}
		cursor.close();
	}

	/**
	 * Turns an amount that AmountUtils reports as empty into NULL and any other amount into its
	 * toString text, which parseDate later hands to b.a.a.d.a on load.
	 */
	private static String toStringOrNull(b.a.a.b_2 amount) {
		return AmountUtils.isEmpty(amount) ? null : amount.toString();
	}

	/**
	 * Used on load for every text value column, account balances, limits and goals, transaction
	 * amounts and fees, and budget values alike; a NULL column yields null.
	 */
	private static b.a.a.b_2 parseDate(String data) {
		return data == null ? null : b.a.a.d.a(data);
	}

	/**
	 * Holds one loaded snapshot. Each loader fills only its own fields, and the id-keyed maps sit
	 * beside the lists so orders, dates and tag references can be looked up by the ids saved in
	 * the backup.
	 */
	static class BackupData {
		final ArrayList<IQCurrency> currencies = new ArrayList<>();

		final ArrayList<Tag> tags = new ArrayList<>();
		/**
		 * Filled by loadTags and read by loadTransactions to turn stored tag ids back into Tag
		 * objects.
		 */
		final LongSparseArray<Tag> tagsById = new LongSparseArray<>();
		final LongSparseArray<Integer> tagOrdersById = new LongSparseArray<>();

		final ArrayList<IQCategory> categories = new ArrayList<>();

		/**
		 * Typed as Destination but filled with IQAccount objects built by
		 * IQAccounts.createAccount.
		 */
		final ArrayList<Destination> accounts = new ArrayList<>();
		/**
		 * Holds each account's position in the ordered account list at save time, or -1.
		 */
		final LongSparseArray<Integer> accountOrdersById = new LongSparseArray<>();

		final LongSparseArray<Integer> overviewOrdersById = new LongSparseArray<>();
		final LongSparseArray<b.a.a.b_2> overviewDatesById = new LongSparseArray<>();

		final LongSparseArray<IQTransaction> transactionsById = new LongSparseArray<>();

		/**
		 * Starts as a fresh Preferences and is overwritten field by field only when a preferences
		 * row exists.
		 */
		final PeriodSource.Preferences overviewPrefs = new PeriodSource.Preferences();
	}

	/*
	 * Names of tables and columns in database
	 */

	static final String /* TABLES */
			table_backup = "ba",
			table_currency = "cu",
			table_tag = "ta",
			table_destination = "de",
			table_budget = "bu",
			table_transaction = "tr",
			table_preferences = "pa",
			/* COLUMNS */
			column_backup_id = "_b_i",
			column_backup_type = "_ty",
			column_id = "_id",
			column_date = "_da",
			column_name = "_na",
			column_iso = "_is",
			column_symbol = "_sy",
			column_fraction = "_fr",
			column_round = "_ro",
			column_type = "_ty",
			column_currency_id = "_c_i",
			column_icon = "_ic",
			column_color = "_co",
			column_archived = "_ar",
			column_account_id = "_a_i",
			column_account_balance = "_a_m_b",
			column_account_limit = "_a_m_l",
			column_account_goal = "_a_m_g",
			column_account_include_in_budget_balance = "_a_i_i_b",
			column_account_include_in_budget_expenses = "_a_i_i_e",
			column_account_order = "_a_o",
			column_order = "_or",
			column_category_id = "_c_id",
			column_category_icon_use = "_c_i_u",
			column_category_icon_ask = "_c_i_u_c",
			column_destination_id = "_d_i",
			column_parent_id = "_p_id",
			column_destination_amount = "_d_m",
			column_account_amount = "_a_m",
			column_commission_fee = "_c_f",
			column_comment = "_co",
			column_tags = "_ta",
			column_budget_date = "_mo",
			column_budget_period = "_b_p",
			column_week_start_day = "_d_o_w",
			column_budget_start = "_b_b";
}
