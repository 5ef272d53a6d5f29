/*
 * Loads, merges and saves the app's whole data set: currencies, tags, accounts, categories, budget
 * amounts, transactions and period state. requestSync loads the newest regular backup
 * asynchronously, and applyResult then installs it or builds default data before markReady sets
 * the ready flag and advances the app stage. mergeSnapshot folds an imported snapshot into the
 * current data: it adds only unknown items and maps ids of equivalent items to local ones. The
 * change hooks end in broadcastUpdate, which stamps the session's update time and asks for a
 * regular backup entry. nextId builds ids from the clock shifted left ten bits, plus a counter for
 * ids made within the same millisecond.
 */
package app.account;

import app.ui.AppUtils;
import app.ui.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import android.util.SparseArray;
import app.account.Amount;

// Logic for data storage
public abstract class CategoryStorage{
    /**
     * False while loading or merging; requestSync returns early while it is true, and markReady
     * does nothing then.
     */
    private static boolean ready = false;
    /**
     * Set only when no backup was found; it makes applyResult save the defaults right away.
     */
    private static boolean useLocalData = false;

    /**
     * Callback for loadLatestBackup; a null result means there was no backup to restore.
     */
    private static void applyResult(BackupStore.LoadedData res){
        if (res == null){
            useLocalData = true;
            loadEmptyState();
        } else {
            loadSnapshot(res);
        }
        markReady();
        // A fresh installation saves its defaults at once, so the next start reads them back.
        if (useLocalData) {
            broadcastUpdate();
        }
    }

