/*
 * Holds the app's shared transaction state in static fields: the stored transactions keyed by id,
 * the single transaction being edited with the stored original it replaces, the calculator focus
 * and cached currencies, and the multi-selection. An edit goes through startEdit/beginEdit or
 * createNewTransaction, then through changes such as setAccount, changeType, applyEdit,
 * setCategory or calculator results, and ends in finishEdit. finishEdit either puts the original
 * back or stores the finalized copy and pushes it to Firebase. addTransaction and
 * removeTransaction walk each split chain to keep account balances in step. An observer on
 * IQ.dataObservable reacts to account, category, tag and currency events.
 */
package org.bravidor.moneyiq.data;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

import b.a.a.b_2;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.data.IQTransaction.Type;
import org.bravidor.moneyiq.helpers.H;
import org.bravidor.moneyiq.helpers.Settings;
import org.bravidor.moneyiq.helpers.TimeHelper;

@SuppressWarnings({"WeakerAccess"})
public class IQTransactions {

    // Receives data events from IQ.dataObservable. The observable is cast to
    // Settings.SettingsNotifier and the data to DM.UpdateType, so any other notifier or payload
    // type would throw ClassCastException here.
    private static class TransactionEventObserver implements Observer {
        @Override public void update(Observable object, Object data) {
            final Settings.SettingsNotifier notifier = (Settings.SettingsNotifier)object;
            switch ((DM.UpdateType)data) {
                case ACCOUNT_EDIT_FINISHED: {
                    // The pair carries the finish type first and the edited account second; only
                    // APPLY results are acted on.
                    final Pair pair = (Pair)notifier.getCurrentValue();
                    if (pair.first == IQAccounts.FinishEditType.APPLY) {
                        // The work runs in a posted Runnable instead of inside the notification.
                        // The edit transaction and edit source are read when the Runnable runs,
                        // not when the event arrived.
                        H.postDelayed(new Runnable() {
                            @Override public void run() {
                                final IQAccount account = (IQAccount)pair.second;
                                if (getEditTransaction() != null) {
                                    final IQTransaction transaction = getEditTransaction();
                                    // With no account yet, or with a category set and the account
                                    // editor opened for the from-side, the new account becomes the
                                    // transaction's account. A single-split expense opened for the
                                    // to-side instead gets it as its category. Every other
                                    // combination changes nothing.
                                    if (transaction.getAccount() == null ||
                                            transaction.getCategory() != null && IQAccounts.getEditSource() == IQAccounts.EditSource.TRANSACTION_FROM) {
                                        applyEdit(account);
                                    } else if (transaction.getType() == Type.EXPENSE &&
                                            transaction.countSplits() == 1 && IQAccounts.getEditSource() == IQAccounts.EditSource.TRANSACTION_TO) {
                                        setCategory(account);
                                    }
                                } else if (hasSelection() && IQAccounts.getEditSource() == IQAccounts.EditSource.TRANSACTIONS_FROM_SELECTION) {
                                    applySelectionToAccount(account);
                                }
                            }
                        }, 0L);
                    }
                }
                break;

                case CATEGORY_EDIT_FINISHED: {
                    final IQCategory category = (IQCategory)notifier.getCurrentValue();
                    // Only single-split edits are handled: the one category is replaced by the
                    // newly edited category.
                    if (getEditTransaction() != null && getEditTransaction().countSplits() == 1) {
                        changeCategoryAndAccount(getEditTransaction().getCategory(), category);
                    }
                }
                break;

                case ACCOUNT_DELETED: {
                    final IQAccount account = (IQAccount)notifier.getCurrentValue();
                    // The deleted account is first detached from the open edit. Then every stored
                    // transaction using it is removed. Passing false leaves the edit copy out of
                    // the list. The original can still be in it, and removeTransaction then only
                    // forgets it because it is no longer stored.
                    updateAccount(account);
                    for (IQTransaction t : getTransactionsForAccount(account, false)) {
                        removeTransaction(t, null);
                    }
                }
                break;

                case CATEGORY_DELETED: {
                    final IQCategory category = (IQCategory)notifier.getCurrentValue();
                    // Same order as for accounts: the category leaves the open edit first, then
                    // each stored transaction with it is removed.
                    removeAccountFromEdit(category);
                    for (IQTransaction t : getTransactionsForCategory(category, false)) {
                        removeTransaction(t, null);
                    }
                }
                break;

                case TAG_DELETED: {
                    final Tag tag = (Tag)notifier.getCurrentValue();
                    // The tag list includes the edit copy and the original, so the tag is stripped
                    // from those as well.
                    for (IQTransaction t : getTransactionsForTag(tag)) {
                        t.removeLabel(tag);
                    }
                }
                break;

                case CURRENCIES_CHANGED:
                    // A forced refresh recomputes the edit's rate with the new currencies. The
                    // calculator listener then runs, so the focused amount is written back.
                    updateCurrencies(true);
                    calculator.notifyListener();
                    break;
            }
        }
    }

    // Sorts newest first; equal dates fall back to descending transaction id. Example: dates 100
    // and 200 give dif -100, so compare returns 1 and the 200 entry sorts first.
    public static final Comparator<IQTransaction> ORDER_COMPARATOR = new Comparator<IQTransaction>() {
        public int compareByDate(IQTransaction lhs, IQTransaction rhs) {
            final long dif = lhs.getDate() - rhs.getDate();
            return dif < 0L ? 1 : dif > 0L ? -1 : rhs.getTransactionId().compareTo(lhs.getTransactionId());
        }
        @Override public int compare(IQTransaction lhs, IQTransaction rhs) {
            return compareByDate(lhs, rhs);
        }
    };

    // editTransaction is the working copy that every edit method mutates. originalTransaction is
    // the stored transaction it came from, taken out of transactionsById while the edit is open;
    // it is null for a new transaction.
    private static IQTransaction editTransaction;
    private static IQTransaction originalTransaction;

    // Destination whose amount the calculator currently shows and edits: either the edit's account
    // or one of its categories.
    private static Destination focus;
    // Cached currencies of the edit transaction, refreshed by updateCurrencies. getDisplayAmount
    // and the related getters read them instead of recomputing while editing.
    private static IQCurrency accountCurrency;
    private static IQCurrency categoryCurrency;
    private static boolean calculatorExpanded;

    // Set when the open edit has user changes; startEdit resets it.
    private static boolean pendingUpdate;

    // Passed as the "after" argument when an applied edit is stored, so the TRANSACTION_ADDED
    // notification carries it.
    private static final Long delay = 250L;

    private static TransactionEventObserver observer = new TransactionEventObserver();

    static {
        // Registered once when the class is loaded, so the observer is active before any other
        // call.
        IQ.dataObservable.addObserver(observer);
    }

    // Shared result list for getTagsFor. Each call clears and refills this same instance, so
    // callers must not keep it across calls.
    private static final ArrayList<Tag> tagsCache = new ArrayList<>();

    // Every stored split, keyed by its transaction id. setTransactions swaps in a whole new
    // collection.
    private static android.support.v4.f.f<IQTransaction> transactionsById = new android.support.v4.f.f<>();
    final private static HashSet<IQTransaction> selectedTransactions = new HashSet<>();
    // Filled by startGroupEdit and cleared whenever the selection becomes empty or is consumed.
    final private static HashSet<IQTransaction> groupTransactions = new HashSet<>();

    // Called right after updateCurrencies in startEdit. For split chains it clears every split's
    // source amount. If the currencies differ, the root gets back a display amount worked out from
    // its total and rate. An unsplit transaction keeps its source amount only when the currencies
    // differ; with one currency, only the category amount stays.
    private static IQTransaction prepareEdit(IQTransaction transaction) {
        if (transaction.isSplit()) {
            IQTransaction t = transaction;
            do {
                t.setSourceAmount(null, null);
                t = t.getNextSplit();
            } while (t != null);
            if (!isCurrencySame(editTransaction)) {
                transaction.setSourceAmount(getDisplayAmount(transaction, true), getAccountCurrency(transaction));
                return transaction;
            }
        } else {
            if (!isCurrencySame(editTransaction)) {
                return transaction;
            }
        }
        editTransaction.setSourceAmount(null, null);
        return transaction;
    }

