/*
 * Models one transaction as a chain of splits, where each split links to its neighbours both by id
 * and by a cached object that is looked up lazily through TransactionEditor.findById. Shared
 * values such as the rate, account, date, reminder and recurrence are read from or written through
 * the head split. Setters on the head push the new value down the whole chain. Per-split amounts
 * feed totals that are cached on the head and reset to null whenever an amount changes. Most
 * setters return whether anything changed. The related account and category objects are resolved
 * lazily from their ids and cached.
 */
package app.account;

import android.text.TextUtils;

import app.ui.AppUtils;
import app.ui.DateUtils;
import app.ui.HashUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import org.bravidor.moneyiq.R;
import app.account.Amount;

public class Transaction {

    private Long transactionId;
    private Long originId;

    private TransactionType type;
    private boolean template;
    private Reminder reminder;
    /**
     * getCounter and getRecurrenceType decode this value. For example, setCounter(3) stores 103,
     * getCounter then returns 3, and getRecurrenceType returns COUNTER.
     */
    private int recurrenceOrdinal; // below 100 - Recurrence ordinal, from 100 - counter + 100

    private long date;
    private Long categoryId;
    private Long accountId;
    private Long destCategoryId;
    private Long planId;

    /**
     * Raw set holding IdLevel items. It is null rather than empty when there are no tags, because
     * setTags turns null or empty input into null.
     */
    private HashSet tags;

    private String memo;

    /**
     * accountAmount values are summed into accountTotal, and destAmount values into totalAmount.
     * Both sums are cached on the head.
     */
    private Amount accountAmount;
    private Amount destAmount;

    /**
     * These are caches. The ids below decide the links: getNext and getPrev return null whenever
     * the id is null, even if an object is cached here.
     */
    private Transaction next;
    private Transaction prev;
    private Long nextId;
    private Long prevId;

    /**
     * The account is resolved from accountId on the head. totalAmount and accountTotal are
     * head-only caches rebuilt on demand. amount holds the rate, which is cleared whenever the
     * account, category, destination category or type changes.
     */
    private Currency2 account;
    private Account2 category;
    private Account2 destCategory;
    private Amount totalAmount;
    private Amount accountTotal;
    private Amount amount;

    public void setPlanId(Long planId) {
        this.planId = planId;
    }

    public void setOriginId(Long originId) {
        this.originId = originId;
    }

    public enum TransactionType {
        EXPENSE,
        INCOME,
        TRANSFER;

        @Override
        public String toString() {
            int id;
            switch (this) {
                // The default case shares the EXPENSE branch, so id is always assigned before use.
                default:
                case EXPENSE:
                    id = R.string.transaction_expense;
                    break;
                case INCOME:
                    id = R.string.transaction_income;
                    break;
                case TRANSFER:
                    id = R.string.transaction_transfer;
                    break;
            }
            return AppUtils.getStringOrNull(id);
        }

        /**
         * With inverse true this returns the menu drawable, and otherwise the toolbar drawable.
         */
        public int getIconResource(boolean inverse) {
            switch (this) {
                default:
                case EXPENSE:
                    return inverse ? R.drawable.menu_expense : R.drawable.toolbar_expense;
                case INCOME:
                    return inverse ? R.drawable.menu_income : R.drawable.toolbar_income;
                case TRANSFER:
                    return inverse ? R.drawable.menu_transfer : R.drawable.toolbar_transfer;
            }
        }
    }

    /**
     * DAY_1 through DAY_7 map to their day count. NONE, the reserved entries and DAY_0 all fall
     * through to 0.
     */
    public static int reminderToDays(Reminder r) {
        switch (r) {
            default:
            case NONE:
                break;
            case DAY_1:
                return 1;
            case DAY_2:
                return 2;
            case DAY_3:
                return 3;
            case DAY_4:
                return 4;
            case DAY_5:
                return 5;
            case DAY_6:
                return 6;
            case DAY_7:
                return 7;
        }
        return 0;
    }

