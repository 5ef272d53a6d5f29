/*
 * Keeps the app's in-memory account registry as static state: a map of every account by id, a
 * separately kept display order of non-archived accounts, the aggregate ALL group and the default
 * account. setAccounts loads the registry. Later changes go through one editing session: beginEdit
 * puts a working copy in editedAccount, the setEdited methods and the shared calculator change
 * that copy, and performEdit validates it and hands it to applyAccountChange or deleteAccount.
 * Those two copy the changes into the registered instance, keep the group, order and default
 * consistent, and fire AppSettings events. The listing, totalling and sorting helpers read the
 * same map and order list.
 */
package app.account;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeSet;

import app.account.Account.AccountType;
import app.ui.AppUtils;
import app.ui.DateUtils;
import app.ui.TypefaceManager;
import app.account.Amount;

import org.bravidor.moneyiq.R;

@SuppressWarnings("ALL")
public abstract class AccountManager {
    /**
     * Passed by performEdit as the second argument of applyAccountChange and deleteAccount, which
     * forward it as the extra data of the added, changed and deleted events.
     */
    private static final Long DEFAULT_ID = 200L;
    /**
     * Registry of every loaded account keyed by id, including the ALL group and archived accounts;
     * a new account that has not been applied yet lives only in editedAccount.
     */
    private static final HashMap<Long, Account2> accountsById = new HashMap<>();
    /**
     * User-visible order of non-archived accounts. insertSorted never adds archived ones, so
     * archived accounts are reachable only through accountsById. getSortedAccounts and
     * getOrderedAccounts return this same list, and moveAccount reorders it in place.
     */
    private static final ArrayList<Account2> sortedAccounts = new ArrayList<>();
    private static CurrencyObserver currencyObserver = new CurrencyObserver();
    /**
     * One calculator shared by every edit; CalculatorCallback writes its value back into whichever
     * field of editedAccount the current calculatorMode selects.
     */
    private static final CalcEntry calculator = new CalcEntry(new CalculatorCallback());
    private static final Comparator NAME_ORDER = new Comparator() {
        // Compares titles first and uses the id as a tie-break, so two accounts with equal titles
        // still get a fixed order and compare as 0 only when their ids match.
        public int compareByName(Account2 a1, Account2 a2) {
            int result = a1.getTitle().compareTo(a2.getTitle());
            if (result == 0) {
                return a1.getId().compareTo(a2.getId());
            }
            return result;
        }

        @Override
        public int compare(Object a1, Object a2) {
            return compareByName((Account2) a1, (Account2) a2);
        }
    };
    private static final Comparator DISPLAY_ORDER = new Comparator() {
        // Puts debts after every other type. Among debts with different balances, a zero balance
        // comes first, then negative, then positive; for example, debts at -50, 0 and +30 sort as
        // 0, -50, +30. All remaining ties use the position in sortedAccounts, so the user's manual
        // order decides within a group.
        public int compareByDisplayOrder(Account2 a1, Account2 a2) {
            if (a1.getType() == AccountType.DEBT && a2.getType() != AccountType.DEBT) {
                return 1;
            } else if (a1.getType() != AccountType.DEBT && a2.getType() == AccountType.DEBT) {
                return -1;
            }
            if (a1.getType() == AccountType.DEBT && a2.getType() == AccountType.DEBT) {
                Account ed1 = asEditable(a1);
                Account ed2 = asEditable(a2);
                Amount b1 = ed1.getBalance();
                Amount b2 = ed2.getBalance();
                if (!CommonUtils.equalsAmount(b1, b2)) {
                    if (CommonUtils.isZero(b1)) {
                        return -1;
                    } else if (CommonUtils.isZero(b2)) {
                        return 1;
                    } else {
                        int sign1 = CommonUtils.isNegative(b1) ? -1 : 1;
                        int sign2 = CommonUtils.isNegative(b2) ? -1 : 1;
                        if (sign1 < sign2) {
                            return -1;
                        } else if (sign1 > sign2) {
                            return 1;
                        }
                    }
                }
            }
            // Archived accounts are never in sortedAccounts, so they get -1 here. Two such
            // accounts fall back to name order, and one of them always sorts after an account that
            // has a position.
            int i1 = getSortedAccounts().indexOf(a1);
            int i2 = getSortedAccounts().indexOf(a2);
            if (i1 != -1 && i2 != -1) {
                return i1 - i2;
            } else if (i1 == -1 && i2 == -1) {
                return getNameComparator().compare(a1, a2);
            } else if (i1 == -1) {
                return 1;
            }
            return -1;
        }

        @Override
        public int compare(Object a1, Object a2) {
            return compareByDisplayOrder((Account2) a1, (Account2) a2);
        }
    };

    /**
     * Kept either null or a leaf, non-archived account: setDefaultAccount refuses other accounts,
     * and fixDefaultAccount repairs the value after the registry changes.
     */
    private static Account defaultAccount;
    private static AccountGroup allAccount;
    /**
     * Working copy being edited, not the registered instance; for a new account it is the only
     * reference until the account is applied.
     */
    private static RegularAccount editedAccount;
    private static EditSource editSource;
    /**
     * Field of the edited account that the shared calculator is bound to; null when the calculator
     * is not in use.
     */
    private static CalculatorMode calculatorMode;
    private static AccountSection section;
    private static boolean archiveExpanded;
    /**
     * Set by markEditChanged when a setter reports a real change, and reset whenever an edit
     * starts or ends.
     */
    private static boolean editChanged;
    // icon type, color and title resource of each default account
    private static final int[][] DEFAULT_ACCOUNTS;

    static {
        // Registered once at class load; the observer reacts only to CURRENCY_DEFAULT.
        AppFlow.settingsObservable.addObserver(currencyObserver);
        section = AccountSection.ALL_ACCOUNTS;
        DEFAULT_ACCOUNTS = new int[][]{
                {IconCatalog.IconName.MONEY_CREDIT_CARD.ordinal(), 0xFF5C6BC0, R.string.account_default_card},
                {IconCatalog.IconName.MONEY_WALLET0.ordinal(), 0xFF26A69A, R.string.account_default_cash}};
    }