    // Run before a transaction is stored, so both sides carry amounts. The rate is recomputed
    // first (forced), because the split and fill-in steps below read it through getRootAmount.
    private static IQTransaction finalizeTransaction(IQTransaction transaction) {
        final IQCurrency account_currency = getAccountCurrency(transaction);
        final IQCurrency category_currency = getCategoryCurrency(transaction);
        updateCurrencyAmount(transaction, account_currency, category_currency, true);
        if (transaction.isSplit()) {
            // Same currency: each split's source mirrors its own category amount. Otherwise each
            // split's source is derived from its category amount and the root's rate.
            if (isCurrencySame(transaction)) {
                IQTransaction t = transaction;
                do {
                    t.setSourceAmount(t.getCategoryAmount(t.getCategory()), null);
                    t = t.getNextSplit();
                } while (t != null);
            } else {
                IQTransaction t = transaction;
                do {
                    t.setSourceAmount(getAmountFor(t, t.getCategory(), false).a(transaction.getRootAmount().a()), null);
                    t = t.getNextSplit();
                } while (t != null);
            }
        } else {
            // Unsplit with one currency: the source is taken from getAmountAlt. With two
            // currencies, only an empty side is filled from the other, so amounts the user typed
            // on both sides are kept.
            if (isCurrencySame(transaction)) {
                transaction.setSourceAmount(getAmountAlt(transaction, true), account_currency);
            } else {
                if (Amounts.isZero(transaction.getSourceAmount())) {
                    transaction.setSourceAmount(getDisplayAmount(transaction, true), account_currency);
                }
                if (Amounts.isZero(transaction.getCategoryAmount(transaction.getCategory()))) {
                    transaction.setCategoryAmount(transaction.getCategory(), getAmountAlt(transaction, true), category_currency);
                }
            }
        }
        return transaction;
    }

    // Decides in finishEdit whether the edited copy differs from the original. Labels are compared
    // only when both sets are non-null. Splits are walked from last to first and stop at the first
    // difference; both sides are read by the category found in the first transaction.
    private static boolean hasChanges(IQTransaction first, IQTransaction second) {
        boolean changed = false;
        changed |= first.getType() != second.getType();
        changed |= first.getDate() != second.getDate();
        changed |= (!TextUtils.equals(first.getNote(), second.getNote()));
        changed |= (first.getLabels() == null) != (second.getLabels() == null);
        if (!changed && first.getLabels() != null) {
            changed = changed || !first.getLabels().equals(second.getLabels());
        }
        changed |= !Amounts.isSame(first.getRootAmount(), second.getRootAmount());
        changed |= !Amounts.isSame(first.getAccount(), second.getAccount());
        changed |= !Amounts.isSame(first.getSourceAmount(), second.getSourceAmount());
        changed |= first.countSplits() != second.countSplits();
        for (int i = first.countSplits(); --i >= 0 && !changed;) {
            changed = changed || !Amounts.isSame(first.getCategoryAt(i), second.getCategoryAt(i));
            changed = changed || !Amounts.isSame(first.getCategoryAmount(first.getCategoryAt(i)), second.getCategoryAmount(first.getCategoryAt(i)));
        }
        return changed;
    }

    // Records a default income or expense so that the account reaches the given balance; missing
    // starts from the balance and the account's current total.
    static void addBalanceAdjustment(IQTransaction originalEdit, CreditAccount account, b_2 balance) {
        long now = TimeHelper.currentTimeMillis();
        b_2 missing = balance.b(account.getTotal());
        // If an unsplit transaction on the same account and day, booked to the default income or
        // expense category, was being edited, it is folded in. Its amount is merged into missing
        // and it is deleted, so repeated adjustments on one day leave a single transaction.
        if (originalEdit != null && TimeHelper.isSameDay(originalEdit.getDate(), now) &&
                Amounts.isSame(originalEdit.getAccount(), account) && !originalEdit.isSplit()) {

            if (originalEdit.getType() == Type.INCOME && Amounts.isSame(originalEdit.getCategory(), IQCategories.getDefaultIncome()) ||
                originalEdit.getType() == Type.EXPENSE && Amounts.isSame(originalEdit.getCategory(), IQCategories.getDefaultExpense())) {

                // The amount in the account's currency: the total when the category shares that
                // currency, otherwise the source amount.
                b_2 total = Amounts.isSame(account.getCurrency(), originalEdit.getCategory().getCurrency()) ?
                        originalEdit.getTotalAmount() : originalEdit.getSourceAmount();
                // The expense's total goes in with c() applied, the income's as it is.
                missing = missing.a(originalEdit.isExpense() ? total.c() : total);
                if (removeTransaction(originalEdit, null)) {
                    IQFirebase.removeTransactionChain(originalEdit);
                }

            }
        }
        if (!Amounts.isZero(missing)) {
            // The sign of missing picks the type. An expense has c() applied to missing before
            // storing it.
            boolean isExpense = Amounts.isNegative(missing);
            Destination category = isExpense ? IQCategories.getDefaultExpense() : IQCategories.getDefaultIncome();
            boolean isSame = Amounts.isSame(account.getCurrency(), category.getCurrency());
            if (isExpense) {
                missing = missing.c();
            }
            // With one currency the value becomes the category total; otherwise it becomes the
            // source amount. finalizeTransaction fills in the other side.
            IQTransaction transaction = finalizeTransaction(createTransaction(null, isExpense ? Type.EXPENSE : Type.INCOME, now,
                    account, category, isSame ? null : missing, isSame ? missing : null));
            addTransaction(transaction, null);
            IQFirebase.pushTransactionChain(transaction);
        }
    }

    static ArrayList<IQTransaction> getTransactionsForAccount(IQAccount account, boolean checkEditTransaction) {
        ArrayList<IQTransaction> list = new ArrayList<>();
        // The filter has only the account set. Passing true also adds the edit copy.
        collectMatching(new TransactionFilter(account, null), list, checkEditTransaction);
        return list;
    }

    static ArrayList<IQTransaction> getTransactionsForCategory(IQCategory category, boolean checkEditTransaction) {
        ArrayList<IQTransaction> list = new ArrayList<>();
        collectMatching(new TransactionFilter(null, category), list, checkEditTransaction);
        return list;
    }

    // While an edit is open, the original and the edit copy stand for one transaction, so one is
    // subtracted when both are listed. Example: two other matches plus original plus copy gives 4,
    // reported as 3.
    public static int countForAccount(IQAccount account) {
        ArrayList<IQTransaction> list = getTransactionsForAccount(account, true);
        return list.size() - ((list.contains(editTransaction) && list.contains(originalTransaction)) ? 1 : 0);
    }

    public static int countForTag(Tag tag) {
        ArrayList<IQTransaction> list = getTransactionsForTag(tag);
        // getTransactionsForTag always adds a tagged edit copy, so the same correction applies.
        return list.size() - ((list.contains(editTransaction) && list.contains(originalTransaction)) ? 1 : 0);
    }

    public static int countByCategory(IQCategory category) {
        ArrayList<IQTransaction> list = getTransactionsForCategory(category, true);
        return list.size() - ((list.contains(editTransaction) && list.contains(originalTransaction)) ? 1 : 0);
    }

    public static int getTransactionCount() {
        return transactionsById.b();
    }

    public static int getSelectionCount() {
        return selectedTransactions.size();
    }

    public static boolean hasSelection() {
        return !selectedTransactions.isEmpty();
    }

