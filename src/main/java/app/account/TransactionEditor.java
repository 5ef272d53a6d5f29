/*
 * Keeps the store of all transactions, keyed by id, together with a single transaction under edit,
 * and books every add and remove against account balances. startEdit or its callers put a copy of
 * a stored transaction, or a new one, into current; setters then change type, accounts, splits,
 * dates and notes, while a calculator entry writes typed values to whichever side holds focus.
 * finishEdit closes the edit and, when applied, swaps the stored version for the copy. Repeating
 * and future transactions are stored as templates, which a delayed task turns into dated
 * instances, and bulk actions rerun the edit cycle for each selected transaction.
 */
package app.account;

import android.text.TextUtils;
import android.util.Pair;

import app.ui.AppUtils;
import app.ui.DateUtils;
import app.ui.TypefaceManager;
import app.account.Amount;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.ReceiverNotifications;

/**
 * All state is static, so at most one edit is open at a time; most edit methods read current and
 * focus directly and assume an edit has been started, except those that check current for null
 * first.
 */
public abstract class TransactionEditor {

    /**
     * The transaction being edited, null when no edit is open. Edits opened through
     * startEditFromRoot hold a copy with a fresh id, so the stored object stays untouched until
     * finishEdit APPLY replaces it.
     */
    private static Transaction current;
    /**
     * The stored transaction the edited copy came from; it is removed from the store when the edit
     * is applied with changes. It is null for new transactions, after DUPLICATE, or once the
     * stored one has been removed.
     */
    private static Transaction original;
    /**
     * The side of the current transaction whose amount the calculator edits: either the source
     * account, current.getCategory(), or one of its destination splits.
     */
    private static Account2 focus;
    /**
     * Earliest and latest dates over stored transactions, widened by extendTimeRange on each add
     * and rebuilt by updateTimeRange, which starts both from now.
     */
    private static long minTime;
    private static long maxTime;
    private static boolean calculatorExpanded;
    /**
     * Set when the edit changed something that should be redrawn; cleared at the start of each
     * edit and read through needsRefresh().
     */
    private static boolean needsRefresh;

    /**
     * Delays handed to runOnUiThreadDelayed: the short one defers debt-limit adjustment after a
     * save, the long one defers the repeat update after a template is added.
     */
    private static final Long SHORT_DELAY = 250L;
    private static final Long LONG_DELAY = 3000L;

    private static EventObserver observer = new EventObserver();
    private static final ArrayList pending = new ArrayList<>();
    /**
     * All stored transactions keyed by transaction id, including every element of linked chains
     * and templates; loadTransactions replaces this map with the caller's map instead of copying
     * it.
     */
    private static HashMap transactionsById = new HashMap<>();
    /**
     * Only head templates, keyed by id; these drive repeat generation and reminder scheduling.
     */
    private static HashMap scheduledById = new HashMap<>();
    /**
     * Transactions chosen for bulk actions. removeTransaction takes a transaction out of this set,
     * so bulk loops iterate over array snapshots rather than the set itself.
     */
    private static final HashSet<Transaction> selected = new HashSet<>();
    /**
     * Ids supplied through setSelection; cleared together with selected whenever the selection is
     * emptied.
     */
    private static final HashSet selectedIds = new HashSet<>();

    /**
     * Receives every calculator change. When focus is on the source account, the value becomes the
     * account amount. Otherwise it becomes the focused split's amount.
     */
    private static final CalcEntry stateUpdater = new CalcEntry(new CalcEntry.Listener() {
        @Override
        public void onChanged() {
            // Calculator changes that arrive while no edit is open are ignored.
            if (getCurrent() == null) {
                return;
            }
            final Amount value = getStateUpdaterInstance().getValue();
            // Focus on the source account routes the value into the account amount; any other
            // focus stores it as that split's amount, scaled by applyAmount when the transaction
            // has its own currency.
            final boolean updated = CommonUtils.equalsItem(getCurrent().getCategory(), getFocusSource()) ?
                    setAmountForEdit(value) : applyCategoryAmount(getFocusSource(), value);
            // A zero value forces the cached rate to be recomputed, because updateAmountCache can
            // use the ratio of the two amounts only when both are nonzero.
            if (CommonUtils.isZero(value)) {
                refreshEditAmount(true);
            }
            if (updated) {
                setRefresh(true);
            }
            // The expression event fires on every change, whether or not an amount was stored.
            AppSettings.fireEvent(AppSettings.Event.TRANSACTION_EXPRESSION);
        }
    });