    /**
     * Steps run in dependency order: currencies, tags, accounts, categories, transactions, then
     * budget amounts. Each later step uses the id maps built earlier to point backup ids at local
     * ones, and only after all of them are ready does anything get written.
     */
    static void mergeSnapshot(BackupStore.LoadedData data, Runnable callback){
        // Readiness is cleared while the parts are merged, so nothing is saved half-merged.
        clearReady();

        ArrayList<Currency2> updCurrencies = new ArrayList<>();
        // Maps a backup currency id to the id of the local preferred equivalent currency.
        HashMap<Long, Long> updCurrIds = new HashMap<>();
        for (Currency2 c : data.currencies){
            Currency2 cx = CurrencyUtils.getCurrencyById(c.getId());
            if (cx != null){ // already exists
                continue;
            }
            cx = CurrencyUtils.findEquivalent(c);
            if (cx != null){ // another id for the same currency, will be updated on transactions
                updCurrIds.put(c.getId(), CurrencyUtils.getPreferredCurrency(cx).getId());
                continue;
            }
            updCurrencies.add(c); // should be added
        }

        ArrayList<IdLevel> updTags= new ArrayList<>();
        for (IdLevel t : data.tags){
            IdLevel tx = TagRegistry.getTagById(t.getId());
            if (tx != null){ // already exists
                continue;
            }
            updTags.add(t); // should be added
        }

        // updatedEntries holds accounts and categories to add, keyed by backup id; updatedIds maps
        // backup ids to matching local ids.
        HashMap<Long, Account2> updatedEntries = new HashMap<>();
        HashMap<Long, Long> updatedIds = new HashMap<>();

        for (Account2 category : data.customCategories){
            Account2 ca = AccountManager.findAccountById(category.getId());
            if (ca != null){ // already exists
                continue;
            }
            if (category.getType() == Account.AccountType.ALL){
                continue; // skip special account
            }
            // Currency ids are rewritten before matching, so the match compares against local
            // currency ids.
            category.remapCurrency(updCurrIds);
            Account2 cx = AccountManager.findMatchingAccount(category);
            if (cx != null){ // another id for the same category, will be updated on transactions (and replacing id on budget)
                updatedIds.put(category.getId(), cx.getId());
                continue;
            }
            updatedEntries.put(category.getId(), category); // should be added as custom category
        }

        // If several unknown categories of one kind are added, only the last one seen is tracked.
        Category unknownExpenseCategory = null;
        Category unknownIncomeCategory = null;
        for (Account2 category : data.categories){
            Account2 cx = CategoryRegistry.getById(category.getId());
            if (cx != null){ // already exists
                continue;
            }
            category.remapCurrency(updCurrIds);
            cx = CategoryRegistry.findMatching(category);
            if (cx != null){ // another id for the same category, will be updated on transactions (and replacing id on budget)
                updatedIds.put(category.getId(), cx.getId());
                continue;
            }
            updatedEntries.put(category.getId(), category); // should be added as custom category

            //remember unknown categories - they are dropped if unused
            if (category.isUnknown()){
                if (category.isExpense()) {
                    unknownExpenseCategory = CategoryRegistry.asCustom(category);
                } else
                if (category.isIncome()) {
                    unknownIncomeCategory = CategoryRegistry.asCustom(category);
                }
            }
        }

        ArrayList<Transaction> addedTransactions = new ArrayList<>();
        boolean unknownExpenseCategoryUsed = false;
        boolean unknownIncomeCategoryUsed = false;
        // Transactions whose id already exists are skipped; new ones get their ids rewritten
        // before they are checked for use of the unknown categories.
        for (Transaction tr : data.transactions.values()){
            Transaction ta = TransactionEditor.findById(tr.getTransactionId());
            if (ta != null){ // already exists
                continue;
            }
            tr.remapCategories(updatedIds);
            tr.remapAccount(updCurrIds);
            addedTransactions.add(tr);
            if (!unknownExpenseCategoryUsed && unknownExpenseCategory != null && CommonUtils.equalsLong(
                    tr.getDestCategoryId(), unknownExpenseCategory.getId())){
                unknownExpenseCategoryUsed = true;
            }
            if (!unknownIncomeCategoryUsed && unknownIncomeCategory != null && CommonUtils.equalsLong(
                    tr.getDestCategoryId(), unknownIncomeCategory.getId())){
                unknownIncomeCategoryUsed = true;
            }
        }

        // An unused unknown category is removed from updatedEntries before anything is saved; a
        // used one loses its unknown flag and is kept.
        if (unknownExpenseCategory != null) {
            //1. if its empty unknown category and not used - forget it
            //2. if it's unknown but used - just save it
            if (!unknownExpenseCategoryUsed) {
                updatedEntries.remove(unknownExpenseCategory.getId());
            } else {
                unknownExpenseCategory.setUnknown(false);
            }
        }
        if (unknownIncomeCategory != null) {
            //1. if its empty unknown category and not used - forget it
            //2. if it's unknown but used - just save it
            if (!unknownIncomeCategoryUsed) {
                updatedEntries.remove(unknownIncomeCategory.getId());
            } else {
                unknownIncomeCategory.setUnknown(false);
            }
        }

        for (Currency2 c : updCurrencies) {
            CurrencyUtils.addCurrency(c, null);
        }
        notifyAddedIfAny(updCurrencies);

        for (IdLevel t : updTags){
            TagRegistry.putTag(t, null);
        }
        notifyRemovedIfAny(updTags);

        // remember balances to detect changes after adding the entries
        HashMap<RegularAccount, Amount> amounts = AccountManager.collectBalances();
        for (Account2 c : updatedEntries.values()){
            if (CategoryRegistry.isCategory(c)) {
                CategoryRegistry.saveCategory(CategoryRegistry.asCustom(c), null);
            } else {
                AccountManager.applyAccountChange(AccountManager.asRegular(c), null);
            }
        }
        handleRemovedMap(updatedEntries);

        for (Transaction tr : addedTransactions){
            TransactionEditor.addTransaction(tr, null);
        }
        handleListUpdate(addedTransactions);

        if (AccountManager.applyBalanceDifferences(amounts)){
            handleBalanceUpdate();
        }

        // Filled with the current budget amounts per period key, each a map keyed by account
        // object.
        SparseArray orderIds = new SparseArray();
        BudgetCore.fillAmounts(orderIds);

        // merge budget
        SparseArray bdgAmnts = new SparseArray();
        // For each backup period, start from the current amounts re-keyed by id. A backup amount
        // for an added entry is stored under its own id. For a merged entry it goes under the
        // local id only if the local amount is absent or zero. Example: backup 7→50 with 7 merged
        // into local 3 holding 20 is skipped; if 3 holds 0, value[3] becomes 50.
        for (int i = data.balances.size() - 1; i >= 0; i--){
            int bx = data.balances.keyAt(i);
            HashMap<Long, Amount> backupValue = (HashMap<Long, Amount>) data.balances.valueAt(i);
            HashMap<Account2, Amount> currValue = (HashMap<Account2, Amount>) orderIds.get(bx);

            HashMap<Long, Amount> value = new HashMap<>();
            if (currValue != null){
                for (Map.Entry<Account2, Amount> x : currValue.entrySet()){
                    value.put(x.getKey().getId(), x.getValue());
                }
            }

            for (Map.Entry<Long, Amount> x : backupValue.entrySet()){
                Long accountId = x.getKey();
                // updatedEntries is keyed by backup id, so a hit means the entry was newly added
                // and keeps its id.
                if (updatedEntries.get(accountId) == null) {
                    accountId = updatedIds.get(accountId);
                    if (accountId == null) {
                        continue; // neither added nor merged - pass
                    }
                    // there is existing budget for merged id
                    // don't rewrite but skip
                    Amount a = value.get(accountId);
                    if (a != null && !CommonUtils.isZero(a)) {
                        continue;
                    }
                }
                value.put(accountId, x.getValue());
            }
            bdgAmnts.put(bx, value);
        }
        BudgetCore.loadAmounts(bdgAmnts);

        // Ready again, so the merged data is saved as a whole before the reload reads it back.
        ready = true;
        handleStateUpdate();

        // last steps: resolving merge done, reloading state and updating ui
        refreshAccounts();
        // The caller's callback runs on the UI thread only after the reload above.
        AppUtils.runOnUiThreadDelayed(callback, null);
    }

