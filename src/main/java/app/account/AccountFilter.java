/*
 * Holds the criteria that matches tests transactions against: a half-open time window, an optional
 * flag compared with Transaction.isTemplate, a bitmask of transaction types, memo text, and three
 * sets selecting accounts, whole categories and single subcategories. Most mutators return whether
 * the state changed, and clearAll combines them. An empty criterion imposes no restriction. equals
 * compares the time range and every other criterion, while isSameAs leaves the range out.
 */
package app.account;

import android.text.TextUtils;
import android.util.Pair;

import java.util.HashSet;

public class AccountFilter {
    /**
     * The sets are raw HashSets of Account2 items: accounts for transaction accounts, categories
     * for top-level categories that also match their children, and subcategories for exact matches
     * only.
     */
    private HashSet accounts = new HashSet<Account2>();
    private HashSet categories = new HashSet<Account2>();
    private HashSet subcategories = new HashSet<Account2>();
    private long minTime;
    private long maxTime;
    private Boolean cleared;
    private String text;
    /**
     * Bit 1 is expense, 2 income and 4 transfer; zero means every type passes.
     */
    private int typeMask;

    /**
     * Returns true when suffix occurs anywhere in str, ignoring case, by trying each start
     * position from the last one backwards; for "Coffee shop" and "FEE" the checks at 8 down to 4
     * fail and 3 matches. An empty suffix always matches, a null argument never does, and a str
     * shorter than the suffix skips the loop and fails.
     */
    private static boolean endsWithIgnoreCase(String str, String suffix) {
        if (str == null || suffix == null) {
            return false;
        }
        final int sub_len = suffix.length();
        if (sub_len == 0) {
            return true;
        }
        for (int i = str.length() - sub_len; i >= 0; i--) {
            if (str.regionMatches(true, i, suffix, 0, sub_len)) {
                return true;
            }
        }
        return false;
    }

    public AccountFilter(long min, long max, Boolean isCleared) {
        setRange(min, max);
        cleared = isCleared;
    }
    public AccountFilter(Pair<Long,Long> range, Boolean isCleared) {
        this(range.first, range.second, isCleared);
    }
    public AccountFilter(Boolean isCleared) {
        this(); cleared = isCleared;
    }
    public AccountFilter() {
        // Only the time range is reset, to the full Long.MIN_VALUE to Long.MAX_VALUE span; the
        // other fields keep their initial values.
        reset();
    }

    public AccountFilter(AccountFilter f) {
        if (f == null) {
            reset();
        } else {
            copyFrom(f);
        }
    }

    private void copyFrom(AccountFilter f) {
        minTime = f.minTime;
        maxTime = f.maxTime;
        cleared = f.cleared;
        text = f.text;
        typeMask = f.typeMask;
        // HashSet.clone is shallow: the copy gets its own sets, so adding or removing items leaves
        // the source untouched, but the Account2 items themselves are shared.
        accounts = (HashSet)f.accounts.clone();
        categories = (HashSet)f.categories.clone();
        subcategories = (HashSet)f.subcategories.clone();
    }

    public static AccountFilter ofAccount(Account account) {
        AccountFilter af = new AccountFilter();
        af.addAccount(account);
        return af;
    }
    public static AccountFilter ofItem(Account2 item) {
        AccountFilter af = new AccountFilter();
        af.addItem(item);
        return af;
    }
    boolean hasSameRange(AccountFilter f) {
        return f != null && minTime == f.minTime && maxTime == f.maxTime;
    }
    public boolean acceptsType(Transaction.TransactionType t) {
        switch (t) {
            case EXPENSE: return (typeMask & 1) != 0;
            case INCOME: return (typeMask & 2) != 0;
            case TRANSFER: return (typeMask & 4) != 0;
        }
        return false;
    }