    public static String formatReminder(Reminder r, boolean shorter) {
        if (r == Reminder.NONE) return AppUtils.getStringOrNull(R.string.prefs_value_none);
        // The day count is the distance from DAY_0. For example, DAY_3 has ordinal 13, and 13
        // minus 10 gives 3.
        int days = r.ordinal() - Reminder.DAY_0.ordinal();
        // The short form always uses the formatted string, including for 0 days. The long form
        // uses a dedicated zero string, and otherwise a plural chosen by the count.
        return shorter ? AppUtils.getStringFormatted(R.string.prefs_time_reminder_short_days, days) : (days == 0 ?
                AppUtils.getStringOrNull(R.string.prefs_time_reminder_zero) :
                AppUtils.getPluralString(R.plurals.prefs_time_reminder_days, days, days));
    }

    /**
     * The ordering is load-bearing: formatReminder computes days from ordinals, and the reserved
     * entries keep DAY_0 at ordinal 10.
     */
    public enum Reminder {
        NONE,
        _RESERVED_1,
        _RESERVED_2,
        _RESERVED_3,
        _RESERVED_4,
        _RESERVED_5,
        _RESERVED_6,
        _RESERVED_7,
        _RESERVED_8,
        _RESERVED_9,
        DAY_0,
        DAY_1,
        DAY_2,
        DAY_3,
        DAY_4,
        DAY_5,
        DAY_6,
        DAY_7
    }

    /**
     * Ordinals below 100 are stored in recurrenceOrdinal and mapped back through values(), so
     * these constants must keep their positions.
     */
    public enum Recurrence {
        NONE,
        DAY_1,
        DAY_2,
        DAY_WEEKDAYS,
        DAY_WEEKENDS,
        WEEK_1,
        WEEK_2,
        WEEK_4,
        MONTH_1,
        MONTH_2,
        MONTH_3,
        MONTH_6,
        YEAR_1,
        _RESERVED_1,
        _RESERVED_2,
        _RESERVED_3,
        _RESERVED_4,
        _RESERVED_5,
        _RESERVED_6,
        _RESERVED_7,
        _RESERVED_8,
        _RESERVED_9,
        _RESERVED_0,
        COUNTER
    }

    /**
     * COUNTER and the reserved entries take the default branch and get the same label as NONE.
     */
    public static String recurrenceLabel(Recurrence type) {
        int id;
        switch (type) {
            default:
            case NONE:
                id = R.string.prefs_value_none;
                break;
            case DAY_1:
                id = R.string.prefs_time_recurrence_day_1;
                break;
            case DAY_2:
                id = R.string.prefs_time_recurrence_day_2;
                break;
            case DAY_WEEKDAYS:
                id = R.string.prefs_time_recurrence_day_weekdays;
                break;
            case DAY_WEEKENDS:
                id = R.string.prefs_time_recurrence_day_weekend;
                break;
            case WEEK_1:
                id = R.string.prefs_time_recurrence_week_1;
                break;
            case WEEK_2:
                id = R.string.prefs_time_recurrence_week_2;
                break;
            case WEEK_4:
                id = R.string.prefs_time_recurrence_week_4;
                break;
            case MONTH_1:
                id = R.string.prefs_time_recurrence_month_1;
                break;
            case MONTH_2:
                id = R.string.prefs_time_recurrence_month_2;
                break;
            case MONTH_3:
                id = R.string.prefs_time_recurrence_month_3;
                break;
            case MONTH_6:
                id = R.string.prefs_time_recurrence_month_6;
                break;
            case YEAR_1:
                id = R.string.prefs_time_recurrence_year_1;
                break;
        }
        return AppUtils.getStringOrNull(id);
    }

    /**
     * A single Calendar is shared by every advanceDate call. Each branch resets it with
     * setTimeInMillis before adding, so no earlier state leaks in.
     */
    private static Calendar calendar = Calendar.getInstance();

    /**
     * A new split has no links, no account, no reminder and no recurrence.
     */
    Transaction(Long id, TransactionType type, long date, Long categoryId, Long destCategoryId) {
        transactionId = id;
        this.type = type;
        this.date = date;
        this.categoryId = categoryId;
        this.destCategoryId = destCategoryId;
        this.reminder = Reminder.NONE;
        this.recurrenceOrdinal = Recurrence.NONE.ordinal();
    }

