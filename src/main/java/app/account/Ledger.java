/*
 * Keeps running per-category totals of transactions for a time range and answers balance, total
 * and count queries from them. A Ledger owns three Store instances. The primary one is bound to
 * the construction filter, the secondary one to the period set through updatePeriod, and the
 * tertiary one is rebuilt on demand for any other filter that storeFor receives. Each Store keeps
 * the time-ordered head transactions it accepted, plus maps from category to a Pair of running
 * total and transaction set (income, expense, savings and per-tag). Adding or removing a
 * transaction updates these maps and clears cached type totals. Queries either read the running
 * totals or walk the transaction sets again to convert currency, limit dates or expand recurring
 * templates.
 */
package app.account;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import app.account.BudgetCore.SummaryType;
import app.account.Amount;

import static app.account.CommonUtils.ZERO;
import static app.account.CommonUtils.equalsCurrency;
import static app.account.CommonUtils.equalsItem;
import static app.account.CommonUtils.isNegative;
import static app.account.CommonUtils.isPositive;
import static app.account.CommonUtils.isZero;

public class Ledger {

    /**
     * Half-open time range [min, max) copied from the construction filter; updatePeriod does not
     * change it, so containsTime keeps testing against these bounds.
     */
    private Pair range;
    /**
     * Bound to the construction filter; every head transaction must be accepted here before
     * addIfInRange offers it to the other two stores.
     */
    private Store primary;
    /**
     * Bound to the period given to updatePeriod; its period is null until then, or after an empty
     * filter, and a Store with no period accepts nothing.
     */
    private Store secondary;
    /**
     * One-slot store for the last filter that matched neither other store; storeFor replaces its
     * contents when a different filter arrives.
     */
    private Store tertiary;
    private String label;

    /**
     * Secondary and tertiary start with a null period, so they stay empty until updatePeriod or
     * storeFor gives them one.
     */
    public Ledger(AccountFilter filter) {
        range = Pair.create(filter.getMinTime(), filter.getMaxTime());
        primary = new Store(filter);
        secondary = new Store(null);
        tertiary = new Store(null);
    }

    /**
     * The end bound is exclusive: for range (100, 200), 100 and 199 are inside and 200 is not.
     * Both Pair values are unboxed as long.
     */
    public static boolean inRange(long _time, Pair _range) {
        return _time >= (long) _range.first && _time < (long) _range.second;
    }

    /**
     * Uses the same half-open bounds as inRange; for range (100, 200), 99 gives -1, 150 gives 0
     * and 200 gives 1.
     */
    int compareToRange(long time) {
        // Is this time before this range?
        if (time < (long) range.first) {
            return -1;
        }
        // Or is it after?
        if (time >= (long) range.second) {
            return 1;
        }
        return 0;
    }

    /**
     * For each included account (every account when onlyIncluded is false), adds its savings-map
     * balance. For an expense account it also subtracts the regular balance.
     */
    public Amount sumTransactions(AccountFilter filter, long min, long max, Currency2 currency, ArrayList accounts, boolean onlyIncluded) {
        Amount sum = ZERO;
        // The store comes from storeFor, so an unseen filter rebuilds the tertiary store before
        // any summing starts.
        Store store = storeFor(filter);
        for (Iterator i = accounts.iterator(); i.hasNext(); ) {
            Account account = (Account) i.next();
            if (!onlyIncluded || account.isIncluded()) {
                // The savings-map side is read with isVisible true, so a top-level account also
                // collects the entries of its direct children.
                sum = sum.add(Store.getCategoryBalance(store, min, max, account, currency, true, true));
                if (account.isExpense()) {
                    sum = sum.subtract(Store.getCategoryBalance(store, min, max, account, currency, true, false));
                }
            }
        }
        return sum;
    }

    /**
     * The non-short-circuit | makes all three stores drop the transaction even after one has
     * reported a change; the result is true if any did.
     */
    boolean removeFromAll(Transaction transaction) {
        boolean applied = false;
        applied |= primary.removeTransaction(transaction);
        applied |= secondary.removeTransaction(transaction);
        return applied | tertiary.removeTransaction(transaction);
    }

    /**
     * Only head transactions are offered; later links of a chain are reached through getNext
     * inside Store.applyTransaction. The order mirrors the rebuild sources: secondary only sees
     * what primary accepted, and tertiary takes what secondary accepted, or what primary accepted
     * when secondary has no period.
     */
    void addIfInRange(Transaction transaction) {
        if (transaction.isHead()) {
            if (primary.addTransaction(transaction)) {
                // When secondary has a period and rejects the transaction, tertiary is skipped
                // because in that case tertiary is filled from secondary.
                if (!secondary.addTransaction(transaction) && secondary.hasPeriod()) {
                    return;
                }
                tertiary.addTransaction(transaction);
            }
        }
    }

