/*
 * Lists every account type in the all-accounts section as a header showing the type, followed by
 * an AccountFilterView grid of that type's chips. setFilterState stores the shared AccountFilter
 * and rebuilds the list through resetAndCount. bindItem hands that filter to each grid, and
 * populate reads the filter, so setFilterState has to be called before rows are bound.
 */
package accounts.ui;

import static app.ui.LayoutHelper.dpToPx;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.account.Account;
import app.account.AccountFilter;
import app.account.AccountManager;
import app.account.Account2;
import app.keypad.ListHeaderView;
import app.ui.AnimatedAdapter;

import java.util.ArrayList;

public class FilterAdapter extends AnimatedAdapter {

    private AccountFilter filterState;

    @Override
    protected int computeTargetPosition(ItemList itemList) {
        final ArrayList<Account2> src = new ArrayList<>();
        AccountManager.fillSection(AccountManager.AccountSection.ALL_ACCOUNTS, src);
        Enum lastType = null;
        for (Account2 node : src) {
            // Only consecutive accounts of the same type are skipped, so each run of one type
            // yields one header entry and one grid entry, both carrying the type. A type that
            // reappears after another type gets a second pair.
            if (lastType == node.getType()) continue;
            lastType = node.getType();
            itemList.addItemWithData(1, lastType);
            itemList.addItemWithData(2, lastType);
        }
        return -1;
    }

    @Override
    protected boolean onBindItem(RecyclerView.ViewHolder viewHolder, int id) {
        return bindItem((ItemViewHolder) viewHolder, id);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch(viewType) {
            case 1:
                ListHeaderView headerView = new ListHeaderView(parent.getContext());
                headerView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Headers get 16dp of padding on the top and sides and 8dp below, above their
                // grid.
                headerView.setPadding(dpToPx[16], dpToPx[16], dpToPx[16], dpToPx[8]);
                view = headerView;
                break;

            case 2:
                AccountFilterView itemView = new AccountFilterView(parent.getContext());
                itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view = itemView;
                break;
        }
        return new ItemViewHolder(view);
    }

    public int setFilterState(AccountFilter filterState) {
        this.filterState = filterState;
        return resetAndCount();
    }

    @SuppressWarnings("all")
    protected boolean bindItem(ItemViewHolder holder, int position) {
        View view = holder.itemView;
        switch(getItemViewType(position)) {
            case 1:
                ListHeaderView headerView = (ListHeaderView)view;
                // The header text is the type enum's toString.
                headerView.set(getItemData(position).toString());
                break;

            case 2:
                AccountFilterView itemView = (AccountFilterView)view;
                Account.AccountType accountType =  (Account.AccountType) getItemData(position);
                // The grid is rebuilt from scratch on each bind, taking the current checked states
                // from filterState.
                itemView.populate(accountType, filterState);
                break;
        }
        return true;
    }

}