    // Copies the whole split chain, giving each copied split a new id
    Transaction(Transaction list, Long id) {

        transactionId = id;
        originId = list.originId;
        type = list.type;
        template = list.template;
        reminder = list.reminder;
        recurrenceOrdinal = list.recurrenceOrdinal;

        date = list.date;
        categoryId = list.categoryId;
        accountId = list.accountId;
        planId = list.planId;

        account = list.account;
        category = list.category;

        accountAmount = list.accountAmount;

        destCategoryId = list.destCategoryId;
        destCategory = list.destCategory;
        destAmount = list.destAmount;
        totalAmount = list.totalAmount;

        accountTotal = list.accountTotal;

        amount = list.amount;

        memo = list.memo;
        // Only the tag set gets a fresh copy. Amounts and the account and category objects are
        // shared with the source.
        tags = list.tags == null ? null : new HashSet<>(list.tags);

        // The copy recurses down the chain, so depth equals the remaining split count. The
        // source's prev link is not copied, so copying from a middle split yields a chain headed
        // by that copy.
        Transaction nextList = list.getNext();
        if (nextList != null) {
            Transaction newNext = new Transaction(nextList, CommonUtils.generateId());
            newNext.setPrev(this);
            setNext(newNext);
        }
    }

    /**
     * Only the ids are set. Cached neighbour objects are left as they are and resolved later by
     * getNext and getPrev.
     */
    void setLinks(Long prevId, Long nextId) {
        this.prevId = prevId;
        this.nextId = nextId;
    }

    /**
     * This walks forward recursively and is true at the tail. It is false as soon as any nextId
     * fails to resolve: for A to B with B unresolvable, A.getNext() is null, so the result is
     * false.
     */
    boolean hasValidNext() {
        if (nextId == null) {
            return true;
        }
        Transaction next = getNext();
        return next != null && next.hasValidNext();
    }

    boolean hasValidPrev() {
        if (prevId == null) {
            return true;
        }
        Transaction prev = getPrev();
        return prev != null && prev.hasValidPrev();
    }

    /**
     * Every link of the chain, before and after this split, resolves by id.
     */
    boolean isValid() {
        return hasValidPrev() && hasValidNext();
    }

    // Returns true if the account id was remapped
    boolean remapAccount(HashMap pairs) {
        Long mapped = null;
        if (getAccountId() != null) {
            mapped = (Long) pairs.get(getAccountId());
        }
        if (mapped != null) {
            setAccountId(mapped);
            return true;
        }
        return false;
    }

    // Returns true if the category id or the destination category id was remapped
    boolean remapCategories(HashMap pairs) {
        boolean ret = false;
        Long mapped = null;
        if (getCategoryId() != null) {
            mapped = (Long) pairs.get(getCategoryId());
        }
        if (mapped != null) {
            updateCategory(mapped, null);
            ret = true;
        }
        mapped = null;
        if (getDestCategoryId() != null) {
            mapped = (Long) pairs.get(getDestCategoryId());
        }
        if (mapped != null) {
            updateDestCategory(mapped, null);
            ret = true;
        }
        return ret;
    }

    /**
     * Index 0 is this split, not necessarily the head. An index past the end returns null after
     * the full walk.
     */
    public Account2 getDestCategoryAt(int at) {
        Transaction list = this;
        int current = 0;
        do {
            if (at == current) {
                return list.getDestCategory();
            }
            current++;
            list = list.getNext();
        } while (list != null);
        return null;
    }

    /**
     * Returns the position of the first match, counted from this split.
     */
    public int indexOfDestCategory(Account2 category) {
        if (category != null) {
            Transaction list = this;
            int index = 0;
            do {
                if (CommonUtils.equalsItem(category, list.getDestCategory())) {
                    return index;
                }
                index++;
                list = list.getNext();
            } while (list != null);
        }
        return -1; // Not found
    }