    /**
     * Periods are kept and only contents are emptied, so later addIfInRange calls refill the
     * stores under the same filters.
     */
    void clearAll() {
        primary.reset();
        secondary.reset();
        Store store = tertiary;
        if (store != null) {
            store.reset();
        }
    }

    public void updatePeriod(AccountFilter period) {
        // An empty filter counts as no period, which leaves secondary empty after the rebuild.
        if (period != null && period.isEmpty()) {
            period = null;
        }
        // Secondary must be rebuilt before tertiary, because tertiary copies from secondary
        // whenever secondary now has a period; tertiary keeps its own filter but is refilled from
        // the new source.
        secondary.rebuild(period, primary);
        tertiary.rebuild(tertiary.getPeriod(), secondary.hasPeriod() ? secondary : primary );
    }

    public Pair getRange() {
        return range;
    }

    void setLabel(String _label) {
        label = _label;
    }

    /**
     * Returns the store's own TreeSet, not a copy, so changes a caller makes reach the store.
     */
    public TreeSet getSorted(AccountFilter filter) {
        return storeFor(filter).getTransactions();
    }

    /**
     * Sums the category's income or expense map entry, not the savings map, within [min, max),
     * then negates for expense categories. With applyTags true and a top-level category, entries
     * of its direct children are included too.
     */
    public Amount getBalance(AccountFilter filter, long min, long max, Account2 category, Currency2 currency, boolean applyTags) {
        Amount sum = Store.getCategoryBalance(storeFor(filter), min, max, category, currency, applyTags, false);
        if (category.isExpense()) {
            return sum.negate();
        }
        return sum;
    }

    /**
     * A savings category can have entries in both the savings map and the regular maps, so the
     * savings-map sum over the same window is added to the getBalance result.
     */
    public Amount getBalanceWithTags(AccountFilter filter, long minTime, long maxTime, Account2 category, Currency2 currency, boolean applyTags) {
        Amount sum = getBalance(filter, minTime, maxTime, category, currency, applyTags);
        if (category.isSavings()) {
            sum = sum.add(Store.getCategoryBalance(storeFor(filter), minTime, maxTime, category, currency, applyTags, true));
        }
        return sum;
    }

    /**
     * Same as getBalanceWithTags but with no date window; the regular part goes through
     * getCategoryAmount, and stored totals are reused when the currency is the category's own.
     */
    public Amount getAmountWithTags(AccountFilter filter, Account2 category, Currency2 currency, boolean applyTags) {
        Amount sum = getCategoryAmount(filter, category, currency, applyTags);
        if (category.isSavings()) {
            sum = sum.add(Store.getCategoryAmountFor(storeFor(filter), category, currency, applyTags, true));
        }
        return sum;
    }

    /**
     * Takes no currency: both parts read the stored running totals directly, with no conversion
     * and no date window.
     */
    public Amount getTotalWithTags(AccountFilter filter, Account2 category, boolean applyTags) {
        Amount sum = getCategoryTotal(filter, category, applyTags);
        if (category.isSavings()) {
            sum = sum.add(Store.getCategoryTotalFor(storeFor(filter), category, applyTags, true));
        }
        return sum;
    }

    /**
     * Stored totals are used when currency equals the category's currency; otherwise every
     * transaction is converted again over all time.
     */
    public Amount getCategoryAmount(AccountFilter filter, Account2 category, Currency2 currency, boolean applyTags) {
        Amount amount = Store.getCategoryAmountFor(storeFor(filter), category, currency, applyTags, false);
        if (category.isExpense()) {
            return amount.negate();
        }
        return amount;
    }

    public Amount getCategoryTotal(AccountFilter filter, Account2 category, boolean applyTags) {
        Amount amount = Store.getCategoryTotalFor(storeFor(filter), category, applyTags, false);
        if (category.isExpense()) {
            return amount.negate();
        }
        return amount;
    }

    /**
     * Uses the currency from CurrencyUtils.getSelectedCurrency; passing true lets sumType return
     * and store a cached total, and a change of selected currency clears that cache on the next
     * call.
     */
    public Amount getTypeTotal(AccountFilter filter, SummaryType type) {
        Amount amount = Store.getTypeAmount(storeFor(filter), CurrencyUtils.getSelectedCurrency(), type, true);
        if (type == SummaryType.EXPENSES) {
            return amount.negate();
        }
        return amount;
    }