    /**
     * Only RegularAccount instances count as managed, so the lists and counts that call this skip
     * every other Account2 kind.
     */
    public static boolean isManaged(Account2 a) {
        return (a instanceof RegularAccount);
    }
    /**
     * A managed account that is not archived, as fillActive and countActive count them.
     */
    public static boolean isActiveAccount(Account2 a) {
        return isManaged(a) && !a.isArchived();
    }
    /**
     * Returns the cast account, or null for any other Account2 subtype; asEditable does the same
     * for RegularAccount.
     */
    public static Account asRegular(Account2 r) {
        return (r instanceof Account) ? (Account)r : null;
    }
    static RegularAccount asEditable(Account2 a) {
        return (a instanceof RegularAccount) ? (RegularAccount)a : null;
    }
    /**
     * The edited copy is returned only when its id is missing from the registry, which happens for
     * a new account that has not been applied yet. For a registered id, the stored instance wins
     * over the edit copy.
     */
    public static Account findAccountById(Long id) {
        if (id == null) {
            return null;
        }
        Account2 result = accountsById.get(id);
        if (result == null && editedAccount != null && CommonUtils.equalsLong(editedAccount.getId(), id)) {
            return editedAccount;
        }
        return (Account)result;
    }
    static Collection<Account2> getAccounts() {
        return accountsById.values();
    }
    /**
     * Returns managed accounts in display order; archived ones are absent because sortedAccounts
     * never holds them.
     */
    public static ArrayList<Account2> getVisibleAccounts() {
        ArrayList<Account2> result = new ArrayList<>();
        for (Account2 acc : sortedAccounts) {
            if (isManaged(acc)) {
                result.add(acc);
            }
        }
        return result;
    }
    /**
     * Counts over the whole registry, so archived accounts count unless excludeArchived is true.
     * getSections calls it with DEBT to decide whether the debts tab appears.
     */
    public static int countOfType(AccountType type, boolean excludeArchived) {
        int result = 0;
        for (Account2 a: accountsById.values()) {
            Account acc = asRegular(a);
            if (acc.getType() == type &&
                    (!excludeArchived || !acc.isArchived())) {
                result++;
            }
        }
        return result;
    }
    /**
     * AccountType.ALL matches every type. The final sort covers the whole list, including entries
     * the caller added earlier, so consecutive calls produce one list in DISPLAY_ORDER.
     */
    public static void addAccounts(ArrayList<Account2> list, AccountType type, boolean excludeArchived) {
        for (Account2 a : accountsById.values()) {
            if (isManaged(a) &&
                    (type == AccountType.ALL || a.getType() == type) &&
                    (!excludeArchived || !a.isArchived())) {
                list.add(a);
            }
        }
        Collections.sort(list, DISPLAY_ORDER);
    }
    /**
     * negativeValues has three states: true keeps debts with a negative balance, false a positive
     * one, null a zero one. No sort follows, so entries keep their sortedAccounts order; in
     * fillSection the negative, positive and zero debts form three consecutive runs.
     */
    public static void addDebts(ArrayList<Account2> list, Boolean negativeValues, boolean excludeArchived) {
        for (Account2 a : sortedAccounts) {
            if (isManaged(a) && a.getType() == AccountType.DEBT &&
                    (!excludeArchived || !a.isArchived()) &&
                    (negativeValues == null ?
                            CommonUtils.isZero(asRegular(a).getBalance()) :
                            (negativeValues ?
                                    CommonUtils.isNegative(asRegular(a).getBalance()) :
                                    CommonUtils.isPositive(asRegular(a).getBalance())))) {
                list.add(a);
            }
        }
    }
    /**
     * Clears the list first, whereas addAccounts and addDebts append to it.
     */
    public static void fillActive(ArrayList<Account2> list) {
        list.clear();
        for (Account2 a : sortedAccounts) {
            if (!a.isArchived() && isManaged(a)) {
                list.add(a);
            }
        }
        Collections.sort(list, DISPLAY_ORDER);
    }
    public static int countActive() {
        int result = 0;
        for (Account2 a : sortedAccounts) {
            if (!a.isArchived() && isManaged(a)) {
                result++;
            }
        }
        return result;
    }
    /**
     * Walks the registry because archived accounts are never in sortedAccounts. The result is
     * sorted by title and is not filtered by isManaged.
     */
    public static void fillArchived(ArrayList<Account2> list) {
        list.clear();
        for (Account2 a : accountsById.values()) {
            if (a.isArchived()) {
                list.add(a);
            }
        }
        Collections.sort(list, getNameComparator());
    }
    public static int countArchived() {
        int result = 0;
        for (Account2 a : accountsById.values()) {
            if (a.isArchived()) {
                result++;
            }
        }
        return result;
    }
    static int indexOfAccount(Account2 acc) {
        return sortedAccounts.indexOf(acc);
    }
    /**
     * Appends to the caller's list without clearing it. ALL_ACCOUNTS has no break, so after the
     * regular and savings accounts it continues into DEBTS and appends the three debt runs.
     * REGULAR likewise continues into SAVINGS. STATISTIC and GROUP have no case and leave the list
     * as it was.
     */
    public static void fillSection(AccountSection section, ArrayList<Account2> list) {
        switch (section) {
            case ALL_ACCOUNTS: {
                addAccounts(list, AccountType.REGULAR, true);
                addAccounts(list, AccountType.SAVINGS, true);
            }
            case DEBTS: {
                addDebts(list, true, true);
                addDebts(list, false, true);
                addDebts(list, null, true);
            } break;
            case REGULAR: {
                addAccounts(list, AccountType.REGULAR, true);
            }
            case SAVINGS: {
                addAccounts(list, AccountType.SAVINGS, true);
            } break;
            case ARCHIVE: {
                fillArchived(list);
            } break;
        }
    }
    /**
     * Sums balances converted into the selected currency at the current time. Each balance is
     * multiplied by the rate for the selected and account currency pair, so a balance of 100 at a
     * rate of 0.9 adds 90. A null type selects every type except the ALL group.
     */
    public static Amount calculateTotal(AccountType type, boolean excludeArchived) {
        long now = DateUtils.now();
        Currency2 mc = CurrencyUtils.getSelectedCurrency();
        Amount result = CommonUtils.ZERO;
        for (Account2 acc : accountsById.values()) {
            Account aa = asRegular(acc);
            if ((type == null && aa.getType() != AccountType.ALL || aa.getType() == type) &&
                    (!excludeArchived || !aa.isArchived())) {
                Amount bal = aa.getBalance().multiply(CurrencyUtils.getRate(mc, aa.getCurrency(), now).doubleValue());
                result = result.add(bal);
            }
        }
        return result;
    }
    /**
     * With negateInput true it sums debts with a negative balance; with false it sums the rest, so
     * zero balances count on the positive side.
     */
    public static Amount calculateDebtTotal(boolean negateInput, boolean excludeArchived) {
        long now = DateUtils.now();
        Currency2 mc = CurrencyUtils.getSelectedCurrency();
        Amount result = CommonUtils.ZERO;
        for (Account2 acc : accountsById.values()) {
            Account aa = asRegular(acc);
            if (aa.getType() == AccountType.DEBT &&
                    (!excludeArchived || !aa.isArchived()) &&
                    CommonUtils.isNegative(aa.getBalance()) == negateInput) {
                Amount bal = aa.getBalance().multiply(CurrencyUtils.getRate(mc, aa.getCurrency(), now).doubleValue());
                result = result.add(bal);
            }
        }
        return result;
    }
    /**
     * Returns false only when the mode is already null and null is requested again. Leaving
     * BALANCE mode clears the edited account's pending balance input. Setting any mode, even the
     * current one, rebinds the calculator through recalculateEdited, which fires
     * ACCOUNT_CALCULATOR itself.
     */
    public static boolean setCalculatorMode(CalculatorMode mode) {
        if (calculatorMode == mode && mode == null) {
            return false;
        } else if (mode == null) {
            if (calculatorMode == CalculatorMode.BALANCE) {
                RegularAccount acc = getEditedAccount();
                if (acc != null) {
                    acc.clearBalanceInput();
                }
            }
            calculatorMode = null;
            AppSettings.fireEvent(AppSettings.Event.ACCOUNT_CALCULATOR);
        } else {
            calculatorMode = mode;
            recalculateEdited();
        }
        return true;
    }
    /**
     * Reports whether the section changed; no event is fired here.
     */
    public static boolean setSection(AccountSection section) {
        if (AccountManager.section != section) {
            AccountManager.section = section;
            return true;
        }
        return false;
    }
    /**
     * Archived accounts are never inserted. The scan skips entries of the same type and stops at
     * the first entry of another type with a higher ordinal. In a list grouped by ascending type
     * ordinal, the account therefore lands at the end of its own type's run; when no such entry
     * exists it is appended.
     */
    private static void insertSorted(Account2 a) {
        if (a.isArchived()) {
            return;
        }
        int i = 0;
        for (; i<sortedAccounts.size();i++) {
            Account2 ax = sortedAccounts.get(i);
            if (ax.getType() != a.getType()) {
                if (a.getType().ordinal() < ax.getType().ordinal()) {
                    break;
                }
            }
        }
        sortedAccounts.add(i, a);
    }
    /**
     * Returns the first registered account that isSameAs reports as matching; when several match,
     * the map's iteration order decides.
     */
    static Account2 findMatchingAccount(Account2 acc) {
        for (Account2 a: accountsById.values()) {
            if (a.isSameAs(acc)) {
                return a;
            }
        }
        return null;
    }
    /**
     * Moves a1 so that it sits directly before a2. For [A, B, C, D] and moveAccount(D, B),
     * removing D gives [A, B, C], B is then at index 1, and the result is [A, D, B, C]. When a1
     * already precedes a2, nothing changes and no event fires.
     */
    public static void moveAccount(Account2 a1, Account2 a2) {
        if (CommonUtils.equalsItem(a1, a2)) {
            return;
        }
        ArrayList<Account2> acc = getSortedAccounts();
        int i1 = acc.indexOf(a1);
        int i2 = i1 + 1;
        if (i2 < acc.size() && CommonUtils.equalsItem(acc.get(i2), a2)) {
            return;
        }
        acc.remove(i1);
        // a2 is looked up after the removal because removing a1 shifts every later entry down by
        // one.
        i2 = acc.indexOf(a2);
        // When a2 is not in the order list, for example because it is archived, a1 goes back to
        // its type position through insertSorted.
        if (i2 == -1) {
            insertSorted(a1);
        } else {
            acc.add(i2, a1);
        }
        AppSettings.fireEvent(AppSettings.Event.ACCOUNTS_ORDER);
    }
    /**
     * The event fires only when the flag actually changes, and it carries the arrow flag as its
     * value.
     */
    public static void setArchiveExpanded(boolean expand, boolean arrow) {
        if (archiveExpanded != expand) {
            archiveExpanded = expand;
            AppSettings.notifyWithValue(AppSettings.Event.ACCOUNTS_ARCHIVE_EXPANDED, arrow);
        }
    }
    private static void removeFromOrder(app.account.Account acc) {
        sortedAccounts.remove(acc);
    }
    /**
     * Returns true only when the default actually changed. Null is accepted and clears the
     * default; non-leaf or archived accounts are refused.
     */
    public static boolean setDefaultAccount(app.account.Account account) {
        if (!CommonUtils.equalsItem(defaultAccount, account)) {
            if (account != null && (!account.isLeaf() || account.isArchived())) {
                return false;
            }
            defaultAccount = account;
            AppSettings.fireEvent(AppSettings.Event.ACCOUNT_DEFAULT);
            return true;
        }
        return false;
    }
    /**
     * The default is kept only if it is still non-archived and is the very instance registered
     * under its id, so a deleted or replaced instance is dropped. The replacement is the first
     * account in display order that setDefaultAccount accepts; if none qualifies, the default
     * stays null.
     */
    private static void fixDefaultAccount() {
        if (defaultAccount == null || defaultAccount.isArchived() ||
                accountsById.get(defaultAccount.getId()) != defaultAccount) {
            defaultAccount = null;
            for (Account2 a: sortedAccounts) {
                if (!setDefaultAccount(asRegular(a))) {
                    continue;
                }
                break;
            }
        }
    }