    public static IQCurrency getAccountCurrency(IQTransaction transaction) {
        Destination a = transaction.getAccount();
        // With no account, the default currency is used. The category currency below falls back to
        // this, so a transaction without a category counts as single-currency.
        return a != null ? a.getCurrency() : IQCurrencies.getDefaultCurrency();
    }

    public static IQCurrency getCategoryCurrency(IQTransaction transaction) {
        Destination c = transaction.getCategory();
        return c != null ? c.getCurrency() : getAccountCurrency(transaction);
    }

    // Writes each calculator result into the focused side. If the account has focus, the result
    // becomes the source amount; otherwise it becomes the focused category's amount.
    private static final IQCalculator calculator = new IQCalculator(new IQCalculator.ChangeListener() {
        @Override
        public void onChanged() {
            if (editTransaction == null) {
                return;
            }
            b_2 amount = calculator.getResult();
            boolean updated = Amounts.isSame(editTransaction.getAccount(), focus) ?
                    editTransaction.setSourceAmount(amount, accountCurrency) :
                    editTransaction.setCategoryAmount(focus, amount, categoryCurrency);
            // A zero amount leaves updateCurrencyAmount without a source/total pair, so a forced
            // refresh falls back to the exchange rate for the date.
            if (Amounts.isZero(amount)) {
                updateCurrencies(true);
            }
            // pendingUpdate is set only when the setter reports a change, but
            // TRANSACTION_EXPRESSION is sent for every result.
            if (updated) {
                setPendingUpdate(true);
            }
            DM.notifyUpdate(DM.UpdateType.TRANSACTION_EXPRESSION);
        }
    });

    public static IQCalculator getCalculator() {
        return calculator;
    }

    public static boolean isCurrencySame(IQTransaction transaction) {
        return Amounts.isSame(getAccountCurrency(transaction), getCategoryCurrency(transaction));
    }

    private static IQTransaction getOriginal() {
        return originalTransaction;
    }

    public static IQTransaction getEditTransaction() {
        return editTransaction;
    }

    // Replaces the store and resets all edit state, then books every stored transaction into
    // balances. An income adds its source to the account. An expense takes its source from the
    // account and, when its category is a regular account, adds the category amount to it. A
    // transfer moves the amounts itself and skips the shared step at the end.
    static void setTransactions(final android.support.v4.f.f<IQTransaction> transactions) {
        editTransaction = null;
        originalTransaction = null;
        transactionsById = transactions;
        focus = null;
        accountCurrency = null;
        categoryCurrency = null;
        for (int i = 0, l = transactions.b(); i < l; i++) {
            IQTransaction transaction = transactions.c(i);
            CreditAccount account = (CreditAccount)transaction.getAccount();
            b_2 total = Amounts.ZERO;
            switch (transaction.getType()) {
                case INCOME:
                    total = transaction.getSourceAmount();
                    break;
                case EXPENSE:
                    account.decreaseBalance(transaction.getSourceAmount());
                    // From here account names the receiving side, so the increase after the switch
                    // credits the category-account.
                    account = IQAccounts.asRegularAccount(transaction.getCategory());
                    if (account != null) {
                        total = transaction.getCategoryAmount(transaction.getCategory());
                    } else {
                        continue;
                    }
                    break;
                case TRANSFER:
                    CreditAccount cat = (CreditAccount)transaction.getCategory();
                    account.decreaseBalance(transaction.getSourceAmount());
                    cat.increaseBalance(transaction.getCategoryAmount(transaction.getCategory()));
                default:
                    continue;
            }
            account.increaseBalance(total);
        }
        // Runs after all balances are booked, so the overview sees the final totals.
        IQOverview.refreshTransactions();
    }

    static android.support.v4.f.f<IQTransaction> getTransactionsById() {
        return transactionsById;
    }

    // Stores the account-to-category rate as the root amount. An existing rate is kept unless
    // force is set. With one currency the rate is Amounts.UNIT. Otherwise IQCurrencies.divide is
    // used when both the source and the total are non-zero, else the exchange rate for the
    // transaction's date.
    private static void updateCurrencyAmount(IQTransaction transaction, IQCurrency a_currency, IQCurrency c_currency, boolean force) {
        if (transaction.getRootAmount() != null && !force) {
            return;
        }
        b_2 rate = null;
        if (Amounts.isSame(a_currency, c_currency)) {
            rate = Amounts.UNIT;
        } else {
            b_2 amount = transaction.getSourceAmount();
            b_2 total = transaction.getTotalAmount();
            if (!Amounts.isZero(amount) && !Amounts.isZero(total)) {
                rate = IQCurrencies.divide(amount, total);
            } else {
                rate = IQCurrencies.exchangeRate(a_currency, c_currency, transaction.getDate());
            }
        }
        transaction.setRootAmount(rate);
    }

    public static boolean isNewEdit() {
        return originalTransaction == null;
    }

    public static boolean isPendingUpdate() {
        return pendingUpdate;
    }

    public static boolean isCalculatorExpanded() {
        return calculatorExpanded;
    }

    private static void setPendingUpdate(boolean val) {
        pendingUpdate = val;
    }

    // Notifies only on an actual change; forced is passed on with the notification.
    public static void setCalculatorExpanded(boolean val, boolean forced) {
        if (calculatorExpanded != val) {
            calculatorExpanded = val;
            DM.notifyUpdate(DM.UpdateType.CALCULATOR_EXPAND, forced);
        }
    }

    public static Destination getFocus() {
        return focus;
    }

    // Split transactions and any destination other than the main category read the stored amount
    // for that destination. The main category of an unsplit transaction goes through getAmountAlt,
    // which can derive it from the source amount.
    public static b_2 getAmountFor(IQTransaction transaction, Destination account, boolean calc) {
        return transaction.isSplit() || (account != null && !Amounts.isSame(account, transaction.getCategory()))
                ? transaction.getCategoryAmount(account) : getAmountAlt(transaction, calc);
    }

    // Account-side amount. A non-zero source is returned as it is, and so is a zero source when
    // calc is false or no rate exists. Otherwise it is derived from the total and the rate, using
    // the cached accountCurrency while editing. It returns null when both sides are zero.
    public static b_2 getDisplayAmount(IQTransaction transaction, boolean calc) {
        b_2 account_amount = transaction.getSourceAmount();
        if (Amounts.isZero(account_amount) && calc && transaction.getRootAmount() != null) {
            b_2 category_amount = transaction.getTotalAmount();
            if (!Amounts.isZero(category_amount)) {
                IQCurrency currency = transaction == editTransaction ? accountCurrency : getAccountCurrency(transaction);
                return category_amount.a(transaction.getRootAmount().a()).a(currency.getFractionDigits());
            }
        } else {
            return account_amount;
        }
        return null;
    }

    // Category-side amount. A non-zero total is returned directly. For an unsplit transaction with
    // calc and a rate, it is derived from the source by dividing 1.0 by the rate's a() and using
    // the category currency's fraction digits. It returns null if the source is also zero.
    public static b_2 getAmountAlt(IQTransaction transaction, boolean calc) {
        b_2 amount = transaction.getTotalAmount();
        if (Amounts.isZero(amount) && calc && transaction.getRootAmount() != null) {
            if (!transaction.isSplit()) {
                b_2 account_amount = transaction.getSourceAmount();
                if (Amounts.isZero(account_amount)) {
                    return null;
                }
                IQCurrency currency = transaction == editTransaction ? categoryCurrency : getCategoryCurrency(transaction);
                return account_amount.a(1.0 / transaction.getRootAmount().a()).a(currency.getFractionDigits());
            }
        }
        return amount;
    }