    /**
     * With caching off, sumType neither reads nor writes the cached total, and it adds an income
     * category only when the running sum plus its parent's whole-time sum is positive, an expense
     * category only when that is negative.
     */
    public Amount getTypeTotalNoCache(AccountFilter filter, SummaryType type) {
        Amount amount = Store.getTypeAmount(storeFor(filter), CurrencyUtils.getSelectedCurrency(), type, false);
        if (type == SummaryType.EXPENSES) {
            return amount.negate();
        }
        return amount;
    }

    /**
     * When [minDate, maxDate) covers the whole store period, sumRange answers through sumType and
     * its cache; otherwise it walks the transaction sets inside the window.
     */
    public Amount getBalanceByType(AccountFilter filter, long minDate, long maxDate, Currency2 currency, SummaryType type) {
        Amount amount = Store.getAmount(storeFor(filter), minDate, maxDate, currency, type, true);
        if (type == SummaryType.EXPENSES) {
            return amount.negate();
        }
        return amount;
    }

    /**
     * Same as getBalanceByType with the flag false, which applies the sign filter on categories
     * and, for whole-period windows, bypasses the cache.
     */
    public Amount getBalanceUncached(AccountFilter filter, long minDate, long maxDate, Currency2 currency, SummaryType type) {
        Amount amount = Store.getAmount(storeFor(filter), minDate, maxDate, currency, type, false);
        if (type == SummaryType.EXPENSES) {
            return amount.negate();
        }
        return amount;
    }

    /**
     * Every store drops the category's map entries; the transactions themselves remain in each
     * store's ordered set.
     */
    boolean removeCategory(Account2 category) {
        boolean removed = false;
        removed |= primary.removeCategoryEntries(category);
        removed |= secondary.removeCategoryEntries(category);
        return removed |= tertiary.removeCategoryEntries(category);
    }

    String getLabel() {
        return label;
    }

    /**
     * Counts the store's head transactions in [min, max), expanding recurring templates into
     * occurrences when max is finite.
     */
    public int countInRange(AccountFilter filter, long min, long max) {
        return storeFor(filter).countInRange(min, max);
    }

    /**
     * For savings categories the savings-map count is added, so a transaction present in both maps
     * counts once per map.
     */
    public int countByCategory(AccountFilter filter, long min, long max, Account2 category, boolean applyTags) {
        Store store = storeFor(filter);
        int count = Store.countCategory(store, category, min, max, applyTags, false);
        if (category.isSavings()) {
            return count + Store.countCategory(store, category, min, max, applyTags, true);
        }
        return count;
    }

    /**
     * Counts set sizes, so no date window applies and each template counts as one transaction
     * whatever its recurrence.
     */
    public int countByCategoryAll(AccountFilter filter, Account2 category, boolean applyTags) {
        Store store = storeFor(filter);
        int count = Store.countCategoryAll(store, category, applyTags, false);
        if (category.isSavings()) {
            return count + Store.countCategoryAll(store, category, applyTags, true);
        }
        return count;
    }

    /**
     * Checking primary is enough, because secondary and tertiary only hold transactions primary
     * accepted.
     */
    public boolean isEmpty() {
        return primary.isEmpty();
    }

    public boolean containsTime(long time) {
        return inRange(time, getRange());
    }

    /**
     * True when an archived category of the chosen kind still has a nonzero running total in the
     * selected store.
     */
    boolean hasUnsettled(AccountFilter filter, boolean expenses) {
        return storeFor(filter).hasUnsettled(expenses);
    }

    /**
     * Filters are matched with equals against primary, secondary and tertiary in that order, and a
     * null filter means primary. An unmatched filter repurposes tertiary and discards what it
     * held, so alternating between two unknown filters rebuilds it on every call.
     */
    private Store storeFor(AccountFilter filter) {
        if (filter == null || filter.equals(primary.getPeriod())) {
            return primary;
        }
        if (filter.equals(secondary.getPeriod())) {
            return secondary;
        }
        if (filter.equals(tertiary.getPeriod())) {
            return tertiary;
        }
        tertiary.rebuild(filter, secondary.hasPeriod() ? secondary : primary);
        return tertiary;
    }

    /**
     * Holds the transactions one period filter accepts, with running totals per category and
     * cached totals per summary type.
     */
    private static class Store {