    /**
     * Returns false only when validation fails, which leaves the edit open; with no edit in
     * progress it returns true and does nothing. The calculator is detached first in every case.
     * ARCHIVE and RESTORE set the flag on the copy and fall through into APPLY, so they commit the
     * same way an apply does.
     */
    public static boolean performEdit(EditAction action) {
        RegularAccount acc = getEditedAccount();
        if (acc == null) {
            return true;
        }
        setCalculatorMode(null);
        switch (action) {
            case ARCHIVE:
            case RESTORE: {
                acc.setArchived(action == EditAction.ARCHIVE);
            } case APPLY: {
                if (validateEdit()) {
                    // The edit is cleared before the change is applied, so listeners of the events
                    // fired by applyAccountChange already see no edit in progress.
                    setEditedAccount(null, null);
                    ChangeResult cr = applyAccountChange(acc, DEFAULT_ID);
                    if (cr != ChangeResult.NONE) {
                        CategoryStorage.handleAccountEvent(acc, cr);
                    }
                } else {
                    return false;
                }
            } break;
            case DISCARD: {
                setEditedAccount(null, null);
            } break;
            case DELETE: {
                // Clearing the edit first also means findAccountById no longer finds a new,
                // unapplied account, so deleteAccount returns false for it and nothing further
                // runs.
                setEditedAccount(null, null);
                // Balances and the account's history are captured while the account still exists.
                // After a successful delete, each remaining account's initial balance is shifted
                // by how far its balance moved, and the history is handed to category storage with
                // a null replacement id.
                HashMap<RegularAccount, Amount> balances = collectBalances();
                ArrayList<Transaction> history = TransactionEditor.getTransactionsForAccount(acc, false);
                if (deleteAccount(acc.getId(), DEFAULT_ID)) {
                    applyBalanceDifferences(balances);
                    CategoryStorage.handleIdUpdate(acc.getId(), null, history);
                }
            } break;
        }
        calculatorMode = null;
        // The finished event fires for every completed action and carries the action together with
        // the edited copy, which is no longer the current edit.
        AppSettings.notifyWithValue(AppSettings.Event.ACCOUNT_EDIT_FINISHED, Pair.<Object, Object>create(action, acc));
        return true;
    }
    public static Account getDefaultAccount() {
        return defaultAccount;
    }
    public static boolean isArchiveExpanded() {
        return archiveExpanded;
    }
    public static boolean isEditing() {
        return editedAccount != null;
    }
    /**
     * True for an edit of an account whose id is not yet in the registry, that is, a new one.
     */
    public static boolean isEditedDetached() {
        return editedAccount != null && accountsById.get(editedAccount.getId()) == null;
    }
    /**
     * Returns null unless the id resolves to a leaf account.
     */
    static RegularAccount getEditable(Long id) {
        Account acc = findAccountById(id);
        return acc != null && acc.isLeaf() ? (RegularAccount)acc : null;
    }
    public static Account getAllAccount() {
        return allAccount;
    }
    public static CalculatorMode getCalculatorMode() {
        return calculatorMode;
    }
    static CalculatorMode getModeOrNull() {
        return calculatorMode;
    }
    public static RegularAccount getEditedAccount() {
        return editedAccount;
    }
    static RegularAccount getEditedOrNull() {
        return editedAccount;
    }
    public static EditSource getEditSource() {
        return editSource;
    }
    public static AccountSection getSection() {
        return section;
    }
    /**
     * Expects an edit in progress. Returns how far the edited balance moved from the registered
     * one; for example, 150 edited against 120 registered gives 30. Returns null for a new account
     * or an id that is not a leaf.
     */
    public static Amount getEditedDifference() {
        if (isEditedDetached()) {
            return null;
        }
        RegularAccount o = getEditable(editedAccount.getId());
        return o != null ? (editedAccount.getBalance().subtract(o.getBalance())) : null;
    }
    static boolean hasAccountId(Long id) {
        return id != null && accountsById.get(id) != null;
    }
    public static boolean isRegistered(Account2 acc) {
        return acc != null && findAccountById(acc.getId()) != null;
    }
    static ArrayList<Account2> getSortedAccounts() {
        return sortedAccounts;
    }
    static ArrayList<Account2> getOrderedAccounts() {
        return sortedAccounts;
    }
    static CalcEntry getBalanceCalculator() {
        return calculator;
    }
    public static CalcEntry getCalculator() {
        return calculator;
    }
    /**
     * The ALL type always builds an AccountGroup with the bank icon and color 0, ignoring
     * moneyType, clr, name, amounts and the included flag. Every other type becomes a
     * RegularAccount filled from all the arguments.
     */
    static Account createAccount(Long id, AccountType type, Long currencyId, int moneyType,
                                      int clr, String name, Amount balance, Amount limit, Amount goal,
                                      boolean isIncluded) {
        switch (type) {
            case ALL:
                return new AccountGroup(id, AccountType.ALL, currencyId, IconCatalog.IconName.MONEY_BANK.ordinal(), 0);
            default: {
                RegularAccount a = new RegularAccount(id, type, currencyId, moneyType, clr, balance);
                a.setTitle(name);
                a.setLimit(limit);
                a.setTarget(goal);
                a.setIncluded(isIncluded);
                return a;
            }
        }
    }
    /**
     * ALL_ACCOUNTS needs allAccount to be loaded; GROUP has no case and returns 0.
     */
    public static int getSectionIcon(AccountSection section) {
        switch (section) {
            case ALL_ACCOUNTS:
                return allAccount.getIconRes();
            case REGULAR:
            case SAVINGS:
            case ARCHIVE:
                return R.drawable.toolbar_accounts_accounts;
            case DEBTS:
                return R.drawable.toolbar_accounts_debts;
            case STATISTIC:
                return R.drawable.toolbar_accounts_statistic;
        }
        return 0;
    }
    /**
     * An empty title blocks the apply and fires ACCOUNT_CANT_APPLY_CHANGES, except for edits
     * started from BUDGET. There, an existing account gets its registered title back and a new
     * account passes with the empty title.
     */
    public static boolean validateEdit() {
        if (!isEditing()) {
            return false;
        }
        Account og = isEditedDetached() ? null : asEditable(accountsById.get(editedAccount.getId()));
        if (TextUtils.isEmpty(editedAccount.getTitle())) {
            if (editSource != EditSource.BUDGET) {
                AppSettings.fireEvent(AppSettings.Event.ACCOUNT_CANT_APPLY_CHANGES);
                return false;
            } else {
                if (og != null) {
                    editedAccount.setTitle(og.getTitle());
                }
            }
        }
        return true;
    }
    public static boolean isEditChanged() {
        return editChanged;
    }
    static Comparator getNameComparator() {
        return NAME_ORDER;
    }
    /**
     * Like the other setEdited setters except setEditedTitle, this expects an edit in progress.
     * Each one marks the edit changed only when the account's setter reports a change.
     */
    public static void setEditedName(String value) {
        if (editedAccount.setTitle(value)) {
            markEditChanged(true);
        }
    }
    static void markEdited(boolean notify) {
        markEditChanged(notify);
    }
    public static void setEditedCurrency(Currency2 mc) {
        if (editedAccount.setCurrencyId(mc.getId())) {
            markEditChanged(true);
        }
    }
    public static void setEditedIcon(int type, int color) {
        if (editedAccount.setIcon(type, color)) {
            markEditChanged(true);
            AppSettings.fireEvent(AppSettings.Event.ACCOUNT_ICON);
        }
    }
    /**
     * A type change also resets the included flag to true only for REGULAR, overwriting any
     * earlier choice.
     */
    public static void setEditedType(AccountType type) {
        if (editedAccount.setType(type)) {
            editedAccount.setIncluded(isRegular(type));
            markEditChanged(true);
            AppSettings.fireEvent(AppSettings.Event.ACCOUNT_TYPE);
        }
    }
    public static void setEditedArchived(boolean value) {
        if (editedAccount.setArchived(value)) {
            markEditChanged(true);
        }
    }
    public static void setEditedDebtActive(boolean value) {
        if (editedAccount.setDebtActive(value)) {
            markEditChanged(true);
            AppSettings.fireEvent(AppSettings.Event.ACCOUNT_BALANCE);
        }
    }
    public static void setEditedIncluded(boolean value) {
        if (editedAccount.setIncluded(value)) {
            markEditChanged(true);
            AppSettings.fireEvent(AppSettings.Event.ACCOUNT_BALANCE);
        }
    }
    /**
     * Acts only for an existing account whose edited balance, held in diff, differs from the
     * registered one. It picks the first history transaction in the ledger's sorted order whose
     * source or destination category is the registered account, or null when none exists. It then
     * asks TransactionEditor to create a debt transaction for that balance; on success the edit
     * copy takes the registered account's initial balance.
     */
    public static void syncBalanceWithHistory() {
        if (!isEditedDetached() && isEditing()) {
            RegularAccount o = getEditable(editedAccount.getId());
            Amount diff = editedAccount.getBalance();
            if (o != null && !CommonUtils.equalsAmount(o.getBalance(), diff)) {
                Transaction t = null;
                TreeSet<Transaction> at = BudgetCore.getLedgerFor(BudgetCore.TransactionSource.HISTORY).getSorted(null);
                for (Transaction ot : at) {
                    if ((CommonUtils.equalsItem(ot.getCategory(), o) || CommonUtils.equalsItem(ot.getDestCategory(), o))) {
                        t = ot;
                        break;
                    }
                }
                if (TransactionEditor.createDebtTransaction(t, o, diff)) {
                    editedAccount.setInitialBalance(o.getInitialBalance());
                }
            }
        }
    }