    // Like getDisplayAmount but based on getAccountTotal. A split transaction returns that total
    // without deriving anything.
    public static b_2 getDisplayAmountAlt(IQTransaction transaction, boolean calc) {
        b_2 account_total = transaction.getAccountTotal();
        if (Amounts.isZero(account_total) && calc && transaction.getRootAmount() != null) {
            if (transaction.isSplit()) {
                return account_total;
            }
            b_2 category_amount = transaction.getTotalAmount();
            if (Amounts.isZero(category_amount)) {
                return null;
            }
            IQCurrency currency = transaction == editTransaction ? accountCurrency : getAccountCurrency(transaction);
            return category_amount.a(transaction.getRootAmount().a()).a(currency.getFractionDigits());
        }
        return account_total;
    }

    // Returns true only when the transaction was stored and has now been taken out, which callers
    // use before removing it from Firebase.
    static boolean removeTransaction(IQTransaction transaction, Long after) {
        if (transaction == null) {
            return false;
        }
        // A transaction not in the store can still be the original (then it is simply forgotten)
        // or the edit copy (then the edit is discarded).
        if (transactionsById.a(transaction.getTransactionId()) == null) {
            if (originalTransaction == transaction) {
                originalTransaction = null;
                return false;
            }
            if (editTransaction == transaction) {
                finishEdit(FinishEditType.DISCARD);
            }
            return false;
        }

        // Removed transactions leave the selection. toggleSelection also clears the group when the
        // selection empties.
        if (hasSelection() && isSelected(transaction)) {
            toggleSelection(transaction);
        }

        // first split
        transaction = transaction.isRoot() ? transaction : transaction.getFirstSplit();
        // Every split of the chain leaves the map, and its balance effect from addTransaction is
        // undone. The account is read from the first split and used for all splits.
        IQTransaction t = transaction;
        CreditAccount account = IQAccounts.asRegularAccount(t.getAccount());
        do {
            transactionsById.b(t.getTransactionId());
            switch (t.getType()) {
                case INCOME:
                    account.decreaseBalance(t.getSourceAmount());
                    break;
                case EXPENSE:
                    account.increaseBalance(t.getSourceAmount());
                    CreditAccount category = IQAccounts.asRegularAccount(t.getCategory());
                    if (category != null) {
                        category.decreaseBalance(t.getCategoryAmount(t.getCategory()));
                    }
                    break;
                case TRANSFER:
                    CreditAccount cat = IQAccounts.asRegularAccount(t.getCategory());
                    account.increaseBalance(t.getSourceAmount());
                    cat.decreaseBalance(t.getCategoryAmount(t.getCategory()));
                    break;
            }
            t = t.getNextSplit();
        } while (t != null);
        DM.notifyUpdate(DM.UpdateType.TRANSACTION_DELETED, transaction, after);
        return true;
    }

    // Rejects null and ids already present, so a transaction cannot be booked twice.
    static boolean addTransaction(IQTransaction transaction, Long after) {
        if (transaction == null || transactionsById.a(transaction.getTransactionId()) != null) {
            return false;
        }
        transactionsById.b(transaction.getTransactionId(), transaction);
        if (!transaction.isValid()) {
            return false;
        }
        // first split
        transaction = transaction.isRoot() ? transaction : transaction.getFirstSplit();
        IQTransaction t = transaction;
        CreditAccount account = IQAccounts.asRegularAccount(t.getAccount());
        do {
            transactionsById.b(t.getTransactionId(), t);
            switch (t.getType()) {
                case INCOME:
                    account.increaseBalance(t.getSourceAmount());
                    break;
                case EXPENSE:
                    account.decreaseBalance(t.getSourceAmount());
                    CreditAccount category = IQAccounts.asRegularAccount(t.getCategory());
                    if (category != null) {
                        category.increaseBalance(t.getCategoryAmount(t.getCategory()));
                    }
                    break;
                case TRANSFER:
                    CreditAccount cat = IQAccounts.asRegularAccount(t.getCategory());
                    account.decreaseBalance(t.getSourceAmount());
                    cat.increaseBalance(t.getCategoryAmount(t.getCategory()));
                    break;
            }
            t = t.getNextSplit();
        } while (t != null);
        // The notification carries the first split and the caller's after value.
        DM.notifyUpdate(DM.UpdateType.TRANSACTION_ADDED, transaction, after);
        return true;
    }

    // removes all selected transactions
    public static void deleteSelected() {
        if (selectedTransactions.isEmpty()) {
            return;
        }
        DM.suspend(false);
        // Iterates over a copy because removeTransaction calls toggleSelection, which edits the
        // set during the loop. Firebase removal happens only for transactions that were actually
        // removed here.
        for (IQTransaction t : selectedTransactions.toArray(new IQTransaction[selectedTransactions.size()])) {
            if (removeTransaction(t, null)) {
                IQFirebase.removeTransactionChain(t);
            }
        }
        selectedTransactions.clear();
        groupTransactions.clear();
        // Notifications are resumed only after every removal, then one bulk-delete and one
        // selection-mode update follow.
        DM.suspend(true);
        DM.notifyUpdate(DM.UpdateType.TRANSACTIONS_DELETED);
        DM.notifyUpdate(DM.UpdateType.TRANSACTION_SELECTION_MODE, true);
    }

    public static boolean isSelected(IQTransaction transaction) {
        return selectedTransactions.contains(transaction);
    }

    // Returns the shared tagsCache sorted by IQTags.ORDER_COMPARATOR. A transaction without labels
    // gives an empty list.
    public static ArrayList<Tag> getTagsFor(IQTransaction transaction) {
        tagsCache.clear();
        HashSet<Tag> labels = transaction.getLabels();
        if (labels != null) {
            tagsCache.addAll(labels);
            Collections.sort(tagsCache, IQTags.ORDER_COMPARATOR);
        }
        return tagsCache;
    }

    public static void addToSelection(Collection<IQTransaction> transactions) {
        // The first additions to an empty selection send SELECTION_MODE; later ones send
        // SELECTION. Nothing is sent if every item was already selected.
        boolean notify_whole = selectedTransactions.isEmpty();
        if (selectedTransactions.addAll(transactions)) {
            DM.notifyUpdate(notify_whole ? DM.UpdateType.TRANSACTION_SELECTION_MODE : DM.UpdateType.TRANSACTION_SELECTION, true);
        }
    }

    public static void startGroupEdit(IQTransaction transaction, Collection<IQTransaction> list) {
        // The group is replaced before the toggle, so a toggle that empties the selection also
        // clears the new group.
        groupTransactions.clear();
        groupTransactions.addAll(list);
        toggleSelection(transaction);
    }

    // Drops a destination from the edit's splits. If it had focus, focus moves to the split now at
    // the same index, clamped to the last one. Example: removing index 2 of 3 leaves 2 splits, so
    // min(2, 1) = 1 gets focus.
    public static boolean removeAccountFromEdit(Destination account) {
        if (editTransaction == null) {
            return false;
        }
        int index = editTransaction.indexOfAccount(account);
        if (editTransaction.removeAt(index)) {
            DM.suspend(false);
            if (Amounts.isSame(account, focus)) {
                setAccountInternal(editTransaction.getCategoryAt(Math.max(0, Math.min(index, editTransaction.countSplits() - 1))), false);
            }
            DM.suspend(true);
            DM.notifyUpdate(DM.UpdateType.TRANSACTION_CATEGORIES);
            return true;
        }
        return false;
    }

    // Loads the focused side into the calculator: the display amount for the account, otherwise
    // that category's amount.
    private static void updateCalculator(boolean forced) {
        if (Amounts.isSame(editTransaction.getAccount(), focus)) {
            calculator.setValue(getDisplayAmount(editTransaction, true), false, forced);
        } else {
            calculator.setValue(getAmountFor(editTransaction, focus, true), false, forced);
        }
    }

