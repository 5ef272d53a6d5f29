/*
 * Builds and binds a RecyclerView list of budget categories for one period. computeTargetPosition
 * walks expenses, savings and income in that order. For each it adds a header entry (type 1), one
 * row entry (type 2) per account with a non-zero amount, and, if any account has a zero amount,
 * one trailing grid entry (type 3). onCreateViewHolder and bindItem turn those view types into
 * BalanceSummaryView, CategoryRowView and DestinationGrid, each bound with the shared periodIndex.
 * Row and grid callbacks come back here and are forwarded as AppSettings events carrying the
 * account.
 */
package app.ui.transaction;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import app.account.AccountFilter;
import app.account.AppSettings;
import app.account.BudgetCore;
import app.account.BudgetCore.SummaryType;
import app.account.CommonUtils;
import app.account.Currency2;
import app.account.Account2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.AnimatedAdapter;

import java.util.ArrayList;

public class BudgetAdapter extends AnimatedAdapter implements DestinationGrid.Listener, CategoryRowView.RowListener
{
    /**
     * Fixes the order in which the three category sections appear in the list.
     */
    private static final SummaryType CATEGORY_ORDER[] =
        { SummaryType.EXPENSES, SummaryType.SAVINGS, SummaryType.INCOME };

    /**
     * Period shared by every bound view and by the BudgetCore.getAmount calls that decide rows
     * versus grid.
     */
    private int periodIndex;
    /**
     * Open flags read by isCategoryOpen; only toggleCategory sets them and only setPeriod clears
     * them.
     */
    private boolean expensesSelected;
    private boolean savingsSelected;
    private boolean incomeSelected;

    @Override
    protected boolean onBindItem(RecyclerView.ViewHolder holder, int position)
    {
        // Every holder comes from onCreateViewHolder below, so the cast to ItemViewHolder holds.
        return bindItem((ItemViewHolder) holder, position);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = null;
        RecyclerView.LayoutParams params;
        // The viewType values match the Entry types added in computeTargetPosition: 1 header, 2
        // account row, 3 grid.
        switch (viewType)
        {
        case 1:
            view = new BalanceSummaryView(parent.getContext());
            params = new RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            view.setLayoutParams(params);
            break;
        case 2:
            view = new CategoryRowView(parent.getContext());
            params = new RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            view.setLayoutParams(params);
            break;
        case 3:
            view = new DestinationGrid(parent.getContext());
            params = new RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            view.setLayoutParams(params);
            break;
        }

        return new ItemViewHolder(view);
    }

    public int setPeriod(int periodIndex)
    {
        this.periodIndex = periodIndex;

        // Changing period closes all three categories before the list is rebuilt, so an open
        // section does not carry over.
        expensesSelected = false;
        incomeSelected = false;
        savingsSelected = false;

        return resetAndCount();
    }

    protected boolean bindItem(ItemViewHolder holder, int position)
    {
        // The view type decides the payload type: SummaryType for types 1 and 3, Account2 for type
        // 2.
        int type = getItemViewType(position);

        switch(type)
        {
        case 1:
            BalanceSummaryView summaryView = (BalanceSummaryView) holder.itemView;
            summaryView.bindCategory(periodIndex, (SummaryType) getItemData(position), true);
            break;
        case 2:
            CategoryRowView rowView = (CategoryRowView) holder.itemView;
            // Passing this adapter as the row listener routes the row's taps to onClick2 and
            // onLongClick2.
            rowView.bind(periodIndex, (Account2) getItemData(position), this, false);
            break;
        case 3:
            DestinationGrid grid = (DestinationGrid) holder.itemView;
            grid.setData(this, periodIndex, (SummaryType) getItemData(position));
            break;
        }

        return true;
    }

    @Override
    public boolean isCategoryOpen(SummaryType type)
    {
        switch (type)
        {
        case INCOME:
            return incomeSelected;
        case EXPENSES:
            return expensesSelected;
        case SAVINGS:
            return savingsSelected;
        default:
            // Any SummaryType value other than these three throws.
            throw new IncompatibleClassChangeError();
        }
    }

    @Override
    public boolean onLongClick2(Context context, CategoryRowView view)
    {
        Account2 destination = view.getDestination();
        AppSettings.notifyWithValue(AppSettings.Event.BUDGET_DESTINATION_ACTIONS, destination);

        return true;
    }

    @Override
    public void onAccountClick(Account2 node)
    {
        AppSettings.notifyWithValue(AppSettings.Event.BUDGET_DESTINATION_VALUE, node);
    }

    @Override
    public void onClick2(Context context, CategoryRowView view)
    {
        Account2 destination = view.getDestination();

        Currency2 code = destination.getCurrency();
        // Compares the account's period amount fetched with flag true against the one fetched with
        // flag false; differing amounts send the actions event, equal amounts send the value
        // event.
        boolean first = !CommonUtils.equalsAmount(BudgetCore.getAmount(periodIndex, destination, code, true),
            BudgetCore.getAmount(periodIndex, destination, code, false));
        AppSettings.notifyWithValue(first ? AppSettings.Event.BUDGET_DESTINATION_ACTIONS
            : AppSettings.Event.BUDGET_DESTINATION_VALUE, destination);
    }

    @Override
    protected int computeTargetPosition(ItemList list)
    {
        // Nothing assigns position, so the method appends entries and always returns -1.
        int position = -1;

        // One filter is fetched once and reused for all three category queries.
        AccountFilter order = BudgetCore.getAccountFilter();

        for (SummaryType type : CATEGORY_ORDER)
        {
            list.addItemEntry(new ItemList.Entry(1, type));

            ArrayList<Account2> flat =
                BudgetCore.getItemsByType(type, true, true, null, order);

            boolean displayGrid = false;

            for (Account2 node : flat)
            {
                Currency2 code = node.getCurrency();

                // Zero-amount accounts get no row; they only switch on the grid. Example: amounts
                // 50, 0, 20 give two rows and then one grid entry.
                if (CommonUtils.isZero(BudgetCore.getAmount(periodIndex, node, code, true)))
                    displayGrid = true;
                else
                    list.addItemEntry(new ItemList.Entry(2, node));
            }

            // At most one grid per category, placed after that category's rows.
            if (displayGrid)
                list.addItemEntry(new ItemList.Entry(3, type));
        }

        return position;
    }

    @Override
    public void toggleCategory(SummaryType type)
    {
        switch (type)
        {
        // Each branch only sets its flag to true; no path here sets one back to false.
        case EXPENSES:
            if (!expensesSelected)
                expensesSelected = true;
            break;
        case INCOME:
            if (!incomeSelected)
                incomeSelected = true;
            break;
        case SAVINGS:
            if (!savingsSelected)
                savingsSelected = true;
            break;
        }
    }

    @Override
    public void onDestinationLongClick(Account2 node)
    {
        // Matches the row long-press in onLongClick2, sending the same actions event.
        AppSettings.notifyWithValue(AppSettings.Event.BUDGET_DESTINATION_ACTIONS, node);
    }
}
