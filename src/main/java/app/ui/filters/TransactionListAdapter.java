/*
 * Builds the transaction list for one budget period, chosen by periodOffset, under an
 * AccountFilter. setPeriodAndFilter stores the offset, then setFilter derives periodFilter by
 * moving the filter's time range to that period, and only then does resetAndCount run, so
 * computeTargetPosition sees both values. computeTargetPosition emits an optional balance row,
 * then scheduled transactions under date headers, a scheduled-count row, and then the period's own
 * transactions under headers, and it returns an anchor row index. bindRow fills each row from
 * BudgetCore ledgers at bind time, and taps and long presses go to TransactionEditor for selection
 * or editing.
 */
package app.ui.filters;

import app.account.RegularAccount;
import app.account.AccountFilter;
import app.account.AccountGroup;
import app.account.BudgetCore;
import app.account.CommonUtils;
import app.account.Currency2;
import app.account.CurrencyUtils;
import app.account.Ledger;
import app.account.Transaction;

import app.ui.AnimatedAdapter;
import app.ui.AppUtils;
import app.ui.DateUtils;
import app.ui.LayoutHelper;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.bravidor.moneyiq.R;

import app.account.Amount;

/**
 * Rows of the transaction list. onCreateViewHolder builds types 1 balance summary, 2 transaction, 3 date header, 4
 * scheduled count, 5 rate prompt and 6 category card.
 */
public class TransactionListAdapter extends AnimatedAdapter {

    /**
     * The filter as passed in. It is used for the period ledger, for the balance-row decision and
     * for the scheduled count.
     */
    private AccountFilter filter;
    /**
     * A copy of filter with its time range replaced by the range of period periodOffset; it is
     * used for the scheduled ledger. It is only recomputed in setFilter, and setPeriodAndFilter
     * assigns the offset before calling setFilter so the two stay in step.
     */
    private AccountFilter periodFilter;
    /**
     * Its sign matters: computeTargetPosition and the balance row treat 0, negative and positive
     * offsets differently.
     */
    private int periodOffset;

    /**
     * Reached from the tap listener in bindRow only while a selection exists, and toggles the
     * tapped item.
     */
    static void handleTap(TransactionListAdapter adapter, TransactionItemView item) {
        adapter.updateSelection(item);
    }

    /**
     * Copies src with the AccountFilter copy constructor and overwrites only the time range, so
     * src keeps its own range. The offset goes straight to getPeriodRangeFor together with the
     * configured budget period.
     */
    public static AccountFilter shiftFilter(AccountFilter src, int offset) {
        AccountFilter result = new AccountFilter(src);
        result.setTimeRange(BudgetCore.getPeriodRangeFor(BudgetCore.getBudgetPeriod(), offset));
        return result;
    }

    /**
     * Covers the span between BudgetCore.getNextDay() and timestamp, taking whichever is earlier
     * as the start. Example: a next day of 1000 and a timestamp of 400 give [400, 1000], while a
     * timestamp of 1500 gives [1000, 1500].
     */
    private Amount sumForPeriods(ArrayList<RegularAccount> accounts,
                                 boolean hasNoAccountFilter,
                                 long timestamp,
                                 Currency2 selectedCurrency) {
        long dateTime = BudgetCore.getNextDay();
        Ledger clearedPage = BudgetCore.getLedgerFor(BudgetCore.TransactionSource.HISTORY);
        Ledger pendingPage = BudgetCore.getLedgerFor(BudgetCore.TransactionSource.SCHEDULED);

        Pair<Long, Long> period = Pair.create(Math.min(dateTime, timestamp), Math.max(dateTime, timestamp));
        // Both ledgers use the unshifted filter, not periodFilter.
        AccountFilter filter = getFilter();

        // History and scheduled ledgers are both summed over the same span and filter, then
        // combined with add.
        Amount sum = clearedPage.sumTransactions(filter, period.first, period.second, selectedCurrency, accounts, hasNoAccountFilter);
        return sum.add(pendingPage.sumTransactions(filter, period.first, period.second, selectedCurrency, accounts, hasNoAccountFilter));
    }

    /**
     * A long press always starts or toggles the selection and consumes the event by returning
     * true.
     */
    private boolean onItemLongClick(TransactionItemView item, View v) {
        updateSelection(item);
        return true;
    }

    private AccountFilter getFilter() {
        return filter;
    }