    public boolean addAccount(Account account) {
        if (account == null) return false;
        return accounts.add(account);
    }
    public boolean addItem(final Account2 item) {
        // RegularAccount items go to the account set, top-level categories go to the category set
        // so their children match too, and anything else goes to the subcategory set.
        if (item == null) return false;
        if (item instanceof RegularAccount)
            return addAccount((RegularAccount)item);
        if (item.isTopLevel())
            return categories.add(item);
        return addSubcategory(item);
    }
    /**
     * This item alone: a category, top-level or not, goes into the subcategory set, which matches
     * no children; accounts go in as with addItem.
     */
    public boolean addDestination(final Account2 item) {
        return item instanceof RegularAccount ? addItem(item) : addSubcategory(item);
    }
    public boolean addSubcategory(final Account2 c) {
        if (c == null) return false;
        return subcategories.add(c);
    }
    public boolean addType(Transaction.TransactionType t) {
        if (acceptsType(t)) return false;
        switch (t) {
            case EXPENSE : typeMask |= 1; break;
            case INCOME : typeMask |= 2; break;
            case TRANSFER : typeMask |= 4; break;
        }
        // Selecting all three types collapses to the new type alone: with mask 3 (expense and
        // income), adding TRANSFER gives 7, which is cleared, and the recursive call leaves mask
        // 4.
        if (typeMask == 7) {
            clearTypes();
            return addType(t);
        }
        return true;
    }
    public boolean clearAccounts() {
        if (accounts.isEmpty()) return false;
        accounts.clear();
        return true;
    }
    public boolean clearCategories() {
        if (categories.isEmpty() && subcategories.isEmpty()) {
            return false;
        }
        categories.clear();
        subcategories.clear();
        return true;
    }
    public boolean reset() {
        return setTimeRange(null);
    }
    public boolean clearAll() {
        // The non-short-circuit | runs every clear, and the result is true if any of them changed
        // something.
        return clearAccounts() | clearCategories() | reset() | clearTypes() | setText(null);
    }
    public boolean clearTypes() {
        if (typeMask != 0) {
            typeMask = 0; return true;
        }
        return false;
    }

    public boolean removeAccount(Account2 account) {
        return accounts.remove(account);
    }
    public boolean removeCategory(Account2 c) {
        // Using | means the item is removed from both sets, not just the first that holds it.
        return categories.remove(c) | subcategories.remove(c);
    }
    boolean removeItem(Account2 item) {
        return accounts.remove(item) | categories.remove(item) | subcategories.remove(item);
    }
    public boolean removeType(Transaction.TransactionType t) {
        if (!acceptsType(t)) return false;
        switch (t) {
            case EXPENSE : typeMask &= ~1; break;
            case INCOME : typeMask &= ~2; break;
            case TRANSFER : typeMask &= ~4; break;
            default: return true;
        }
        return true;
    }

    public boolean setAccount(final Account account) {
        if (accounts.isEmpty() && account == null) return false;
        // A filter already holding only this account, compared with CommonUtils.equalsItem,
        // is left unchanged. Passing null clears the accounts and adds nothing.
        if (accounts.size() == 1 && CommonUtils.equalsItem((Account2)accounts.iterator().next(), account)) {
            return false;
        }
        // addAccount ignores null, so a null argument leaves the set empty.
        clearAccounts();
        addAccount(account);
        return true;
    }

    boolean setRange(long min, long max) {
        if (minTime == min && maxTime == max) {
            return false;
        }
        minTime = min;
        maxTime = max;
        return true;
    }
    public boolean setTimeRange(final Pair<Long,Long> range) {
        // A null range means the full long span, which is the unbounded state that isEmpty
        // expects.
        return setRange(range == null ? Long.MIN_VALUE : range.first, range == null ? Long.MAX_VALUE : range.second);
    }
    public boolean setText(String str) {
        // Empty text is stored as null so that the two compare equal and isEmpty sees no text.
        if (TextUtils.isEmpty(str)) str = null;
        if (!TextUtils.equals(text, str)) {
            text = str; return true;
        }
        return false;
    }