    // A null id draws a fresh one from Amounts.nextId. The destinations are stored by id, and the
    // amounts are set without a currency.
    static IQTransaction createTransaction(Long id, Type type, long date, Destination account, Destination category, b_2 sourceAmount, b_2 totalAmount) {
        IQTransaction transaction = new IQTransaction(id == null ? Amounts.nextId() : id, type, date,
                account == null ? null : account.getId(), category == null ? null : category.getId());
        transaction.setSourceAmount(sourceAmount, null);
        transaction.setCategoryAmount(category, totalAmount, null);
        return transaction;
    }

    // Only income and expense have defaults; TRANSFER and other types get null.
    public static Destination getDefaultForType(Type type) {
        switch (type) {
            case INCOME: return IQCategories.getDefaultIncome();
            case EXPENSE: return IQCategories.getDefaultExpense();
        }
        return null;
    }

    // While editing, the copy and the original are not in the map, so they are matched by id as a
    // fallback.
    static IQTransaction findTransaction(Long id) {
        if (id == null) {
            return null;
        }
        IQTransaction t = transactionsById.a(id);
        if (t == null && editTransaction != null) {
            if (Amounts.isSame(id, editTransaction.getTransactionId())) {
                t = editTransaction;
            } else if (originalTransaction != null && Amounts.isSame(id, originalTransaction.getTransactionId())) {
                t = originalTransaction;
            }
        }
        return t;
    }

    // Requires an open edit. If the type's default category is not among the splits, it is added
    // and focused.
    public static void addCategoryIfMissing() {
        Destination default_value = getDefaultForType(editTransaction.getType());
        if (editTransaction.indexOfAccount(default_value) == -1) {
            editTransaction.addCategory(default_value);
            setAccountInternal(default_value, false);
            DM.notifyUpdate(DM.UpdateType.TRANSACTION_CATEGORIES);
        }
    }

    // Handles an account that disappears while the edit is open. It returns false when the account
    // is neither the edit's account nor one of its splits.
    public static boolean updateAccount(IQAccount account) {
        if (editTransaction == null) {
            return false;
        }
        boolean removed = Amounts.isSame(editTransaction.getAccount(), account);
        boolean contains = editTransaction.indexOfAccount(account) != -1;
        if (!removed && !contains) {
            return false;
        }
        DM.suspend(false);
        // If it was the main account, findNextAccount gets the categories that are regular
        // accounts. If it finds nothing, the collected category with the lowest split index is
        // moved from the splits into the account slot. The list is built from the last index down.
        if (removed) {
            ArrayList<Destination> all_categories = new ArrayList<>();
            for (int i = editTransaction.countSplits(); --i >= 0;) {
                Destination category = editTransaction.getCategoryAt(i);
                if (IQAccounts.isRegularAccount(category)) {
                    all_categories.add(category);
                }
            }
            editTransaction.setAccount(IQAccounts.findNextAccount(all_categories));
            if (editTransaction.getAccount() == null && !all_categories.isEmpty()) {
                Destination d = all_categories.remove(all_categories.size() - 1);
                editTransaction.removeAt(editTransaction.indexOfAccount(d));
                editTransaction.setAccount(d);
            }
        } else {
            // As a category, a single split is replaced by the type's default, so the transaction
            // keeps one category; with several splits it is removed.
            if (editTransaction.countSplits() == 1) {
                editTransaction.setAccountAt(0, getDefaultForType(editTransaction.getType()));
            } else {
                editTransaction.removeAt(editTransaction.indexOfAccount(account));
            }
        }
        // A removed account that had focus hands focus to the new account or the main category;
        // forced because focus may already equal that value.
        if (Amounts.isSame(account, focus)) {
            setAccountInternal(removed ? editTransaction.getAccount() : editTransaction.getCategory(), true);
        }
        DM.suspend(true);
        DM.notifyUpdate(DM.UpdateType.TRANSACTION_ACCOUNTS);
        return true;
    }

    // Each selected transaction is opened, given the account, and then stored with APPLY if that
    // changed anything, otherwise put back with DISCARD. The loop uses a copy because beginEdit
    // removes the transaction, which deselects it.
    public static void applySelectionToAccount(Destination account) {
        DM.suspend(false);
        for (IQTransaction t : selectedTransactions.toArray(new IQTransaction[selectedTransactions.size()])) {
            beginEdit(t);
            finishEdit(applyEdit(account) ? FinishEditType.APPLY : FinishEditType.DISCARD);
        }
        selectedTransactions.clear();
        groupTransactions.clear();
        DM.suspend(true);
        DM.notifyUpdate(DM.UpdateType.TRANSACTIONS_CHANGED);
        DM.notifyUpdate(DM.UpdateType.TRANSACTION_SELECTION_MODE, true);
    }

    public static ArrayList<Destination> getCompatibleAccounts(IQTransaction transaction, boolean isExpense, Destination exclude) {
        ArrayList<Destination> list = new ArrayList<>();
        // The category currency becomes a filter only when there is a transaction whose category
        // is not the excluded one (or which has several splits), and which is split or whose
        // category does not match its type.
        IQCurrency currency = transaction != null && (exclude == null || transaction.countSplits() > 1 || !Amounts.isSame(transaction.getCategory(), exclude)) &&
                (transaction.isSplit() || !transaction.isCategoryMatchingType()) ? IQTransactions.getCategoryCurrency(transaction) : null;
        for (int i = 0, l = IQOverview.getDestinationCount(isExpense); i < l; i++) {
            Destination dest = IQOverview.getDestinationAt(isExpense, i);
            // Skips the account and every destination already used in the transaction, except the
            // one being replaced.
            if (transaction != null && (Amounts.isSame(transaction.getAccount(), dest) ||
                    !Amounts.isSame(dest, exclude) && transaction.indexOfAccount(dest) != -1)) {
                continue;
            }
            if (currency != null) {
                // With a currency filter, destinations that support budgets and have a zero total
                // on the transaction's page are dropped. The rest must share the currency.
                if (!dest.supportsBudget() || !Amounts.isZero(IQOverview.getPage(IQOverview.getPageIndex(transaction.getDate())).getPageTotal(null, dest))) {
                    if (!Amounts.isSame(dest.getCurrency(), currency)) {
                        continue;
                    }
                } else {
                    continue;
                }
            }
            list.add(dest);
        }
        return list;
    }

    public static void updateNotesAndTags(String note, HashSet<Tag> tags) {
        // The non-short-circuit | makes both setters run even when the note already changed.
        if (editTransaction.setNote(note) | editTransaction.setLabels(tags)) {
            setPendingUpdate(true);
            DM.notifyUpdate(DM.UpdateType.TRANSACTION_NOTES);
        }
    }

    // Moves the calculator to another destination. It does nothing when both values are null, or
    // the target already has focus and forced is false. It refuses to focus the account of a
    // single-currency edit, because that edit is entered through its category.
    private static boolean setFocusAccount(Destination account, boolean forced) {
        if (!(account == null && focus == null) && (forced || !(account != null && Amounts.isSame(account, focus)))) {
            if (account != null && Amounts.isSame(editTransaction.getAccount(), account) && isCurrencySame(editTransaction)) {
                return false;
            }
            // A zero amount on the side losing focus is reset to null, so an untouched field stays
            // empty instead of holding an explicit zero.
            if (Amounts.isSame(editTransaction.getAccount(), focus)) {
                if (Amounts.isZero(editTransaction.getSourceAmount())) {
                    editTransaction.setSourceAmount(null, null);
                }
            } else {
                if (Amounts.isZero(editTransaction.getCategoryAmount(focus))) {
                    editTransaction.setCategoryAmount(focus, null, null);
                }
            }
            // Unforced refresh: currencies update, and the rate is recomputed only if none exists
            // yet.
            updateCurrencies(false);
            focus = account;
            updateCalculator(false);
            DM.notifyUpdate(DM.UpdateType.TRANSACTION_FOCUS);
            return true;
        }
        return false;
    }