    /**
     * Acts only for a new user with one or two visible accounts that all share one currency. Each
     * of those accounts not already in the selected currency is moved to it through a full
     * INTERNAL edit, which replaces any edit in progress.
     */
    private static void ensureDefaultAccount() {
        if (!BudgetCore.isNewUser()) {
            return;
        }
        Currency2 mc = CurrencyUtils.getSelectedCurrency();
        ArrayList<Account2> accounts = getVisibleAccounts();
        if (accounts.size() > 2 || accounts.isEmpty()) {
            return;
        }
        for (Account2 a: accounts) {
            if (!CommonUtils.equalsCurrency(a.getCurrency(), accounts.get(0).getCurrency())) {
                return;
            }
        }
        for (Account2 a: accounts) {
            if (CommonUtils.equalsCurrency(a.getCurrency(), mc)) {
                continue;
            }
            beginEdit(a, EditSource.INTERNAL, null);
            setEditedCurrency(mc);
            performEdit(EditAction.APPLY);
        }
    }

    // renames accounts whose title matches a default account title in the given resources
    static void localizeDefaultTitles(Resources resources) {
        // The matched resource id is stored, not the matched text, and setEditedName resolves it
        // through AppUtils.getStringOrNull. titleRes stays 0 when no template matches. Each rename
        // is a full INTERNAL edit that replaces any edit in progress; applying an existing account
        // only mutates the stored instance, so the map being iterated keeps its entries.
        for (Account2 a : accountsById.values()) {
            Account2 acc = asEditable(a);
            if (acc == null) {
                continue;
            }
            int titleRes = 0;
            for (int[] template : DEFAULT_ACCOUNTS) {
                String title = resources.getString(template[2]);
                if (TextUtils.equals(acc.getTitle(), title)) {
                    titleRes = template[2];
                    break;
                }
            }
            if (titleRes != 0) {
                beginEdit(acc, EditSource.INTERNAL, null);
                setEditedName(AppUtils.getStringOrNull(titleRes));
                performEdit(EditAction.APPLY);
            }
        }
    }