    // Returns true if the split was removed
    boolean removeSplit(int at) {
        Transaction list = this;
        int current = 0;
        do {
            if (at == current) {
                // Only the receiver's total cache is cleared, and getTotalAmount reads the head's
                // cache.
                totalAmount = null;
                if (list.getPrev() != null) {
                    if (list.getNext() != null) {
                        list.getPrev().setNext(list.getNext());
                        list.getNext().setPrev(list.getPrev());
                    } else {
                        list.getPrev().setNext(null);
                    }
                } else {
                    if (list.getNext() != null) {
                        // Example with chain A, B, C and removeSplit(0): A takes B's destination
                        // category and amount, then A.next becomes C and C.prev becomes A. B's own
                        // links are left untouched.
                        list.destCategoryId = list.getNext().destCategoryId;
                        list.destCategory = list.getNext().destCategory;
                        list.destAmount = list.getNext().destAmount;
                        Transaction next = list.getNext().getNext();
                        list.setNext(next);
                        if (next != null) {
                            next.setPrev(list);
                        }
                    } else {
                        return false;
                    }
                }
                return true;
            }
            current++;
            list = list.getNext();
        } while (list != null);
        return false;
    }

    /**
     * Returns false for a null category, an out-of-range index, or an unchanged category. The new
     * id is taken from the category object.
     */
    boolean setSplitCategory(int at, Account2 category) {
        if (category != null) {
            int current = 0;
            Transaction list = this;
            do {
                if (at == current) {
                    if (CommonUtils.equalsItem(category, list.getDestCategory())) {
                        return false;
                    }
                    list.updateDestCategory(null, category);
                    return true;
                }
                current++;
                list = list.getNext();
            } while (list != null);
        }
        return false;
    }

    /**
     * Finds the split by destination category, walking from this split when linked. setDestAmount
     * clears the matched split's total cache. The extra reset here clears the receiver's cache,
     * which matters when the receiver is the head.
     */
    boolean setSplitAmount(Account2 category, Amount amount, Currency2 account) {
        if (category == null) {
            return false;
        }
        if (isLinked()) {
            Transaction list = this;
            do {
                if (CommonUtils.equalsItem(category, list.getDestCategory())) {
                    if (list.setDestAmount(amount, account)) {
                        totalAmount = null;
                        return true;
                    }
                    return false;
                }
                list = list.getNext();
            } while (list != null);
        } else {
            if (CommonUtils.equalsItem(category, getDestCategory())) {
                return setDestAmount(amount, account);
            }
        }
        return false;
    }

    public boolean hasTag(IdLevel tag) {
        return tags != null && tags.contains(tag);
    }

    public HashSet getTags() {
        return tags;
    }

    /**
     * Makes tags equal newTags and reports whether anything changed. Example: with {a, b} and new
     * {b, c}, retainAll removes a, then addAll adds c, giving {b, c} and true.
     */
    boolean setTags(HashSet newTags) {
        if (newTags != null && !newTags.isEmpty()) {
            if (tags == null) {
                tags = new HashSet();
            }
            boolean edit = tags.retainAll(newTags);
            edit |= tags.addAll(newTags);
            return edit;
        } else if (tags != null) {
            tags = null;
            return true;
        }
        return false;
    }

    boolean removeTag(IdLevel tag) {
        return tags != null && tags.remove(tag);
    }

    boolean hasDefaultSplit() {
        // A split is the default split when its destination category equals the default source for
        // the transaction's type.
        return CommonUtils.equalsItem(getDestCategory(), TransactionEditor.getDefaultSource(getType()));
    }

    public String getMemo() {
        return memo;
    }

    boolean setMemo(String memo) {
        // Null and empty memos count as equal, so switching between them is not reported as a
        // change.
        if ((TextUtils.isEmpty(this.memo) && TextUtils.isEmpty(memo)) || TextUtils.equals(this.memo, memo)) {
            return false;
        }
        this.memo = memo;
        return true;
    }

    /**
     * Non-head splits delegate up the chain, so only the head's accountId matters. The head caches
     * the lookup result, and returns null when accountId is null.
     */
    public Currency2 getAccount() {
        if (!isHead()) {
            return getPrev().getAccount();
        }
        if (account != null) {
            return account;
        }
        if (accountId != null) {
            account = CurrencyUtils.getCurrencyById(accountId);
        }
        return account;
    }

