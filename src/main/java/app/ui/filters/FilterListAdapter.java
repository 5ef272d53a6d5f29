/*
 * Builds a fixed list of rows for editing an AccountFilter. computeTargetPosition lays out five
 * header rows, each followed by its editor row: notes field, transaction-type row, account picker,
 * and expense and income category chips. onCreateViewHolder creates one view per row type, and
 * bindRow pushes the stored filter into that view. setFilter stores the filter and then calls
 * resetAndCount, and bindRow reads the field when a row binds, so rows bound afterwards see the
 * new filter. The type codes 1, 2, 3, 4 and 6 must agree across computeTargetPosition,
 * onCreateViewHolder and bindRow.
 */
package app.ui.filters;

import app.account.Account;
import app.account.AccountFilter;

import accounts.ui.AccountFilterView;

import app.keypad.ListHeaderView;

import app.ui.AnimatedAdapter;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.bravidor.moneyiq.R;

public class FilterListAdapter extends AnimatedAdapter {

    /**
     * Read at bind time by row types 2, 3, 4 and 6 and handed to those views as the same
     * reference. It stays null until setFilter is first called.
     */
    private AccountFilter filter;

    @Override
    protected boolean onBindItem(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns ItemViewHolder.
        return bindRow((ItemViewHolder) holder, position);
    }

    @Override
    protected int computeTargetPosition(ItemList output) {
        // Each type-1 header carries a FilterOption whose toString supplies its title. The notes
        // field (6) and the type row (3) that follow their headers carry no data, because they
        // read the stored filter instead.
        output.addItemWithData(1, FilterOption.TRANSACTION_NOTES);
        output.addItemWithData(6, null);

        output.addItemWithData(1, FilterOption.TRANSACTION_TYPE);
        output.addItem(3);

        output.addItemWithData(1, FilterOption.ACCOUNTS);
        // The type-4 row gets ACCOUNTS as data, but bindRow does not read it and always passes
        // Account.AccountType.ALL.
        output.addItemWithData(4, FilterChipGroup.FilterMode.ACCOUNTS);

        output.addItemWithData(1, FilterOption.CATEGORIES_EXPENSES);
        output.addItemWithData(2, FilterChipGroup.FilterMode.CATEGORIES_EXPENSES);

        output.addItemWithData(1, FilterOption.CATEGORIES_INCOME);
        output.addItemWithData(2, FilterChipGroup.FilterMode.CATEGORIES_INCOME);

        // Returns -1 rather than a row index, unlike the transaction list adapter, which returns
        // an anchor row.
        return -1;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        // Every type that computeTargetPosition emits (1, 2, 3, 4, 6) has a case below. Each view
        // gets match-parent width and wrap-content height.
        View view = null;
        switch (itemType) {
            case 1:
                ListHeaderView headerRow = new ListHeaderView(parent.getContext());
                headerRow.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The header uses dpToPx[16] on the left, top and right but dpToPx[8] at the
                // bottom, so a title sits nearer its editor row below than the row above it.
                headerRow.setPadding(
                        LayoutHelper.dpToPx[16],
                        LayoutHelper.dpToPx[16],
                        LayoutHelper.dpToPx[16],
                        LayoutHelper.dpToPx[8]);
                view = headerRow;
                break;
            case 2:
                FilterChipGroup chipGroup = new FilterChipGroup(parent.getContext());
                chipGroup.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view =  chipGroup;
                break;
            case 3:
                TransactionTypeRow typeRow = new TransactionTypeRow(parent.getContext());
                typeRow.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view = typeRow;
                break;
            case 4:
                AccountFilterView accountFilterView = new AccountFilterView(parent.getContext());
                accountFilterView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view = accountFilterView;
                break;
            case 6:
                NotesFilterField notesFilterField = new NotesFilterField(parent.getContext());
                notesFilterField.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view = notesFilterField;
                break;
        }
        return new ItemViewHolder(view);
    }

    /**
     * Returns whatever resetAndCount gives back, unchanged.
     */
    public int setFilter(AccountFilter filterValue) {
        filter = filterValue;
        return resetAndCount();
    }

    /**
     * Header titles. toString maps each constant to a string resource through
     * ResourceCache.getString2, so the shown text comes from resources, not from the constant
     * name.
     */
    public enum FilterOption {

        TRANSACTION_NOTES,
        TRANSACTION_TYPE,
        ACCOUNTS,
        CATEGORIES_EXPENSES,
        CATEGORIES_INCOME;

        @Override
        public String toString() {
            int resourceId = 0;
            // All five constants have a case, so the throwing default is reached only by a
            // constant that has no case.
            switch (this) {
                case TRANSACTION_NOTES:
                    resourceId = R.string.transaction_notes;
                    break;
                case TRANSACTION_TYPE:
                    resourceId = R.string.filter_transaction_type;
                    break;
                case ACCOUNTS:
                    resourceId = R.string.account_header_regular;
                    break;
                case CATEGORIES_EXPENSES:
                    resourceId = R.string.ui_page_expenses;
                    break;
                case CATEGORIES_INCOME:
                    resourceId = R.string.ui_page_incomes;
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }
            return ResourceCache.getString2(resourceId);
        }
    }

    /**
     * Dispatches on the stored view type of the position. Every branch and the fall-through return
     * true, so a bind is never reported as failed.
     */
    protected boolean bindRow(ItemViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            // The data here is the FilterOption set in computeTargetPosition, so toString yields
            // the header title.
            case 1:
                ((ListHeaderView)holder.itemView).set(getItemData(position).toString());
                return true;
            // The data is the FilterMode set in computeTargetPosition. Both category chip groups
            // receive the same filter reference.
            case 2:
                ((FilterChipGroup)holder.itemView).populate((FilterChipGroup.FilterMode)getItemData(position), filter);
                return true;
            case 3:
                ((TransactionTypeRow)holder.itemView).set(filter);
                return true;
            case 4:
                ((AccountFilterView)holder.itemView).populate(Account.AccountType.ALL, filter);
                return true;
            case 6:
                ((NotesFilterField)holder.itemView).set(filter);
                return true;
        }
        return true;
    }
}