    /**
     * The calculator callback passes notify as false because it fires ACCOUNT_EXPRESSION itself.
     */
    private static void markEditChanged(boolean notify) {
        editChanged = true;
        if (notify) {
            AppSettings.fireEvent(AppSettings.Event.ACCOUNT_EDIT_CHANGED);
        }
    }
    /**
     * A null source keeps the previous editSource. Every start or end of an edit resets the
     * calculator binding and the changed flag.
     */
    private static void setEditedAccount(Account2 a, EditSource newSource) {
        editedAccount = (RegularAccount)a;
        if (newSource != null) {
            editSource = newSource;
        }
        calculatorMode = null;
        editChanged = false;
    }
    /**
     * Unlike setEditedName, this changes the name field through setName, and it does nothing when
     * no edit is in progress.
     */
    public static void setEditedTitle(String value) {
        if (editedAccount != null) {
            if (editedAccount.setName(value)) {
                markEditChanged(true);
            }
        }
    }
    /**
     * Restarting the edit of the account already being edited keeps the current copy, so pending
     * changes survive, although the changed flag and calculator mode are reset. A null account
     * creates a new one with a generated id, the REGULAR type by default, the selected currency, a
     * free color from pickColor and zero amounts. Any other account is copied with the
     * RegularAccount copy constructor, so the registered instance stays untouched until
     * applyAccountChange.
     */
    public static Account2 beginEdit(Account2 acc, EditSource source, AccountType type) {
        boolean same = acc != null && CommonUtils.equalsItem(acc, getEditedAccount());
        Account aa = (Account) (same ? getEditedAccount() : acc);
        if (!same) {
            if (aa == null) {
                if (type == null) {
                    type = AccountType.REGULAR;
                }
                aa = createAccount(CommonUtils.generateId(),
                        type,
                        CurrencyUtils.getSelectedCurrency().getId(),
                        defaultMoneyType(type),
                        pickColor(type),
                        null,
                        CommonUtils.ZERO, CommonUtils.ZERO, CommonUtils.ZERO,
                        isRegular(type));
            } else {
                aa = copyEdited((RegularAccount)aa);
            }
        }
        setEditedAccount(aa, source);
        return aa;
    }
    private static boolean isRegular(AccountType type) {
        return type == AccountType.REGULAR;
    }
    /**
     * desc chooses the description text; ALL uses the same text either way, and a type with no
     * case resolves resource 0.
     */
    public static CharSequence getTypeTitle(AccountType type, boolean desc) {
        int t = 0;
        switch (type) {
            case ALL: t = R.string.account_type_all_accounts; break;
            case REGULAR: t = desc ? R.string.account_type_regular_desc : R.string.account_type_regular; break;
            case DEBT: t = desc ? R.string.account_type_credit_desc : R.string.account_type_credit; break;
            case SAVINGS: t = desc ? R.string.account_type_savings_desc : R.string.account_type_savings; break;
        }
        return AppUtils.getText(t);
    }
    /**
     * Built as REGULAR, then DEBTS only while a non-archived debt exists, then STATISTIC; the
     * whole list is reversed for right-to-left layouts.
     */
    public static ArrayList<AccountSection> getSections() {
        ArrayList<AccountSection> sections = new ArrayList<>();
        sections.add(0, AccountSection.REGULAR);
        if (countOfType(AccountType.DEBT, true) > 0) {
            sections.add(AccountSection.DEBTS);
        }
        sections.add(AccountSection.STATISTIC);
        if (AppUtils.isRtl()) {
            Collections.reverse(sections);
        }
        return sections;
    }
    public static String getSectionTitle(AccountSection section) {
        int t = 0;
        switch (section) {
            case ALL_ACCOUNTS: return allAccount.getTitle();
            case REGULAR: t = R.string.account_header_regular; break;
            case DEBTS: t = R.string.account_accounts_debts; break;
            case SAVINGS: t = R.string.account_accounts_savings; break;
            case ARCHIVE: t = R.string.account_archived_list; break;
            case STATISTIC: t = R.string.account_header_stat; break;
        }
        return AppUtils.getStringOrNull(t);
    }