    public static boolean setAccount(Destination account) {
        if (!setAccountInternal(account, false)) {
            return false;
        }
        return true;
    }

    private static boolean setAccountInternal(Destination account, boolean forced) {
        // Pressing MATH_RESULT first makes the listener write the pending expression into the old
        // focus before focus changes.
        calculator.press(IQCalculator.ButtonType.MATH_RESULT);
        return setFocusAccount(account, forced);
    }

    public static void beginEdit(IQTransaction transaction) {
        IQTransaction first = transaction;
        // Edits always start from the first split so the copy covers the whole chain, while focus
        // goes to the tapped split's category.
        while (first.getPreviousSplit() != null) {
            first = first.getPreviousSplit();
        }
        startEdit(first, false, transaction.getCategory());
    }

    public static void toggleType() {
        // Only income and expense swap; a transfer is left as it is.
        switch (editTransaction.getType()) {
            case INCOME: changeType(Type.EXPENSE); break;
            case EXPENSE: changeType(Type.INCOME);
        }
    }

    public static void changeType(Type type) {
        if (editTransaction.getType() == type) {
            return;
        }
        DM.suspend(false);
        if (type != null) {
            // Amounts, focus and category are captured before setType, because the switch below
            // can replace the category they belong to.
            boolean focus_matches_account = Amounts.isSame(editTransaction.getAccount(), focus);
            b_2 account_amount = editTransaction.getSourceAmount();
            b_2 category_amount = editTransaction.getTotalAmount();
            Destination category = editTransaction.getCategory();
            editTransaction.setType(type);
            switch (type) {
                case INCOME:
                    // Income starts from the default income, then takes the first compatible
                    // income destination if there is one.
                    editTransaction.setAccountAt(0, getDefaultForType(Type.INCOME));
                    ArrayList<Destination> list = getCompatibleAccounts(editTransaction, false, editTransaction.getCategory());
                    if (!list.isEmpty()) {
                        editTransaction.setAccountAt(0, list.get(0));
                    }
                    break;
                case EXPENSE:
                    // Expense keeps the old category when it is a regular account, otherwise uses
                    // the default expense.
                    editTransaction.setAccountAt(0, IQAccounts.isRegularAccount(category) ? category : getDefaultForType(type));
                    break;
            }
            updateCurrencies(true);
            Destination account;
            // With one currency, a single amount survives on the category side (the category
            // amount if present, else the source). With two currencies, both are kept when both
            // existed; otherwise the non-zero one becomes the source.
            if (isCurrencySame(editTransaction)) {
                editTransaction.setCategoryAmount(editTransaction.getCategory(), !Amounts.isZero(category_amount) ? category_amount : account_amount, categoryCurrency);
                account = editTransaction.getCategory();
            } else {
                if (!Amounts.isZero(account_amount) && !Amounts.isZero(category_amount)) {
                    editTransaction.setSourceAmount(account_amount, accountCurrency);
                    editTransaction.setCategoryAmount(editTransaction.getCategory(), category_amount, categoryCurrency);
                } else {
                    editTransaction.setSourceAmount(!Amounts.isZero(category_amount) ? category_amount : account_amount, accountCurrency);
                }
                // Focus goes to the account if it had focus before, or if only the category amount
                // existed.
                if (focus_matches_account || !Amounts.isZero(category_amount) && Amounts.isZero(account_amount)) {
                    account = editTransaction.getAccount();
                } else {
                    account = editTransaction.getCategory();
                }
            }
            setAccountInternal(account, true);
        }
        // Runs even for a null type, which only marks the edit dirty and notifies.
        setPendingUpdate(true);
        DM.suspend(true);
        DM.notifyUpdate(DM.UpdateType.TRANSACTION_TYPE);
    }

    // isEdit true edits the given new transaction directly. False makes a copy with a fresh id and
    // takes the stored original out (undoing its balances). A null transaction only clears the
    // edit state.
    private static void startEdit(IQTransaction transaction, boolean isEdit, Destination focus_account) {
        editTransaction = transaction == null ? null : isEdit ? transaction : new IQTransaction(transaction, Amounts.nextId());
        focus = null;
        originalTransaction = null;
        if (editTransaction != null) {
            DM.suspend(false);
            if (!isEdit) {
                removeTransaction(transaction, null);
                originalTransaction = transaction;
            }
            setPendingUpdate(false);
            // Currencies must be cached before prepareEdit, because getDisplayAmount reads the
            // cached accountCurrency for the edit copy.
            updateCurrencies(false);
            prepareEdit(editTransaction);
            // Without an explicit focus, the main category gets the calculator.
            setAccountInternal(focus_account == null ? editTransaction.getCategory() : focus_account, false);
            setCalculatorExpanded(true, false);
            DM.suspend(true);
            DM.notifyUpdate(DM.UpdateType.TRANSACTION_EDIT_STARTED);
        }
    }

    // Marks the edit dirty and notifies only when the date actually changed.
    public static boolean setDate(long date) {
        if (editTransaction.setDate(date)) {
            setPendingUpdate(true);
            DM.notifyUpdate(DM.UpdateType.TRANSACTION_DATE);
            return true;
        }
        return false;
    }

    // Makes dest the edit's account and returns whether anything changed. The flags and display
    // amount are read first, because the account and currency change below.
    public static boolean applyEdit(Destination dest) {
        boolean focus_matches_account = Amounts.isSame(editTransaction.getAccount(), focus);
        boolean has_rootAmount = !Amounts.isZero(editTransaction.getSourceAmount());
        boolean has_split_amount = !Amounts.isZero(editTransaction.getTotalAmount());
        b_2 account_amount = getDisplayAmount(editTransaction, true);
        getAmountAlt(editTransaction, true);

        boolean changed = false;

        int category_index = editTransaction.indexOfAccount(dest);
        // If dest was a category, several splits drop it. A single split instead takes the old
        // account as its category, which swaps the two.
        if (category_index != -1) {
            changed |= editTransaction.countSplits() > 1 ? editTransaction.removeAt(category_index) : editTransaction.setCategory(editTransaction.getAccount());
        }
        changed |= editTransaction.setAccount(dest);
        if (changed) {
            switch (editTransaction.getType()) {
                case INCOME:
                case EXPENSE:
                    // With one currency, an unsplit transaction without a total takes the old
                    // display amount as its category amount, and focus goes to the category.
                    if (isCurrencySame(editTransaction)) {
                        if (!editTransaction.isSplit() && !has_split_amount) {
                            editTransaction.setCategoryAmount(editTransaction.getCategory(), account_amount, categoryCurrency);
                        }
                        updateCurrencies(true);
                        dest = editTransaction.getCategory();
                    } else {
                        // With two currencies, an existing source amount is written again in the
                        // new account currency. Focus stays on the account only if it had it
                        // before.
                        if (has_rootAmount) {
                            editTransaction.setSourceAmount(account_amount, accountCurrency);
                        }
                        updateCurrencies(true);
                        if (!focus_matches_account) {
                            dest = editTransaction.getCategory();
                        }
                    }
                    setAccountInternal(dest, true);
                    break;
                case TRANSFER:
                    break;
            }
            setPendingUpdate(true);
            DM.notifyUpdate(DM.UpdateType.TRANSACTION_ACCOUNTS);
        }
        return changed;
    }