    private AccountFilter getPeriodFilter() {
        return periodFilter;
    }

    /**
     * Returns the net of one day from timestamp: income minus expenses over [timestamp, timestamp
     * + 1 day). Days later than now read the scheduled ledger with periodFilter; today's header
     * has a start-of-day timestamp at or before now, so it takes the else branch with the period
     * ledger and plain filter.
     */
    private Amount buildPeriodTotals(long timestamp) {
        Amount balance;
        AccountFilter filter;
        Ledger period;

        Currency2 selectedCurrency = CurrencyUtils.getSelectedCurrency();
        if (timestamp > BudgetCore.getNowMillis()) {
            period = BudgetCore.getLedgerFor(BudgetCore.TransactionSource.SCHEDULED);
            filter = periodFilter;

            balance = period.getBalanceByType(
                    filter,
                    timestamp,
                    DateUtils.addDays(timestamp, 1),
                    selectedCurrency,
                    BudgetCore.SummaryType.INCOME);
        } else {
            period = getPeriod();
            filter = getFilter();

            balance = period.getBalanceByType(
                    filter,
                    timestamp,
                    DateUtils.addDays(timestamp, 1),
                    selectedCurrency,
                    BudgetCore.SummaryType.INCOME);
        }

        // The expense query reuses whichever ledger and filter the branch picked, so income and
        // expenses come from the same source.
        return balance.subtract(period.getBalanceByType(
                filter,
                timestamp,
                DateUtils.addDays(timestamp, 1),
                selectedCurrency,
                BudgetCore.SummaryType.EXPENSES));
    }

    @Override
    public boolean onBindItem(RecyclerView.ViewHolder holder, int position) {
        return bindRow((ItemViewHolder) holder, position);
    }

    public int findHeaderPosition(int position) {
        // Steps back one row when getItemViewType gives 3 for the previous position. Position 0 never steps
        // back.
        if ((position > 0) && (getItemViewType(position - 1) == 3)) {
            return position - 1;
        }
        return position;
    }