    /**
     * Probes the color rows with a stride of 3 starting at row 1, takes column 1 of each row, and
     * returns the first shade no managed account uses. With 10 rows the probe order is 1, 4, 7, 0,
     * 3, 6, 9, 2, 5, 8; a row count that is a multiple of 3 revisits the same rows. A fixed color
     * per type applies only when every probed shade is taken.
     */
    static int pickColor(AccountType type) {
        Collection<Account2> accounts = accountsById.values();
        for (int i = 0; i < IconCatalog.colorShades.length; i++) {
            int ix = (i*3 + 1)%IconCatalog.colorShades.length;
            int clr = IconCatalog.colorShades[ix][1];
            boolean ok = true;
            for (Account2 a: accounts) {
                if (isManaged(a) && a.getIconColor() == clr) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                return clr;
            }
        }
        switch (type) {
            case REGULAR: return 0xFF2196F3;
            case SAVINGS: return 0xFFF9A825;
            case DEBT: return 0xFFF44336;
            case GROUP: return 0xFF8D6E63;
            case ALL: return 0xFF9E9E9E;
        }
        return 0;
    }
    /**
     * REGULAR gets the card icon, SAVINGS the safe, and every other type the bank; the result is
     * the icon's ordinal.
     */
    static int defaultMoneyType(AccountType type) {
        IconCatalog.IconName mt = IconCatalog.IconName.MONEY_BANK;
        switch (type) {
            case REGULAR: mt = IconCatalog.IconName.MONEY_CREDIT_CARD; break;
            case SAVINGS: mt = IconCatalog.IconName.MONEY_SAFE0; break;
        }
        return mt.ordinal();
    }
    private static RegularAccount copyEdited(RegularAccount a) {
        return new RegularAccount(a);
    }
    /**
     * Takes a snapshot of every RegularAccount's balance, keyed by the account object itself.
     */
    static HashMap<RegularAccount, Amount> collectBalances() {
        HashMap<RegularAccount, Amount> result = new HashMap<>();
        for (Account2 acc : accountsById.values()) {
            RegularAccount aa = asEditable(acc);
            if (aa == null) {
                continue;
            }
            result.put(aa, aa.getBalance());
        }
        return result;
    }
    /**
     * Shifts each snapshotted account's initial balance by the snapshot value minus its current
     * balance. For example, a snapshot of 100, a current balance of 80 and an initial balance of
     * 50 give a new initial balance of 70. Accounts missing from the snapshot are skipped, and the
     * result says whether any initial balance changed.
     */
    static boolean applyBalanceDifferences(HashMap<RegularAccount, Amount> balances) {
        boolean result = false;
        for (Account2 acc : accountsById.values()) {
            RegularAccount aa = asEditable(acc);
            if (aa == null) {
                continue;
            }
            Amount b = balances.get(aa);
            if (b != null) {
                result |= aa.setInitialBalance(aa.getInitialBalance().add(b.subtract(aa.getBalance())));
            }
        }
        return result;
    }
    /**
     * Loads the calculator with the field the mode selects, in the edit's currency, or in the
     * selected currency when nothing is being edited.
     */
    private static void recalculateEdited() {
        if (calculatorMode == null) {
            return;
        }
        RegularAccount editedAccount = getEditedAccount();
        Currency2 mc = editedAccount != null ? editedAccount.getCurrency() : CurrencyUtils.getSelectedCurrency();
        Amount am = getModeBalance(editedAccount, calculatorMode);
        updateCalculator(mc, am);
    }
    static void updateCalculator(Currency2 mc, Amount value) {
        // A missing value loads as zero; the third argument is true while a mode is set.
        calculator.load(mc, value != null ? value : CommonUtils.ZERO, calculatorMode != null, true);
        AppSettings.fireEvent(AppSettings.Event.ACCOUNT_CALCULATOR);
    }
    private static Amount getModeBalance(RegularAccount account, CalculatorMode mode) {
        if (account != null && mode != null) {
            switch (mode) {
                case GOAL: return account.getTarget();
                case BALANCE: return account.getBalance();
                case CREDIT_LIMIT: return account.getLimit();
            }
        }
        return null;
    }
    private static class CalculatorCallback implements CalcEntry.Listener {
        @Override
        public void onChanged() {
            // GOAL and CREDIT_LIMIT set their field directly, while BALANCE moves the initial
            // balance by the difference. For example, a balance of 120 with an initial balance of
            // 20 and an entered 150 gives a difference of 30 and an initial balance of 50.
            // ACCOUNT_EXPRESSION fires on every change while editing, even without a mode.
            if (getEditedOrNull() != null) {
                Amount expr = getBalanceCalculator().getValue();
                boolean modeChanged = false;
                if (getModeOrNull() != null) {
                    switch (getModeOrNull()) {
                        case GOAL: modeChanged = getEditedAccount().setTarget(expr); break;
                        case CREDIT_LIMIT: modeChanged = getEditedAccount().setLimit(expr); break;
                        case BALANCE: {
                            RegularAccount acc = getEditedAccount();
                            Amount diff = expr.subtract(acc.getBalance());
                            modeChanged = acc.setInitialBalance(acc.getInitialBalance().add(diff));
                        } break;
                    }
                    if (modeChanged) {
                        markEdited(false);
                    }
                }
                AppSettings.fireEvent(AppSettings.Event.ACCOUNT_EXPRESSION);
            }
        }
    }
    /**
     * The default account wins, even when it is null, unless the exclusion list holds it.
     * Otherwise the result is the first non-archived, managed, non-excluded account in display
     * order, or null.
     */
    static Account2 findFallbackAccount(ArrayList<app.account.Account> excludeList) {
        Account2 result;
        if (!excludeList.contains(getDefaultAccount())) {
            result = defaultAccount;
        } else {
            result = null;
            for (Account2 a2 : sortedAccounts) {
                if (!a2.isArchived() && !excludeList.contains(a2) && isManaged(a2)) {
                    result = a2;
                    break;
                }
            }
        }
        return result;
    }
    public enum EditSource {
        OVERVIEW,
        TRANSACTIONS_FROM_SELECTION,
        TRANSACTIONS_TO_SELECTION,
        TRANSACTION_FROM,
        TRANSACTION_TO,
        ACCOUNTS,
        BUDGET,
        INTERNAL,
        EDITOR,
    }
    public enum EditAction {
        APPLY,
        DISCARD,
        DELETE,
        ARCHIVE,
        RESTORE,
    }
    public enum AccountSection {
        ALL_ACCOUNTS,
        REGULAR,
        DEBTS,
        SAVINGS,
        ARCHIVE,
        GROUP,
        STATISTIC,
    }
    /**
     * Result of applyAccountChange: BALANCE when only the initial balance changed, NOT_BALANCE
     * when only other fields changed, ALL for both or for a newly added account, and NONE when
     * nothing changed.
     */
    enum ChangeResult {
        BALANCE,
        NOT_BALANCE,
        ALL,
        NONE
    }