    // Forces the edit to an expense with the given category. If that category was the account, the
    // account becomes the old category when it still exists, else the next account other than the
    // category.
    public static void setCategory(final Destination category) {
        Destination old_category = editTransaction.getCategory();
        boolean has_split_amount = !Amounts.isZero(editTransaction.getTotalAmount());
        b_2 account_amount = getDisplayAmount(editTransaction, true);
        b_2 category_amount = getAmountAlt(editTransaction, true);

        boolean changed = false;
        editTransaction.setType(Type.EXPENSE);
        if (Amounts.isSame(category, editTransaction.getAccount())) {
            changed |= editTransaction.setAccount(IQAccounts.existsAccount(old_category) ? old_category :
                    IQAccounts.findNextAccount(new ArrayList<Destination>(){{ add(category); }}));
        }
        changed |= editTransaction.setCategory(category);
        updateCurrencies(true);

        // One currency: carry the category amount if a total existed, else the display amount. Two
        // currencies: carry the category-side amount.
        if (isCurrencySame(editTransaction)) {
            editTransaction.setCategoryAmount(editTransaction.getCategory(), has_split_amount ? category_amount : account_amount, categoryCurrency);
        } else {
            editTransaction.setCategoryAmount(editTransaction.getCategory(), category_amount, categoryCurrency);
        }
        // Focus moves to the category on every call; notification and the dirty flag follow only a
        // change of destinations.
        setAccountInternal(editTransaction.getCategory(), true);

        if (changed) {
            setPendingUpdate(true);
            DM.notifyUpdate(DM.UpdateType.TRANSACTION_ACCOUNTS);
        }
    }

    // was_dirty forces the rate to be recomputed; false keeps an existing one.
    private static void updateCurrencies(boolean was_dirty) {
        if (editTransaction == null) {
            return;
        }
        accountCurrency = getAccountCurrency(editTransaction);
        categoryCurrency = getCategoryCurrency(editTransaction);
        updateCurrencyAmount(editTransaction, accountCurrency, categoryCurrency, was_dirty);
    }

    // Replaces category with account among the splits. A regular account on an income, or an
    // income category on an expense, first flips the type and falls back to the type's default
    // category.
    public static void changeCategoryAndAccount(Destination category, Destination account) {
        boolean isIncome = account.isAccount() && editTransaction.getType() == Type.INCOME;
        boolean isExpense = account.isIncomeCategory() && editTransaction.getType() == Type.EXPENSE;
        if (isIncome || isExpense) {
            changeType(isIncome ? Type.EXPENSE : Type.INCOME);
            category = null;
        }
        if (category == null) {
            category = getDefaultForType(editTransaction.getType());
        }

        boolean changed = false;
        calculator.press(IQCalculator.ButtonType.MATH_RESULT);
        // The account is removed first if already present, so the index looked up next matches the
        // shortened split list.
        int index = editTransaction.indexOfAccount(account);
        if (index != -1) {
            editTransaction.removeAt(index);
            changed = true;
        }
        int dstIndex = editTransaction.indexOfAccount(category);
        changed |= editTransaction.setAccountAt(dstIndex, account);
        updateCurrencies(true);
        if (changed) {
            DM.suspend(false);
            setAccountInternal(account, false);
            setPendingUpdate(true);
            DM.suspend(true);
            DM.notifyUpdate(DM.UpdateType.TRANSACTION_CATEGORIES);
        }
    }

    // Returns true when the transaction was added. SELECTION_MODE is sent when the selection gains
    // its first item or becomes empty; otherwise SELECTION.
    public static boolean toggleSelection(IQTransaction transaction) {
        if (!selectedTransactions.remove(transaction)) {
            selectedTransactions.add(transaction);
            DM.notifyUpdate(selectedTransactions.size() == 1 ? DM.UpdateType.TRANSACTION_SELECTION_MODE : DM.UpdateType.TRANSACTION_SELECTION, true);
            return true;
        } else {
            if (selectedTransactions.isEmpty()) {
                groupTransactions.clear();
            }
            DM.notifyUpdate(selectedTransactions.isEmpty() ? DM.UpdateType.TRANSACTION_SELECTION_MODE : DM.UpdateType.TRANSACTION_SELECTION, true);
            return false;
        }
    }

    public static void clearSelection(boolean forced) {
        if (!selectedTransactions.isEmpty()) {
            selectedTransactions.clear();
            groupTransactions.clear();
            DM.notifyUpdate(DM.UpdateType.TRANSACTION_SELECTION_MODE, forced);
        }
    }

    // returns the common day of the selected transactions, or 0 if they differ
    public static long getSelectionDate() {
        long date = 0L;
        for (IQTransaction t : selectedTransactions) {
            if (TimeHelper.isSameDay(t.getDate(), date)) {
                continue;
            }
            if (date != 0L) {
                return 0L;
            }
            date = t.getDate();
        }
        return date;
    }

    public static b_2 getSelectionAmount(boolean calc) {
        return sumAmounts(selectedTransactions, calc);
    }

    public static b_2 getSelectionTransferAmount(boolean calc) {
        return sumTransfers(selectedTransactions, calc);
    }

    // With displayed_amount, each split counts its own category amount. Otherwise only roots
    // count, using their total. Foreign amounts are scaled by the rate when the account uses the
    // default currency, else converted for the transaction's date.
    public static b_2 sumAmounts(Collection<IQTransaction> collection, boolean displayed_amount) {
        IQCurrency default_currency = IQCurrencies.getDefaultCurrency();
        b_2 sum = Amounts.ZERO;
        for (IQTransaction t : collection) {
            Destination destination = t.getCategory();
            if (!displayed_amount && !t.isRoot()) {
                continue;
            }
            b_2 amount = displayed_amount ? t.getCategoryAmount(destination) : t.getTotalAmount();
            IQCurrency currency = getCategoryCurrency(t);
            if (!Amounts.isSame(currency, default_currency)) {
                if (Amounts.isSame(t.getAccount().getCurrency(), default_currency)) {
                    amount = IQCurrencies.scale(amount, t.getRootAmount().a());
                } else {
                    amount = IQCurrencies.convert(amount, currency , default_currency, t.getDate());
                }
            }
            // Expenses go through sum.b and incomes through sum.a.
            if (t.isExpense()) {
                sum = sum.b(amount);
            } else if (t.isIncome()) {
                sum = sum.a(amount);
            }
        }
        return sum.a(default_currency.getFractionDigits());
    }

    // sums transfers and expenses that are not counted as expenses
    public static b_2 sumTransfers(Collection<IQTransaction> collection, boolean displayed_amount) {
        IQCurrency default_currency = IQCurrencies.getDefaultCurrency();
        b_2 sum = Amounts.ZERO;
        for (IQTransaction t : collection) {
            Destination destination = t.getCategory();
            if (!displayed_amount && !t.isRoot()) {
                continue;
            }
            b_2 amount = displayed_amount ? t.getCategoryAmount(destination) : t.getTotalAmount();
            IQCurrency currency = getCategoryCurrency(t);
            if (!Amounts.isSame(currency, default_currency)) {
                if (Amounts.isSame(t.getAccount().getCurrency(), default_currency)) {
                    amount = IQCurrencies.scale(amount, t.getRootAmount().a());
                } else {
                    amount = IQCurrencies.convert(amount, currency , default_currency, t.getDate());
                }
            }
            switch (t.getType()) {
                case TRANSFER:
                    break;
                case EXPENSE:
                    if (!t.isExpense()) {
                        break;
                    }
                    continue;
                default:
                    continue;
            }
            sum = sum.a(amount);
        }
        return sum.a(default_currency.getFractionDigits());
    }

    // collects stored transactions matching the filter, plus the original and (optionally) the edited one
    private static void collectMatching(TransactionFilter filter, ArrayList<IQTransaction> list, boolean checkEdit) {
        for (int i = 0, l = transactionsById.b(); i < l; i++) {
            IQTransaction t = transactionsById.c(i);
            if (filter.matches(t)) {
                list.add(t);
            }
        }
        if (getEditTransaction() != null) {
            if (getOriginal() != null && filter.matches(getOriginal())) {
                list.add(getOriginal());
            }
            if (checkEdit && getEditTransaction() != null && filter.matches(getEditTransaction())) {
                list.add(getEditTransaction());
            }
        }
    }

    public enum FinishEditType {
        APPLY, DISCARD, DUPLICATE, DELETE
    }