    /**
     * A null account clears the account and the rate. An account whose currency equals the
     * destination category's currency is stored as no account at all. This path needs a non-null
     * destination category. Any real change clears the rate.
     */
    boolean setAccount(Currency2 account) {
        if (account == null) {
            if (accountId != null) {
                amount = null;
                accountId = null;
                this.account = null;
                return true;
            }
        } else if (!CommonUtils.equalsLong(accountId, account.getId())) {
            if (CommonUtils.equalsCurrency(getDestCategory().getCurrency(), account)) {
                if (accountId == null) {
                    return false;
                }
                accountId = null;
                this.account = null;
            } else {
                accountId = account.getId();
                this.account = account;
            }
            amount = null;
            return true;
        }
        return false;
    }

    public boolean hasExpenseCategory() {
        Account2 cat = getDestCategory();
        // Transfers count here too. hasNonExpenseCategory covers the remaining EXPENSE or TRANSFER
        // cases that have a non-null category.
        return (type == TransactionType.EXPENSE || type == TransactionType.TRANSFER)
                && cat != null && cat.isExpense();
    }

    public boolean hasIncomeCategory() {
        return type == TransactionType.INCOME && getDestCategory() != null && getDestCategory().isIncome();
    }

    public boolean hasNonExpenseCategory() {
        Account2 cat = getDestCategory();
        return (type == TransactionType.TRANSFER || type == TransactionType.EXPENSE) &&
                cat != null && !cat.isExpense();
    }

    // Categories differ on an intact chain and exactly one amount is zero,
    // or both amounts are non-zero with the same sign
    public boolean hasPendingCategoryChange() {
        // The validity checks walk the whole chain in both directions.
        Account2 destCategory = getDestCategory();
        if (destCategory == null || getCategory() == null
                || CommonUtils.equalsItem(getDestCategory(), getCategory())
                || !hasValidPrev() || !hasValidNext()) {
            return false;
        }
        // Examples: dest 0 with account 5 gives true. Dest -3 with account 5 gives false, because
        // the signs differ. Dest 4 with account 5 gives true.
        if (CommonUtils.isZero(destAmount)) {
            return !CommonUtils.isZero(accountAmount);
        } else if (CommonUtils.isZero(accountAmount)) {
            return true;
        } else {
            return CommonUtils.isPositive(destAmount) == CommonUtils.isPositive(accountAmount);
        }
    }

    Amount getRate() {
        // The rate lives on the head only.
        return isHead() ? amount : getPrev().getRate();
    }

    /**
     * The value is stored on whichever split receives it, but getRate only reads the head's value.
     */
    void setRate(Amount amount) {
        this.amount = amount;
    }

    public long getDate() {
        return date;
    }

    /**
     * Dropping the cached object makes getAccount look the account up again by the new id.
     */
    public void setAccountId(Long accountId) {
        this.accountId = accountId;
        this.account = null;
    }

    /**
     * Both methods advance using this split's own recurrence. getNextDateFrom starts from an
     * arbitrary instant instead of the stored date.
     */
    public long getNextDate() {
        return advanceDate(date, this);
    }

    public long getNextDateFrom(long from) {
        return advanceDate(from, this);
    }

    /**
     * The value is offset by 100 to keep it apart from Recurrence ordinals: setCounter(2) stores
     * 102. Only the head accepts the change and copies it to every split. Calls on other splits
     * return false.
     */
    public boolean setCounter(int value) {
        value += 100;
        if (isHead() && value != recurrenceOrdinal) {
            Transaction list = this;
            do {
                list.recurrenceOrdinal = value;
                list = list.getNext();
            } while (list != null);
            return true;
        }
        return false;
    }

    /**
     * Only the head accepts a new date, and it copies the date to all splits so the chain stays
     * consistent.
     */
    boolean setDate(long date) {
        if (isHead() && date != this.date) {
            Transaction list = this;
            do {
                list.date = date;
                list = list.getNext();
            } while (list != null);
            return true;
        }
        return false;
    }