        /**
         * Ordered by TransactionEditor.timeOrder; two transactions this comparator ranks equal
         * cannot both be held, and applyTransaction rejects the second.
         */
        private final TreeSet transactions = new TreeSet(TransactionEditor.timeOrder);
        // Each category maps to a Pair of (total amount, set of transactions)
        private final HashMap savingsMap = new HashMap();
        /**
         * Same Pair shape as savingsMap; applyTransaction and updateEntry pick this map or
         * incomeMap by the category's isIncome.
         */
        private final HashMap expenseMap = new HashMap();
        private final HashMap incomeMap = new HashMap();
        // Each category maps to a map of tag -> Pair of (total amount, set of transactions)
        private final HashMap tagMap = new HashMap();
        /**
         * A null period makes the store accept nothing; sumRange reads its bounds, so it needs a
         * non-null period.
         */
        private AccountFilter period;
        /**
         * Currency in which the cached totals below were computed; sumType clears them when asked
         * for another one.
         */
        private Currency2 currency;
        /**
         * Cached sumType results; null means stale, and every updateEntry call sets all three to
         * null.
         */
        private Amount incomeTotal;
        private Amount expensesTotal;
        private Amount savingsTotal;

        /**
         * setPeriod also resets, so a new store starts empty.
         */
        Store(AccountFilter filter) {
            setPeriod(filter);
        }

        /**
         * These static helpers only forward to instance methods; the flag named useCache or
         * isVisible is passed on as the isVisible argument.
         */
        static Amount getAmount(Ledger.Store store, long min, long max, Currency2 currency, SummaryType type, boolean useCache) {
            return store.sumRange(min, max, currency, type, useCache);
        }

        static Amount getCategoryBalance(Store store, long min, long max, Account2 category, Currency2 currency, boolean isVisible, boolean forSavings) {
            return store.sumCategory(min, max, category, currency, isVisible, forSavings);
        }

        static Amount getTypeAmount(Store store, Currency2 currency, SummaryType type, boolean useCache) {
            return store.sumType(currency, type, useCache);
        }

        static Amount getCategoryAmountFor(Store store, Account2 category, Currency2 currency, boolean isVisible, boolean forSavings) {
            return store.sumCategoryAll(category, currency, isVisible, forSavings);
        }

        static Amount getCategoryTotalFor(Store store, Account2 category, boolean isVisible, boolean forSavings) {
            return store.sumCategoryCached(category, isVisible, forSavings);
        }

        static int countCategory(Store store, Account2 category, long min, long max, boolean isVisible, boolean forSavings) {
            return store.countCategoryRange(category, min, max, isVisible, forSavings);
        }

        static int countCategoryAll(Store store, Account2 category, boolean isVisible, boolean forSavings) {
            return store.countCategoryTotal(category, isVisible, forSavings);
        }

        /**
         * Returns false for a period-less store, which holds no entries. The tag map is dropped
         * whenever a period exists, but a change is reported and totals cleared only when one of
         * the three amount maps held the category.
         */
        boolean removeCategoryEntries(Account2 category) {
            if (period == null) {
                return false;
            }
            tagMap.remove(category);
            boolean changed = expenseMap.remove(category) != null;
            changed |= incomeMap.remove(category) != null;
            changed |= savingsMap.remove(category) != null;
            if (changed) {
                expensesTotal = null;
                incomeTotal = null;
                savingsTotal = null;
                return true;
            }
            return false;
        }

        boolean addTransaction(Transaction transaction) {
            return applyTransaction(transaction, false);
        }

        /**
         * Changing the period empties the store, so callers must refill it, as rebuild does.
         */
        void setPeriod(AccountFilter filter) {
            this.period = filter;
            reset();
        }

        /**
         * Each source transaction goes through addTransaction and so through this store's period,
         * leaving only transactions the source held that also match this filter; a null filter
         * leaves the store empty.
         */
        void rebuild(AccountFilter filter, Store source) {
            setPeriod(filter);
            if (this.period == null) {
                return;
            }
            for (Transaction elem : (TreeSet<Transaction>) source.transactions) {
                addTransaction(elem);
            }
        }

        boolean removeTransaction(Transaction transaction) {
            return applyTransaction(transaction, true);
        }

        void reset() {
            transactions.clear();
            currency = null;
            incomeTotal = null;
            expensesTotal = null;
            savingsTotal = null;
            savingsMap.clear();
            expenseMap.clear();
            incomeMap.clear();
            tagMap.clear();
        }

        AccountFilter getPeriod() {
            return period;
        }

        TreeSet getTransactions() {
            return transactions;
        }

        int countInRange(long _min, long _max) {
            return countTransactions(_min, _max, transactions);
        }

        boolean isEmpty() {
            return transactions.isEmpty();
        }

        boolean hasPeriod() {
            return period != null;
        }

        /**
         * A null period matches nothing, so applyTransaction changes nothing in such a store.
         */
        boolean isInPeriod(Transaction transaction) {
            return period != null && period.matches(transaction);
        }