    /**
     * Orders newest date first; equal dates fall back to descending transaction id. A transaction
     * dated 200 sorts before one dated 100, and two dated 150 with ids 7 and 3 come out 7 then 3.
     */
    public static final Comparator timeOrder = new Comparator() {
        public int compareTransactions(Transaction lhs, Transaction rhs) {
            // Only the sign of the long difference is used, so large date gaps are never narrowed
            // to an int that could flip sign.
            final long r = lhs.getDate() - rhs.getDate();
            if (r < 0) {
                return 1;
            } else if (r > 0){
                return -1;
            }
            return rhs.getTransactionId().compareTo(lhs.getTransactionId());
        }
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareTransactions((Transaction)lhs, (Transaction)rhs);
        }
    };

    static {
        // Registering in the static initializer makes the observer active as soon as the class is
        // first used, before any edit starts.
        AppFlow.settingsObservable.addObserver(observer);
    }

    /**
     * Currency in which splits are expressed: the transaction's own currency, else the destination
     * category's, else the source account's; null when no edit is open.
     */
    public static Currency2 getCurrencyForCurrent() {
        return (current == null) ? null : getTransactionCurrency(current);
    }

    /**
     * Opens an edit, or with a null source closes one by clearing current, focus and original.
     * With original true the given object itself is edited, as createTransaction does for a new
     * unstored transaction; otherwise a copy with a new id is edited and the source is remembered
     * as the original.
     */
    private static void startEdit(Transaction source, boolean original, Account2 focusSource) {
        final Transaction newSelection = (source == null) ? null :
                (original ? source : new Transaction(source, CommonUtils.generateId()));
        current = newSelection;
        focus = null;
        TransactionEditor.original = null;
        if (newSelection != null) {
            // TypefaceManager events stay off while the edit is prepared and are switched back on
            // just before the single TRANSACTION_EDIT_STARTED event.
            TypefaceManager.setEventsEnabled(false);
            if (!original) {
                TransactionEditor.original = source;
            }
            setNeedsRefresh(false);
            // The rate is filled only if the transaction lacks one, and prepareForEdit then clears
            // derived account amounts; both happen before focus is chosen because setFocus reads
            // those amounts.
            updateEditAmount(false);
            prepareForEdit(current);
            // Focus defaults to the destination side. It starts on the source account only for an
            // EXPENSE whose hasExpenseCategory() is false and whose currencies differ.
            setFocusInternal(focusSource != null ? focusSource :
                            ((current.getType() != Transaction.TransactionType.EXPENSE ||
                            current.hasExpenseCategory() ||
                            hasSameCurrency(current)) ?
                            current.getDestCategory() : current.getCategory()), false
                    );
            setCalculatorExpanded(true, false);
            TypefaceManager.setEventsEnabled(true);
            AppSettings.fireEvent(AppSettings.Event.TRANSACTION_EDIT_STARTED);
        }
    }

    public static Account2 getFocus() {
        return focus;
    }

    /**
     * Makes accountId the source account of the current transaction. If accountId is already a
     * destination, that split is removed when there are several, or with a single split the
     * destination takes the old source so the two sides swap. Returns false and fires nothing when
     * neither step changed the transaction.
     */
    public static boolean applyAccountChanges(Account2 accountId) {
        boolean result = false;
        // These values are captured before anything changes: which side had focus, whether amounts
        // were entered, and the amount on the source side, so they can be carried over afterwards.
        final boolean formTo = CommonUtils.equalsItem(current.getCategory(), focus);
        final boolean hasAccountAmount = !CommonUtils.isZero(current.getAccountAmount());
        final boolean hasTotal = !CommonUtils.isZero(current.getTotalAmount());
        final Amount amount = getAmount(current);
        int i = current.indexOfDestCategory(accountId);
        if (i != -1) {
            result = (current.getSplitCount() > 1) ? current.removeSplit(i) :
                    current.setDestCategory(current.getCategory());
        }
        result = current.setCategory(accountId) | result;
        if (!result) {
            return false;
        }
        switch (current.getType()) {
            case TRANSFER:
                setFocusInternal(current.getDestCategory(), true);
                break;
            case INCOME:
            case EXPENSE:
                if (hasSameCurrency(current)) {
                    // With matching currencies the amount is moved into the destination split when
                    // no total exists yet; linked chains keep their split amounts.
                    if (!current.isLinked() && !hasTotal) {
                        current.setSplitAmount(current.getDestCategory(), amount, getCurrencyForCurrent());
                    }
                    updateEditAmount(true);
                    setFocusInternal(current.getDestCategory(), true);
                    break;
                }
                // With different currencies an entered account amount is restated under the new
                // source's currency, and focus returns to the side that had it before.
                if (hasAccountAmount) {
                    current.setAccountAmount(amount, getCurrency());
                }
                updateEditAmount(true);
                if (formTo) {
                    setFocusInternal(accountId, true);
                } else {
                    setFocusInternal(current.getDestCategory(), true);
                }
                break;
            default:
                break;
        }
        setNeedsRefresh(true);
        AppSettings.fireEvent(AppSettings.Event.TRANSACTION_ACCOUNTS);
        return true;
    }

    public static Transaction getOriginal() {
        return original;
    }

    /**
     * Makes accountId the destination of the current transaction and turns it into an EXPENSE. The
     * split amount is always rewritten and focus moved to the destination, but the return value
     * and the event only reflect whether the source or destination itself changed.
     */
    public static boolean applyCategoryChanges(Account2 accountId) {
        boolean result;
        Account2 categoryId = current.getDestCategory();
        final boolean hasTotal = !CommonUtils.isZero(current.getTotalAmount());
        final Amount amount = getAmount(current);
        // Computed before any change: the old destination's split total in that destination's
        // currency, which becomes the new split amount.
        final Amount totalForAccount = getAmountForSource(current, categoryId, categoryId.getCurrency());

        current.setType(Transaction.TransactionType.EXPENSE);
        // Choosing the current source as destination needs a new source: the old destination if it
        // is still an active account, otherwise whatever findFallbackAccount returns for a list
        // holding accountId.
        if (CommonUtils.equalsItem(accountId, current.getCategory())) {
            Account2 fallback;
            if (AccountManager.isActiveAccount(categoryId)) {
                fallback = categoryId;
            } else {
                final ArrayList ids = new ArrayList<>();
                ids.add(accountId);
                fallback = AccountManager.findFallbackAccount(ids);
            }
            result = current.setCategory(fallback);
        } else {
            result = false;
        }
        result = current.setDestCategory(accountId) | result;
        updateEditAmount(true);
        // With equal currencies the old split total is kept if one existed, else the source-side
        // amount is used; with different currencies only the old split total is carried over.
        if (hasSameCurrency(current)) {
            current.setSplitAmount(current.getDestCategory(), hasTotal ? totalForAccount : amount,
                    getCurrencyForCurrent());
        } else {
            current.setSplitAmount(current.getDestCategory(), totalForAccount,
                    getCurrencyForCurrent());
        }
        setFocusInternal(current.getDestCategory(), true);

        if (result) {
            setNeedsRefresh(true);
            AppSettings.fireEvent(AppSettings.Event.TRANSACTION_ACCOUNTS);
        }
        return result;
    }

    /**
     * Counts occurrences of the current transaction's schedule from its date up to and including
     * today, stepping with Transaction.advanceDate; a returned date of 0 ends the walk. If the
     * steps run from two days ago to yesterday, today and then tomorrow, the result is 3. Returns
     * 0 when no edit is open.
     */
    public static int countRepeats() {
        final Transaction transaction = getSelected();
        if (transaction == null) {
            return 0;
        }
        final long now = DateUtils.now();
        int result = 0;
        long time = current.getDate();
        while (time != 0 &&
                (time < now || DateUtils.isSameDay(time, now))) {
            ++result;
            time  = Transaction.advanceDate(time, current);
        }
        return result;
    }

    /**
     * Moves focus to source and reloads the calculator with that side's value. Returns false
     * without changes when both are null, when source already has focus and force is false, or
     * when source is the source account while currencies match, since in that case only splits
     * take focus.
     */
    private static boolean setFocus(Account2 source, boolean force) {
        if ((source == null && focus == null) || (!force && source != null && CommonUtils.equalsItem(source, focus))) {
            return false;
        }
        if (source != null && CommonUtils.equalsItem(current.getCategory(), source) && hasSameCurrency(current)) {
            return false;
        }
        // A zero amount on the side losing focus is reset to null rather than kept as an entered
        // zero.
        if (CommonUtils.equalsItem(current.getCategory(), focus)) {
            if (CommonUtils.isZero(current.getAccountAmount())) {
                current.setAccountAmount(null, null);
            }
        } else if (CommonUtils.isZero(current.sumAmountsFor(focus))) {
            current.setSplitAmount(focus, null, null);
        }
        // The rate is recomputed here only if it is missing.
        updateEditAmount(false);
        focus = source;
        refreshCalculator(false);
        AppSettings.fireEvent(AppSettings.Event.TRANSACTION_FOCUS);
        return true;
    }

    public static CalcEntry getStateUpdater() {
        return stateUpdater;
    }

    /**
     * The date, repeat and reminder setters all fire TRANSACTION_DATE, and all return false
     * without an event when no edit is open or the transaction reports no change.
     */
    public static boolean setDate(long time) {
        if (current != null && current.setDate(time)) {
            setNeedsRefresh(true);
            AppSettings.fireEvent(AppSettings.Event.TRANSACTION_DATE);
            return true;
        }
        return false;
    }

    static long getMinTime() {
        return minTime;
    }

    /**
     * Replaces the split whose category is oldId with id. When id's kind, expense or income,
     * conflicts with the current type, the type is flipped first and oldId is reset, so the
     * replaced split becomes the default category that setType placed at index 0.
     */
    public static boolean changeCategory(Account2 oldId, Account2 id) {
        // Toggle the operation type if the category type has changed.
        if (id.isExpense() && current.getType() == Transaction.TransactionType.INCOME) {
            setType(Transaction.TransactionType.EXPENSE);
            oldId = null;
        } else if (id.isIncome() && current.getType() == Transaction.TransactionType.EXPENSE) {
            setType(Transaction.TransactionType.INCOME);
            oldId = null;
        }

        boolean result = false;
        if (oldId == null) {
            oldId = getDefaultSource(current.getType());
        }
        // Pending calculator input is committed to the current focus before any split moves.
        getStateUpdater().onKey(CalcEntry.Key.MATH_RES);
        int i;
        // If id is already a split it is removed first, so the category does not end up in two
        // splits after the replacement.
        if ((i = current.indexOfDestCategory(id)) != -1) {
            current.removeSplit(i);
            result = true;
        }
        i = current.indexOfDestCategory(oldId);
        result |= current.setSplitCategory(i, id);
        // A currency difference between the old and new category, or an unknown old one, forces
        // the rate to be recomputed.
        if (oldId == null || !CommonUtils.equalsCurrency(oldId.getCurrency(), id.getCurrency())) {
            updateEditAmount(true);
        }
        if (result) {
            TypefaceManager.setEventsEnabled(false);
            setFocusInternal(id, false);
            setNeedsRefresh(true);
            TypefaceManager.setEventsEnabled(true);
            AppSettings.fireEvent(AppSettings.Event.TRANSACTION_CATEGORIES);
        }
        return result;
    }

    static long getMaxTime() {
        return maxTime;
    }

    /**
     * Switches the transaction's own currency while keeping the entered value. The value is
     * captured first in old terms, from the total when an account amount exists or converted from
     * the source otherwise, and then written back as the destination amount under the new
     * currency.
     */
    public static void changeCurrency(Currency2 newCurrency) {
        if (current == null) {
            return;
        }
        Amount mainAmount;
        if (!CommonUtils.isZero(current.getAccountAmount())) {
            mainAmount = getAmountForSource(current, null, null);
        } else {
            mainAmount = getAmountConverted(current, true);
        }
        if (current.setAccount(newCurrency)) {
            updateEditAmount(true);

            if (mainAmount != null) {
                applyAmount(null, mainAmount);
                // When the new currency equals the source currency the account amount is cleared,
                // the same rule prepareForEdit applies to unlinked transactions with matching
                // currencies.
                if (CommonUtils.equalsCurrency(getTransactionCurrency(current),
                        getSourceCurrency(current))) {
                    applyMainAmount(null);
                }
            }
        }
        // Runs even when setAccount reports no change, so the calculator always shows the value of
        // the current focus.
        refreshCalculator(false);
        AppSettings.fireEvent(AppSettings.Event.TRANSACTION_CURRENCY);
    }

    /**
     * Returns the source-side amount. With autoForm and no entered account amount it is derived
     * from the total: multiplied by the cached rate when the own currency is the source currency,
     * otherwise converted from the destination category's currency at the transaction date, then
     * rounded to the source currency. A total of 10 with a rate of 1.5 gives 15; a missing total
     * gives zero.
     */
    public static Amount getAmountConverted(Transaction transaction, boolean autoForm) {
        Amount amount = transaction.getAccountAmount();
        if (autoForm && CommonUtils.isZero(amount)) {
            final Amount total = transaction.getTotalAmount();
            if (total == null) {
                return CommonUtils.ZERO;
            }
            final Currency2 mainCu = getSourceCurrency(transaction);
            amount = transaction.getRate() != null &&
                    CommonUtils.equalsCurrency(transaction.getAccount(), mainCu) ?
                    total.multiply(transaction.getRate().doubleValue()) :
                    CurrencyUtils.convertAmount(total, transaction.getDestCategory().getCurrency(), mainCu, transaction.getDate());
            amount = amount.round(mainCu.getRoundingDigits());
        }
        return amount;
    }

    /**
     * Passes on setFocusInternal's result: true only when focus actually moved.
     */
    public static boolean selectSource(Account2 source) {
        if (!setFocusInternal(source, false)) {
            return false;
        }
        return true;
    }

    /**
     * Same derivation as getAmountConverted with autoForm always on, except that a linked
     * transaction never derives a value and returns its stored account amount.
     */
    public static Amount getAmount(Transaction transaction) {
        Amount amount = transaction.getAccountAmount();
        if (CommonUtils.isZero(amount) && !transaction.isLinked()) {
            Amount total = transaction.getTotalAmount();
            if (total == null) {
                return CommonUtils.ZERO;
            }
            final Currency2 mainCu = getSourceCurrency(transaction);
            amount = transaction.getRate() != null && CommonUtils.equalsCurrency(transaction.getAccount(), mainCu) ?
                total.multiply(transaction.getRate().doubleValue()) :
                CurrencyUtils.convertAmount(total, transaction.getDestCategory().getCurrency(), mainCu, transaction.getDate());
            amount = amount.round(mainCu.getRoundingDigits());
        }
        return amount;
    }

    /**
     * MATH_RES commits any pending expression first, so the typed value lands on the side that
     * still has focus before setFocus switches it; every focus change in this class goes through
     * here.
     */
    private static boolean setFocusInternal(Account2 source, boolean force) {
        getStateUpdater().onKey(CalcEntry.Key.MATH_RES);
        return setFocus(source, force);
    }

    /**
     * Returns the transaction's value in currency, which defaults to the own currency, then the
     * source currency, then the destination category's.
     */
    public static Amount getAmountInCurrency(Transaction transaction, Currency2 currency) {
        if (currency == null) {
            currency = transaction.getAccount();
            if (currency == null) {
                currency = getSourceCurrency(transaction);
            }
            if (currency == null) {
                currency = transaction.getDestCategory().getCurrency();
            }
        }
        final Currency2 transactionCu = transaction.getAccount();
        final Currency2 mainCu = getSourceCurrency(transaction);
        final Amount main = transaction.getAccountAmount();
        // Three cases force a computed value: a requested currency other than the source's, an own
        // currency set while source and destination currencies agree, or an unentered account
        // amount on an unlinked transaction. Otherwise the stored account amount is returned; a
        // computation starts from it, or from the total when it is null.
        if (!CommonUtils.equalsCurrency(currency, mainCu) ||
                (transactionCu != null && CommonUtils.equalsCurrency(mainCu, getTargetCurrency(transaction))) ||
                (CommonUtils.isZero(main) && !transaction.isLinked())) {
            Amount amount;
            if ((amount = main) == null) {
                if ((amount = transaction.getTotalAmount()) == null) {
                    return CommonUtils.ZERO;
                }
            }
            // Requesting the own currency scales by the cached rate, requesting the destination
            // currency returns the total unrounded, and any other currency is converted from the
            // source currency at the transaction date and rounded.
            if (transaction.getRate() != null && CommonUtils.equalsCurrency(currency, transactionCu)) {
                amount = CurrencyUtils.scaleRate(amount, transaction.getRate().doubleValue());
            } else if (CommonUtils.equalsCurrency(currency, getTargetCurrency(transaction)) ) {
                return transaction.getTotalAmount();
            } else {
                amount = CurrencyUtils.convertAmount(amount, mainCu, currency, transaction.getDate());
            }
            return amount.round( currency.getRoundingDigits());
        } else {
            return main;
        }
    }

    /**
     * Stores amount as the account amount in the source currency and reports whether it changed.
     */
    private static boolean applyMainAmount(Amount amount) {
        final Currency2 currency = getCurrency();
        if (!current.setAccountAmount(amount, currency)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the value of one split when source is given, or of the whole total when source is
     * null, in destCu; destCu defaults to the own currency, then the destination category's, then
     * the source account's.
     */
    public static Amount getAmountForSource(Transaction transaction, Account2 source, Currency2 destCu) {
        if (destCu == null) {
            destCu = transaction.getAccount();
            if (destCu == null) {
                destCu = transaction.getDestCategory().getCurrency();
            }
            if (destCu == null) {
                destCu = getSourceCurrency(transaction);
            }
        }
        Amount amount;
        if (source == null) {
        // Use total as a source.
            amount = transaction.getTotalAmount();
        } else {
        // Otherwise, the source is one of split categories.
            amount = transaction.sumAmountsFor(source);
        }
        // A missing amount is derived from the account amount through getAmountOther.
        if (amount == null) {
            amount = getAmountOther(transaction, source, true);
        }
        final Currency2 targetCu = transaction.getAccount();
        final Currency2 mainCu = transaction.getDestCategory().getCurrency();
        // Amounts are held in the destination category's currency, so they are only rounded when
        // destCu is that currency, unless an own currency is set and the source currency equals
        // the destination's.
        if (CommonUtils.equalsCurrency(destCu, mainCu) &&
                (targetCu == null || !CommonUtils.equalsCurrency(mainCu, getSourceCurrency(transaction)))) {
            return amount.round(destCu.getRoundingDigits());
        }
        // For the own currency the rate is filled in if missing and the amount is scaled by it.
        if (CommonUtils.equalsCurrency(destCu, targetCu)) {
            updateAmountCache(transaction, false);
            return CurrencyUtils.scaleRate(amount, transaction.getRate().doubleValue()).round(destCu.getRoundingDigits());
        }
        // For the source currency an unlinked transaction returns its source-side amount and a
        // linked one without own currency is scaled by the rate; every other case falls through to
        // a date-based conversion from the destination currency.
        if (CommonUtils.equalsCurrency(destCu, getSourceCurrency(transaction))) {
            if (!transaction.isLinked()) {
                return getAmountConverted(transaction, true);
            }
            if (targetCu == null) {
                return CurrencyUtils.scaleRate(amount, transaction.getRate().doubleValue()).round(destCu.getRoundingDigits());
            }
        }
        return CurrencyUtils.convertAmount(amount,
                mainCu, destCu, transaction.getDate()).round(destCu.getRoundingDigits());
    }

    /**
     * Writes amount to a split, or to the destination amount when source is null. When the
     * transaction has an own currency different from the destination category's, the value first
     * passes through scaleRate with the reciprocal of the cached rate, while getAmountForSource
     * reads such values back with the rate itself.
     */
    private static boolean applyAmount(Account2 source, Amount amount) {
        final Currency2 srcCurrency = current.getAccount();
        final Currency2 mainCurrency = current.getDestCategory().getCurrency();
        if (srcCurrency != null && !CommonUtils.equalsCurrency(srcCurrency, mainCurrency)) {
        // Edited current has a specific currency of its own.
            amount = CurrencyUtils.scaleRate(amount, 1.0/ current.getRate().doubleValue());
        }
        return (source == null) ? current.setDestAmount(amount, null) :
                current.setSplitAmount(source, amount, null);
    }

    /**
     * Returns the destination-side amount. A linked transaction with a split given returns that
     * split's sum. Otherwise the total is returned, except that with autoForm an unlinked
     * transaction without total derives it from the account amount: divided by the rate when no
     * own currency is set, else converted from source to destination currency, then rounded. An
     * account amount of 30 with rate 1.5 gives 20.
     */
    private static Amount getAmountOther(Transaction transaction, Account2 other, boolean autoForm) {
        if (other != null && transaction.isLinked()) {
            return transaction.sumAmountsFor(other);
        }
        Amount other_amount = transaction.getTotalAmount();
        if (autoForm && CommonUtils.isZero(other_amount) && !transaction.isLinked()) {
            final Amount amount = transaction.getAccountAmount();
            if (amount == null) {
                return CommonUtils.ZERO;
            }
            final Currency2 currency2 = transaction.getDestCategory().getCurrency();
            other_amount = transaction.getRate() != null && transaction.getAccount() == null ?
                    amount.multiply(1.0 / transaction.getRate().doubleValue()) :
                    CurrencyUtils.convertAmount(amount,
                            getSourceCurrency(transaction), currency2, transaction.getDate());
            return other_amount.round(currency2.getRoundingDigits());
        }
        return other_amount;
    }

    /**
     * The non-short-circuit | makes both the memo and the tags get set even when the memo alone
     * already reported a change.
     */
    public static void setNotes(String memo, HashSet tags) {
        if (current != null && (current.setMemo(memo) | current.setTags(tags))) {
            setNeedsRefresh(true);
            AppSettings.fireEvent(AppSettings.Event.TRANSACTION_NOTES);
        }
    }

    public static Amount getAmountDefault(Transaction source) {
        return getAmountForSource(source, null, null);
    }

    public static boolean setRepeat(Transaction.Recurrence repeat) {
        if (current != null && current.setRecurrenceType(repeat)) {
            setNeedsRefresh(true);
            AppSettings.fireEvent(AppSettings.Event.TRANSACTION_DATE);
            return true;
        }
        return false;
    }

    /**
     * Returns the source account shared by every selected transaction, or null when the selection
     * is empty or holds different ones: {A, A} gives A and {A, B} gives null.
     */
    public static Account2 getSelectedAccount() {
        Account2 result = null;
        for (Transaction source : selected) {
            if (CommonUtils.equalsItem(result, source.getCategory())) {
                continue;
            }
            if (result != null) {
                result = null;
                break;
            }
            result = source.getCategory();
        }
        return result;
    }

    public static boolean setReminder(Transaction.Reminder reminder) {
        if (current != null && current.setReminder(reminder)) {
            setNeedsRefresh(true);
            AppSettings.fireEvent(AppSettings.Event.TRANSACTION_DATE);
            return true;
        }
        return false;
    }

    public static int getSelectedCount() {
        return selected.size();
    }

    /**
     * Changes the type of the current transaction and rearranges splits and amounts to fit. For
     * INCOME the first split becomes the default income category; for EXPENSE it keeps the
     * destination only if that is a managed account, else it becomes the default expense category;
     * TRANSFER leaves splits alone. A null type only marks refresh and fires the event.
     */
    public static void setType(Transaction.TransactionType newType) {
        if (current.getType() == newType) {
            return;
        }
        TypefaceManager.setEventsEnabled(false);
        if (newType != null) {
            final boolean toCategory = CommonUtils.equalsItem(current.getCategory(), focus);
            final Amount accountAmount = current.getAccountAmount();
            final Amount totalAmount = current.getTotalAmount();
            final Account2 destId = current.getDestCategory();

            current.setType(newType);
            switch (newType) {
                case INCOME:
                    current.setSplitCategory(0, getDefaultSource(newType));
                    break;
                case EXPENSE:
                    current.setSplitCategory(0, !AccountManager.isManaged(destId) ? getDefaultSource(newType) : destId);
                    break;
                default:
                    break;
            }
            updateEditAmount(true);

            Account2 newFocus;
            // With equal currencies the single split carries the value: the old total if one
            // existed, else the old account amount.
            if (hasSameCurrency(current)) {
                current.setSplitAmount(current.getDestCategory(),
                    !CommonUtils.isZero(totalAmount) ? totalAmount : accountAmount, getCurrencyForCurrent());
                newFocus = current.getDestCategory();
            } else {
                // With different currencies both amounts are kept when both were entered;
                // otherwise whichever was entered becomes the account amount. Focus goes to the
                // source account when it had focus or when only a total existed, else to the
                // destination.
                if (!CommonUtils.isZero(accountAmount) && !CommonUtils.isZero(totalAmount)) {
                    current.setAccountAmount(accountAmount, getCurrency());
                    current.setSplitAmount(current.getDestCategory(), totalAmount, getCurrencyForCurrent());
                } else {
                    current.setAccountAmount(CommonUtils.isZero(totalAmount) ?
                            accountAmount : totalAmount, getCurrency());
                }
                if (toCategory) {
                    newFocus = current.getCategory();
                } else if (!CommonUtils.isZero(totalAmount) && CommonUtils.isZero(accountAmount)) {
                    newFocus = current.getCategory();
                } else {
                    newFocus = current.getDestCategory();
                }
            }
            setFocusInternal(newFocus, true);
        }
        setNeedsRefresh(true);
        TypefaceManager.setEventsEnabled(true);
        AppSettings.fireEvent(AppSettings.Event.TRANSACTION_TYPE);
    }

    /**
     * Counts selected transactions through their category checks rather than their stored type;
     * TRANSFER counts those with hasNonExpenseCategory.
     */
    public static int countOfType(Transaction.TransactionType type) {
        int count = 0;
        for (Transaction t : selected) {
            switch (type) {
                case TRANSFER:
                    count += (t.hasNonExpenseCategory() ? 1 : 0);
                    break;
                case INCOME:
                    count += (t.hasIncomeCategory() ? 1 : 0);
                    break;
                case EXPENSE:
                    count += (t.hasExpenseCategory() ? 1 : 0);
                    break;
                default:
                    break;
            }
        }
        return count;
    }

    /**
     * Swaps INCOME and EXPENSE; any other type, or no open edit, leaves the transaction unchanged.
     */
    public static void toggleType() {
        if (current == null) {
            return;
        }
        Transaction.TransactionType type;
        switch (current.getType()) {
            case INCOME:
                type = Transaction.TransactionType.EXPENSE;
                break;
            case EXPENSE:
                type = Transaction.TransactionType.INCOME;
                break;
            default:
                return;
        }
        setType(type);
    }

    /**
     * Returns the date of the first selected transaction seen; on meeting one from a different day
     * it returns the later of the two and stops, so with all on one day the result is the first
     * date seen. HashSet iteration order decides which is first; an empty selection gives 0.
     */
    public static long getSelectedTime() {
        long time = 0;
        for (Transaction t : selected) {
            if (!DateUtils.isSameDay(t.getDate(), time)) {
                if (time == 0) {
                    time = t.getDate();
                } else {
                    time = Math.max(time, t.getDate());
                    break;
                }
            }
        }
        return time;
    }

    private static void setNeedsRefresh(boolean updated) {
        needsRefresh = updated;
    }

    /**
     * Same rule as getSelectedAccount, applied to destination categories.
     */
    public static Account2 getSelectedSource() {
        Account2 result = null;
        for (Transaction source : selected) {
            if (CommonUtils.equalsItem(result, source.getDestCategory())) {
                continue;
            }
            if (result != null) {
                result = null;
                break;
            }
            result = source.getDestCategory();
        }
        return result;
    }

    /**
     * Makes newAccount the source account of every selected transaction. For more than three, a
     * daily backup entry labelled from string resources is added first. Each transaction is opened
     * from its chain root and applied only when applyAccountChanges reports a change; the
     * selection is cleared afterwards.
     */
    public static void applyAccountToSelection(Account2 newAccount) {
        final int size = selected.size();
        if (size > 3) {
            final String accountTranslation = AppUtils.getStringOrNull(R.string.transaction_account);
            AppFlow.addBackupEntry(BackupStore.BackupType.DAILY,
                    AppUtils.getStringFormatted(R.string.prefs_general_currency_default_value,
                AppUtils.getPluralString(R.plurals.filter_transactions, size, size),
                accountTranslation), 0);
            }
        TypefaceManager.setEventsEnabled(false);
        // The array snapshot is needed because finishEdit removes stored originals, which can also
        // drop them from selected while the loop runs.
        final Transaction[] tr = selected.toArray(new Transaction[size]);
        for (Transaction t : tr) {
            startEditFromRoot(t); // Load state of the selected item.
            finishEdit(applyAccountChanges(newAccount) ? EditAction.APPLY : EditAction.DISCARD);
        }
        selected.clear();
        selectedIds.clear();
        TypefaceManager.setEventsEnabled(true);
        AppSettings.fireEvent(AppSettings.Event.TRANSACTIONS_CHANGED);
        AppSettings.notifyWithValue(AppSettings.Event.TRANSACTION_SELECTION_MODE, Boolean.TRUE);
    }

    public static Amount sumSelected(Transaction.TransactionType type, boolean common_only) {
        return sumAmounts(selected, type, common_only);
    }

    public static void applyDateToSelection(long time) {
        final int size = selected.size();
        if (size > 3) {
            final String timeTranslation = AppUtils.getStringOrNull(R.string.transaction_time);
            AppFlow.addBackupEntry(BackupStore.BackupType.DAILY,
                    AppUtils.getStringFormatted(R.string.prefs_general_currency_default_value,
                            AppUtils.getPluralString(R.plurals.filter_transactions, size, size),
                            timeTranslation), 0);
        }
        TypefaceManager.setEventsEnabled(false);
        final ArrayList tr = new ArrayList<>(selected);
        // Sorting newest first and walking the list backwards applies the date to the oldest
        // transaction first.
        Collections.sort(tr, timeOrder);
        for (int i = tr.size(); --i >= 0;) {
            final Transaction t = (Transaction)tr.get(i);
            startEditFromRoot(t);
            finishEdit(setDate(time) ? EditAction.APPLY : EditAction.DISCARD);
        }
        selected.clear();
        selectedIds.clear();
        TypefaceManager.setEventsEnabled(true);
        AppSettings.fireEvent(AppSettings.Event.TRANSACTIONS_CHANGED);
        AppSettings.notifyWithValue(AppSettings.Event.TRANSACTION_SELECTION_MODE, Boolean.TRUE);
    }

    /**
     * Lists BudgetCore categories that can be offered as another split. With a transaction, its
     * source account and existing splits are left out, though idToInclude stays in; without one,
     * only idToInclude is left out.
     */
    public static ArrayList getAvailableSources(Transaction transaction, boolean includeTo, Account2 idToInclude) {
        ArrayList categories = new ArrayList<>();
        Currency2 cu = null;
        // The currency filter is set only when idToInclude is not the single destination and
        // either hasValidNext() or not hasValidPrev() holds; it then also drops archived
        // categories with a zero total on the budget page of the transaction date, and categories
        // in any other currency.
        if (transaction != null &&
                (idToInclude == null || transaction.getSplitCount() > 1
                        || !CommonUtils.equalsItem(transaction.getDestCategory(), idToInclude)) &&
                (transaction.hasValidNext() || !transaction.hasValidPrev())) {
            cu = TransactionEditor.getTransactionCurrency(transaction);
        }
        for (Account2 c : (ArrayList<Account2>) BudgetCore.getCategoryList(includeTo, true, false)) {
            if (transaction != null ?
                    CommonUtils.equalsItem(transaction.getCategory(), c) ||
                            (!CommonUtils.equalsItem(c, idToInclude) &&
                                    transaction.indexOfDestCategory(c) != -1) :
                    CommonUtils.equalsItem(idToInclude, c)) {
                continue;
            }
            if (cu != null) {
                if (c.isArchived() && CommonUtils.isZero(BudgetCore.getBudgetPage(BudgetCore.getPageIndex(transaction.getDate()))
                        .getCategoryTotal(BudgetCore.getAccountFilter(), c, true))) {
                    continue;
                }
                if (!CommonUtils.equalsCurrency(c.getCurrency(), cu)) {
                    continue;
                }
            }
            categories.add(c);
        }
        return categories;
    }

    /**
     * For each selected non-transfer, a managed account target goes through applyCategoryChanges
     * and a plain category replaces the destination through changeCategory; transfers stay
     * unchanged but are cleared from the selection with the rest.
     */
    public static void applyCategoryToSelection(Account2 newCategory) {
        final boolean isAccount = AccountManager.isManaged(newCategory);
        final int size = selected.size();
        if (size > 3) {
            AppFlow.addBackupEntry(BackupStore.BackupType.DAILY,
                    AppUtils.getStringFormatted(R.string.prefs_general_currency_default_value,
                            AppUtils.getPluralString(R.plurals.filter_transactions, size, size),
                            AppUtils.getStringOrNull(isAccount ? R.string.transaction_account : R.string.transaction_category)), 0);
        }
        TypefaceManager.setEventsEnabled(false);
        final Transaction[] tr = selected.toArray(new Transaction[size]);
        for (Transaction t : tr) {
            if (t.getType() != Transaction.TransactionType.TRANSFER) {
                // Treat transactions individually.
                startEditFromRoot(t);
                finishEdit((isAccount ? applyCategoryChanges(newCategory) : changeCategory(t.getDestCategory(), newCategory)) ?
                        EditAction.APPLY : EditAction.DISCARD);
            }
        }
        selected.clear();
        selectedIds.clear();
        TypefaceManager.setEventsEnabled(true);
        AppSettings.fireEvent(AppSettings.Event.TRANSACTIONS_CHANGED);
        AppSettings.notifyWithValue(AppSettings.Event.TRANSACTION_SELECTION_MODE, Boolean.TRUE);
    }

    /**
     * Falls back to the edited copy, which is not in the map until it is applied.
     */
    public static Transaction findById(Long id) {
        if (id == null) {
            return null;
        }
        final Transaction result = (Transaction)transactionsById.get(id);
        if (result == null && current != null && CommonUtils.equalsLong(id, current.getTransactionId())) {
            return current;
        }
        return result;
    }

    /**
     * Creates the instances due up to now and advances the template; generateRepeats runs the same
     * walk in test mode, which advances the template without creating instances.
     */
    public static void generateRepeatsNow(Transaction head) {
        generateRepeatInstances(head, head.getDate(), DateUtils.now(), false);
    }

    // Returns the last transaction from the repeat chain, or null if no transaction was found.
    public static Transaction findLatestRepeat(Long origin) {
        if (origin == null) {
            return null;
        }
        Transaction result = null;
        // Only instances with a positive counter qualify, because max_count starts at 0.
        int max_count = 0;
        for (Object ot : transactionsById.values()) {
            Transaction t = (Transaction)ot;
            if (!t.isTemplate() && CommonUtils.equalsLong(origin, t.getOriginId()) && t.getCounter() > max_count) {
                max_count = Math.max(max_count, t.getCounter());
                result = t;
            }
        }
        return result;
    }

    /**
     * Opens an edit on a new, unstored transaction. Without a type, an income destination, or the
     * categories page outside the expense flow, yields INCOME, and anything else EXPENSE. A time
     * of 0 means the next day for scheduled views, now on page 0, or else the start of the shown
     * page.
     */
    public static void createTransaction(Transaction.TransactionType type, Account2 mainId, Account2 destId, long time) {
        if (type == null) {
            type = (destId != null ? destId.isIncome() : AppSettings.getCurrentPage() == AppSettings.Page.CATEGORIES && BudgetCore.getBudgetFlowType() != BudgetCore.FlowType.EXPENSES) ?
                    Transaction.TransactionType.INCOME : Transaction.TransactionType.EXPENSE;
        }
        // Transfer is applied for accounts automatically.
        if (type == Transaction.TransactionType.EXPENSE && AccountManager.isManaged(destId)) {
            type = Transaction.TransactionType.TRANSFER;
        }
        final ArrayList transferToIds = new ArrayList<>();
        transferToIds.add(destId);
        // The default source comes from findFallbackAccount with the destination in the list.
        if (mainId == null) {
            mainId = AccountManager.findFallbackAccount(transferToIds);
        }
        Account2 destCategory = destId;
        if (destCategory == null) {
            // Calculate default source/destination accounts if nothing is chosen.
            switch (type) {
                case TRANSFER:
                    // For a transfer without destination, findFallbackAccount is asked again with
                    // the source added to the list.
                    transferToIds.add(mainId);
                    destCategory = AccountManager.findFallbackAccount(transferToIds);
                    // A transfer without a given destination is created as an expense.
                    type = Transaction.TransactionType.EXPENSE;
                    break;
                case INCOME:
                    final ArrayList ids = TransactionEditor.getAvailableSources(null, false, null);
                    destCategory = ids.isEmpty() ? TransactionEditor.getDefaultSource(type) : (Account2)ids.get(0);
                    break;
                case EXPENSE:
                    destCategory = TransactionEditor.getDefaultSource(type);
                    break;
                default:
                    break;
            }
        }
        if (time == 0) {
            if (BudgetCore.getSource() == BudgetCore.TransactionSource.SCHEDULED) {
                time = BudgetCore.getNextDay();
            } else {
                time = BudgetCore.getBudgetPageIndex() == 0 ?
                        DateUtils.now() :
                        BudgetCore.getPeriodStart(BudgetCore.getBudgetPageIndex());
            }
        }
        final Transaction transaction = new Transaction(CommonUtils.generateId(), type, time,
                mainId == null ? null : mainId.getId(), destCategory == null ? null : destCategory.getId());
        // The new object is edited directly with no original, so APPLY simply adds it.
        startEdit(transaction, true, null);
    }

    /**
     * Matches on origin id rather than the map key and returns the first template found.
     */
    public static Transaction findScheduled(Long id) {
        for (Object ot : scheduledById.values()) {
            if (CommonUtils.equalsLong(((Transaction)ot).getOriginId(), id)) {
                return (Transaction)ot;
            }
        }
        return null;
    }

    /**
     * Linked transactions are always edited from their first element, while focus starts on the
     * destination of the element that was chosen.
     */
    public static void startEditFromRoot(Transaction source) {
        Transaction root = source;
        while (root.getPrev() != null) {
            root = root.getPrev();
        }
        startEdit(root, false, source.getDestCategory());
    }

    /**
     * An unknown type leaves the resource id at 0.
     */
    public static String getTypeName(Transaction.TransactionType type) {
        int id = 0;
        switch (type) {
            case TRANSFER:
                id = R.string.transaction_transfer;
                break;
            case INCOME:
                id = R.string.transaction_income;
                break;
            case EXPENSE:
                id = R.string.transaction_expense;
                break;
            default:
                break;
        }
        return AppUtils.getStringOrNull(id);
    }

    /**
     * Replaces the stored ids, then toggles transaction, which adds it or, if it was already
     * selected, removes it.
     */
    public static void setSelection(Transaction transaction, Collection idList) {
       selectedIds.clear();
       selectedIds.addAll(idList);
       toggleSelection(transaction);
    }

    static Collection<Transaction> getAllTransactions() {
        return transactionsById.values();
    }

    /**
     * Loads the calculator with the focused side: the source-side amount in the source currency,
     * or the focused split's value in the transaction currency. notify is passed through to load.
     */
    private static void refreshCalculator(boolean notify) {
        final Currency2 currency;
        final Amount amount;
        if (CommonUtils.equalsItem(current.getCategory(), focus)) {
            currency = getSourceCurrency(current);
            amount = getAmountConverted(current, true);
        } else {
            currency = getTransactionCurrency(current);
            amount = getAmountForSource(current, focus, null);
        }
        stateUpdater.load(currency, amount, false, notify);
    }

    /**
     * Adds stored transactions that match filter; while an edit is open the original is also added
     * if it matches, and the edited copy only when startedEdit is set.
     */
    public static void collectMatching(AccountFilter filter, ArrayList result, boolean startedEdit) {
        for (Object t : transactionsById.values()) {
            if (filter.matches((Transaction)t)) {
                result.add(t);
            }
        }
        if (getSelected() != null) {
            if (getOriginal() != null && filter.matches(getOriginal())) {
                result.add(getOriginal());
            }
            if (startedEdit && getSelected() != null && filter.matches(getSelected())) {
                result.add(getSelected());
            }
        }
    }

    /**
     * Caches the rate between the transaction currency and the destination side; with force false
     * an existing rate is kept. An own currency uses the market rate to the destination category's
     * currency at the transaction date; equal source and transaction currencies give one;
     * otherwise two entered amounts give their ratio through divideRates, and missing ones fall
     * back to the market rate.
     */
    private static void updateAmountCache(Transaction t, boolean force) {
        if (!force && t.getRate() != null) {
            return;
        }
        Amount rate;
        final Currency2 currency = t.getAccount();
        if (currency != null) {
            rate = CurrencyUtils.getRate(currency, t.getDestCategory().getCurrency(), t.getDate());
        } else {
            final Currency2 sourceCurrency = getSourceCurrency(t);
            final Currency2 transactionCurrency = getTransactionCurrency(t);
            if (CommonUtils.equalsCurrency(sourceCurrency, transactionCurrency)) {
                rate = CommonUtils.ONE;
            } else {
                final Amount amount = t.getAccountAmount();
                final Amount total = t.getTotalAmount();
                if (!CommonUtils.isZero(amount) && !CommonUtils.isZero(total)) {
                    rate = CurrencyUtils.divideRates(amount, total);
                } else {
                    rate = CurrencyUtils.getRate(sourceCurrency, transactionCurrency, t.getDate());
                }
            }
        }
        t.setRate(rate);
    }

    public static int getCount() {
        return transactionsById.size();
    }

    /**
     * notifyChanged doubles as the force flag, so callers passing true always recompute the rate.
     */
    private static void updateEditAmount(boolean notifyChanged) {
        if (current == null) {
            return;
        }
        updateAmountCache(current, notifyChanged);
    }

    static CalcEntry getStateUpdaterInstance() {
        return stateUpdater;
    }

    static ArrayList getTransactionsForAccount(Account accountId, boolean selectedIncluded) {
        final ArrayList result = new ArrayList<>();
        collectMatching(AccountFilter.ofAccount(accountId), result, selectedIncluded);
        return result;
    }

    /**
     * Starting from now keeps the current moment inside the range even when all transactions are
     * older or newer.
     */
    private static void updateTimeRange() {
        maxTime = minTime = DateUtils.now();
        for (Object t : transactionsById.values()) {
            extendTimeRange((Transaction)t);
        }
    }

    static Account2 getFocusSource() {
        return focus;
    }

    /**
     * The list can include the edited copy, which is subtracted so that the count covers stored
     * transactions.
     */
    public static int countForAccount(Account accountId) {
        final ArrayList list = getTransactionsForAccount(accountId, true);
        return list.size() - (list.contains(current) ? 1 : 0);
    }

    private static void extendTimeRange(Transaction t) {
        final long date = t.getDate();
        minTime = Math.min(minTime, date);
        maxTime = Math.max(maxTime, date);
    }

    static Transaction getCurrent() {
        return current;
    }

    static ArrayList getTransactionsForCategory(Account2 categoryId, boolean selectedIncluded) {
        final ArrayList result = new ArrayList<>();
        collectMatching(AccountFilter.ofItem(categoryId), result, selectedIncluded);
        return result;
    }

    static boolean setAmountForEdit(Amount am) {
        return applyMainAmount(am);
    }

    public static int countForCategory(Account2 categoryId) {
        final ArrayList list = getTransactionsForCategory(categoryId, true);
        return list.size() - (list.contains(current) ? 1 : 0);
    }

    static boolean applyCategoryAmount(Account2 source, Amount amount) {
        return applyAmount(source, amount);
    }

    /**
     * Collects stored transactions plus the edited copy that carry tag; the TAG_DELETED handler
     * strips the tag from each.
     */
    static ArrayList getTransactionsForTag(IdLevel tag) {
        final ArrayList list = new ArrayList<>();
        for (Object t : transactionsById.values()) {
            if (((Transaction)t).hasTag(tag)) {
                list.add(t);
            }
        }
        if (current != null && current.hasTag(tag)) {
            list.add(current);
        }
        return list;
    }

    static void setRefresh(boolean updated) {
        setNeedsRefresh(updated);
    }

    /**
     * Adds each selected transaction's destination to a copy of the current filter, clears the
     * selection and installs the new filter.
     */
    public static void refreshFilter() {
        AccountFilter f = new AccountFilter(BudgetCore.getTransactionFilter());
        for (Transaction t : selected) {
            f.addItem(t.getDestCategory());
        }
        clearSelection(true);
        BudgetCore.setTransactionFilter(f, true);
    }

    static void refreshEditAmount(boolean notifyChanged) {
        updateEditAmount(notifyChanged);
    }

    /**
     * Replaces the store with result and rebuilds derived state: head templates go to
     * scheduledById, and each non-template moves balances using its amounts as stored, without
     * deriving missing ones. Templates, and transfers whose destination is not editable, leave
     * balances alone. The date range is rebuilt at the end.
     */
    static void loadTransactions(HashMap result) {
        // clearCaches also cancels reminders of the old templates and closes any open edit.
        clearCaches();
        transactionsById = result;
        for (Object ot : result.values()) {
            Transaction t = (Transaction)ot;
            if (t.isTemplate()) {
                if (t.isHead()) {
                    scheduledById.put(t.getTransactionId(), t);
                }
                continue;
            }

            RegularAccount mainId = (RegularAccount)t.getCategory();
            Amount amount;
            switch (t.getType()) {
                case TRANSFER: {
                    final RegularAccount destCategory = AccountManager.asEditable(t.getDestCategory());
                    if (destCategory != null) {
                        mainId.withdraw(getAmountConverted(t, false));
                        destCategory.deposit(getAmountOther(t, destCategory, false));
                    }
                    continue;
                }
                case INCOME:
                    amount = t.getAccountAmount();
                    break;
                case EXPENSE:
                    mainId.withdraw(t.getAccountAmount());
                    // An expense into an editable account also credits that account with its
                    // destination amount; an expense into a plain category stops after the
                    // withdrawal.
                    mainId = AccountManager.asEditable(t.getDestCategory());
                    if (mainId != null) {
                        amount = getAmountOther(t, mainId, false);
                        break;
                    }
                    continue;
                default:
                    continue;
            }
            mainId.deposit(amount);
        }
        updateTimeRange();
    }

    /**
     * Books the difference between value and the account's surplus as a default income or expense
     * today. A same-day, unlinked default income or expense on this account, passed as template,
     * is folded in and removed. For value 100 with surplus 130 the difference is -30; folding an
     * expense of 10 gives -40, booked as an expense of 40. Returns true only when a transaction
     * was added.
     */
    static boolean createDebtTransaction(Transaction template, RegularAccount account, Amount value) {
        long now = DateUtils.now();
        value = value.subtract(account.getSurplus());
        if (template != null && DateUtils.isSameDay(template.getDate(), now) &&
                CommonUtils.equalsItem(template.getCategory(), account) && !template.isLinked()) {
        // Check for existing transaction.
            if (template.getType() == Transaction.TransactionType.INCOME &&
                    CommonUtils.equalsItem(template.getDestCategory(), CategoryRegistry.getDefaultIncome()) ||
                    template.getType() == Transaction.TransactionType.EXPENSE &&
                    CommonUtils.equalsItem(template.getDestCategory(), CategoryRegistry.getDefaultExpense())) {
                // The existing value is read in the account's currency: the total when category
                // and account share a currency, else the account amount.
                Amount total = CommonUtils.equalsCurrency(account.getCurrency(),
                    template.getDestCategory().getCurrency()) ? template.getTotalAmount() : template.getAccountAmount();
                value = value.add(template.hasExpenseCategory() ? total.negate() : total);
                if (removeTransaction(template, null)) {
                    CategoryStorage.handleRecordUpdate(template);
                }
            }
        }
        if (!CommonUtils.isZero(value)) {
        // Create a new transaction otherwise.
            boolean isNegative = CommonUtils.isNegative(value);
            final Account2 cat = isNegative ? CategoryRegistry.getDefaultExpense() : CategoryRegistry.getDefaultIncome();
            boolean sameCurrency = CommonUtils.equalsCurrency(account.getCurrency(), cat.getCurrency());
            if (isNegative) {
                value = value.negate();
            }
            // The value goes into the total slot when currencies match and into the account-amount
            // slot otherwise; prepareForSave then derives the other side.
            template = prepareForSave(newTransaction(null,
                    isNegative ? Transaction.TransactionType.EXPENSE : Transaction.TransactionType.INCOME, now,
                    account, cat,
                    !sameCurrency ? value : null,
                    sameCurrency ? value : null));
            // With different currencies the booking is dropped when no total could be derived.
            if (sameCurrency || !CommonUtils.isZero(template.getTotalAmount())) {
                addTransaction(template, null);
                CategoryStorage.handleRecordUpdate(template);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when t was added and false when it was removed. Adding the first or removing
     * the last fires TRANSACTION_SELECTION_MODE; other changes fire TRANSACTION_SELECTION.
     */
    public static boolean toggleSelection(Transaction t) {
        if (!selected.remove(t)) {
            selected.add(t);
            AppSettings.notifyWithValue(selected.size() == 1 ?
                    AppSettings.Event.TRANSACTION_SELECTION_MODE : AppSettings.Event.TRANSACTION_SELECTION, Boolean.TRUE);
            return true;
        }
        if (selected.isEmpty()) {
            selectedIds.clear();
        }
        AppSettings.notifyWithValue(selected.isEmpty() ?
                AppSettings.Event.TRANSACTION_SELECTION_MODE : AppSettings.Event.TRANSACTION_SELECTION, Boolean.TRUE);
        return false;
    }

    /**
     * Sums amounts of one kind in the selected currency, subtracting expenses. With common_only
     * false only chain heads count, each by its total; with common_only true every element counts
     * by its destination split. The sum is rounded to the selected currency.
     */
    public static Amount sumAmounts(Collection sources, Transaction.TransactionType type, boolean common_only) {
        final Currency2 currency = CurrencyUtils.getSelectedCurrency();
        Amount result = CommonUtils.ZERO;
        for (Object o : sources) {
            Transaction t = (Transaction) o;
            Account2 dest = t.getDestCategory();
            if (!common_only && !t.isHead()) {
                continue;
            }
            if (!common_only) {
                dest = null;
            }
            final Amount amount = getAmountForSource(t, dest, currency);
            switch (type) {
                case TRANSFER:
                    if (t.hasNonExpenseCategory()) {
                        result = result.add(amount);
                    }
                    break;
                case INCOME:
                    if (t.hasIncomeCategory()) {
                        result = result.add(amount);
                    }
                    break;
                case EXPENSE:
                    if (t.hasExpenseCategory()) {
                        result = result.subtract(amount);
                    }
                    break;
                default:
                    break;
            }
        }
        return result.round(currency.getRoundingDigits());
    }

    /**
     * When the source and transaction currencies are equal, setFocus keeps focus off the source
     * account and prepareForEdit clears an unlinked transaction's account amount.
     */
    public static boolean hasSameCurrency(Transaction transaction) {
        return CommonUtils.equalsCurrency(getSourceCurrency(transaction),
                getTransactionCurrency(transaction));
    }

    /**
     * Fires only if something was selected; notify is sent as the event value.
     */
    public static void clearSelection(boolean notify) {
        if (!selected.isEmpty()) {
            selected.clear();
            selectedIds.clear();
            AppSettings.notifyWithValue(AppSettings.Event.TRANSACTION_SELECTION_MODE, notify);
        }
    }

    public static boolean isNoOriginal() {
        return original == null;
    }

    public static void generateRepeats(Transaction head) {
        generateRepeatInstances(head, head.getDate(), DateUtils.now(), true);
    }

    public static boolean needsRefresh() {
        return needsRefresh;
    }

    /**
     * Cancels the reminder of every head template, passing time 0, then empties both maps and
     * closes any edit without firing events.
     */
    static void clearCaches() {
        for (Object ot : scheduledById.values()) {
            ReceiverNotifications.scheduleTransactionReminder(
                    AppUtils.getContext(), (Transaction)ot, 0L, false);
        }
        scheduledById.clear();
        transactionsById.clear();
        current = null;
        original = null;
        focus = null;
    }

    /**
     * Compares the fields an edit can change. Split entries are compared pairwise only when
     * nothing else differs, from the last index down; a differing split count already counts as a
     * change before the loop.
     */
    private static boolean hasChanged(Transaction t1, Transaction t2) {
        boolean updated = (t1.getType() != t2.getType()) |
                (t1.getDate() != t2.getDate()) |
                (t1.getRecurrenceType() != t2.getRecurrenceType()) |
                (t1.getReminder() != t2.getReminder()) |
                !TextUtils.equals(t1.getMemo(), t2.getMemo()) |
                ((t1.getTags() == null) != (t2.getTags() == null));
        updated = updated ||
                (t1.getTags() != null && !t1.getTags().equals(t2.getTags()));
        updated = updated | !CommonUtils.equalsAmount(t1.getRate(), t2.getRate()) |
                !CommonUtils.equalsItem(t1.getCategory(), t2.getCategory()) |
                !CommonUtils.equalsAmount(t1.getAccountAmount(), t2.getAccountAmount()) |
                (t1.getSplitCount() != t2.getSplitCount());
        int i = t1.getSplitCount();
        while (--i >= 0 && !updated) {
            updated |= !CommonUtils.equalsItem(t1.getDestCategoryAt(i), t2.getDestCategoryAt(i)) |
                    !CommonUtils.equalsAmount(t1.getDestAmountAt(i), t2.getDestAmountAt(i));
        }
        return updated;
    }

    /**
     * Works on an array snapshot since removeTransaction deletes from the map being read; each
     * removal reverses its balance effect.
     */
    public static void deleteAll() {
        TypefaceManager.setEventsEnabled(false);
        final Collection all = transactionsById.values();
        final Transaction[] tr = (Transaction[]) all.toArray(new Transaction[all.size()]);
        for (Transaction t : tr) {
            if (removeTransaction(t, null)) {
                CategoryStorage.handleRecordUpdate(t);
            }
        }
        TypefaceManager.setEventsEnabled(true);
        AppSettings.fireEvent(AppSettings.Event.TRANSACTIONS_DELETED);
    }

    public static boolean isSelected(Transaction transaction) {
        return selected.contains(transaction);
    }

    /**
     * Repairs the current transaction after account id was deleted and returns false when it is
     * not used. A deleted source is replaced by findFallbackAccount given the managed splits; if
     * that gives nothing, the managed split with the lowest index becomes the source and loses its
     * split. A deleted destination becomes the default category when it was the only split, or is
     * removed otherwise.
     */
    public static boolean onAccountDeleted(Account id) {
        if (current == null) {
            return false;
        }
        final boolean mainIdMatches = CommonUtils.equalsItem(current.getCategory(), id);
        final boolean destIdMatches = current.indexOfDestCategory(id) != -1;
        if (!mainIdMatches && !destIdMatches) {
            return false;
        }
        TypefaceManager.setEventsEnabled(false);
        if (mainIdMatches) {
            ArrayList ids = new ArrayList<>();
            // Collected from the last split to the first, so the list's last element is the
            // managed split with the lowest index.
            for (int i = current.getSplitCount(); --i >= 0;) {
                final Account2 s = current.getDestCategoryAt(i);
                if (AccountManager.isManaged(s)) {
                    ids.add(s);
                }
            }
            current.setCategory(AccountManager.findFallbackAccount(ids));
            if (current.getCategory() == null && !ids.isEmpty()) {
                final Account2 fallback = (Account2)ids.remove(ids.size() - 1);
                current.removeSplit(current.indexOfDestCategory(fallback));
                current.setCategory(fallback);
            }
        } else if (current.getSplitCount() == 1) {
            current.setSplitCategory(0, TransactionEditor.getDefaultSource(current.getType()));
        } else {
            current.removeSplit(current.indexOfDestCategory(id));
        }
        if (CommonUtils.equalsItem(id, focus)) {
            setFocusInternal(mainIdMatches ? current.getCategory() : current.getDestCategory(), true);
        }
        TypefaceManager.setEventsEnabled(true);
        AppSettings.fireEvent(AppSettings.Event.TRANSACTION_ACCOUNTS);
        return true;
    }

    public static boolean hasSelection() {
        return !selected.isEmpty();
    }

    /**
     * Removes a split and, if it had focus, focuses the split now at the same index, clamped to
     * the last one: removing index 2 of three moves focus to index 1. Returns false with no edit
     * or when removeSplit removes nothing.
     */
    public static boolean removeSource(Account2 source) {
        if (current == null) {
            return false;
        }
        final int index = current.indexOfDestCategory(source);
        if (current.removeSplit(index)) {
            TypefaceManager.setEventsEnabled(false);
            if (CommonUtils.equalsItem(source, focus)) {
                setFocusInternal(
                    current.getDestCategoryAt(
                        Math.max(0, Math.min(index, current.getSplitCount() - 1))), false);
            }
            TypefaceManager.setEventsEnabled(true);
            AppSettings.fireEvent(AppSettings.Event.TRANSACTION_CATEGORIES);
            return true;
        }
        return false;
    }

    /**
     * Iterates a snapshot because generating instances removes and re-adds templates in
     * scheduledById; reminders are then scheduled from the updated map.
     */
    private static void updateRepeatsAsync() {
        final long now = DateUtils.now();
        final ArrayList list = new ArrayList<>(scheduledById.values());
        for (Object t : list) {
            generateRepeatInstances((Transaction)t, now, now, false);
        }
        for (Object t : scheduledById.values()) {
            scheduleReminder((Transaction)t);
        }
    }

    /**
     * Stores a transaction with its linked chain and applies their balance effects. Returns false
     * for null or an id already stored. An invalid transaction is still stored and widens the date
     * range, but nothing else happens.
     */
    static boolean addTransaction(Transaction transaction, Long delay) {
        if (transaction == null || transactionsById.get(transaction.getTransactionId()) != null) {
            return false;
        }
        extendTimeRange(transaction);
        transactionsById.put(transaction.getTransactionId(), transaction);
        if (!transaction.isValid()) {
            return false;
        }
        if (!transaction.isHead()) {
            transaction = transaction.getHead();
        }
        final boolean isTemplate = transaction.isTemplate();
        final Long originId = transaction.getOriginId();
        Transaction duplicate = null;
        // Looks for one stored entry of the same repeat origin that clashes: two templates, or two
        // instances with the same counter.
        if (originId != null) {
            for (Object ot : transactionsById.values()) {
                final Transaction t = (Transaction)ot;
                if (t == transaction || !CommonUtils.equalsLong(t.getOriginId(), originId)) {
                    continue;
                }
                if ((isTemplate || t.isTemplate() || t.getCounter() != transaction.getCounter()) &&
                        (!isTemplate || !t.isTemplate())) {
                    continue;
                }
                // Between two templates on different dates the later one stays; otherwise the
                // lower id stays. With a stored instance id 5 and a new one id 9 at the same
                // counter, the new one is marked as the duplicate.
                if ((isTemplate && t.getDate() != transaction.getDate()) ?
                        (t.getDate() > transaction.getDate()) :
                        (t.getTransactionId().longValue() < transaction.getTransactionId().longValue())) {
                    duplicate = transaction;
                    break;
                }
                duplicate = t;
                break;
            }
        }
        Transaction next = transaction;
        final RegularAccount mainCategory = (RegularAccount)transaction.getCategory();
        // Every element of the chain is stored, and for non-templates each moves balances: income
        // credits the source, expense debits it and credits an editable destination, transfer
        // debits the source and credits the destination.
        do {
            transactionsById.put(next.getTransactionId(), next);
            if (!isTemplate) {
                RegularAccount destCategory;
                switch (next.getType()) {
                    case TRANSFER:
                        destCategory = AccountManager.asEditable(next.getDestCategory());
                        mainCategory.withdraw(getAmountConverted(next, false));
                        destCategory.deposit(getAmountOther(next, destCategory, false));
                        break;
                    case INCOME:
                        mainCategory.deposit(getAmountConverted(next, false));
                        break;
                    case EXPENSE:
                        mainCategory.withdraw(getAmountConverted(next, false));
                        if ((destCategory = AccountManager.asEditable(next.getDestCategory())) != null) {
                            destCategory.deposit(getAmountOther(next, destCategory, false));
                        }
                        break;
                    default:
                        break;
                }
            }
            next = next.getNext();
        } while (next != null);
        // The duplicate is removed after insertion, which reverses its balance effects; if the new
        // transaction was the duplicate, false is returned and TRANSACTION_ADDED is not fired.
        if (duplicate != null) {
        // Remove existing transaction.
            if (removeTransaction(duplicate, null)) {
                CategoryStorage.handleRecordUpdate(duplicate);
            }
            if (duplicate == transaction) {
                return false;
            }
        }
        // A new template schedules a repeat update after the long delay.
        if (isTemplate) {
            scheduledById.put(transaction.getTransactionId(), transaction);
            scheduleRepeatsUpdate(LONG_DELAY);
        }
        AppSettings.fireEventWithData(AppSettings.Event.TRANSACTION_ADDED, transaction, delay);
        return true;
    }

    /**
     * Builds an unstored transaction, generating an id when none is given, and sets the account
     * amount and the destination split amount; either may be null.
     */
    static Transaction newTransaction(Long id, Transaction.TransactionType type, long date,
                                      Account2 mainId, Account2 destId, Amount amount, Amount total) {
        if (id == null) {
            id = CommonUtils.generateId();
        }
        final Transaction t = new Transaction(id, type, date,
                mainId == null ? null : mainId.getId(), destId == null ? null : destId.getId());
        t.setAccountAmount(amount, null);
        t.setSplitAmount(destId, total, null);
        return t;
    }

    /**
     * Removes a stored transaction with its whole chain and reverses its balance effects. For a
     * transaction that is not stored it only forgets it as the original, or discards the edit when
     * it is the edited copy, and returns false.
     */
    static boolean removeTransaction(Transaction source, Long delay) {
        if (source == null) {
            return false;
        }
        if (transactionsById.get(source.getTransactionId()) == null) {
            if (original == source) {
                original = null;
            } else if (current == source) {
                finishEdit(EditAction.DISCARD);
            }
            return false;
        }
        // A selected transaction is taken out of the selection before it is removed.
        if (hasSelection() && isSelected(source)) {
            toggleSelection(source);
        }
        // Removal always starts at the chain head, whichever element was passed.
        if (!source.isHead()) {
            source = source.getHead();
        }
        final Transaction first = source;
        final boolean isTemplate = first.isTemplate();
        final long date = first.getDate();
        final RegularAccount mainId = AccountManager.asEditable(first.getCategory());
        Transaction next = first;
        do {
            transactionsById.remove(next.getTransactionId());
            if (isTemplate) {
                if (next == first) {
                    scheduledById.remove(first.getTransactionId());
                    ReceiverNotifications.scheduleTransactionReminder(
                            AppUtils.getContext(), first, 0L, false);
                }
            } else {
                RegularAccount other;
                switch (next.getType()) {
                    case TRANSFER:
                        other = AccountManager.asEditable(next.getDestCategory());
                        mainId.deposit(getAmountConverted(next, false));
                        other.withdraw(getAmountOther(next, other, false));
                        break;
                    case INCOME:
                        mainId.withdraw(getAmountConverted(next, false));
                        break;
                    case EXPENSE:
                        mainId.deposit(getAmountConverted(next, false));
                        other = AccountManager.asEditable(next.getDestCategory());
                        if (other != null) {
                            other.withdraw(getAmountOther(next, other, false));
                        }
                        break;
                    default:
                        break;
                }
            }
            next = next.getNext();
        } while (next != null);
        // The range is rebuilt only when a boundary date may have gone; removing a template always
        // triggers it.
        if (isTemplate || minTime == date || maxTime == date) {
            updateTimeRange();
        }
        if (original == first) {
            original = null;
        }
        AppSettings.fireEventWithData(AppSettings.Event.TRANSACTION_DELETED, first, delay);
        return true;
    }

    /**
     * Prepares a transaction for editing in place. With its origin id cleared, addTransaction does
     * not match it against repeats of that origin; a COUNTER recurrence becomes NONE.
     */
    private static Transaction prepareForEdit(Transaction source) {
        source.setOriginId(null);
        if (source.getRecurrenceType() == Transaction.Recurrence.COUNTER) {
            source.setRecurrenceType(Transaction.Recurrence.NONE);
        }
        // Linked chains drop their account amounts; when currencies differ the head gets one back,
        // derived from its total.
        if (source.isLinked()) {
            Transaction next = source;
            do {
                next.setAccountAmount(null, null);
                next = next.getNext();
            } while (next != null);
            if (!hasSameCurrency(source)) {
                source.setAccountAmount(getAmountConverted(source, true), getSourceCurrency(source));
            }
        } else if (hasSameCurrency(source)) {
            // Unset amount if currencies are matching.
            source.setAccountAmount(null, null);
        }
        return source;
    }

    /**
     * Closes the open edit; with none it returns true at once. DUPLICATE only forgets the
     * original, so a later APPLY adds the copy as a new transaction. DISCARD drops the copy;
     * DELETE also removes the original. APPLY returns false and keeps the edit when the copy is
     * invalid; otherwise the copy replaces the original unless hasChanged finds no difference.
     * Other paths end with TRANSACTION_EDIT_FINISHED carrying the saved transaction or null.
     */
    public static boolean finishEdit(EditAction action) {
        Transaction newSelection = getSelected();
        if (newSelection == null) {
            return true;
        }
        final Transaction oldSelection = getOriginal();
        switch (action) {
            case DUPLICATE:
                if (oldSelection != null) {
                    original = null;
                }
                return true;
            case DISCARD:
                startEdit(null, false, null);
                newSelection = null;
                break;
            case DELETE:
                startEdit(null, false, null);
                if (removeTransaction(oldSelection, null)) {
                    CategoryStorage.handleRecordUpdate(oldSelection);
                }
                newSelection = null;
                break;
            case APPLY: {
                if (!newSelection.isValid()) {
                    return false;
                }
                // The edit is closed before saving, so the copy is no longer current when
                // removeTransaction and addTransaction run.
                startEdit(null, false, null);
                prepareForSave(newSelection);
                if (oldSelection != null) {
                    if (!hasChanged(oldSelection, newSelection)) {
                        newSelection = null;
                        break;
                    }
                    if (removeTransaction(oldSelection, null)) {
                        CategoryStorage.handleRecordUpdate(oldSelection);
                    }
                }

                TypefaceManager.setEventsEnabled(false);
                final boolean changesSaved = addTransaction(newSelection, null);
                TypefaceManager.setEventsEnabled(true);
                if (changesSaved) {
                    AppSettings.fireEventWithData(AppSettings.Event.TRANSACTION_ADDED_BY_USER, newSelection, null);
                    CategoryStorage.handleRecordUpdate(newSelection);
                }

                AppFlow.getSession().setLastModified(DateUtils.now());
                // A saved template triggers the repeat update without delay.
                if (newSelection.isTemplate()) {
                    scheduleRepeatsUpdate(null);
                }
                // Update debt accounts.
                final RegularAccount fromAccount = AccountManager.asEditable(newSelection.getCategory());
                final RegularAccount toAccount = AccountManager.asEditable(newSelection.getDestCategory());
                // When either side is a debt account with a nonzero limit, its limit is adjusted
                // after SHORT_DELAY through an internal account edit, applied only when
                // adjustLimitToDebt reports a change.
                if ((fromAccount != null && fromAccount.getType() == Account.AccountType.DEBT) ||
                        (toAccount != null && toAccount.getType() == Account.AccountType.DEBT)) {
                    AppUtils.runOnUiThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (fromAccount != null && !CommonUtils.isZero(fromAccount.getLimit())) {
                                AccountManager.beginEdit(fromAccount, AccountManager.EditSource.INTERNAL, null);
                                AccountManager.performEdit(
                                        AccountManager.getEditedAccount().adjustLimitToDebt() ? AccountManager.EditAction.APPLY : AccountManager.EditAction.DISCARD);
                            }
                            if (toAccount != null && !CommonUtils.isZero(toAccount.getLimit())) {
                                AccountManager.beginEdit(toAccount, AccountManager.EditSource.INTERNAL, null);
                                AccountManager.performEdit(
                                        AccountManager.getEditedAccount().adjustLimitToDebt() ? AccountManager.EditAction.APPLY : AccountManager.EditAction.DISCARD);
                            }
                        }
                    }, SHORT_DELAY);
                }
                break;
            }
            default:
                break;
        }
        AppSettings.notifyWithValue(AppSettings.Event.TRANSACTION_EDIT_FINISHED, newSelection);
        return true;
    }

    /**
     * Finalizes a transaction before it is stored. It becomes a template when it repeats or falls
     * on a later day than today, and templates move to the start of their day. Missing rates and
     * amounts are then filled: each linked element gets its account amount from its destination
     * side, while an unlinked one derives whichever of account amount and destination split is
     * zero.
     */
    private static Transaction prepareForSave(Transaction edited) {
        final long now = DateUtils.now();
        final boolean isFuture = edited.getDate() > now &&
                !DateUtils.isSameDay(edited.getDate(), now);
        edited.setTemplate(edited.getRecurrenceType() != Transaction.Recurrence.NONE || isFuture);
        if (edited.isTemplate()) {
            edited.setDate(DateUtils.startOfDayLocal(edited.getDate()));
        }
        updateAmountCache(edited, false);
        if (edited.isLinked()) {
            Transaction next = edited;
            do {
                next.setAccountAmount(getAmountOther(next, next.getDestCategory(), true), null);
                next = next.getNext();
            } while (next != null);
        } else {
            if (CommonUtils.isZero(edited.getAccountAmount())) {
                edited.setAccountAmount(getAmountConverted(edited, true), getSourceCurrency(edited));
            }
            final Account2 dest = edited.getDestCategory();
            if (CommonUtils.isZero(edited.sumAmountsFor(dest))) {
                edited.setSplitAmount(dest, getAmountOther(edited, dest, true), null);
            }
        }
        return edited;
    }

    /**
     * Next counter for a repeat origin: one more than the highest among its instances, so counters
     * 1, 2 and 3 give 4, and none gives 1.
     */
    private static int countRepeatsOf(Long origin) {
        int result = 0;
        for (Object ot : transactionsById.values()) {
            final Transaction t = (Transaction)ot;
            if (!t.isTemplate() && CommonUtils.equalsLong(origin, t.getOriginId())) {
                result = Math.max(result, t.getCounter());
            }
        }
        return ++result;
    }

    /**
     * Turns a template into instances for each occurrence up to and including maxDate's day,
     * replacing it with a copy dated at the next occurrence. Nothing happens for non-templates or
     * for a template more than a day after maxDate. In test mode no instances are created, but the
     * template still advances.
     */
    private static void generateRepeatInstances(Transaction head, long maxDate, long now, boolean test) {
        if (!head.isTemplate() || head.getDate() > DateUtils.addDays(maxDate, 1)) {
            return;
        }
        Transaction t = head;
        boolean hasChanged = false;
        while (t != null && (t.getDate() < maxDate || DateUtils.isSameDay(t.getDate(), maxDate))) {
            if (!test) {
                Transaction instance = new Transaction(t, CommonUtils.generateId());
                instance.setTemplate(false);
                instance.setReminder(Transaction.Reminder.NONE);
                instance.setOriginId(t.getOriginId());
                // The instance time comes from the earlier of now and the occurrence; an
                // occurrence on today's date is stamped with now.
                final long changeTime = Math.min(now, t.getDate());
                long finalTime;
                if (DateUtils.isSameDay(changeTime, now)) {
                    finalTime = now;
                } else {
                    final long currentTime = DateUtils.now();
                    finalTime = DateUtils.startOfDayLocal(changeTime);
                    if (changeTime < currentTime) {
                        // Past instances are placed at the end of their day.
                        finalTime = DateUtils.addDays(finalTime, 1) - 1000L;
                    }
                }
                instance.setDate(finalTime);
                if (t.getRecurrenceType() != Transaction.Recurrence.NONE) {
                    instance.setCounter(countRepeatsOf(t.getOriginId()));
                }
                if (addTransaction(instance, null)) {
                    CategoryStorage.handleRecordUpdate(instance);
                }
                if (t.getReminder() == Transaction.Reminder.DAY_0) {
                    ReceiverNotifications.scheduleTransactionReminder(
                            AppUtils.getContext(), instance, instance.getDate(), true);
                }
            }
            Transaction dup = null;
            // A repeating template is copied with a new id and the next occurrence date, and the
            // old template is removed. Copies made inside the loop are not stored, so
            // removeTransaction returns false for them; only the last copy is stored, after the
            // loop.
            if (t.getRecurrenceType() != Transaction.Recurrence.NONE) {
                dup = new Transaction(t, CommonUtils.generateId());
                dup.setOriginId(t.getOriginId());
                dup.setDate(t.getNextDate());
                hasChanged = true;
            }
            if (removeTransaction(t, null)) {
                CategoryStorage.handleRecordUpdate(t);
            }
            t = dup;
        }
        // t is now the last copy, whose date lies past maxDate's day.
        if (hasChanged && addTransaction(t, null)) {
            CategoryStorage.handleRecordUpdate(t);
        }
    }

    /**
     * Transfers have no default category and get null.
     */
    public static Account2 getDefaultSource(Transaction.TransactionType type) {
        switch (type) {
            case INCOME:
                return CategoryRegistry.getDefaultIncome();
            case EXPENSE:
                return CategoryRegistry.getDefaultExpense();
            default:
                return null;
        }
    }

    /**
     * The reminder time is the chosen number of days before the template date; NONE passes time 0
     * and false.
     */
    private static void scheduleReminder(Transaction t) {
        if (!t.isTemplate()) {
            return;
        }
        final boolean hasReminder = (t.getReminder() != Transaction.Reminder.NONE);
        ReceiverNotifications.scheduleTransactionReminder(AppUtils.getContext(), t,
                hasReminder ? DateUtils.addDays(t.getDate(),
                        -Transaction.reminderToDays(t.getReminder())) : 0L, hasReminder);
    }

    /**
     * Without a source account the selected currency stands in.
     */
    public static Currency2 getSourceCurrency(Transaction transaction) {
        final Account2 category = transaction.getCategory();
        return category != null ? category.getCurrency() : CurrencyUtils.getSelectedCurrency();
    }

    public static void scheduleRepeatsUpdate(Long delay) {
        AppUtils.runOnUiThreadDelayed(() -> updateRepeatsAsync(), delay);
    }

    /**
     * Falls back to the source currency when there is no destination.
     */
    public static Currency2 getTargetCurrency(Transaction transaction) {
        final Account2 category = transaction.getDestCategory();
        return category != null ? category.getCurrency() :
                getSourceCurrency(transaction);
    }

    /**
     * Matching transactions are collected before any edit, since each apply replaces map entries;
     * each is reopened from its chain root and its categoryId split replaced with destId.
     */
    public static void moveSelectedToCategory(Account2 categoryId, Account2 destId) {
        final ArrayList list = new ArrayList<>();
        collectMatching(AccountFilter.ofItem(categoryId), list, false); // Gather before update;
        TypefaceManager.setEventsEnabled(false);
        for (Object t : list) {
        // Treat transactions individually.
            startEditFromRoot((Transaction)t);
            finishEdit(changeCategory(categoryId, destId) ? EditAction.APPLY : EditAction.DISCARD);
        }
        TypefaceManager.setEventsEnabled(true);
        AppSettings.fireEvent(AppSettings.Event.TRANSACTIONS_CHANGED);
    }

    public static Currency2 getTransactionCurrency(Transaction transaction) {
        final Currency2 currency = transaction.getAccount();
        if (currency != null) {
            return currency;
        }
        return getTargetCurrency(transaction);
    }

    /**
     * The mode event fires when the selection was empty before and grew; later additions fire
     * TRANSACTION_SELECTION.
     */
    public static void addToSelection(Collection set) {
        final boolean was_empty = selected.isEmpty();
        if (selected.addAll(set)) {
            AppSettings.notifyWithValue(was_empty ?
                    AppSettings.Event.TRANSACTION_SELECTION_MODE : AppSettings.Event.TRANSACTION_SELECTION, Boolean.TRUE);
        }
    }

    public static Transaction getSelected() {
        return current;
    }

    /**
     * Removes every selected transaction through an array snapshot, after a daily backup entry
     * when more than three are selected, then clears the selection.
     */
    public static void deleteSelected() {
        if (selected.isEmpty()) {
            return;
        }
        final int size = selected.size();
        if (size > 3) {
            AppFlow.addBackupEntry(BackupStore.BackupType.DAILY,
                    AppUtils.getStringFormatted(R.string.prefs_general_currency_default_value,
                            AppUtils.getPluralString(R.plurals.filter_transactions, size, size),
                            AppUtils.getStringOrNull(R.string.dlg_btn_delete)), 0);
        }
        TypefaceManager.setEventsEnabled(false);
        final Transaction[] tr = selected.toArray(new Transaction[size]);
        for (Transaction t : tr) {
            if (removeTransaction(t, null)) {
                CategoryStorage.handleRecordUpdate(t);
            }
        }
        selected.clear();
        selectedIds.clear();
        TypefaceManager.setEventsEnabled(true);
        AppSettings.notifyWithValue(AppSettings.Event.TRANSACTIONS_DELETED, AppSettings.Event.TRANSACTION_SELECTION_MODE);
        AppSettings.notifyWithValue(AppSettings.Event.TRANSACTION_SELECTION_MODE, Boolean.TRUE);
    }

    public static Currency2 getCurrency() {
        return (current == null) ? null : getSourceCurrency(current);
    }

    /**
     * Notifies only on an actual change; starting is sent as the event value.
     */
    public static void setCalculatorExpanded(boolean expanded, boolean starting) {
        if (calculatorExpanded != expanded) {
            calculatorExpanded = expanded;
            AppSettings.notifyWithValue(AppSettings.Event.CALCULATOR_EXPAND, starting);
        }
    }

    public enum EditAction {
        APPLY,
        DISCARD,
        DUPLICATE,
        DELETE,
    }

    /**
     * Handles events from AppSettings.settingsObservable; the observable is cast to the event bus
     * whose last data carries each event's payload.
     */
    private static class EventObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            TypefaceManager.EventBus eb = (TypefaceManager.EventBus)observable;
            switch ((AppSettings.Event) data) {
                case ACCOUNT_EDIT_FINISHED: {
                    final Pair result = (Pair) eb.getLastData();
                    // Applied account edits run on a later UI-thread pass. With an edit open, an
                    // edit from TRANSACTION_TO on a single-split expense makes the account the
                    // destination, while a missing source, or an edit from TRANSACTION_FROM on a
                    // transaction with a destination, makes it the source; other cases change
                    // nothing. With no edit, a selection edit applies it to every selected
                    // transaction.
                    if (result.first == AccountManager.EditAction.APPLY) {
                        AppUtils.runOnUiThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                final Account account = (Account) result.second;
                                if (TransactionEditor.getSelected() != null) {
                                    final Transaction selection = TransactionEditor.getSelected();
                                    if (selection.getCategory() != null &&
                                            (selection.getDestCategory() == null ||
                                                    AccountManager.getEditSource() != AccountManager.EditSource.TRANSACTION_FROM)) {
                                        if (selection.getType() == Transaction.TransactionType.EXPENSE &&
                                                selection.getSplitCount() == 1 && AccountManager.getEditSource() == AccountManager.EditSource.TRANSACTION_TO) {
                                            TransactionEditor.applyCategoryChanges(account);
                                        }
                                    } else {
                                        TransactionEditor.applyAccountChanges(account);
                                    }
                                } else if (TransactionEditor.hasSelection() && AccountManager.getEditSource() == AccountManager.EditSource.TRANSACTIONS_FROM_SELECTION) {
                                    TransactionEditor.applyAccountToSelection(account);
                                }
                            }
                        }, 0L);
                    }
                    break;
                }
                case CATEGORY_EDIT_FINISHED: {
                    final Category category = (Category)eb.getLastData();
                    // Only single-split transactions take the edited category as their
                    // destination.
                    if (TransactionEditor.getSelected() != null && TransactionEditor.getSelected().getSplitCount() == 1 && category != null) {
                        TransactionEditor.changeCategory(TransactionEditor.getSelected().getDestCategory(), category);
                    }
                    break;
                }
                case ACCOUNT_DELETED: {
                    final Account account = (Account)eb.getLastData();
                    // The open edit is repaired first; then stored transactions using the account
                    // are removed, the edited copy excluded, from a fresh list so that removal
                    // does not disturb the iteration.
                    TransactionEditor.onAccountDeleted(account);
                    for (Object ot : TransactionEditor.getTransactionsForAccount(account, false)) {
                        TransactionEditor.removeTransaction((Transaction)ot, null);
                    }
                    break;
                }
                case CATEGORY_DELETED: {
                    final Category category = (Category)eb.getLastData();
                    TransactionEditor.removeSource(category);
                    for (Object ot : TransactionEditor.getTransactionsForCategory(category, false)) {
                        TransactionEditor.removeTransaction((Transaction)ot, null);
                    }
                    break;
                }
                case TAG_DELETED: {
                    final IdLevel tag = (IdLevel)eb.getLastData();
                    for (Object transaction : TransactionEditor.getTransactionsForTag(tag)) {
                        ((Transaction)transaction).removeTag(tag);
                    }
                    break;
                }
                case CURRENCIES_CHANGED:
                    // Forces the rate to be recomputed from new currency data and refreshes the
                    // calculator.
                    TransactionEditor.refreshEditAmount(true);
                    TransactionEditor.getStateUpdaterInstance().refresh();
                    break;
                default:
                    break;
            }
        }
    }
}