    /**
     * A linked receiver drops its next link, detaching all following splits. The method reports
     * true for that cut even when the category is unchanged. A new category also clears the rate,
     * the total and the account.
     */
    boolean setDestCategory(Account2 category) {
        final boolean cut = isLinked();
        if (cut) {
            setNext(null);
        }
        if (CommonUtils.equalsItem(category, getDestCategory())) {
            return cut;
        }
        amount = null;
        totalAmount = null;
        setAccount(null);
        updateDestCategory(null, category);
        return true;
    }

    public boolean setReminder(Reminder reminder) {
        // Head-only, and copied to every split like the date.
        if (isHead() && reminder != this.reminder) {
            Transaction list = this;
            do {
                list.reminder = reminder;
                list = list.getNext();
            } while (list != null);
            return true;
        }
        return false;
    }

    /**
     * Setting a type overwrites any stored counter. For example, 103 becomes MONTH_1's ordinal, 8.
     */
    public boolean setRecurrenceType(Recurrence type) {
        if (isHead() && type.ordinal() != recurrenceOrdinal) {
            Transaction list = this;
            do {
                list.recurrenceOrdinal = type.ordinal();
                list = list.getNext();
            } while (list != null);
            return true;
        }
        return false;
    }

    /**
     * Writes the raw value to this split only, with no propagation or change flag.
     */
    public void setRecurrenceOrdinal(int value) {
        recurrenceOrdinal = value;
    }

    /**
     * The comparison uses this split's category. The new source category is written to this split
     * and every split after it, but only this split's rate and account amounts are cleared.
     */
    boolean setCategory(Account2 category) {
        if (CommonUtils.equalsItem(category, getCategory())) {
            return false;
        }
        Transaction list = this;
        do {
            list.updateCategory(null, category);
            list = list.getNext();
        } while (list != null);
        amount = null;
        accountAmount = null;
        accountTotal = null;
        return true;
    }

    /**
     * A type change resets the destination, cuts the chain after this split, and clears every
     * amount and the account. The source category and the date are kept. setAccount(null) is safe
     * after clearing the destination because its null branch never reads the destination category.
     */
    boolean setType(TransactionType type) {
        if (this.type == type) {
            return false;
        }
        this.type = type;
        amount = null;
        accountAmount = null;
        accountTotal = null;
        updateDestCategory(null, null);
        setNext(null);
        destAmount = null;
        totalAmount = null;
        setAccount(null);
        return true;
    }

    public TransactionType getType() {
        return type;
    }

    boolean setTemplate(boolean template) {
        if (this.template != template) {
            this.template = template;
            return true;
        }
        return false;
    }

    public Long getTransactionId() {
        return transactionId;
    }

    public Long getAccountId() {
        return accountId;
    }

    Long getDestCategoryId() {
        return destCategoryId;
    }

    Long getCategoryId() {
        return categoryId;
    }

    /**
     * True for any split in a multi-split chain, head included.
     */
    public boolean isLinked() {
        return nextId != null || prevId != null;
    }

    public Long getPlanId() {
        return planId;
    }

    /**
     * A template with no origin reports its own id as the origin.
     */
    public Long getOriginId() {
        return originId == null && isTemplate() ? getTransactionId() : originId;
    }

    /**
     * Index 0 is this split. An index past the end gives null.
     */
    Amount getDestAmountAt(int at) {
        Transaction list = this;
        int current = 0;
        do {
            if (at == current) {
                return list.destAmount;
            }
            current++;
            list = list.getNext();
        } while (list != null);
        return null;
    }

    Amount getAccountAmount() {
        return accountAmount;
    }

    Amount getDestAmount() {
        return destAmount;
    }

    /**
     * The value is rounded to the account's digits before storing. The equality check uses the
     * unrounded input, so an input that only matches after rounding still counts as a change.
     * Clearing accountTotal here affects only this split's cache.
     */
    boolean setAccountAmount(Amount mAccount, Currency2 account) {
        Amount rounded = mAccount;
        if (account != null && mAccount != null) {
            rounded = (mAccount.round(account.getRoundingDigits()));
        }
        if (rounded == null) {
            if (accountAmount == null) {
                return false;
            }
        } else if (accountAmount != null && mAccount.compareTo(accountAmount) == 0) {
            return false;
        }
        accountAmount = rounded;
        accountTotal = null;
        return true;
    }