    /**
     * Always returns true.
     */
    private static boolean broadcastUpdate(){
        // to indicate that update has been performed
        AppFlow.getSession().setLastUpdateTime(DateUtils.now());
        AppFlow.addBackupEntry(BackupStore.BackupType.REGULAR, null, null);
        return true;
    }

    /**
     * Unlike applyResult, this leaves the ready flag alone and always broadcasts, whether or not
     * data was present.
     */
    static void onDataReady(BackupStore.LoadedData data, Runnable callback){
        if (data == null){
            loadEmptyState();
        } else {
            loadSnapshot(data);
        }

        refreshAccounts();
        broadcastUpdate();
        AppUtils.runOnUiThreadDelayed(callback, 0L);
    }

    /**
     * Currencies go first so later items can resolve them. Budget amounts come from balances when
     * there are any, otherwise from orderNames; period state is applied again last.
     */
    private static void loadSnapshot(BackupStore.LoadedData data){
        CurrencyUtils.reloadCurrencies(data.currencies);
        TagRegistry.replaceAll(data.tags, null);
        AccountManager.setAccounts(data.customCategories, data.categoryById);
        CategoryRegistry.setAll(data.categories);
        BudgetCore.refresh();
        BudgetCore.applyOrder(data.orders);
        if (data.balances.size() != 0){
            BudgetCore.loadAmounts(data.balances);
        } else
        if (data.orderNames.size() != 0){
            BudgetCore.setInitialAmounts(data.orderNames);
        }
        TransactionEditor.loadTransactions(data.transactions);
        PeriodSettings.setState(PeriodSettings.getState());
    }

    /**
     * Each filter id stored in the session is looked up and handed to the budget; the default
     * account changes only if its stored id resolves.
     */
    private static void refreshAccounts(){
        ArrayList<Account> targetAccounts = new ArrayList<>();
        for (Long l : AppFlow.getSession().getFilterAccountIds()){
            targetAccounts.add(AccountManager.findAccountById(l));
        }
        BudgetCore.setAccounts(targetAccounts, false);
        Account defaultAcc = AccountManager.findAccountById(AppFlow.getSession().getDefaultAccountId());
        if (defaultAcc != null) {
            AccountManager.setDefaultAccount(defaultAcc);
        }
    }

    static void clearReady(){
        ready = false;
    }

    /**
     * Accounts are refreshed and rates initialised before the flag is set and the DATA_PREPARE
     * stage is advanced; a second call is a no-op.
     */
    static void markReady(){
        if (ready){
            return;
        }
        refreshAccounts();

        CurrencyUtils.initRates();
        ready = true;
        AppFlow.advanceStage(AppFlow.Stage.DATA_PREPARE, true);
    }

    static void handleAccountEvent(Account account, AccountManager.ChangeResult res){
        broadcastUpdate();
    }

    private static void handleBalanceUpdate(){
        broadcastUpdate();
    }

    static void handleTransactionUpdate(){
        broadcastUpdate();
    }

    static void handleAmountUpdate(int period, Account2 node, Amount amount){
        broadcastUpdate();
    }

    static void handleMapUpdate(int period, HashMap<Account2, Amount> data){
        broadcastUpdate();
    }