    /**
     * One row or none counts as empty, so a list holding only the balance row reports empty.
     */
    public boolean isEmpty() {
        return getItemCount() <= 1;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        View view = null;

        switch (itemType) {
            case 1:
                view = new BalanceSummaryRow(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case 2:
                view = new TransactionItemView(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case 3:
                view = new DateHeaderRow(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case 4:
                view = new ScheduledCountView(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case 5:
                view = new RateAppPrompt(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case 6:
                view = new CategoryCard(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
        }
        return new ItemViewHolder(view);
    }

    @Override
    protected int computeTargetPosition(ItemList output) {
        // Scheduled rows are gathered only when periodFilter's maximum time is past this
        // threshold.
        long nextDayThreshold = BudgetCore.getNextDay();
        Ledger currentPeriod = getPeriod();
        Pair<Long, Long> selectedRange = BudgetCore.getPeriodRangeFor(BudgetCore.getBudgetPeriod(), periodOffset);

        int balanceCardPosition = 0;
        // The balance row appears only for an empty filter and then sits at index 0. The fallback
        // result becomes 1, the row after it.
        if (getFilter().isEmpty()) {
            output.addItemEntry(new ItemList.Entry(1));
            balanceCardPosition = 1;
        }

        // A currentDate of 0 means no header has been emitted yet. The value carries over from the
        // scheduled loop into the period loop, so a period transaction on the same day as the last
        // scheduled one gets no header of its own.
        long currentDate = 0L;
        boolean hasScheduledItems = false;
        int transactionAnchor = -1;

        TreeSet<Transaction> periodTransactions = currentPeriod.getSorted(getFilter());
        if (periodFilter.getMaxTime() > nextDayThreshold) {
            Ledger scheduledLedger = BudgetCore.getLedgerFor(BudgetCore.TransactionSource.SCHEDULED);
            TreeSet<Transaction> scheduledTransactions = scheduledLedger.getSorted(getPeriodFilter());

            // Scheduled transactions are walked in descending order when the selected period
            // starts at or after the threshold, and in ascending order otherwise.
            Iterator<Transaction> iterator = (selectedRange.first >= nextDayThreshold)
                    ? scheduledTransactions.descendingIterator()
                    : scheduledTransactions.iterator();

            while (iterator.hasNext()) {
                Transaction transaction = iterator.next();
                // Whenever the day changes between consecutive transactions, a type-3 header is
                // emitted carrying the local start of that day.
                if ((currentDate == 0L) || !DateUtils.isSameDay(currentDate, transaction.getDate())) {
                    currentDate = transaction.getDate();
                    output.addItemEntry(new ItemList.Entry(
                            3,
                            DateUtils.startOfDayLocal(currentDate)));
                }
                hasScheduledItems = true;
                output.addItemEntry(new ItemList.Entry(2, transaction));
            }
        }

        // The count row is added only for offset 0 and only when at least one scheduled
        // transaction was listed. Its index becomes the anchor.
        if (hasScheduledItems && (periodOffset == 0)) {
            transactionAnchor = output.size();
            output.addItemEntry(new ItemList.Entry(4));
        }

        for (Transaction transaction : periodTransactions) {
            if ((currentDate == 0L) || !DateUtils.isSameDay(currentDate, transaction.getDate())) {
                currentDate = transaction.getDate();
                // Without a count row, the anchor is the first header opened by a non-template
                // transaction; headers opened by templates are passed over.
                if ((transactionAnchor == -1) && !transaction.isTemplate()) {
                    transactionAnchor = output.size();
                }
                output.addItemEntry(new ItemList.Entry(
                        3,
                        DateUtils.startOfDayLocal(currentDate)));
            }
            output.addItemEntry(new ItemList.Entry(2, transaction));
        }

        // Example: with an empty filter, offset 0 and no scheduled rows, row 0 is the balance row
        // and row 1 the first header. If that header's transaction is not a template, the result
        // is 1. Any nonzero offset returns 0 whatever was found.
        if (transactionAnchor != -1) {
            balanceCardPosition = transactionAnchor;
        }
        if (periodOffset != 0) {
            balanceCardPosition = 0;
        }
        return balanceCardPosition;
    }

    /**
     * The ledger for periodOffset. bindRow returns false for types 1 and 4 when it is null.
     */
    private Ledger getPeriod() {
        return BudgetCore.getBudgetPage(periodOffset);
    }

    /**
     * Assigning offset unboxes it, so a null offset throws NullPointerException. The offset must
     * be set before setFilter, which shifts by the current periodOffset.
     */
    public int setPeriodAndFilter(Integer offset, AccountFilter nextFilter) {
        periodOffset = offset;
        setFilter(nextFilter);
        return resetAndCount();
    }

    /**
     * Does not reset the list by itself. On its own it only changes what the next bind or rebuild
     * reads.
     */
    public void setFilter(AccountFilter filterValue) {
        filter = filterValue;
        periodFilter = shiftFilter(filter, periodOffset);
    }

    /**
     * With no selection, starts one from this item, giving TransactionEditor the period's sorted
     * transactions under the current filter, and activates the item. Otherwise the value returned
     * by toggleSelection decides the activated state.
     */
    private void updateSelection(TransactionItemView item) {
        boolean nextSelected;
        if (!app.account.TransactionEditor.hasSelection()) {
            app.account.TransactionEditor.setSelection(
                    item.getTransaction(),
                    getPeriod().getSorted(getFilter()));
            nextSelected = true;
        } else {
            nextSelected = app.account.TransactionEditor.toggleSelection(item.getTransaction());
        }
        item.setActivated(nextSelected);
    }

    public boolean bindRow(ItemViewHolder holder, int position) {
        long timestamp;
        switch (getItemViewType(position)) {
            case 1:
                Ledger period = getPeriod();
                if (period == null) return false;

                // Passed unchanged to both ledger sums.
                boolean noAccountFilter = !BudgetCore.hasAccountFilter();

                ArrayList<RegularAccount> accounts = BudgetCore.getAccountsSorted();
                Currency2 summaryCurrency = null;
                // If every account shares one currency per CommonUtils.equalsCurrency, that
                // currency is used. A second, different one resets it to null and ends the loop.
                for (RegularAccount account : accounts) {
                    if (!CommonUtils.equalsCurrency(summaryCurrency, account.getCurrency())) {
                        if (summaryCurrency != null) {
                            summaryCurrency = null;
                            break;
                        }
                        summaryCurrency = account.getCurrency();
                    }
                }
                // Example: accounts in currencies A, A and B leave summaryCurrency null, so the
                // selected currency is used; an empty account list ends the same way.
                if (summaryCurrency == null) {
                    summaryCurrency = CurrencyUtils.getSelectedCurrency();
                }

                Pair<Long, Long> range = period.getRange();
                // The current balance sums only the selected accounts, while the period sums get
                // the full sorted list plus the noAccountFilter flag.
                Amount currentBalance = AccountGroup.sumBalances(
                        BudgetCore.getSelectedAccounts(),
                        summaryCurrency);
                // Start and end sums span from the start of tomorrow to each end of the period. In
                // bindBalances, offset ≤ 0 uses subtract for start, and offset < 0 uses subtract for end;
                // otherwise add. Each flag needs a nonzero sum.
                Amount startBalance = sumForPeriods(accounts, noAccountFilter, range.first, summaryCurrency);
                // Example for offset 0: the start value is currentBalance minus startBalance with
                // its flag false, and the end value is currentBalance plus endBalance with its
                // flag true when endBalance is nonzero.
                Amount endBalance = sumForPeriods(accounts, noAccountFilter, range.second, summaryCurrency);

                ((BalanceSummaryRow) holder.itemView).bindBalances(
                        (BudgetCore.getBudgetPeriod() == BudgetCore.Period.ALL_TIME) ? range : null,
                        summaryCurrency,
                        (periodOffset <= 0)
                                ? currentBalance.subtract(startBalance)
                                : currentBalance.add(startBalance),
                        (periodOffset > 0) && !CommonUtils.isZero(startBalance),
                        (periodOffset < 0)
                                ? currentBalance.subtract(endBalance)
                                : currentBalance.add(endBalance),
                        (periodOffset >= 0) && !CommonUtils.isZero(endBalance));
                return true;
            case 2:
                // Views are reused, so activation and both listeners are set again on every bind;
                // activation mirrors TransactionEditor's current selection.
                TransactionItemView item = (TransactionItemView) holder.itemView;
                app.account.Transaction transaction = (app.account.Transaction) getItemData(position);
                item.set(transaction);
                item.setActivated(app.account.TransactionEditor.hasSelection() && app.account.TransactionEditor.isSelected(transaction));
                // A tap toggles the selection while one exists, and otherwise opens the editor for
                // this transaction.
                item.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        if (app.account.TransactionEditor.hasSelection()) {
                            handleTap(TransactionListAdapter.this, item);
                        } else {
                            app.account.TransactionEditor.startEditFromRoot(transaction);
                        }
                    }
                });
                item.setOnLongClickListener(v -> onItemLongClick(item, v));

                return true;
            case 3:
                // The data is the start-of-day timestamp that computeTargetPosition stored, and
                // buildPeriodTotals gives that day's net.
                timestamp = (Long)getItemData(position);
                ((DateHeaderRow) holder.itemView).bind(DateUtils.isToday(timestamp), timestamp, buildPeriodTotals(timestamp));
                return true;
            case 4:
                Ledger currentPeriod = getPeriod();
                Ledger scheduledLedger = BudgetCore.getLedgerFor(BudgetCore.TransactionSource.SCHEDULED);
                // Counts scheduled transactions under the plain filter from now to the end of this
                // period's range. The bind fails if either ledger is missing.
                if ((currentPeriod == null) || (scheduledLedger == null)) return false;
                Pair<Long, Long> currentRange = currentPeriod.getRange();
                int count = scheduledLedger.countInRange(
                        getFilter(),
                        BudgetCore.getNowMillis(),
                        currentRange.second);

                ((ScheduledCountView) holder.itemView).set(count);
                return true;
            case 5:
                app.ui.filters.RateAppPrompt prompt = (app.ui.filters.RateAppPrompt) holder.itemView;
                // The listener removes the row at the position captured when this row was bound,
                // then shows OptionsDialog through the prompt's context, which must be a
                // FragmentActivity for the cast to hold.
                prompt.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        removeItemAt(position);
                        new app.dialogs.OptionsDialog().show(((FragmentActivity)prompt.getContext()).getSupportFragmentManager(), null);
                    }
                });
                return true;
            case 6:
                CategoryCard card = (CategoryCard) holder.itemView;
                // The subtitle resource is chosen from AppFlow.isSessionActive at bind time.
                card.setContent(
                        R.drawable.nav_premium,
                        AppUtils.getStringOrNull(R.string.prefs_premium),
                        AppUtils.getStringOrNull(app.account.AppFlow.isSessionActive() ? R.string.prefs_premium_sale : R.string.prefs_premium_free_desc));
                card.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                    }
                });
                return true;
        }
        return true;
    }
}