    /**
     * Rounding happens before the comparison, so values that round to the stored amount are not a
     * change.
     */
    boolean setDestAmount(Amount mDest, Currency2 account) {
        if (account != null && mDest != null) {
            mDest = (mDest.round(account.getRoundingDigits()));
        }
        if (!CommonUtils.equalsAmount(mDest, destAmount)) {
            destAmount = mDest;
            totalAmount = null;
            return true;
        }
        return false;
    }

    /**
     * Always answers from the head. Example: split amounts 10, null and 5 give 15. If every amount
     * is null, the total is null.
     */
    Amount getTotalAmount() {
        if (!isHead()) {
            return getPrev().getTotalAmount();
        }
        if (totalAmount == null) {
            totalAmount = sumAmountsFor(null);
        }
        return totalAmount;
    }

    /**
     * Sums accountAmount across the chain the same way, skipping nulls, and caches the result on
     * the head.
     */
    Amount getAccountTotal() {
        if (!isHead()) {
            return getPrev().getAccountTotal();
        }
        if (accountTotal == null) {
            Transaction list = this;
            do {
                Amount a = list.getAccountAmount();
                if (a != null) {
                    accountTotal = (accountTotal == null) ? a : accountTotal.add(a);
                }
                list = list.getNext();
            } while (list != null);
        }
        return accountTotal;
    }

    /**
     * An explicit id wins. Otherwise the id comes from the category, and both null clear the id.
     * Passing only an id leaves the object cache null, so getCategory reloads it.
     */
    private void updateCategory(Long id, Account2 category) {
        this.categoryId = id == null && category != null ? category.getId() : id;
        this.category = category;
    }

    private void updateDestCategory(Long id, Account2 category) {
        this.destCategoryId = id == null && category != null ? category.getId() : id;
        this.destCategory = category;
    }

    // Sums destination amounts of all splits, or returns the amount of the split with the given category
    Amount sumAmountsFor(Account2 category) {
        Amount total = null;
        Transaction list = this;
        do {
            Amount a = list.getDestAmount();
            // When a category is given, the first matching split's amount is returned as is, even
            // if null. If nothing matches, the sum of all splits is returned.
            if (category != null && CommonUtils.equalsItem(category, list.getDestCategory())) {
                return a;
            }
            if (a != null) {
                total = (total == null) ? a : total.add(a);
            }
            list = list.getNext();
        } while (list != null);
        return total;
    }

    /**
     * This sets only this side of the link, so callers must set the neighbour's prev themselves.
     */
    private void setNext(Transaction next) {
        this.nextId = next == null ? null : next.getTransactionId();
        this.next = next;
    }

    public Transaction getNext() {
        // The id decides whether a next split exists. The object is fetched once and cached, and
        // it may be null if the lookup fails.
        if (nextId == null) return null;
        if (next == null) {
            next = TransactionEditor.findById(nextId);
        }
        return next;
    }

    private void setPrev(Transaction prev) {
        this.prevId = prev == null ? null : prev.getTransactionId();
        this.prev = prev;
    }

    public Transaction getPrev() {
        if (prevId == null) return null;
        if (prev == null) {
            prev = TransactionEditor.findById(prevId);
        }
        return prev;
    }

    Long getNextId() {
        return nextId;
    }

    Long getPrevId() {
        return prevId;
    }

    /**
     * Head status depends only on prevId, not on the cached prev object.
     */
    boolean isHead() {
        return prevId == null;
    }

    /**
     * Counting starts at this split, so on a non-head split only the remainder of the chain is
     * counted.
     */
    public int getSplitCount() {
        Transaction list = this;
        int count = 1;
        while ((list = list.getNext()) != null) {
            count++;
        }
        return count;
    }

