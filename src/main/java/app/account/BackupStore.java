/*
 * Keeps snapshots of the app's in-memory finance data in a SQLite database, and copies the raw
 * database file to and from timestamped files in external storage. Each snapshot is one row in the
 * backup table. Every data table tags its rows with that row's id, so writing, loading and
 * deleting a snapshot all filter on one backup id. writeBackup inserts the header row and then
 * runs each save step inside one outer transaction. loadBackup runs typed cursor subclasses over
 * the same tables, gathers the rows into a LoadedData and hands it to a callback, with each loader
 * reversing its save step column by column.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteTransactionListener;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import app.ui.AppUtils;
import app.ui.DateUtils;
import org.bravidor.moneyiq.R;
import app.account.Amount;

/**
 * The schema version 3 is fixed in the constructor: onCreate builds the current tables and
 * onUpgrade brings older files forward. The instance operations are synchronized on this helper,
 * so a write and a load through the same helper do not run at the same time.
 */
public class BackupStore extends SQLiteOpenHelper {
    /**
     * Describes one header row as listBackups returns it. The type field is copied from the query
     * argument rather than read from the row.
     */
    public static class BackupInfo {
        public Long id;
        public Long createdAt;
        public String name;

        public BackupType type;

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            BackupInfo that = (BackupInfo) obj;
            // Equality uses only id and createdAt, so two infos with different names or types but
            // the same row id and time compare equal.
            return CommonUtils.equalsLong(this.id, that.id) && CommonUtils.equalsLong(this.createdAt, that.createdAt);
        }
    }

    /**
     * Receives the result of loadBackup on the calling thread. That result is a filled LoadedData,
     * or null when the backup id was -1.
     */
    interface LoadCallback {
        void onLoaded(LoadedData loadedData);
    }

    /**
     * Stored by ordinal in the backup table's type column, so each constant's position is part of
     * the file format. MERGER is 0 and DAILY is 4; inserting or reordering constants would make
     * existing rows read as a different type.
     */
    public enum BackupType {
        MERGER,
        REGULAR,
        USER,
        OFFLINE,
        DAILY;

        @Override
        public String toString() {
            // Only USER and DAILY take display strings from resources; every other type renders as
            // an empty string.
            int res;
            switch (this) {
                case USER:
                    res = R.string.prefs_personal_backup_user;
                    break;
                case DAILY:
                    res = R.string.prefs_personal_backup_daily;
                    break;
                default:
                    return "";
            }
            return AppUtils.getStringOrNull(res);
        }
    }

    /**
     * Works on whole copies of a database file kept in a folder under the app's external files
     * directory. copyDatabaseToBackup names files by timestamp, so sorting by name sorts by age.
     */
    public abstract static class BackupFiles {
        // Deletes the files that sort first by name until at most limit files are left.
        public static void trimOldBackups(Context context, String dirName, int limit) {
            // Any exception, such as a null result from getExternalFilesDir, ends the method
            // quietly and keeps whatever deletions already happened.
            try {
                File extFiles = AppUtils.getContext().getExternalFilesDir(null);
                if (!extFiles.canWrite()) {
                    return;
                }
                File dir = new File(extFiles.getAbsolutePath() + "/" + dirName);
                File[] list = dir.listFiles();
                if (list == null) {
                    return;
                }
                // A TreeMap keyed by name keeps files in name order, so pollFirstEntry always
                // takes the name that sorts first; with timestamp names that is the oldest copy.
                // Example: five files with a limit of 3 delete the two earliest names. A limit of
                // 0 or less deletes every file. Subdirectories are neither counted nor deleted.
                TreeMap<String, File> map = new TreeMap<>();
                for (File file : list) {
                    if (file.isFile()) {
                        map.put(file.getName(), file);
                    }
                }
                while (map.size() > limit) {
                    // The result of delete is not checked, but the entry leaves the map either
                    // way, so the loop always ends.
                    map.pollFirstEntry().getValue().delete();
                }
            } catch (Exception ex) {
                // Ignore
            }
        }

        public static boolean copyDatabaseToBackup(Context context, String dbName, String dirName) {
            // Returns true whenever nothing throws, which includes the case where the external
            // directory is not writable and no copy is made. Returns false when something throws,
            // for example when the source database file cannot be opened.
            try {
                File extFiles = context.getExternalFilesDir(null);
                if (extFiles.canWrite()) {
                    // The name is the current time as yyyy-MM-dd_HH-mm-ss plus .bak, so names sort
                    // in time order. Two copies made within the same second share a name, and the
                    // later one overwrites the earlier.
                    String date = String.format("%s.bak",
                            new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", AppUtils.getCurrentLocale()).format(DateUtils.now()));
                    File oldDb = context.getDatabasePath(dbName);
                    File dir = new File(extFiles.getAbsolutePath() + "/" + dirName);
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                    File newDb = new File(dir, date);
                    FileChannel src = new FileInputStream(oldDb).getChannel();
                    FileChannel dst = new FileOutputStream(newDb).getChannel();
                    // transferFrom writes up to src.size() bytes from offset 0 of the new file, so
                    // the copy matches the database file's size at this moment.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        // Returns the name of the file that sorts first, or null if there is none.
        private static String findFirstBackup(File dir) {
            File[] list = dir.listFiles();
            if (list == null) {
                return null;
            }
            // Only regular files are considered, so a nested folder is never chosen. A missing or
            // unreadable folder makes listFiles return null, and the method returns null.
            TreeSet<String> set = new TreeSet<String>();
            for (File file : list) {
                if (file.isFile()) {
                    set.add(file.getName());
                }
            }
            return set.isEmpty() ? null : set.first();
        }

        public static boolean restoreFromBackup(Context context, String dbName, String dirName) {
            // Overwrites the live database file with the copy whose name sorts first, which for
            // timestamp names is the oldest copy kept. Returns false when the folder holds no
            // files or when something throws. Returns true after a copy, and also when the
            // external directory is not writable.
            try {
                File extFiles = AppUtils.getContext().getExternalFilesDir(null);
                if (extFiles.canWrite()) {
                    File dir = new File(extFiles.getAbsolutePath() + "/" + dirName);

                    String first = findFirstBackup(dir);
                    if (TextUtils.isEmpty(first)) {
                        return false;
                    }

                    File oldDb = context.getDatabasePath(dbName);
                    File newDb = new File(dir, first);
                    // The direction is the reverse of copyDatabaseToBackup: the backup file is the
                    // source and the database path is the destination. FileOutputStream truncates
                    // the database file before the bytes arrive.
                    FileChannel src = new FileInputStream(newDb).getChannel();
                    FileChannel dst = new FileOutputStream(oldDb).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
    }

    /**
     * A typed view over the currency rows of one backup. Each getter looks up its column by name
     * on every call, and queryCurrencies selects all columns so that each getter finds its column.
     */
    private static class CurrencyCursor extends SQLiteCursor {
        CurrencyCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
            super(driver, editTable, query);
        }

        static CurrencyCursor queryCurrencies(SQLiteDatabase db, long backupId) {
            String cmd = CURRENCY_TABLE_NAME;
            String cond = CURRENCY_KEY_BACKUP_ID + " = ?";
            // The factory makes the query build a CurrencyCursor, which is what lets this cast
            // succeed. Filtering on the backup id column limits the rows to one snapshot.
            return (CurrencyCursor) db.queryWithFactory(new CurrencyCursorFactory(), false, cmd, null, cond,
                    new String[]{Long.toString(backupId)}, null, null, null, null
            );
        }

        Long getId() {
            return this.getLong(this.getColumnIndex(CURRENCY_KEY_ID));
        }

        String getName() {
            // Reads the column that saveCurrencies fills from getIso.
            return this.getString(this.getColumnIndex(CURRENCY_KEY_IDS));
        }

        String getSymbol() {
            return this.getString(this.getColumnIndex(CURRENCY_KEY_SYMBOL));
        }

        Currency2.BasicRounding getFrom() {
            // Stored as the ordinal of getRounding. An ordinal past the end of the enum throws
            // ArrayIndexOutOfBoundsException, so the BasicRounding constants must keep their
            // order.
            return Currency2.BasicRounding.values()[this.getInt(this.getColumnIndex(CURRENCY_KEY_FROM))];
        }

        Currency2.ShortenMode getRole() {
            // Stored as the ordinal of getShortenMode, and it follows the same ordering rule as
            // getFrom.
            return Currency2.ShortenMode.values()[this.getInt(this.getColumnIndex(CURRENCY_KEY_ROLE))];
        }

        private static class CurrencyCursorFactory implements SQLiteDatabase.CursorFactory {
            @Override
            public Cursor newCursor(
                    SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query
            ) {
                return new CurrencyCursor(masterQuery, editTable, query);
            }
        }
    }

    /**
     * A typed view over one backup's tag rows, which loadTags reads.
     */
    private static class TagCursor extends SQLiteCursor {
        TagCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
            super(driver, editTable, query);
        }

        static TagCursor queryTags(SQLiteDatabase db, long backupId) {
            String cmd = TAG_TABLE_NAME;
            String cond = TAG_KEY_BACKUP_ID + " = ?";
            return (TagCursor) db.queryWithFactory(new TagCursorFactory(), false, cmd, null, cond,
                    new String[]{Long.toString(backupId)}, null, null, null, null
            );
        }

        public int getCode() {
            // Holds what saveTags wrote from tag.getLevel(). loadTags passes it back as the second
            // IdLevel constructor argument.
            return this.getInt(this.getColumnIndex(TAG_KEY_CODE));
        }

        public Long getId() {
            return this.getLong(this.getColumnIndex(TAG_KEY_ID));
        }

        public String getTagName() {
            return this.getString(this.getColumnIndex(TAG_KEY_NAME));
        }

        public int getOrder() {
            // The position that TagRegistry.indexOfTag gave at save time. loadTags keeps it in
            // tagOrder, keyed by tag id.
            return this.getInt(this.getColumnIndex(TAG_KEY_ORDER));
        }

        private static class TagCursorFactory implements SQLiteDatabase.CursorFactory {
            @Override
            public Cursor newCursor(
                    SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query
            ) {
                return new TagCursor(masterQuery, editTable, query);
            }
        }
    }

    /**
     * One table holds both the categories and the accounts of a backup. The getters cover the
     * union of their columns; a row fills only the columns its kind writes and leaves the rest
     * NULL.
     */
    private static class EntryCursor extends SQLiteCursor {
        EntryCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
            super(driver, editTable, query);
        }

        static EntryCursor queryEntries(SQLiteDatabase db, long backupId) {
            String cond = ENTRY_KEY_BACKUP_ID + " = ?";
            return (EntryCursor) db.queryWithFactory(
                    new EntryCursorFactory(), false, ENTRY_TABLE_NAME, null, cond,
                    new String[]{Long.toString(backupId)}, null, null, null, null
            );
        }

        Long getEntryId() {
            return this.getLong(this.getColumnIndex(ENTRY_KEY_ID));
        }

        int getIcon() {
            return this.getInt(this.getColumnIndex(ENTRY_KEY_ICON));
        }

        String getEntryName() {
            return this.getString(this.getColumnIndex(ENTRY_KEY_NAME));
        }

        String getDescription() {
            return this.getString(this.getColumnIndex(ENTRY_KEY_DESCRIPTION));
        }

        Long getCurrencyId() {
            return this.getLong(this.getColumnIndex(ENTRY_KEY_CURRENCY_ID));
        }

        int getColor() {
            return this.getInt(this.getColumnIndex(ENTRY_KEY_COLOR));
        }

        int getEntryOrder() {
            return this.getInt(this.getColumnIndex(ENTRY_KEY_ORDER));
        }

        Amount getMemoLabel() {
            // Amounts are stored as text. getMemoLabel reads what saveEntries wrote from getLimit,
            // getMemoGroup reads getTarget and getMemoBase reads getInitialBalance. A NULL column,
            // which saveEntries writes for zero amounts, comes back as null.
            return parseValue(this.getString(this.getColumnIndex(ENTRY_KEY_MEMO_LABEL)));
        }

        Amount getMemoGroup() {
            return parseValue(this.getString(this.getColumnIndex(ENTRY_KEY_MEMO_GROUP)));
        }

        Amount getMemoBase() {
            return parseValue(this.getString(this.getColumnIndex(ENTRY_KEY_MEMO_BASE)));
        }

        Account.AccountType getEntryType() {
            // getEntryType and getEntryKind read the same kind column. Account rows hold
            // AccountType ordinals and category rows hold CategoryType ordinals, so the caller
            // must pick the getter that matches the row, as loadEntries does through hasAccount.
            return Account.AccountType.values()[this.getInt(this.getColumnIndex(ENTRY_KEY_KIND))];
        }

        Category.CategoryType getEntryKind() {
            return Category.CategoryType.values()[this.getInt(this.getColumnIndex(ENTRY_KEY_KIND))];
        }

        boolean isArchived() {
            // ContentValues stores Java booleans as 1 or 0, so a flag reads true only for 1. A
            // NULL column reads as 0 and therefore as false.
            return this.getInt(this.getColumnIndex(ENTRY_KEY_ARCHIVED)) == 1;
        }

        boolean isAccount() {
            // Returns the include flag that saveEntries writes from isIncluded. loadEntries passes
            // it as the last createAccount argument.
            return this.getInt(this.getColumnIndex(ENTRY_KEY_INCLUDE)) == 1;
        }

        boolean isCreatedAsUnknown() {
            // Reads the column saved from cat.isCreatedAsUnknown(). isCustom, just below, reads
            // the column saved from cat.isUnknown().
            return getInt(this.getColumnIndex(ENTRY_KEY_IS_CREATED_AS_CUSTOM)) == 1;
        }

        boolean isCustom() {
            return getInt(this.getColumnIndex(ENTRY_KEY_IS_CUTOM)) == 1;
        }

        boolean isEditable() {
            // getColumnIndex gives -1 for a column that the result lacks, and in that case the
            // method returns false instead of reading index -1. For account rows, the value is
            // what saveEntries wrote from isDebtActive.
            int index = this.getColumnIndex(ENTRY_KEY_EDITABLE);
            if (index == -1) {
                return false;
            }
            int v = getInt(index);
            return v == 1;
        }

        Long getParentId() {
            // getLong on a NULL column yields 0 on Android, so the isNull check is what lets an
            // absent parent come back as null. Account rows never write this column, and rows from
            // version 1 files received it with DEFAULT NULL.
            return isNull(this.getColumnIndex(ENTRY_KEY_PARENT)) ? null : this.getLong(
                    this.getColumnIndex(ENTRY_KEY_PARENT));
        }

        // Only account rows store the include flag.
        public boolean hasAccount() {
            // loadEntries branches on this: a non-NULL include column builds an Account, and a
            // NULL one builds a Category.
            return !isNull(this.getColumnIndex(ENTRY_KEY_INCLUDE));
        }

        private static class EntryCursorFactory implements SQLiteDatabase.CursorFactory {
            @Override
            public Cursor newCursor(
                    SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query
            ) {
                return new EntryCursor(masterQuery, editTable, query);
            }
        }
    }

    /**
     * A typed view over one backup's transaction rows. It also holds the tag-list text format that
     * saveTransactions and loadTransactions share.
     */
    private static class TransactionCursor extends SQLiteCursor {
        TransactionCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
            super(driver, editTable, query);
        }

        // Tag ids are stored as a "|"-separated list.
        static HashSet<IdLevel> parseTagIds(HashMap<Long, IdLevel> tagsById, String str) {
            // A NULL column gives null, not an empty set, so a transaction saved without tags
            // reads back with null tags.
            if (str == null) {
                return null;
            }

            // split takes a regular expression in which a bare | means alternation, so the bar is
            // escaped. Example: "3|8|15" with tags 3 and 15 loaded yields a set of those two
            // IdLevel objects, and id 8 is dropped because tagsById has no entry for it. A piece
            // that is not a number throws NumberFormatException.
            String[] arr = str.split("\\|");
            HashSet<IdLevel> tags = new HashSet<IdLevel>();
            for (String s : arr) {
                IdLevel tag = tagsById.get(Long.parseLong(s));
                if (tag != null) {
                    tags.add(tag);
                }
            }

            return tags;
        }

        static String joinTagIds(HashSet<IdLevel> tagIds) {
            // Both a null set and an empty set are stored as NULL, and parseTagIds returns null
            // for either. Ids come out in HashSet iteration order, so ids 3 and 8 give "3|8" or
            // "8|3"; the order carries no meaning.
            if (tagIds == null || tagIds.isEmpty()) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            for (IdLevel tagId : tagIds) {
                if (sb.length() != 0) {
                    sb.append("|");
                }
                sb.append(tagId.getId());
            }
            return sb.toString();
        }

        static TransactionCursor queryTransactions(SQLiteDatabase db, long backupId) {
            String cond = TRANSACTION_KEY_BACKUP_ID + " = ?";
            return (TransactionCursor) db.queryWithFactory(
                    new TransactionCursorFactory(), false, TRANSACTION_TABLE_NAME, null,
                    cond, new String[]{Long.toString(backupId)}, null, null, null, null
            );
        }

        Amount getAccountMemo() {
            // Reads the source amount column written from getAccountAmount. getDestMemo reads the
            // column written from getDestAmount, and getCategoryMemo reads the one written from
            // getRate.
            return parseValue(this.getString(this.getColumnIndex(TRANSACTION_KEY_MEMO_SRC)));
        }

        Amount getDestMemo() {
            return parseValue(this.getString(this.getColumnIndex(TRANSACTION_KEY_MEMO_DST)));
        }

        Amount getCategoryMemo() {
            // This getter checks isNull before parsing, while the other amount getters rely on
            // parseValue returning null for a NULL string. Both paths give null.
            return this.isNull(this.getColumnIndex(TRANSACTION_KEY_MEMO_CATEGORY)) ? null : parseValue(this.getString(this.getColumnIndex(TRANSACTION_KEY_MEMO_CATEGORY)));
        }

        Long getCategoryId() {
            // getLong returns 0 for NULL, so a null category id reads back as 0 here. getNextId,
            // getOriginId and getPrevId check isNull and return null instead.
            return this.getLong(this.getColumnIndex(TRANSACTION_KEY_CATEGORY_ID));
        }

        Long getDestinationId() {
            return this.getLong(this.getColumnIndex(TRANSACTION_KEY_DST_ID));
        }

        Long getNextId() {
            return this.isNull(this.getColumnIndex(TRANSACTION_KEY_NEXT_ID)) ? null : this.getLong(this.getColumnIndex(TRANSACTION_KEY_NEXT_ID));
        }

        Long getCreateId() {
            // Reads the column that saveTransactions fills from getAccountId; loadTransactions
            // passes it to setAccountId. getPlanId reads the update id column, which was written
            // from getPlanId.
            return this.getLong(this.getColumnIndex(TRANSACTION_KEY_CREATION_ID));
        }

        Long getPlanId() {
            return this.getLong(this.getColumnIndex(TRANSACTION_KEY_UPDATE_ID));
        }

        Long getOriginId() {
            return this.isNull(this.getColumnIndex(TRANSACTION_KEY_ORIGIN)) ? null : this.getLong(this.getColumnIndex(TRANSACTION_KEY_ORIGIN));
        }

        Long getPrevId() {
            return this.isNull(this.getColumnIndex(TRANSACTION_KEY_PREV_ID)) ? null : this.getLong(this.getColumnIndex(TRANSACTION_KEY_PREV_ID));
        }

        HashSet<IdLevel> getTagIds(HashMap<Long, IdLevel> tagsById) {
            // tagsById must already be filled when this runs, which is why loadBackup loads tags
            // before transactions.
            return parseTagIds(tagsById, this.getString(this.getColumnIndex(TRANSACTION_KEY_TAGS)));
        }

        boolean isScheduled() {
            return this.getInt(this.getColumnIndex(TRANSACTION_KEY_SCHEDULED)) == 1;
        }

        int getRecurrence() {
            return this.getInt(this.getColumnIndex(TRANSACTION_KEY_RECURRENCE));
        }

        Transaction.Reminder getRemindType() {
            // Reminder and TransactionType are stored as ordinals, so their constants must keep
            // their order for saved backups to read back correctly.
            return Transaction.Reminder.values()[this.getInt(this.getColumnIndex(TRANSACTION_KEY_REMIND_DAYS))];
        }

        Transaction.TransactionType getType() {
            return Transaction.TransactionType.values()[this.getInt(this.getColumnIndex(TRANSACTION_KEY_TYPE))];
        }

        Long getTransactionId() {
            return this.getLong(this.getColumnIndex(TRANSACTION_KEY_ID));
        }

        long getDate() {
            // Returns a primitive, so a NULL date would read as 0.
            return this.getLong(this.getColumnIndex(TRANSACTION_KEY_DATE));
        }

        String getComment() {
            return this.getString(this.getColumnIndex(TRANSACTION_KEY_COMMENT));
        }

        private static class TransactionCursorFactory implements SQLiteDatabase.CursorFactory {
            @Override
            public Cursor newCursor(
                    SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query
            ) {
                return new TransactionCursor(masterQuery, editTable, query);
            }
        }
    }

    /**
     * A typed view over one backup's order rows. Each row maps an id to the integer value that
     * BudgetCore.fillOrder supplied at save time.
     */
    private static class OrderCursor extends SQLiteCursor {
        OrderCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
            super(driver, editTable, query);
        }

        static OrderCursor queryOrders(SQLiteDatabase db, long backupId) {
            String cond = ORDER_KEY_BACKUP_ID + " = ?";
            return (OrderCursor) db.queryWithFactory(
                    new OrderCursorFactory(), false, ORDER_TABLE_NAME, null, cond,
                    new String[]{Long.toString(backupId)}, null, null, null, null
            );
        }

        int getOrderValue() {
            return this.getInt(this.getColumnIndex(ORDER_KEY_VALUE));
        }

        Amount getOrderMemo() {
            // A NULL memo column yields null through parseValue.
            return parseValue(this.getString(this.getColumnIndex(ORDER_KEY_MEMO)));
        }

        Long getOrderId() {
            return this.getLong(this.getColumnIndex(ORDER_KEY_ID));
        }

        private static class OrderCursorFactory implements SQLiteDatabase.CursorFactory {
            @Override
            public Cursor newCursor(
                    SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query
            ) {
                return new OrderCursor(masterQuery, editTable, query);
            }
        }
    }

    private static class BalanceCursor extends SQLiteCursor {
        BalanceCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
            super(driver, editTable, query);
        }

        static BalanceCursor queryBalances(SQLiteDatabase db, long backupId) {
            String cond = BALANCE_KEY_BACKUP_ID + " = ?";
            // Rows come back ordered by budget id, so the rows of one budget are adjacent.
            // loadBalances groups them through a map and does not depend on that order.
            return (BalanceCursor) db.queryWithFactory(
                    new BalanceCursorFactory(), false, BALANCE_TABLE_NAME, null,
                    cond, new String[]{Long.toString(backupId)}, null, null, BALANCE_KEY_BUDGET, null
            );
        }

        int getBudgetId() {
            // Read as an int because saveBalances writes the int key of a SparseArray.
            return this.getInt(this.getColumnIndex(BALANCE_KEY_BUDGET));
        }

        Amount getBalanceMemo() {
            return parseValue(this.getString(this.getColumnIndex(BALANCE_KEY_MEMO)));
        }

        Long getBalanceId() {
            return this.getLong(this.getColumnIndex(BALANCE_KEY_ID));
        }

        private static class BalanceCursorFactory implements SQLiteDatabase.CursorFactory {
            @Override
            public Cursor newCursor(
                    SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query
            ) {
                return new BalanceCursor(masterQuery, editTable, query);
            }
        }
    }

    /**
     * Each constant names a column only within the table its prefix refers to. The same text
     * recurs across tables; every data table, for instance, has a backup id column under its own
     * *_BACKUP_ID constant.
     */
    private static final String CURRENCY_TABLE_NAME = "cu";
    private static final String CURRENCY_KEY_BACKUP_ID = "_b_i";
    private static final String CURRENCY_KEY_IDS = "_is";
    private static final String CURRENCY_KEY_SYMBOL = "_sy";
    private static final String CURRENCY_KEY_FROM = "_fr";
    private static final String CURRENCY_KEY_ROLE = "_ro";
    private static final String CURRENCY_KEY_ID = "_id";
    private static final String TAG_TABLE_NAME = "ta";
    private static final String TAG_KEY_BACKUP_ID = "_b_i";
    private static final String TAG_KEY_NAME = "_na";
    private static final String TAG_KEY_CODE = "_co";
    private static final String TAG_KEY_ID = "_id";
    private static final String TAG_KEY_ORDER = "_or";
    private static final String ENTRY_TABLE_NAME = "de";
    private static final String ENTRY_KEY_ID = "_id";
    private static final String ENTRY_KEY_ORDER = "_a_o";
    private static final String ENTRY_KEY_ICON = "_ic";
    private static final String ENTRY_KEY_COLOR = "_co";
    private static final String ENTRY_KEY_NAME = "_na";
    private static final String ENTRY_KEY_CURRENCY_ID = "_c_i";
    private static final String ENTRY_KEY_MEMO_LABEL = "_a_m_l";
    private static final String ENTRY_KEY_MEMO_GROUP = "_a_m_g";
    private static final String ENTRY_KEY_MEMO_BASE = "_a_m_b";
    private static final String ENTRY_KEY_KIND = "_ty";
    private static final String ENTRY_KEY_ARCHIVED = "_ar";
    private static final String ENTRY_KEY_INCLUDE = "_a_i_i_b";
    private static final String ENTRY_KEY_EDITABLE = "_a_i_i_e";
    private static final String ENTRY_KEY_IS_CREATED_AS_CUSTOM = "_c_i_u_c";
    private static final String ENTRY_KEY_BACKUP_ID = "_b_i";
    private static final String ENTRY_KEY_IS_CUTOM = "_c_i_u";
    private static final String ENTRY_KEY_DESCRIPTION = "_de";
    /**
     * onUpgrade adds this column for files created at version 1, so their older rows hold NULL
     * here.
     */
    private static final String ENTRY_KEY_PARENT = "_pi";
    private static final String ORDER_TABLE_NAME = "bu";
    private static final String ORDER_KEY_ID = "_id";
    private static final String ORDER_KEY_BACKUP_ID = "_b_i";
    private static final String ORDER_KEY_VALUE = "_or";
    private static final String ORDER_KEY_MEMO = "_mo";
    /**
     * This table exists only from version 3 onward; onUpgrade creates it for files at version 2 or
     * lower.
     */
    private static final String BALANCE_TABLE_NAME = "bs";
    private static final String BALANCE_KEY_BACKUP_ID = "_b_i";
    private static final String BALANCE_KEY_BUDGET = "_bid";
    private static final String BALANCE_KEY_ID = "_id";
    private static final String BALANCE_KEY_MEMO = "_mo";
    private static final String TRANSACTION_TABLE_NAME = "tr";
    private static final String TRANSACTION_KEY_ID = "_id";
    private static final String TRANSACTION_KEY_TYPE = "_ty";
    private static final String TRANSACTION_KEY_DATE = "_da";
    private static final String TRANSACTION_KEY_UPDATE_ID = "_u_i";
    private static final String TRANSACTION_KEY_DST_ID = "_d_i";
    private static final String TRANSACTION_KEY_CATEGORY_ID = "_a_i";
    private static final String TRANSACTION_KEY_MEMO_DST = "_d_m";
    private static final String TRANSACTION_KEY_SCHEDULED = "_sch";
    private static final String TRANSACTION_KEY_RECURRENCE = "_rec";
    private static final String TRANSACTION_KEY_ORIGIN = "_id_b";
    private static final String TRANSACTION_KEY_REMIND_DAYS = "_rem";
    private static final String TRANSACTION_KEY_MEMO_SRC = "_a_m";
    private static final String TRANSACTION_KEY_MEMO_CATEGORY = "_c_f";
    private static final String TRANSACTION_KEY_CREATION_ID = "_cr_i";
    private static final String TRANSACTION_KEY_PREV_ID = "_p_id";
    private static final String TRANSACTION_KEY_NEXT_ID = "_c_id";
    private static final String TRANSACTION_KEY_BACKUP_ID = "_b_i";
    private static final String TRANSACTION_KEY_COMMENT = "_co";
    private static final String TRANSACTION_KEY_TAGS = "_ta";
    /**
     * savePeriods writes one row to this table per backup, and deleteBackup removes it.
     */
    private static final String PERIOD_TABLE_NAME = "pa";
    private static final String PERIOD_KEY_BACKUP_ID = "_b_i";
    private static final String PERIOD_KEY_DAY_OF_WEEK = "_d_o_w";
    private static final String PERIOD_KEY_BUDGETS = "_b_b";
    private static final String PERIOD_KEY_PERIOD = "_b_p";
    BackupStore(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        // Version 3 is the schema version. A new file runs onCreate, and a file with a lower
        // stored version runs onUpgrade.
        super(context, name, factory, 3);
    }

    /**
     * Amounts are stored as their toString text, so Amount.parse must accept exactly that
     * format.
     */
    private static Amount parseValue(String str) {
        // A NULL column maps to null. Together with toStringOrNull, this means a zero amount saved
        // by this class reads back as null rather than as zero.
        return str == null ? null : Amount.parse(str);
    }

    private static String toStringOrNull(Amount amount) {
        // An amount that CommonUtils.isZero judges to be zero is stored as NULL. Every other
        // amount is stored as its toString text, for parseValue to read back.
        return CommonUtils.isZero(amount) ? null : amount.toString();
    }

    // Recreates the database if it cannot be opened.
    private SQLiteDatabase openWritable() {
        SQLiteDatabase db;
        try {
            db = getWritableDatabase();
        } catch (Exception ex) {
            // Deletes the database named "data" through the app context and opens once more. If
            // this second open also throws, the exception reaches the caller.
            deleteDatabase("data");
            db = getWritableDatabase();
        }
        return db;
    }

    /**
     * Returns the largest id among backups of the given type, or -1 when none exist. The ids come
     * from AUTOINCREMENT and only grow, so the largest belongs to the most recent insert.
     * loadBackup treats -1 as having no backup.
     */
    private long findLatestId(SQLiteDatabase db, BackupType type) {
        String cmd = BACKUP_TABLE_NAME;
        String[] cols = {BACKUP_KEY_ID};
        long id = -1;
        String cond = BACKUP_KEY_TYPE + " = ?";
        // The type is matched as ordinal text, the same value that insertBackup stored.
        String[] values = {Integer.toString(type.ordinal())};
        String order = BACKUP_KEY_ID + " DESC";

        Cursor cursor = db.query(cmd, cols, cond, values, null, null, order);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }

            cursor.close();
        }

        return id;
    }

    /**
     * Rebuilds the budget map as a SparseArray keyed by budget id, with HashMaps from entry id to
     * Amount as its values. Example: rows (budget 2, id 10), (budget 2, id 11) and (budget 5, id
     * 10) give keys 2 and 5, with two entries under 2 and one under 5. saveBalances keyed its
     * inner maps by Account2, but the loaded maps are keyed by Long id.
     */
    private void loadBalances(SQLiteDatabase db, long backupId, LoadedData loaded) {
        BalanceCursor cursor = BalanceCursor.queryBalances(db, backupId);
        if (cursor == null) {
            return;
        }

        // moveToFirst is false when there are no rows, so an empty backup leaves the map
        // untouched; the cursor is still closed below.
        if (cursor.moveToFirst()) {
            do {
                int budget = cursor.getBudgetId();
                // The SparseArray and HashMap are raw types, so their keys and values are not
                // checked at compile time.
                HashMap map = (HashMap) loaded.balances.get(budget);
                if (map == null) {
                    map = new HashMap<>();
                    loaded.balances.put(budget, map);
                }
                map.put(cursor.getBalanceId(), cursor.getBalanceMemo());
            }
            while (cursor.moveToNext());
        }

        cursor.close();
    }

    /**
     * Each row becomes a Currency2 built from the id, the text saved from getIso, the symbol, the
     * rounding and the shorten mode, appended in cursor order.
     */
    private void loadCurrencies(SQLiteDatabase db, long backupId, LoadedData loaded) {
        CurrencyCursor cursor = CurrencyCursor.queryCurrencies(db, backupId);
        if (cursor == null) {
            return;
        }

        if (cursor.moveToFirst()) {
            do {
                Currency2 currency = new Currency2(
                        cursor.getId(), cursor.getName(), cursor.getSymbol(), cursor.getFrom(), cursor.getRole()
                );

                loaded.currencies.add(currency);
            }
            while (cursor.moveToNext());
        }

        cursor.close();
    }

    private void loadEntries(SQLiteDatabase db, long backupId, LoadedData loaded) {
        // The shared entry table is split back into accounts and categories, using hasAccount on
        // each row.
        EntryCursor cursor = EntryCursor.queryEntries(db, backupId);
        if (cursor == null) {
            return;
        }

        if (cursor.moveToFirst()) {
            do {
                Long id = cursor.getEntryId();
                if (cursor.hasAccount()) {
                    // createAccount receives the initial balance, limit and target text columns
                    // through getMemoBase, getMemoLabel and getMemoGroup, and then the include
                    // flag from isAccount.
                    Account acc = AccountManager.createAccount(
                            id, cursor.getEntryType(), cursor.getCurrencyId(), cursor.getIcon(),
                            cursor.getColor(), cursor.getEntryName(), cursor.getMemoBase(), cursor.getMemoLabel(),
                            cursor.getMemoGroup(), cursor.isAccount()
                    );

                    acc.setArchived(cursor.isArchived());
                    acc.setDebtActive(cursor.isEditable());
                    // The description column, which saveEntries fills from acc.getName(), is
                    // restored through setName. The title column goes into createAccount as the
                    // entry name.
                    acc.setName(cursor.getDescription());
                    loaded.customCategories.add(acc);
                    // categoryById is keyed by account id. It holds the position the account had
                    // in AccountManager.getSortedAccounts() at save time, or -1 when the account
                    // was not found there.
                    loaded.categoryById.put(id, cursor.getEntryOrder());
                } else {
                    // Category rows carry a parent id, which is null when there is none, and their
                    // kind column is read as a CategoryType.
                    Category cat = CategoryRegistry.newCategory(
                            id, cursor.getParentId(), cursor.getCurrencyId(), cursor.getEntryKind(), cursor.getIcon(),
                            cursor.getColor(), cursor.getEntryName()
                    );

                    cat.setArchived(cursor.isArchived());
                    // setUnknown takes the column saved from isUnknown, and setCreatedAsUnknown
                    // takes the one saved from isCreatedAsUnknown.
                    cat.setUnknown(cursor.isCustom());
                    cat.setCreatedAsUnknown(cursor.isCreatedAsUnknown());
                    loaded.categories.add(cat);
                }
            }
            while (cursor.moveToNext());
        }

        cursor.close();
    }

    /**
     * Fills orders and orderNames with the same id keys. A later row with an id already seen
     * replaces the earlier values in both maps.
     */
    private void loadOrders(SQLiteDatabase db, long backupId, LoadedData loaded) {
        OrderCursor cursor = OrderCursor.queryOrders(db, backupId);
        if (cursor == null) {
            return;
        }

        if (cursor.moveToFirst()) {
            do {
                Long id = cursor.getOrderId();
                loaded.orders.put(id, cursor.getOrderValue());
                loaded.orderNames.put(id, cursor.getOrderMemo());
            }
            while (cursor.moveToNext());
        }

        cursor.close();
    }

    /**
     * Each tag goes to three places: the list tags in row order, tagsById for resolving
     * transaction tag lists, and tagOrder for its saved position. When an id repeats, the maps
     * keep the last tag while the list keeps both.
     */
    private void loadTags(SQLiteDatabase db, long backupId, LoadedData loaded) {
        TagCursor cursor = TagCursor.queryTags(db, backupId);
        if (cursor == null) {
            return;
        }

        if (cursor.moveToFirst()) {
            do {
                Long id = cursor.getId();
                int code = cursor.getCode();
                String str = cursor.getTagName();
                IdLevel tag = new IdLevel(id, code);
                tag.setName(str);
                loaded.tags.add(tag);
                loaded.tagsById.put(id, tag);
                loaded.tagOrder.put(tag.getId(), cursor.getOrder());
            }
            while (cursor.moveToNext());
        }

        cursor.close();
    }

    /**
     * Rebuilds each Transaction from its row. The constructor takes the id, type, date, category
     * id and destination id, and the setters restore the other columns. Results are keyed by
     * transaction id, so a repeated id keeps only the last row.
     */
    private void loadTransactions(SQLiteDatabase db, long backupId, LoadedData loaded) {
        TransactionCursor cursor = TransactionCursor.queryTransactions(db, backupId);
        if (cursor == null) {
            return;
        }

        if (cursor.moveToFirst()) {
            do {
                Long id = cursor.getTransactionId();
                Transaction tr = new Transaction(
                        id, cursor.getType(), cursor.getDate(), cursor.getCategoryId(), cursor.getDestinationId()
                );

                tr.setAccountId(cursor.getCreateId());
                tr.setPlanId(cursor.getPlanId());
                tr.setOriginId(cursor.getOriginId());
                tr.setTemplate(cursor.isScheduled());
                tr.setRecurrenceOrdinal(cursor.getRecurrence());
                tr.setReminder(cursor.getRemindType());
                tr.setAccountAmount(cursor.getAccountMemo(), null);
                tr.setDestAmount(cursor.getDestMemo(), null);
                // setRate receives the category amount column, which holds what saveTransactions
                // wrote from getRate.
                tr.setRate(cursor.getCategoryMemo());
                // The previous and next ids are set together, and either can be null when its
                // column is NULL.
                tr.setLinks(cursor.getPrevId(), cursor.getNextId());
                tr.setMemo(cursor.getComment());
                // Tag ids that are not in this backup's tag table are dropped, and a NULL tags
                // column sets null tags.
                tr.setTags(cursor.getTagIds(loaded.tagsById));
                loaded.transactions.put(id, tr);
            }
            while (cursor.moveToNext());
        }

        cursor.close();
    }

    /**
     * Static and synchronized on the class, whereas the instance methods synchronize on the helper
     * object. It deletes by name through the context from AppUtils.getContext().
     */
    static synchronized void deleteDatabase(String dbName) {
        AppUtils.getContext().deleteDatabase(dbName);
    }

    /**
     * Removes the header row and every row tagged with this backup id from all seven data tables.
     * All of this runs in one transaction, so a failure part way through leaves nothing deleted.
     * The one-element arg array is reused for every table and always holds the same id.
     */
    private void deleteBackup(SQLiteDatabase db, long backupId) {
        db.beginTransaction();

        try {
            String key = BACKUP_KEY_ID + "=?";
            String cond = Long.toString(backupId);
            String[] arg = {cond};
            db.delete(BACKUP_TABLE_NAME, key, arg);

            key = PERIOD_KEY_BACKUP_ID + "=?";
            arg[0] = Long.toString(backupId);
            db.delete(PERIOD_TABLE_NAME, key, arg);

            key = TAG_KEY_BACKUP_ID + "=?";
            arg[0] = Long.toString(backupId);
            db.delete(TAG_TABLE_NAME, key, arg);

            key = ENTRY_KEY_BACKUP_ID + "=?";
            arg[0] = Long.toString(backupId);
            db.delete(ENTRY_TABLE_NAME, key, arg);

            key = ORDER_KEY_BACKUP_ID + "=?";
            arg[0] = Long.toString(backupId);
            db.delete(ORDER_TABLE_NAME, key, arg);

            key = BALANCE_KEY_BACKUP_ID + "=?";
            arg[0] = Long.toString(backupId);
            db.delete(BALANCE_TABLE_NAME, key, arg);

            key = CURRENCY_KEY_BACKUP_ID + "=?";
            arg[0] = Long.toString(backupId);
            db.delete(CURRENCY_TABLE_NAME, key, arg);

            key = TRANSACTION_KEY_BACKUP_ID + "=?";
            arg[0] = Long.toString(backupId);
            db.delete(TRANSACTION_TABLE_NAME, key, arg);

            // Reached only when every delete ran without throwing; otherwise endTransaction rolls
            // all of the deletes back.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // Nothing
        } finally {
            db.endTransaction();
        }
    }

    // Keeps only the newest backups of the given type.
    private void pruneBackups(SQLiteDatabase db, BackupType type, int limit) {
        String[] cols = {BACKUP_KEY_ID};
        String cond = BACKUP_KEY_TYPE + " = ?";
        String[] values = {Integer.toString(type.ordinal())};

        // The TreeSet sorts ids in ascending order whatever the query order, so pollFirst removes
        // the smallest and oldest ids first. Example: ids 4, 7, 9 and 12 with a limit of 2 delete
        // 4 and then 7. Each deletion runs as its own transaction.
        TreeSet<Long> set = new TreeSet<Long>();
        Cursor cursor = db.query(BACKUP_TABLE_NAME, cols, cond, values, null, null, BACKUP_KEY_ID + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    set.add(cursor.getLong(0));
                }
                while (cursor.moveToNext());
            }

            cursor.close();
        }

        // A limit of 0 or less deletes every backup of the type.
        while (set.size() > limit) {
            Long min = set.pollFirst();
            deleteBackup(db, min);
        }
    }

    /**
     * Writes the header row with the current time from DateUtils.now(), the type's ordinal and the
     * name, which may be null. Returns the new row id, or -1 if the insert threw. Inside
     * writeBackup this is a nested transaction, so a failed insert also makes the outer
     * transaction roll back.
     */
    private long insertBackup(SQLiteDatabase db, BackupType type, String name) {
        long id = -1;
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put(BACKUP_KEY_DATE, DateUtils.now());
            values.put(BACKUP_KEY_TYPE, type.ordinal());
            values.put(BACKUP_KEY_NAME, name);
            // insertOrThrow raises an exception instead of returning -1, so the catch is the only
            // path that leaves id at -1.
            id = db.insertOrThrow(BACKUP_TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Nothing
        } finally {
            db.endTransaction();
        }

        return id;
    }

    /**
     * Writes one row per budget and entry, with _bid set to the SparseArray key of the budget.
     */
    private void saveBalances(SQLiteDatabase db, long backupId) {
        db.beginTransaction();

        try {
            android.util.SparseArray lst = new android.util.SparseArray();
            // BudgetCore.fillAmounts fills the SparseArray. Each value is cast to a map from
            // Account2 to Amount; a value of another type throws ClassCastException, which ends
            // this step without marking it successful.
            BudgetCore.fillAmounts(lst);

            // Walks the indices from last to first. Each budget key is visited once, so the
            // direction only changes the insert order.
            for (int i = lst.size() - 1; i >= 0; --i) {
                int budgetId = lst.keyAt(i);
                HashMap<Account2, Amount> map = (HashMap<Account2, Amount>) lst.valueAt(i);

                for (Map.Entry<Account2, Amount> e : map.entrySet()) {
                    Account2 group = e.getKey();
                    Amount value = e.getValue();

                    ContentValues values = new ContentValues();
                    values.put(BALANCE_KEY_BUDGET, budgetId);
                    values.put(BALANCE_KEY_BACKUP_ID, backupId);
                    // The entry is stored by its id, which is the key that loadBalances uses for
                    // its inner maps.
                    values.put(BALANCE_KEY_ID, group.getId());
                    values.put(BALANCE_KEY_MEMO, toStringOrNull(value));
                    db.insertOrThrow(BALANCE_TABLE_NAME, null, values);
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // Nothing
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores one row per backup holding the period start time, the period ordinal and the day of
     * week from PeriodSettings.
     */
    private void savePeriods(SQLiteDatabase db, long backupId) {
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put(PERIOD_KEY_BACKUP_ID, backupId);
            values.put(PERIOD_KEY_BUDGETS, PeriodSettings.getStartTime());
            values.put(PERIOD_KEY_PERIOD, PeriodSettings.getPeriod().ordinal());
            values.put(PERIOD_KEY_DAY_OF_WEEK, PeriodSettings.getDayOfWeek());
            db.insertOrThrow(PERIOD_TABLE_NAME, null, values);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Nothing
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Saves the values of CurrencyUtils.getPendingCurrencies(). Rounding and shorten mode are
     * stored as ordinals, which CurrencyCursor turns back into constants.
     */
    private void saveCurrencies(SQLiteDatabase db, long backupId) {
        db.beginTransaction();

        try {
            for (Currency2 currency : (Collection<Currency2>) CurrencyUtils.getPendingCurrencies().values()) {
                ContentValues values = new ContentValues();
                values.put(CURRENCY_KEY_ID, currency.getId());
                values.put(CURRENCY_KEY_BACKUP_ID, backupId);
                values.put(CURRENCY_KEY_IDS, currency.getIso());
                values.put(CURRENCY_KEY_SYMBOL, currency.getSymbol());
                values.put(CURRENCY_KEY_FROM, currency.getRounding().ordinal());
                values.put(CURRENCY_KEY_ROLE, currency.getShortenMode().ordinal());
                db.insertOrThrow(CURRENCY_TABLE_NAME, null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // Nothing
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores every tag from TagRegistry.getAllTags() with its id, level and name, plus its index
     * from TagRegistry.indexOfTag, which loadTags keeps in tagOrder.
     */
    private void saveTags(SQLiteDatabase db, long backupId) {
        db.beginTransaction();

        try {
            Collection<IdLevel> set = (Collection<IdLevel>) TagRegistry.getAllTags();
            for (IdLevel tag : set) {
                ContentValues values = new ContentValues();
                values.put(TAG_KEY_ID, tag.getId());
                values.put(TAG_KEY_BACKUP_ID, backupId);
                values.put(TAG_KEY_CODE, tag.getLevel());
                values.put(TAG_KEY_ORDER, TagRegistry.indexOfTag(tag));
                values.put(TAG_KEY_NAME, tag.getName());
                db.insertOrThrow(TAG_TABLE_NAME, null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // Nothing
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes the categories first and then the accounts into the one entry table. Account rows are
     * told apart on load because only they set the include column.
     */
    private void saveEntries(SQLiteDatabase db, long backupId) {
        db.beginTransaction();

        try {
            ArrayList<Account2> accounts = AccountManager.getSortedAccounts();

            Collection<Account2> categoryList = CategoryRegistry.getAllValues();
            for (Account2 n : categoryList) {
                // Category rows leave the description, the three amount columns, include, editable
                // and order as NULL.
                Category cat = CategoryRegistry.asCustom(n);

                ContentValues values = new ContentValues();
                values.put(ENTRY_KEY_ID, cat.getId());
                values.put(ENTRY_KEY_PARENT, cat.getIdParent());
                values.put(ENTRY_KEY_BACKUP_ID, backupId);
                values.put(ENTRY_KEY_KIND, cat.getType().ordinal());
                values.put(ENTRY_KEY_CURRENCY_ID, cat.getCurrencyId());
                values.put(ENTRY_KEY_ICON, cat.getIconIndex());
                values.put(ENTRY_KEY_COLOR, cat.getIconColor());
                values.put(ENTRY_KEY_NAME, cat.getTitle());
                // Booleans go in as 1 or 0 through ContentValues, which matches the == 1 tests in
                // EntryCursor.
                values.put(ENTRY_KEY_ARCHIVED, cat.isArchived());
                values.put(ENTRY_KEY_IS_CUTOM, cat.isUnknown());
                values.put(ENTRY_KEY_IS_CREATED_AS_CUSTOM, cat.isCreatedAsUnknown());
                db.insertOrThrow(ENTRY_TABLE_NAME, null, values);
            }

            Collection<Account2> accountList = AccountManager.getAccounts();
            for (Account2 n : accountList) {
                Account acc = AccountManager.asRegular(n);
                // The position in the sorted account list, or -1 when indexOf finds no equal
                // account. loadEntries keeps this value in categoryById.
                int order = accounts.indexOf(acc);

                ContentValues values = new ContentValues();
                values.put(ENTRY_KEY_ID, acc.getId());
                values.put(ENTRY_KEY_BACKUP_ID, backupId);
                values.put(ENTRY_KEY_KIND, acc.getType().ordinal());
                values.put(ENTRY_KEY_CURRENCY_ID, acc.getCurrencyId());
                values.put(ENTRY_KEY_ICON, acc.getIconIndex());
                values.put(ENTRY_KEY_COLOR, acc.getIconColor());
                values.put(ENTRY_KEY_NAME, acc.getTitle());
                values.put(ENTRY_KEY_DESCRIPTION, acc.getName());
                values.put(ENTRY_KEY_ARCHIVED, acc.isArchived());
                // Zero amounts are stored as NULL and come back as null.
                values.put(ENTRY_KEY_MEMO_BASE, toStringOrNull(acc.getInitialBalance()));
                values.put(ENTRY_KEY_MEMO_LABEL, toStringOrNull(acc.getLimit()));
                values.put(ENTRY_KEY_MEMO_GROUP, toStringOrNull(acc.getTarget()));
                // Account rows always set this column, which is what makes hasAccount true for
                // them. They leave the parent column and both custom flags NULL.
                values.put(ENTRY_KEY_INCLUDE, acc.isIncluded());
                values.put(ENTRY_KEY_EDITABLE, acc.isDebtActive());
                values.put(ENTRY_KEY_ORDER, order);
                db.insertOrThrow(ENTRY_TABLE_NAME, null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // Nothing
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Copies the id-to-value map filled by BudgetCore.fillOrder, writing only the id, backup id
     * and value columns for each entry.
     */
    private void saveOrders(SQLiteDatabase db, long backupId) {
        db.beginTransaction();

        try {
            HashMap<Long, Integer> orders = new HashMap<Long, Integer>();
            BudgetCore.fillOrder(orders);

            for (Map.Entry<Long, Integer> e : orders.entrySet()) {
                Long id = e.getKey();
                Integer order = e.getValue();

                ContentValues values = new ContentValues();
                values.put(ORDER_KEY_ID, id);
                values.put(ORDER_KEY_BACKUP_ID, backupId);
                values.put(ORDER_KEY_VALUE, order);
                db.insertOrThrow(ORDER_TABLE_NAME, null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // Nothing
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes one row for each transaction from TransactionEditor.getAllTransactions(). Enums go in
     * as ordinals, booleans as 1 or 0, zero amounts as NULL and tags as the text from joinTagIds.
     */
    private void saveTransactions(SQLiteDatabase db, long backupId) {
        db.beginTransaction();

        try {
            Collection<Transaction> set = (Collection<Transaction>) TransactionEditor.getAllTransactions();
            for (Transaction transaction : set) {
                ContentValues values = new ContentValues();
                values.put(TRANSACTION_KEY_ID, transaction.getTransactionId());
                values.put(TRANSACTION_KEY_ORIGIN, transaction.getOriginId());
                values.put(TRANSACTION_KEY_SCHEDULED, transaction.isTemplate());
                values.put(TRANSACTION_KEY_RECURRENCE, transaction.getRecurrenceOrdinal());
                values.put(TRANSACTION_KEY_REMIND_DAYS, transaction.getReminder().ordinal());
                values.put(TRANSACTION_KEY_BACKUP_ID, backupId);
                values.put(TRANSACTION_KEY_TYPE, transaction.getType().ordinal());
                values.put(TRANSACTION_KEY_DATE, transaction.getDate());
                // Column names differ from the getters: the creation id column holds getAccountId,
                // the update id column getPlanId, the category id column getCategoryId and the
                // destination id column getDestCategoryId. TransactionCursor reads them back in
                // the same pairs.
                values.put(TRANSACTION_KEY_CREATION_ID, transaction.getAccountId());
                values.put(TRANSACTION_KEY_UPDATE_ID, transaction.getPlanId());
                values.put(TRANSACTION_KEY_CATEGORY_ID, transaction.getCategoryId());
                values.put(TRANSACTION_KEY_DST_ID, transaction.getDestCategoryId());
                values.put(TRANSACTION_KEY_PREV_ID, transaction.getPrevId());
                values.put(TRANSACTION_KEY_NEXT_ID, transaction.getNextId());
                values.put(TRANSACTION_KEY_MEMO_SRC, toStringOrNull(transaction.getAccountAmount()));
                values.put(TRANSACTION_KEY_MEMO_DST, toStringOrNull(transaction.getDestAmount()));
                values.put(TRANSACTION_KEY_MEMO_CATEGORY, toStringOrNull(transaction.getRate()));
                values.put(TRANSACTION_KEY_TAGS, TransactionCursor.joinTagIds(transaction.getTags()));
                values.put(TRANSACTION_KEY_COMMENT, transaction.getMemo());
                db.insertOrThrow(TRANSACTION_TABLE_NAME, null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // Nothing
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The header table has one row per backup, with an AUTOINCREMENT id that every data row refers
     * to through its backup id column.
     */
    private static final String BACKUP_TABLE_NAME = "ba";
    private static final String BACKUP_KEY_ID = "_id";
    private static final String BACKUP_KEY_NAME = "_na";
    private static final String BACKUP_KEY_DATE = "_da";
    private static final String BACKUP_KEY_TYPE = "_ty";

    /**
     * Holds everything loadBackup reads for one backup. The load methods fill it in turn, and it
     * is then passed to the callback.
     */
    static class LoadedData {
        final ArrayList<Currency2> currencies = new ArrayList<Currency2>();
        final ArrayList<IdLevel> tags = new ArrayList<IdLevel>();
        /**
         * tags and tagsById hold the same IdLevel objects, one in row order and one by id.
         */
        final HashMap<Long, IdLevel> tagsById = new HashMap<Long, IdLevel>();
        final HashMap<Long, Integer> tagOrder = new HashMap<Long, Integer>();
        final ArrayList<Category> categories = new ArrayList<Category>();
        /**
         * customCategories holds the Account objects built from account rows, and categoryById
         * holds their saved positions keyed by account id.
         */
        final ArrayList<Account2> customCategories = new ArrayList<Account2>();
        final HashMap<Long, Integer> categoryById = new HashMap<Long, Integer>();
        final HashMap<Long, Integer> orders = new HashMap<Long, Integer>();
        final HashMap<Long, Amount> orderNames = new HashMap<Long, Amount>();
        /**
         * Keyed by budget id; each value is a HashMap from entry id to Amount, built by
         * loadBalances.
         */
        final android.util.SparseArray balances = new android.util.SparseArray();
        final HashMap<Long, Transaction> transactions = new HashMap<Long, Transaction>();
        final PeriodSettings.PeriodState periods = new PeriodSettings.PeriodState();
    }

    /**
     * The id is AUTOINCREMENT, so SQLite never reuses the id of a deleted backup. This keeps the
     * largest id the latest one and lets pruneBackups delete the smallest.
     */
    private void createBaTable(SQLiteDatabase db) {
        String cmd = "CREATE TABLE " + BACKUP_TABLE_NAME + " (" +
                BACKUP_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                BACKUP_KEY_NAME + " TEXT, " +
                BACKUP_KEY_DATE + " INTEGER, " +
                BACKUP_KEY_TYPE + " INTEGER" +
                ");";

        db.execSQL(cmd);
    }

    /**
     * None of the data tables declares a key or an index. Rows are found by scanning the backup id
     * column, and the same entity id can appear once per backup.
     */
    private void createCuTable(SQLiteDatabase db) {
        String cmd = "CREATE TABLE " + CURRENCY_TABLE_NAME + " (" +
                CURRENCY_KEY_ID + " INTEGER, " +
                CURRENCY_KEY_BACKUP_ID + " INTEGER, " +
                CURRENCY_KEY_IDS + " TEXT, " +
                CURRENCY_KEY_SYMBOL + " TEXT, " +
                CURRENCY_KEY_FROM + " INTEGER, " +
                CURRENCY_KEY_ROLE + " INTEGER" +
                ");";
        db.execSQL(cmd);
    }

    private void createTaTable(SQLiteDatabase db) {
        String cmd = "CREATE TABLE " + TAG_TABLE_NAME + " (" +
                TAG_KEY_ID + " INTEGER, " +
                TAG_KEY_BACKUP_ID + " INTEGER, " +
                TAG_KEY_ORDER + " INTEGER, " +
                TAG_KEY_CODE + " INTEGER, " +
                TAG_KEY_NAME + " TEXT" +
                ");";
        db.execSQL(cmd);
    }

    /**
     * The columns cover both categories and accounts. ENTRY_KEY_PARENT comes last, matching where
     * onUpgrade appends it for version 1 files.
     */
    private void createDeTable(SQLiteDatabase db) {
        String cmd = "CREATE TABLE " + ENTRY_TABLE_NAME + " (" +
                ENTRY_KEY_ID + " INTEGER, " +
                ENTRY_KEY_BACKUP_ID + " INTEGER, " +
                ENTRY_KEY_KIND + " INTEGER, " +
                ENTRY_KEY_CURRENCY_ID + " INTEGER, " +
                ENTRY_KEY_ICON + " INTEGER, " +
                ENTRY_KEY_COLOR + " INTEGER, " +
                ENTRY_KEY_NAME + " TEXT, " +
                ENTRY_KEY_DESCRIPTION + " TEXT, " +
                ENTRY_KEY_ARCHIVED + " INTEGER, " +
                ENTRY_KEY_MEMO_BASE + " TEXT, " +
                ENTRY_KEY_MEMO_LABEL + " TEXT, " +
                ENTRY_KEY_MEMO_GROUP + " TEXT, " +
                ENTRY_KEY_INCLUDE + " INTEGER, " +
                ENTRY_KEY_EDITABLE + " INTEGER, " +
                ENTRY_KEY_ORDER + " INTEGER, " +
                ENTRY_KEY_IS_CREATED_AS_CUSTOM + " INTEGER, " +
                ENTRY_KEY_IS_CUTOM + " INTEGER, " +
                ENTRY_KEY_PARENT + " INTEGER" +
                ");";
        db.execSQL(cmd);
    }

    private void createBuTable(SQLiteDatabase db) {
        String cmd = "CREATE TABLE " + ORDER_TABLE_NAME + " (" +
                ORDER_KEY_ID + " INTEGER, " +
                ORDER_KEY_BACKUP_ID + " INTEGER, " +
                ORDER_KEY_VALUE + " INTEGER, " +
                ORDER_KEY_MEMO + " TEXT" +
                ");";
        db.execSQL(cmd);
    }

    /**
     * Called from onCreate, and also from onUpgrade for files at version 2 or lower.
     */
    private void createBsTable(SQLiteDatabase db) {
        String cmd = "CREATE TABLE " + BALANCE_TABLE_NAME + " (" +
                BALANCE_KEY_BUDGET + " INTEGER, " +
                BALANCE_KEY_BACKUP_ID + " INTEGER, " +
                BALANCE_KEY_ID + " INTEGER, " +
                BALANCE_KEY_MEMO + " TEXT" +
                ");";
        db.execSQL(cmd);
    }

    /**
     * The tags column holds the text from joinTagIds, and the three amount columns hold text from
     * toStringOrNull.
     */
    private void createTrTable(SQLiteDatabase db) {
        String cmd = "CREATE TABLE " + TRANSACTION_TABLE_NAME + " (" +
                TRANSACTION_KEY_ID + " INTEGER, " +
                TRANSACTION_KEY_ORIGIN + " INTEGER, " +
                TRANSACTION_KEY_BACKUP_ID + " INTEGER, " +
                TRANSACTION_KEY_TYPE + " INTEGER, " +
                TRANSACTION_KEY_DATE + " INTEGER, " +
                TRANSACTION_KEY_RECURRENCE + " INTEGER, " +
                TRANSACTION_KEY_REMIND_DAYS + " INTEGER, " +
                TRANSACTION_KEY_SCHEDULED + " INTEGER, " +
                TRANSACTION_KEY_CREATION_ID + " INTEGER, " +
                TRANSACTION_KEY_UPDATE_ID + " INTEGER, " +
                TRANSACTION_KEY_CATEGORY_ID + " INTEGER, " +
                TRANSACTION_KEY_DST_ID + " INTEGER, " +
                TRANSACTION_KEY_PREV_ID + " INTEGER, " +
                TRANSACTION_KEY_NEXT_ID + " INTEGER, " +
                TRANSACTION_KEY_MEMO_SRC + " TEXT, " +
                TRANSACTION_KEY_MEMO_DST + " TEXT, " +
                TRANSACTION_KEY_MEMO_CATEGORY + " TEXT, " +
                TRANSACTION_KEY_COMMENT + " TEXT, " +
                TRANSACTION_KEY_TAGS + " TEXT" +
                ");";
        db.execSQL(cmd);
    }

    /**
     * Holds the single period row that savePeriods writes for each backup.
     */
    private void createPaTable(SQLiteDatabase db) {
        String cmd = "CREATE TABLE " + PERIOD_TABLE_NAME + " (" +
                PERIOD_KEY_BACKUP_ID + " INTEGER, " +
                PERIOD_KEY_PERIOD + " INTEGER, " +
                PERIOD_KEY_DAY_OF_WEEK + " INTEGER, " +
                PERIOD_KEY_BUDGETS + " INTEGER" +
                ");";
        db.execSQL(cmd);
    }

    /**
     * Writes a named backup on the calling thread with no commit or rollback runnables.
     */
    synchronized void createBackup(BackupType type, String name) {
        SQLiteDatabase db = openWritable();
        writeBackup(db, type, name, null, null);
    }

    /**
     * Deletes the oldest backups of the type until at most limit remain.
     */
    synchronized void limitBackups(BackupType type, int limit) {
        SQLiteDatabase db = openWritable();
        pruneBackups(db, type, limit);
    }

    /**
     * Only loads the backup's rows into a LoadedData for the callback; it does not touch the live
     * database file, unlike BackupFiles.restoreFromBackup.
     */
    synchronized void restoreBackup(BackupInfo info, LoadCallback handler) {
        loadBackup(info.id, handler);
    }

    /**
     * Uses a readable database and returns the backups of one type, newest first by id. Returns an
     * empty list when none exist.
     */
    public synchronized ArrayList<BackupInfo> listBackups(BackupType type) {
        SQLiteDatabase db = getReadableDatabase();

        String cmd = BACKUP_TABLE_NAME;
        String[] cols = {BACKUP_KEY_ID, BACKUP_KEY_DATE, BACKUP_KEY_NAME};
        String cond = BACKUP_KEY_TYPE + " = ?";
        String[] values = {Integer.toString(type.ordinal())};
        String order = BACKUP_KEY_ID + " DESC";

        ArrayList<BackupInfo> result = new ArrayList<BackupInfo>();
        Cursor cursor = db.query(cmd, cols, cond, values, null, null, order);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    BackupInfo info = new BackupInfo();
                    info.type = type;
                    info.id = cursor.getLong(0);
                    info.createdAt = cursor.getLong(1);
                    info.name = cursor.getString(2);
                    result.add(info);
                }
                while (cursor.moveToNext());
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Runs on the calling thread and calls the callback before returning. The order matters: tags
     * load before transactions because loadTransactions resolves tag ids through tagsById.
     */
    synchronized void loadBackup(long backupId, LoadCallback callback) {
        // -1 is what findLatestId returns when no backup of the type exists; in that case the
        // callback receives null.
        if (backupId == -1) {
            if (callback != null) {
                callback.onLoaded(null);
            }

            return;
        }

        SQLiteDatabase db = getReadableDatabase();
        LoadedData loaded = new LoadedData();
        loadCurrencies(db, backupId, loaded);
        loadTags(db, backupId, loaded);
        loadEntries(db, backupId, loaded);
        loadOrders(db, backupId, loaded);
        loadBalances(db, backupId, loaded);
        loadTransactions(db, backupId, loaded);

        if (callback != null) {
            callback.onLoaded(loaded);
        }
    }

    /**
     * Looks up the newest backup of the type and loads it, or passes null to the callback if there
     * is none.
     */
    synchronized void loadLatestBackup(BackupType type, LoadCallback callback) {
        SQLiteDatabase db = getReadableDatabase();
        long id = findLatestId(db, type);
        loadBackup(id, callback);
    }

    /**
     * Wraps the header insert and every save step in one outer transaction. Each step opens its
     * own nested transaction and catches its own exceptions. On Android, a nested transaction
     * ended without setTransactionSuccessful makes the outer one roll back when it ends, so a
     * failure in any step discards the whole backup and triggers onRollback instead of onCommit.
     */
    synchronized void writeBackup(
            SQLiteDatabase db, BackupType type, String name, final Runnable onCommit, final Runnable onRollback
    ) {
        // The listener fires when the outer transaction ends: onCommit after a commit and
        // onRollback after a rollback. Each hands its runnable to AppUtils.runOnUiThreadDelayed.
        SQLiteTransactionListener l = new SQLiteTransactionListener() {
            @Override
            public void onBegin() {

            }

            @Override
            public void onCommit() {
                AppUtils.runOnUiThreadDelayed(onCommit, null);
            }

            @Override
            public void onRollback() {
                AppUtils.runOnUiThreadDelayed(onRollback, null);
            }
        };
        db.beginTransactionWithListener(l);

        try {
            long backupId = insertBackup(db, type, name);
            // The steps write rows tagged with backupId. If insertBackup failed, that id is -1,
            // but its failed nested transaction has already made the outer transaction roll back.
            saveCurrencies(db, backupId);
            saveTags(db, backupId);
            saveEntries(db, backupId);
            saveOrders(db, backupId);
            saveBalances(db, backupId);
            saveTransactions(db, backupId);
            savePeriods(db, backupId);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // Nothing
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Starts a new thread on each call. The method's own lock is held only while the thread
     * starts, and the worker then waits for writeBackup's lock. The backup it writes has no name.
     */
    synchronized void backupInBackground(final BackupType type, final Runnable onCommit, final Runnable onRollback) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = openWritable();
                // When no database is available, only the rollback runnable is handed on and
                // nothing is written.
                if (db == null) {
                    AppUtils.runOnUiThreadDelayed(onRollback, null);
                    return;
                }

                writeBackup(db, type, null, onCommit, onRollback);
            }
        };
        new Thread(r).start();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createBaTable(db);
        createCuTable(db);
        createTaTable(db);
        createDeTable(db);
        createBuTable(db);
        createBsTable(db);
        createTrTable(db);
        createPaTable(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion == 3) {
            if (oldVersion <= 1) {
                String cmd = "ALTER TABLE " + ENTRY_TABLE_NAME + " ADD COLUMN " +
                        ENTRY_KEY_PARENT + " INTEGER DEFAULT NULL";
                db.execSQL(cmd);
            }

            if (oldVersion <= 2) {
                createBsTable(db);
            }
        }
    }
}