    public String getText() { return text; }
    /**
     * These return the live sets, so changes made by the caller alter the filter.
     */
    public HashSet getAccounts() { return accounts; }
    public HashSet getCategories() { return categories; }
    public HashSet getSubcategories() { return subcategories; }
    public Account2 getSingleAccount() {
        return accounts.size() == 1 ? (Account2)accounts.iterator().next() : null;
    }
    public Account2 getSingleCategory() {
        // A lone top-level category is returned; otherwise a lone subcategory is returned only
        // when the category set is empty, so two top-level categories give null.
        if (categories.size() == 1) return (Account2)categories.iterator().next();
        return getSingleSubcategory();
    }
    public Account2 getSingleSubcategory() {
        return categories.size() == 0 && subcategories.size() == 1 ? (Account2)subcategories.iterator().next() : null;
    }

    public long getMinTime() { return minTime; }
    public long getMaxTime() { return maxTime; }

    public boolean isEmpty() {
        return typeMask == 0 && TextUtils.isEmpty(text) && accounts.isEmpty() && categories.isEmpty() && subcategories.isEmpty() && minTime == Long.MIN_VALUE && maxTime == Long.MAX_VALUE;
    }

    boolean matches(Transaction t) {
        if (t == null) {
            return false;
        }
        long time = t.getDate();
        // The window is half-open: a transaction dated exactly maxTime is rejected.
        if (time < minTime || time >= maxTime) return false;
        // A null flag skips this test; otherwise the Boolean is unboxed and must equal isTemplate.
        if (cleared != null && cleared != t.isTemplate()) return false;

        if (typeMask != 0) {
            // The type comes from the category: an expense category needs bit 1, otherwise an
            // income category needs bit 2, and a transaction with neither counts as a transfer and
            // needs bit 4.
            if (t.hasExpenseCategory()) {
                if ((typeMask & 1) == 0) return false;
            } else if (t.hasIncomeCategory()) {
                if ((typeMask & 2) == 0) return false;
            } else {
                if ((typeMask & 4) == 0) return false; // no category
            }
        }
        // Memo text goes through endsWithIgnoreCase, so it may appear anywhere in the memo.
        if (text != null && !endsWithIgnoreCase(t.getMemo(), text)) return false;

        int c = t.getSplitCount();
        int i = 0;
        // When accounts are selected and the transaction's category is not one of them, the result
        // depends only on whether some split destination is selected; the category sets are not
        // consulted on that path.
        if (!accounts.isEmpty() && !accounts.contains(t.getCategory())) {
            while (i < c && !accounts.contains(t.getDestCategoryAt(i))) i++;
            return i < c;
        }
        if (categories.isEmpty() && subcategories.isEmpty()) {
            return true;
        }
        boolean result = false;
        // Here i is still 0, so all splits are scanned; a destination passes if it is selected
        // directly or its parent is a selected top-level category. With no splits and a non-empty
        // category set the result is false.
        while (i < c) {
            Account2 cat = t.getDestCategoryAt(i++);
            if (categories.contains(cat) || subcategories.contains(cat) || (!cat.isTopLevel() && categories.contains(cat.getParent()))) {
                result = true;
                break;
            }
        }
        return result;
    }

    boolean isSameAs(AccountFilter p) {
        // The time range is left out here; equals adds it through hasSameRange.
        return p != null && (p == this || (typeMask == p.typeMask && TextUtils.equals(text, p.text) &&
                accounts.equals(p.accounts) && categories.equals(p.categories) && subcategories.equals(p.subcategories) && CommonUtils.equalsBoolean(cleared, p.cleared)));
    }

    @Override
    public boolean equals(Object b) {
        if (b == this) return true;
        if (b instanceof AccountFilter) {
            AccountFilter p = (AccountFilter)b;
            return hasSameRange(p) && isSameAs(p);
        }
        return false;
    }
}