    public int getCounter() {
        // Values below 100 are recurrence types, so the counter reads as 0.
        return recurrenceOrdinal >= 100 ? (recurrenceOrdinal - 100) : 0;
    }

    public int getRecurrenceOrdinal() {
        return recurrenceOrdinal;
    }

    public Reminder getReminder() {
        return reminder;
    }

    public Recurrence getRecurrenceType() {
        // Any value of 100 or more is reported as COUNTER. Lower values index Recurrence.values()
        // directly.
        return recurrenceOrdinal >= 100 ? Recurrence.COUNTER : Recurrence.values()[recurrenceOrdinal];
    }

    public Transaction getHead() {
        Transaction list = this;
        while (list.getPrev() != null) {
            list = list.getPrev();
        }
        return list;
    }

    /**
     * A null categoryId is passed to the lookup as is, and the result is cached.
     */
    public Account2 getCategory() {
        if (category == null) {
            category = BudgetCore.findItemById(categoryId);
        }
        return category;
    }

    public Account2 getDestCategory() {
        if (destCategory == null) {
            destCategory = BudgetCore.findItemById(destCategoryId);
        }
        return destCategory;
    }

    public boolean isTemplate() {
        return template;
    }

    /**
     * NONE, COUNTER and the reserved entries return the date unchanged. Month and year steps use
     * Calendar.add, which clamps to the month end: Jan 31 plus one month lands on the last day of
     * February.
     */
    static long advanceDate(long date, Transaction list) {
        switch (list.getRecurrenceType()) {
            case DAY_1:
                return DateUtils.addDays(date, 1);
            case DAY_2:
                return DateUtils.addDays(date, 2);
            case DAY_WEEKDAYS:
                calendar.setTimeInMillis(date);
                int day;
                do {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    day = calendar.get(Calendar.DAY_OF_WEEK);
                } while (day == Calendar.SATURDAY || day == Calendar.SUNDAY);
                return calendar.getTimeInMillis();
            case DAY_WEEKENDS:
                calendar.setTimeInMillis(date);
                do {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    day = calendar.get(Calendar.DAY_OF_WEEK);
                } while (day != Calendar.SATURDAY && day != Calendar.SUNDAY);
                return calendar.getTimeInMillis();
            case WEEK_1:
                return DateUtils.addDays(date, 7);
            case WEEK_2:
                return DateUtils.addDays(date, 14);
            case WEEK_4:
                return DateUtils.addDays(date, 28);
            case MONTH_1:
                calendar.setTimeInMillis(date);
                calendar.add(Calendar.MONTH, 1);
                return calendar.getTimeInMillis();
            case MONTH_2:
                calendar.setTimeInMillis(date);
                calendar.add(Calendar.MONTH, 2);
                return calendar.getTimeInMillis();
            case MONTH_3:
                calendar.setTimeInMillis(date);
                calendar.add(Calendar.MONTH, 3);
                return calendar.getTimeInMillis();
            case MONTH_6:
                calendar.setTimeInMillis(date);
                calendar.add(Calendar.MONTH, 6);
                return calendar.getTimeInMillis();
            case YEAR_1:
                calendar.setTimeInMillis(date);
                calendar.add(Calendar.YEAR, 1);
                return calendar.getTimeInMillis();
        }
        return date;
    }

    @Override
    public String toString() {
        // getSplitCount walks the chain, so printing can trigger neighbour lookups.
        return "Transaction [id=" + transactionId + ", type=" + type.toString() + ", date="
                + DateUtils.formatDate(date, DateUtils.DateStyle.SHORT)
                + ", mAcc=" + CommonUtils.amountToString(accountAmount) + ", mDst="
                + CommonUtils.amountToString(destAmount) + ", split=" + getSplitCount() + "]";
    }

    @Override
    public boolean equals(Object other) {
        // Identity depends on transactionId alone. hashCode hashes the same id, keeping the two
        // consistent.
        if (other == this) return true;
        if (other instanceof Transaction) {
            Transaction e = (Transaction) other;
            return CommonUtils.equalsLong(transactionId, e.transactionId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return HashUtils.hashLong(transactionId);
    }
}