    static void handleStateUpdate(){
        broadcastUpdate();
    }

    static void handleCategoryUpdate(Category category){
        broadcastUpdate();
    }

    /**
     * Broadcasts only when the list has entries, so an empty merge step writes nothing.
     */
    static void notifyAddedIfAny(ArrayList<?> updated){
        if (!updated.isEmpty()) {
            broadcastUpdate();
        }
    }

    static void handleIdUpdate(Long oldId, ArrayList<Account2> updCustomIds, ArrayList<Transaction> updNotCustomIds){
        broadcastUpdate();
    }

    private static void handleRemovedMap(HashMap<Long, Account2> removedCategories){
        broadcastUpdate();
    }

    static void handleRefresh(){
        broadcastUpdate();
    }

    static void handleItemUpdate(PeriodSettings.PeriodState periodInfo){
        broadcastUpdate();
    }

    static void notifyRemovedIfAny(ArrayList<?> updated){
        if (!updated.isEmpty()) {
            broadcastUpdate();
        }
    }

    static void handlePeriodUpdate(Transaction tr){
        broadcastUpdate();
    }

    static void handleRecordUpdate(Transaction tr){
        broadcastUpdate();
    }

    static void handleListUpdate(ArrayList<Transaction> tr){
        broadcastUpdate();
    }

    /**
     * Counter for ids made within one millisecond, kept in 0..1023 so it fits the low ten bits.
     */
    private static long sequence = 0;
    /**
     * The millisecond of the last id issued; ids never use an earlier one.
     */
    private static long lastTimestamp = 0;
    private static final long EPOCH = 1288834974657L;

    static Long nextId(){
        return generateId(null);
    }

    private static Long generateId(String prefix){
        long time;
        // Spins while the clock reads earlier than the last id's millisecond, so ids never go
        // backwards.
        do {
            time = System.currentTimeMillis();
        } while (lastTimestamp > time);

        // A clock outside the accepted window throws instead of producing an id.
        if (time < EPOCH || time > 2199023255551L){ // keep it within range
            throw new RuntimeException("Invalid System Clock was " + new Date(time));
        }

        // Within the same millisecond the counter goes up by one; after 1023 it wraps to 0 and the
        // loop waits for the next millisecond, so the 1025th call in one millisecond lands in the
        // next one.
        if (lastTimestamp == time) {
            sequence = (sequence + 1) % 1024;
            if (sequence == 0) {
                // Sequence Exhausted, wait till next millisecond.
                while (time <= lastTimestamp) {
                    time = System.currentTimeMillis();
                }
            }
        } else {
            // reset sequence to start with zero for the next millisecond
            sequence = 0;
        }

        lastTimestamp = time;

        // Keep the cleared Sign Bit
        // Shift timestamp 10 bits to the left
        return ((time - EPOCH) << 10) |
                // And extract lowest 10 bits of sequence
                sequence;
    }

    // Checkup-loading
    public static void requestSync(){
        // A ready state is kept. Otherwise regular backups are trimmed to one and the newest is
        // loaded asynchronously; applyResult finishes the work later.
        if (isReady()){
            return;
        }
        // invalidate current data and perform check-up
        clearReady();
        useLocalData = false;
        AppFlow.getDatabase().limitBackups(BackupStore.BackupType.REGULAR, 1);
        AppFlow.getDatabase().loadLatestBackup(BackupStore.BackupType.REGULAR, CategoryStorage::applyResult);
    }

    // Fresh installation
    private static void loadEmptyState(){
        CurrencyUtils.reloadCurrencies(new ArrayList<>());
        TagRegistry.replaceAll(new ArrayList<>(), null);
        AccountManager.setAccounts(AccountManager.createDefaultAccounts(), null);
        // Each default category's order is its list position; e.g. the third category gets 2.
        ArrayList<Category> categories = CategoryRegistry.createDefaults();
        CategoryRegistry.setAll(categories);
        HashMap<Long, Integer> orderIds = new HashMap<>();
        for (int i = 0 ; i < categories.size(); i++){
            orderIds.put(categories.get(i).getId(), i);
        }
        BudgetCore.refresh();
        BudgetCore.applyOrder(orderIds);
        TransactionEditor.loadTransactions(new HashMap<>());
        PeriodSettings.setState(PeriodSettings.createState());
    }

    static boolean isReady(){
        return ready;
    }
}