    public enum CalculatorMode {
        BALANCE,
        GOAL,
        CREDIT_LIMIT,
    }

    static void reloadDefaults() {
        ensureDefaultAccount();
    }

    public static void refreshViews() {
        CategoryStorage.handleTransactionUpdate();
    }

    private static class CurrencyObserver implements Observer {
        @Override
        public void update(Observable observable, Object o) {
            // Expects every notification from settingsObservable to carry an AppSettings.Event;
            // events other than CURRENCY_DEFAULT are ignored.
            AppSettings.Event event = (AppSettings.Event)o;
            switch (event) {
                case CURRENCY_DEFAULT: {
                    reloadDefaults();
                } break;
            }
        }
    }
    /**
     * Matches by ISO code rather than id, so every account whose currency shares m's code is
     * repointed to m's id. The loop runs between setEventsEnabled(false) and
     * setEventsEnabled(true).
     */
    static void updateCurrencyAccounts(Currency2 m) {
        TypefaceManager.setEventsEnabled(false);
        for (Account2 a : accountsById.values()) {
            Currency2 mc = CurrencyUtils.getCurrencyById(a.getCurrencyId());
            if (mc != null && TextUtils.equals(mc.getIso(), m.getIso())) {
                updateAccountForCurrency(asRegular(a), m);
            }
        }
        TypefaceManager.setEventsEnabled(true);
    }
    /**
     * Fires ACCOUNT_CHANGED and notifies category storage with NOT_BALANCE only when the currency
     * id actually changed.
     */
    static boolean updateAccountForCurrency(Account acc, Currency2 mc) {
        if (acc.setCurrencyId(mc.getId())) {
            AppSettings.fireEventWithData(AppSettings.Event.ACCOUNT_CHANGED, acc, null);
            CategoryStorage.handleAccountEvent(acc, ChangeResult.NOT_BALANCE);
            return true;
        }
        return false;
    }
    /**
     * Refuses unknown ids and the ALL group. When the id resolves to the edit copy itself, meaning
     * a new, unapplied account, the edit is discarded first. The default is fixed after the
     * removals, so a removed default fails the identity check and is replaced.
     */
    static boolean deleteAccount(Long id, Long dontSetSelecton) {
        Account acc = findAccountById(id);
        if (acc != null && acc.getType() != AccountType.ALL) {
            if (acc == editedAccount) {
                performEdit(EditAction.DISCARD);
            }
            TypefaceManager.setEventsEnabled(false);
            accountsById.remove(acc.getId());
            allAccount.removeAccount(acc);
            removeFromOrder(acc);
            fixDefaultAccount();
            TypefaceManager.setEventsEnabled(true);
            AppSettings.fireEventWithData(AppSettings.Event.ACCOUNT_DELETED, acc, dontSetSelecton);
            return true;
        }
        return false;
    }
    /**
     * Rebuilds all state from list, which is sorted in place when a non-empty order map is
     * supplied. The ALL entry becomes allAccount with its members cleared; every entry is then
     * added to the group and placed by insertSorted, which skips archived ones. Without an ALL
     * entry the order list stays empty and the default is not fixed.
     */
    static void setAccounts(ArrayList<Account2> list, HashMap<Long, Integer> order) {
        allAccount = null;
        accountsById.clear();
        sortedAccounts.clear();
        for (Account2 a : list) {
            accountsById.put(a.getId(), a);
            if (a.getType() == AccountType.ALL) {
                (allAccount = (AccountGroup)a).clearAccounts();
            }
        }
        if (order != null && order.size() != 0) {
            sortByOrder(list, order);
        }
        if (allAccount != null) {
            for (Account2 a : list) {
                allAccount.addAccount(asRegular(a));
                insertSorted(a);
            }
            fixDefaultAccount();
        }
    }
    /**
     * Scans for the first order value that is not above the previous one, with missing ids
     * counting as Integer.MAX_VALUE. Values 1, 3, 2 trigger at 2, and so do two missing ids in a
     * row. Only then is the list sorted by type ordinal, then order value, title and id, and true
     * is returned; a list that is already ascending is left unchanged.
     */
    private static boolean sortByOrder(ArrayList<Account2> list, final HashMap<Long, Integer> orderMap) {
        int id = Integer.MIN_VALUE;
        for (Account2 a : list) {
            Integer i = orderMap.get(a.getId());
            if (i == null) {
                i = Integer.MAX_VALUE;
            }
            if (i > id) {
                id = i;
            } else {
                Collections.sort(list, new Comparator() {
                    public int compareByOrderMap(Account2 a1, Account2 a2) {
                        if (a1.getType() == a2.getType()) {
                            Integer i1 = orderMap.get(a1.getId());
                            Integer i2 = orderMap.get(a2.getId());
                            if (i1 == null) {
                                i1 = Integer.MAX_VALUE;
                            }
                            if (i2 == null) {
                                i2 = Integer.MAX_VALUE;
                            }
                            int r = i1 - i2;
                            if (r == 0) {
                                r = a1.getTitle().compareTo(a2.getTitle());
                                if (r == 0) {
                                    return (a1.getId() < a2.getId()) ? -1 : ((a1.getId() > a2.getId()) ? 1 : 0);
                                }
                            }
                            return r;
                        } else if (a1.getType().ordinal() < a2.getType().ordinal()) {
                            return -1;
                        }
                        return 1;
                    }

                    @Override
                    public int compare(Object a1, Object a2) {
                        return compareByOrderMap((Account2) a1, (Account2) a2);
                    }
                });
                return true;
            }
        }
        return false;
    }
    /**
     * Builds the ALL group plus two regular accounts in the default currency, using the same icon,
     * color and title values as the DEFAULT_ACCOUNTS rows.
     */
    static ArrayList<Account2> createDefaultAccounts() {
        Currency2 mc = CurrencyUtils.defaultCurrency();
        ArrayList<Account2> list = new ArrayList<>();
        list.add(createAccount(CommonUtils.generateId(),
                AccountType.ALL, mc.getId(), IconCatalog.IconName.MONEY_BANK.ordinal(), 0, null,
                null, null, null, false));
        list.add(createAccount(CommonUtils.generateId(),
                AccountType.REGULAR, mc.getId(), IconCatalog.IconName.MONEY_CREDIT_CARD.ordinal(), 0xFF5C6BC0,
                AppUtils.getStringOrNull(R.string.account_default_card),
                CommonUtils.ZERO, CommonUtils.ZERO, CommonUtils.ZERO, true));
        list.add(createAccount(CommonUtils.generateId(),
                AccountType.REGULAR, mc.getId(), IconCatalog.IconName.MONEY_WALLET0.ordinal(), 0xFF26A69A,
                AppUtils.getStringOrNull(R.string.account_default_cash),
                CommonUtils.ZERO, CommonUtils.ZERO, CommonUtils.ZERO, true));
        return list;
    }
    /**
     * For the ALL type, the current group only takes a currency change, while a group with a
     * different id replaces allAccount and is filled from the registry. A regular account with an
     * unregistered id is added to the registry, the group and the order, and is reported as ALL.
     */
    static ChangeResult applyAccountChange(Account acc, Long dontSetSelecton) {
        ChangeResult cr = ChangeResult.NONE;
        if (acc.getType() == AccountType.ALL) {
            if (CommonUtils.equalsLong(acc.getId(), allAccount.getId())) {
                if (allAccount.setCurrencyId(acc.getCurrencyId())) {
                    cr = ChangeResult.NOT_BALANCE;
                    AppSettings.fireEventWithData(AppSettings.Event.ACCOUNT_CHANGED, allAccount, dontSetSelecton);
                }
            } else {
                allAccount = (AccountGroup)acc;
                accountsById.put(allAccount.getId(), allAccount);
                for (Account2 a: accountsById.values()) {
                    allAccount.addAccount(asRegular(a));
                }
                cr = ChangeResult.NOT_BALANCE;
            }
        } else {
            Account oldAcc = asRegular(accountsById.get(acc.getId()));
            // Each path below pairs this with setEventsEnabled(true), and always re-enables before
            // ACCOUNT_ADDED or ACCOUNT_CHANGED fires.
            TypefaceManager.setEventsEnabled(false);
            if (oldAcc == null) {
                accountsById.put(acc.getId(), acc);
                allAccount.addAccount(acc);
                insertSorted(acc);
                fixDefaultAccount();
                TypefaceManager.setEventsEnabled(true);
                AppSettings.fireEventWithData(AppSettings.Event.ACCOUNT_ADDED, acc, dontSetSelecton);
                cr = ChangeResult.ALL;
            } else {
                boolean anyChange = false;
                // Every setter runs because |= does not short-circuit, so each field is copied
                // from the edit into the registered instance. An archive or type change also marks
                // the order as changed, since insertSorted positions accounts by both.
                anyChange |= oldAcc.setCurrencyId(acc.getCurrencyId());
                anyChange |= oldAcc.setIcon(acc.getIconIndex(), acc.getIconColor());
                anyChange |= oldAcc.setTitle(acc.getTitle());
                anyChange |= oldAcc.setName(acc.getName());
                anyChange |= oldAcc.setIncluded(acc.isIncluded());
                anyChange |= oldAcc.setDebtActive(acc.isDebtActive());
                boolean orderChanged = oldAcc.setArchived(acc.isArchived());
                orderChanged |= oldAcc.setType(acc.getType());
                anyChange |= orderChanged;
                if (oldAcc.isLeaf()) {
                    RegularAccount aa = asEditable(oldAcc);
                    anyChange |= aa.setLimit(acc.getLimit());
                    anyChange |= aa.setTarget(acc.getTarget());
                    if (aa.setInitialBalance(acc.getInitialBalance())) {
                        cr = ChangeResult.BALANCE;
                    }
                }
                // Other changes plus a balance change give ALL, other changes alone give
                // NOT_BALANCE, a balance change alone stays BALANCE, and no change stays NONE.
                cr = anyChange ? ((cr == ChangeResult.BALANCE) ? ChangeResult.ALL : ChangeResult.NOT_BALANCE) : cr;
                if (cr == ChangeResult.NONE) {
                    TypefaceManager.setEventsEnabled(true);
                } else {
                    // After any change, the account is removed from the group and added again; it
                    // is repositioned in sortedAccounts only when its archive state or type
                    // changed.
                    if (oldAcc.getType() != AccountType.ALL) {
                        allAccount.removeAccount(oldAcc);
                        allAccount.addAccount(oldAcc);
                    }
                    if (orderChanged) {
                        removeFromOrder(oldAcc);
                        insertSorted(oldAcc);
                    }
                    fixDefaultAccount();
                    TypefaceManager.setEventsEnabled(true);
                    AppSettings.fireEventWithData(AppSettings.Event.ACCOUNT_CHANGED, oldAcc, dontSetSelecton);
                }
            }
        }
        return cr;
    }
}