    public static boolean finishEdit(FinishEditType finish_type) {
        // compare original and edit transactions. if they have changes - push them into Firebase,
        // if not - just add the original transaction back.
        IQTransaction initial = getOriginal();
        IQTransaction transaction = getEditTransaction();
        if (transaction != null) {
            switch (finish_type) {
                case DUPLICATE:
                    // The original goes back into the store and is forgotten, while the copy stays
                    // open with its new id and becomes a new transaction. It returns without an
                    // edit-finished notification.
                    if (initial != null) { // reuse existing entry
                        addTransaction(initial, null);
                        originalTransaction = null;
                    }
                    return true;

                case DISCARD:
                    // Edit state is cleared first, then the untouched original is booked again.
                    startEdit(null, false, null);
                    if (initial != null) { // reuse existing entry
                        addTransaction(initial, null);
                    }
                    transaction = null;
                    break;

                case DELETE:
                    // The original is already out of the local store, so only Firebase needs the
                    // removal.
                    startEdit(null, false, null);
                    if (initial != null) {
                        IQFirebase.removeTransactionChain(initial);
                    }
                    transaction = null;
                    break;

                case APPLY: {
                        // An invalid copy returns false and leaves the edit open.
                        if (!transaction.isValid()) {
                            return false;
                        }
                        // Edit state is cleared before storing, so the copy is no longer treated
                        // as the edit by findTransaction or by the counting methods.
                        startEdit(null, false, null);
                        finalizeTransaction(transaction);
                        // Without changes, the original comes back under its old id and nothing is
                        // pushed. Otherwise the original is removed from Firebase and the copy is
                        // stored and pushed.
                        if (initial != null && !hasChanges(initial, transaction)) {
                            addTransaction(initial, null); // reuse deleted id
                        } else {
                            if (initial != null) {
                                IQFirebase.removeTransactionChain(initial);
                            }
                            addTransaction(transaction, delay);
                            IQFirebase.pushTransactionChain(transaction);
                        }
                    }
                    break;
            }
            // Only APPLY passes the edited copy along; every other finish type sends null.
            DM.notifyUpdate(DM.UpdateType.TRANSACTION_EDIT_FINISHED, finish_type == FinishEditType.APPLY ? transaction : null);
        }
        return true;
    }

    public static void createNewTransaction(Type type, Destination account, Destination category) {
        // Missing account or category comes from the overview filter.
        if (category == null) {
            category = IQOverview.getFilter().getCategory();
        }
        if (account == null) {
            account = IQOverview.getFilter().getAccount();
        }

        if (type == null) {
            // With a category, its income flag decides the type. Without one, the categories page
            // outside the expenses overview means income.
            if (category != null ? category.isIncomeCategory() : DM.getApplicationPage() == DM.ApplicationPage.CATEGORIES &&
                    IQOverview.getOverviewType() != IQOverview.OverviewType.EXPENSES) {
                type = Type.INCOME;
            } else {
                type = Type.EXPENSE;
            }
        }

        ArrayList<Destination> selected_category = new ArrayList<>();
        selected_category.add(category);
        if (account == null) {
            account = IQAccounts.findNextAccount(selected_category);
        }
        if (category == null) {
            switch (type) {
                case INCOME:
                    ArrayList<Destination> list = getCompatibleAccounts(null, false, null);
                    category = list.isEmpty() ? getDefaultForType(type) : list.get(0);
                    break;
                case EXPENSE:
                    category = getDefaultForType(type);
                    break;
                // A transfer without a category becomes an expense into another account; the
                // chosen account is added to the exclusion list first.
                case TRANSFER:
                    type = Type.EXPENSE;
                    selected_category.add(account);
                    category = IQAccounts.findNextAccount(selected_category);
                    break;
            }
        }
        // On the current page the date is now; on another page it is that page's timestamp.
        long date = IQOverview.getPageOffset() == 0 ? TimeHelper.currentTimeMillis() : IQOverview.getPageTimestamp(IQOverview.getPageOffset());
        IQTransaction transaction = new IQTransaction(Amounts.nextId(), type, date,
                account == null ? null : account.getId(), category == null ? null : category.getId());
        // isEdit true: the new transaction is edited directly and has no original.
        startEdit(transaction, true, null);
    }

    public static String getTypeName(Type type) {
        // A type outside the three cases passes 0 to H.getString.
        int type_id = 0;
        switch (type) {
            case EXPENSE: type_id = R.string.transaction_expense; break;
            case TRANSFER: type_id = R.string.transaction_transfer; break;
            case INCOME: type_id = R.string.transaction_income; break;
        }
        return H.getString(type_id);
    }

    // Returns the one account shared by the selection, IQAccounts.getAllAccount() when they
    // differ, and null for an empty selection.
    public static Destination getSelectionAccount() {
        Destination acc = null;
        for (IQTransaction t : selectedTransactions) {
            if (!Amounts.isSame(acc, t.getAccount())) {
                if (acc == null) {
                    acc = t.getAccount();
                } else {
                    acc = IQAccounts.getAllAccount();
                    break;
                }
            }
        }
        return acc;
    }

    public static boolean hasAccountOrCategory() {
        // Requires an open edit: reports whether any destination of the matching side can still be
        // chosen.
        return !getCompatibleAccounts(editTransaction, editTransaction.getType() == Type.EXPENSE, null).isEmpty();
    }

    static ArrayList<IQTransaction> getTransactionsForTag(Tag tag) {
        ArrayList<IQTransaction> list = new ArrayList<>();
        int index = transactionsById.b();
        IQTransaction transaction;
        // Iterates the store from its last index down, then adds the edit copy and, while editing,
        // the original.
        while (--index >= 0) {
            transaction = transactionsById.c(index);
            if (transaction.hasLabel(tag)) {
                list.add(transaction);
            }
        }
        if (editTransaction != null) {
            if (editTransaction.hasLabel(tag)) {
                list.add(editTransaction);
            }
            if (originalTransaction != null && originalTransaction.hasLabel(tag)) {
                list.add(originalTransaction);
            }
        }
        return list;
    }

    public static Destination getSelectedCategory() {
        // Returns the category of whichever element the HashSet yields first, so the choice among
        // several is arbitrary.
        for (IQTransaction t : selectedTransactions){
            return t.getCategory();
        }
        return null;
    }

    public static void editSelected() {
        // Only a single selection is acted on. A category that is a regular account is filtered as
        // an account, anything else as a destination.
        if (selectedTransactions.size() == 1) {
            Destination dest = selectedTransactions.iterator().next().getCategory();
            if (IQAccounts.isRegularAccount(dest)) {
                IQOverview.setFilterAccount(IQAccounts.asAccount(dest), true);
            } else {
                IQOverview.setFilterDestination(dest, true);
            }
            clearSelection(true);
        }
    }

    public static void finishSelectedEdits(long date) {
        DM.suspend(false);
        // Sorted newest first and walked from the end, so the oldest is processed first. The loop
        // uses a copy because beginEdit deselects each transaction.
        ArrayList<IQTransaction> ordered_transactions = new ArrayList<>(selectedTransactions);
        Collections.sort(ordered_transactions, ORDER_COMPARATOR);
        for (int i = ordered_transactions.size(); --i >= 0;) {
            IQTransaction t = ordered_transactions.get(i);
            beginEdit(t);
            // setDate reports whether the date actually changed; only changed transactions are
            // stored again with APPLY.
            finishEdit(setDate(date) ? FinishEditType.APPLY : FinishEditType.DISCARD);
        }
        selectedTransactions.clear();
        groupTransactions.clear();
        DM.suspend(true);
        DM.notifyUpdate(DM.UpdateType.TRANSACTIONS_CHANGED);
        DM.notifyUpdate(DM.UpdateType.TRANSACTION_SELECTION_MODE, true);
    }
}