        boolean hasUnsettled(boolean expenses) {
            for (Iterator i = (expenses ? expenseMap.entrySet() : incomeMap.entrySet()).iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();
                Account2 category = (Account2) entry.getKey();
                // The nested negations reduce to category.isExpense() when expenses is true and
                // category.isIncome() otherwise. Example: an archived expense category with total
                // -5 makes hasUnsettled(true) return true.
                if (category.isArchived() && !(expenses ? !category.isExpense() : !category.isIncome()) && !isZero((Amount) ((Pair) entry.getValue()).first)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Adds or removes one head transaction and all its chained links. Returns false without
         * touching any map when the transaction is outside the period, lacks a source or
         * destination category, or is already present on add or absent on remove; otherwise
         * returns whether any map entry changed.
         */
        private boolean applyTransaction(Transaction transaction, boolean remove) {
            // Filters
            if (!isInPeriod(transaction)) {
                return false;
            }

            // Data
            Account2 category = transaction.getCategory();
            Account2 destination = transaction.getDestCategory();
            if (category == null || destination == null) {
                return false;
            }

            // Save or Delete transaction
            if (remove) {
                // Only the head enters the ordered set; chained links exist only in the category
                // maps.
                if (!transactions.remove(transaction)) {
                    return false;
                }
            } else if (!transactions.add(transaction)) {
                return false;
            }

            boolean result = false;

            // Apply/Remove transaction to store totals
            boolean isIncome = transaction.hasIncomeCategory();
            boolean isExpense = transaction.hasExpenseCategory();
            do {
                // The source side always goes into the savings map (last argument true) with the
                // converted amount, negated unless the head is income: an amount of 10 is booked
                // as -10 for a non-income head and +10 for an income head.
                Amount srcAmount = TransactionEditor.getAmountConverted(transaction, true);
                if (!isIncome) {
                    srcAmount = srcAmount.negate();
                }

                result |= updateEntry(transaction, category, srcAmount, remove, true);

                Account2 destZero = transaction.getDestCategory();
                // The destination amount is taken in the destination category's own currency and
                // negated for an expense head. It goes to the savings map only when the head is
                // neither income nor expense; otherwise to the income or expense map chosen by the
                // destination's type.
                Amount dstAmount = TransactionEditor.getAmountForSource(transaction, destZero, destZero.getCurrency());
                if (isExpense) {
                    dstAmount = dstAmount.negate();
                }
                result |= updateEntry(transaction, destZero, dstAmount, remove, (!isIncome && !isExpense));

                // The loop ends when getNext returns null, so a transaction with no chain runs
                // exactly once.
                transaction = transaction.getNext();

            } while (transaction != null);

            return result;
        }

        private Amount sumRange(long _min, long _max, Currency2 currency, SummaryType type, boolean isVisible) {
            // A window covering the whole period is answered by sumType, which may use the cache;
            // anything narrower is summed from the transaction sets.
            if (_min <= period.getMinTime() && _max >= period.getMaxTime()) {
                return sumType(currency, type, isVisible);
            }
            HashMap map = null;
            switch (type) {
                case INCOME:
                    map = incomeMap;
                    break;
                case EXPENSES:
                    map = expenseMap;
                    break;
                case SAVINGS:
                    map = savingsMap;
                    break;
                default:
                    break;
            }
            Amount amount = ZERO;
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                Account2 category = (Account2) entry.getKey();
                switch (type) {
                    case INCOME:
                        // With isVisible false, an income category is added only if the running
                        // amount plus the window sum of its parent, or of itself when it has no
                        // parent, is positive: running 0 and parent sum 30 adds it, parent sum -30
                        // skips it. Expenses use the negative test.
                        if (category.isIncome() && (isVisible || isPositive(amount.add(sumCategory(_min, _max, category.getParent() != null ? category.getParent() : category, currency, true, false))))) {
                            amount = amount.add(sumTransactions(_min, _max, category, currency, (HashSet) ((Pair) entry.getValue()).second, false));
                            break;
                        } else break;
                    case EXPENSES:
                        if (category.isExpense() && (isVisible || isNegative(amount.add(sumCategory(_min, _max, category.getParent() != null ? category.getParent() : category, currency, true, false))))) {
                            amount = amount.add(sumTransactions(_min, _max, category, currency, (HashSet) ((Pair) entry.getValue()).second, false));
                            break;
                        } else break;
                    case SAVINGS:
                        if (category.isSavings()) {
                            amount = amount.add(sumTransactions(_min, _max, category, currency, (HashSet) ((Pair) entry.getValue()).second, true));
                            break;
                        } else break;
                }
            }
            // The total is rounded to the target currency's digits after all categories are added.
            return amount.round(currency.getRoundingDigits());
        }

        /**
         * With isVisible true and a top-level category, sums the category and every entry whose
         * parent equals it, which reaches direct children only; otherwise only the category's own
         * entry, or zero if absent. The map is picked by forSavings first, then by isIncome.
         */
        private Amount sumCategory(long _min, long _max, Account2 category, Currency2 currency, boolean isVisible, boolean forSavings) {
            Amount sum = ZERO;
            HashMap map = forSavings ? savingsMap : category.isIncome() ? incomeMap : expenseMap;
            if (!isVisible || !category.isTopLevel()) {
                Pair entry = (Pair) map.get(category);
                return entry == null ? ZERO : sumTransactions(_min, _max, category, currency, (HashSet) entry.second, forSavings);
            }
            for (Map.Entry entry2 : (Set<Map.Entry>) map.entrySet()) {
                Account2 childCategory = (Account2) entry2.getKey();
                if (equalsItem(category, childCategory) || equalsItem(category, childCategory.getParent())){
                    sum = sum.add(sumTransactions(_min, _max, childCategory, currency, (HashSet) ((Pair) entry2.getValue()).second, forSavings));
                }
            }
            return sum;
        }

        /**
         * Recomputes amounts from each transaction in the requested currency instead of using
         * stored totals. In the savings case, when the transaction's category is the same object
         * as type (reference comparison), the amount is added for income and subtracted otherwise;
         * in every other case the amount seen from type is subtracted for expense transactions and
         * added otherwise.
         */
        private Amount sumTransactions(long _min, long _max, Account2 type, Currency2 currency, HashSet parentList, boolean forSavings) {
            Amount sum = ZERO;
            for (Iterator i = parentList.iterator(); i.hasNext(); ) {
                Transaction trans = (Transaction) i.next();
                boolean isRecurring = trans.isTemplate();
                long nextDate = trans.getDate();
                Amount amount;
                while (true) {
                    // Templates that recur are stepped through getNextDateFrom until a date
                    // reaches max. If it steps by 30: date 100 in window [120, 180) skips 100,
                    // adds 130 and 160, and stops at 190. With max Long.MAX_VALUE only the first
                    // date is used, since an open window never ends.
                    if (nextDate < _max) {
                        if (_min <= nextDate) {
                            if (forSavings && trans.getCategory() == type) {
                                amount = TransactionEditor.getAmountInCurrency(trans, currency);
                                if (trans.hasIncomeCategory()) {
                                    sum = sum.add(amount);
                                } else {
                                    sum = sum.subtract(amount);
                                }
                            } else {
                                amount = TransactionEditor.getAmountForSource(trans, type, currency);
                                if (trans.hasExpenseCategory()) {
                                    sum = sum.subtract(amount);
                                } else {
                                    sum = sum.add(amount);
                                }
                            }
                        }
                        if (!isRecurring || trans.getRecurrenceType() == Transaction.Recurrence.NONE) {
                            break;
                        } else if (_max == Long.MAX_VALUE) {
                            break;
                        } else {
                            nextDate = trans.getNextDateFrom(nextDate);
                        }
                    } else {
                        break;
                    }
                }
            }
            // Rounding happens only when the target currency differs from the category's currency.
            if (!equalsCurrency(currency, type.getCurrency())) {
                sum = sum.round(currency.getRoundingDigits());
            }
            return sum;
        }

        /**
         * The cache belongs to one currency: asking in another clears all three totals and records
         * the new currency. With isVisible true a cached total is returned directly and a fresh
         * result is stored; with false the cache is neither read nor written.
         */
        private Amount sumType(Currency2 currency, SummaryType type, boolean isVisible) {
            Amount amount;
            HashMap map = null;
            if (!equalsCurrency(currency, this.currency)) {
                this.currency = currency;
                expensesTotal = null;
                incomeTotal = null;
                savingsTotal = null;
            }
            switch (type) {
                case INCOME:
                    map = incomeMap;
                    amount = incomeTotal;
                    break;
                case EXPENSES:
                    map = expenseMap;
                    amount = expensesTotal;
                    break;
                case SAVINGS:
                    map = savingsMap;
                    amount = savingsTotal;
                    break;
                default:
                    amount = null;
                    break;
            }
            if (amount != null && isVisible) {
                return amount;
            }
            // Income and expense categories in the requested currency contribute their stored
            // total only when isVisible is true; savings ones do so regardless. Others are
            // recomputed over all time, where each recurring template counts once because max is
            // Long.MAX_VALUE.
            Amount ret = ZERO;
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                Account2 category = (Account2) entry.getKey();
                switch (type) {
                    case INCOME:
                        if (category.isIncome()) {
                            if (equalsCurrency(currency, category.getCurrency()) && isVisible) {
                                ret = ret.add((Amount) ((Pair) entry.getValue()).first);
                                break;
                            } else if (isVisible || isPositive(ret.add(sumCategory(Long.MIN_VALUE, Long.MAX_VALUE, category.getParent() != null ? category.getParent() : category, currency, true, false)))) {
                                ret = ret.add(sumTransactions(Long.MIN_VALUE, Long.MAX_VALUE, category, currency, (HashSet) ((Pair) entry.getValue()).second, false));
                                break;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    case EXPENSES:
                        if (category.isExpense()) {
                            if (equalsCurrency(currency, category.getCurrency()) && isVisible) {
                                ret = ret.add((Amount) ((Pair) entry.getValue()).first);
                                break;
                            } else if (isVisible || isNegative(ret.add(sumCategory(Long.MIN_VALUE, Long.MAX_VALUE, category.getParent() != null ? category.getParent() : category, currency, true, false)))) {
                                ret = ret.add(sumTransactions(Long.MIN_VALUE, Long.MAX_VALUE, category, currency, (HashSet) ((Pair) entry.getValue()).second, false));
                                break;
                            }
                        }
                        break;
                    case SAVINGS:
                        if (category.isSavings()) {
                            if (equalsCurrency(currency, category.getCurrency())) {
                                ret = ret.add((Amount) ((Pair) entry.getValue()).first);
                                break;
                            } else {
                                ret = ret.add(sumTransactions(Long.MIN_VALUE, Long.MAX_VALUE, category, currency, (HashSet) ((Pair) entry.getValue()).second, true));
                                break;
                            }
                        } else {
                            break;
                        }
                }
            }
            if (isVisible) {
                switch (type) {
                    case INCOME:
                        incomeTotal = ret;
                        break;
                    case EXPENSES:
                        expensesTotal = ret;
                        break;
                    case SAVINGS:
                        savingsTotal = ret;
                        break;
                }
            }
            return ret;
        }

        /**
         * Stored running totals are only usable when the requested currency is the category's own;
         * otherwise each transaction is converted again over all time.
         */
        private Amount sumCategoryAll(Account2 category, Currency2 currency, boolean isVisible, boolean forSavings) {
            if (equalsCurrency(currency, category.getCurrency())) {
                return sumCategoryCached(category, isVisible, forSavings);
            }
            return sumCategory(Long.MIN_VALUE, Long.MAX_VALUE, category, currency, isVisible, forSavings);
        }

        /**
         * Same parent and child selection as sumCategory, but reads stored running totals with no
         * date window and no conversion.
         */
        private Amount sumCategoryCached(Account2 category, boolean isVisible, boolean forSavings) {
            Amount amount = ZERO;
            HashMap map = forSavings ? savingsMap : category.isIncome() ? incomeMap : expenseMap;
            if (!isVisible || !category.isTopLevel()) {
                Pair entry = (Pair) map.get(category);
                return entry == null ? ZERO : (Amount) entry.first;
            }
            for (Map.Entry entry2 : (Set<Map.Entry>) map.entrySet()) {
                Account2 childCategory = (Account2) entry2.getKey();
                if (equalsItem(category, childCategory) || equalsItem(category, childCategory.getParent())){
                    amount = amount.add((Amount) ((Pair) entry2.getValue()).first);
                }
            }
            return amount;
        }

        /**
         * Non-template transactions count once when their date is in [min, max). Templates count
         * each occurrence in the window by the same stepping as sumTransactions, but only once
         * when they do not recur or max is Long.MAX_VALUE.
         */
        private int countTransactions(long _min, long _max, Set trans) {
            int count = 0;
            for (Iterator i = trans.iterator(); i.hasNext(); ) {
                Transaction transaction = (Transaction) i.next();
                long date = transaction.getDate();
                if (transaction.isTemplate()) {
                    while (true) {
                        if (date < _max) {
                            if (_min <= date) {
                                count++;
                            }
                            if (transaction.getRecurrenceType() != Transaction.Recurrence.NONE) {
                                if (_max == Long.MAX_VALUE) {
                                    break;
                                } else {
                                    date = transaction.getNextDateFrom(date);
                                }
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                } else if (_min <= date && _max > date) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Same category selection as sumCategory, counting occurrences instead of summing amounts.
         */
        private int countCategoryRange(Account2 category, long _min, long _max, boolean isVisible, boolean forSavings) {
            HashMap map = forSavings ? savingsMap : category.isIncome() ? incomeMap : expenseMap;
            int count = 0;
            if (!isVisible || !category.isTopLevel()) {
                Pair entry = (Pair) map.get(category);
                return entry == null ? count : countTransactions(_min, _max, (Set) entry.second);
            }
            for (Map.Entry entry2 : (Set<Map.Entry>) map.entrySet()) {
                Account2 childCategory = (Account2) entry2.getKey();
                if (equalsItem(category, childCategory) || equalsItem(category, childCategory.getParent())) {
                    count += countTransactions(_min, _max, (Set) ((Pair) entry2.getValue()).second);
                }
            }
            return count;
        }

        /**
         * Counts set sizes, so no date window applies and each template counts as one.
         */
        private int countCategoryTotal(Account2 category, boolean isVisible, boolean forSavings) {
            HashMap map = forSavings ? savingsMap : category.isIncome() ? incomeMap : expenseMap;
            int count = 0;
            if (!isVisible || !category.isTopLevel()) {
                Pair entry = (Pair) map.get(category);
                return entry == null ? count : ((HashSet) entry.second).size();
            }
            for (Map.Entry entry2 : (Set<Map.Entry>) map.entrySet()) {
                Account2 childCategory = (Account2) entry2.getKey();
                if (equalsItem(category, childCategory) || equalsItem(category, childCategory.getParent())) {
                    count += ((HashSet) ((Pair) entry2.getValue()).second).size();
                }
            }
            return count;
        }

        /**
         * Books one amount for one transaction under category type. Cached totals are cleared
         * first, even if nothing ends up changing. Adding always reports a change; removing
         * reports none when the transaction was absent from the set.
         */
        private boolean updateEntry(Transaction transaction, Account2 type, Amount amount, boolean remove, boolean forSavings) {
            expensesTotal = null;
            incomeTotal = null;
            savingsTotal = null;
            HashMap map = forSavings ? savingsMap : type.isIncome() ? incomeMap : expenseMap;
            Pair entry = (Pair) map.get(type);
            if (entry == null) {
                entry = Pair.create(ZERO, new HashSet());
                map.put(type, entry);
            }
            boolean changed;
            if (!remove) {
                ((HashSet) entry.second).add(transaction);
                // Pair is immutable, so a new Pair with the updated total is put back while the
                // same HashSet is reused.
                map.put(type, Pair.create(((Amount) entry.first).add(amount), (HashSet) entry.second));
                changed = true;
            } else if (!((HashSet) entry.second).remove(transaction)) {
                changed = false;
            } else {
                // When the last transaction leaves, the whole entry is dropped instead of storing
                // a total; otherwise the amount is subtracted. Example: (-25, {a, b}) minus a
                // booked at -10 becomes (-15, {b}), and then removing b drops the entry.
                if (((HashSet) entry.second).isEmpty()) {
                    map.remove(type);
                } else {
                    map.put(type, Pair.create(((Amount) entry.first).subtract(amount), (HashSet) entry.second));
                }
                changed = true;
            }
            // Tags are tracked only for non-savings entries, so the savings map never feeds
            // tagMap.
            HashSet tags = forSavings ? null : transaction.getTags();
            if (tags == null) {
                return changed;
            }
            for (Iterator j = tags.iterator(); j.hasNext(); ) {
                IdLevel tag = (IdLevel) j.next();
                HashMap tags2 = (HashMap) tagMap.get(type);
                if (tags2 == null) {
                    tags2 = new HashMap();
                    tagMap.put(type, tags2);
                }
                Pair tagEntry = (Pair) tags2.get(tag);
                if (tagEntry == null) {
                    tagEntry = Pair.create(ZERO, new HashSet());
                    tags2.put(tag, tagEntry);
                }
                if (!remove) {
                    ((HashSet) tagEntry.second).add(transaction);
                    tags2.put(tag, Pair.create(((Amount) tagEntry.first).add(amount), (HashSet) tagEntry.second));
                } else {
                    // A tag whose set did not hold this transaction is skipped and does not mark a
                    // change.
                    if (!((HashSet) tagEntry.second).remove(transaction)) {
                        continue;
                    }
                    if (((HashSet) tagEntry.second).isEmpty()) {
                        tags2.remove(tag);
                    } else {
                        tags2.put(tag, Pair.create(((Amount) tagEntry.first).subtract(amount), (HashSet) tagEntry.second));
                    }
                    // Drops the category's tag map once its last tag has been removed.
                    if (tags2.isEmpty()) {
                        tagMap.remove(type);
                    }
                }
                // Each tag added, or actually removed on the remove path, marks the result as
                // changed.
                changed = true;
            }
            return changed;
        }
    }
}
