/*
 * Flattens one AccountManager section into an animated, draggable list with three row kinds: 1 for
 * headers, 2 for accounts and 3 for an add row. setFilters stores the section, flags and listener
 * and returns resetAndCount's result. computeTargetPosition fills the item list, asking the
 * listener which accounts and whether the add row are shown, and bindViewHolder binds each row
 * from its entry data. Drags start only while filtering, and findRowRange confines them to a run
 * of account rows. onMoveItem updates the list, passes the move to AccountManager.moveAccount and
 * notifies the RecyclerView, and a finished drag refreshes every view.
 */
package accounts.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.account.Account;
import app.account.CommonUtils;
import app.account.AccountManager;
import app.account.PremiumGate;
import app.account.Account2;
import app.ui.AnimatedAdapter;
import app.ui.LayoutHelper;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import java.util.ArrayList;

import app.account.Amount;

public class AccountsAdapter extends AnimatedAdapter implements DraggableItemAdapter {

    public static class ItemViewHolder extends AbstractDraggableItemViewHolder {
        public ItemViewHolder(View view) {
            super(view);
        }
    }

    public interface Listener {
        boolean isVisible(Account2 node);
        void onItemClick(Account2 item);
        void onAddClick(Account.AccountType type);
    }

    /**
     * Section being shown. It also selects the header totals, the debt-sign grouping, the single
     * archive header and whether the archive block is appended.
     */
    private AccountManager.AccountSection groupType;
    private boolean filtering;
    private boolean showBalance;
    private Listener listener;
    /**
     * Scratch list reused by computeTargetPosition, first for the section's accounts and then for
     * archived accounts.
     */
    private final ArrayList<Account2> items = new ArrayList<>();

    public AccountsAdapter() {
        setHasStableIds(true);
    }

    /**
     * Also serves as the drag-start check. It is true only while filtering, and only for account
     * rows whose account is not archived; headers and the add row never start a drag.
     */
    public boolean isSwipeable(ItemViewHolder holder, int pos, int x, int y) {
        if (filtering) {
            switch (holder.getItemViewType()) {
                case 2: return !((Account) getItemData(pos)).isArchived();
            }
        }
        return false;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // Types 2 and 3 share one view class. computeTargetPosition only produces types 1 to 3.
        switch(viewType) {
            case 1:
                AccountHeaderView headerView = new AccountHeaderView(parent.getContext());
                headerView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view = headerView;
                break;
            case 2:
            case 3:
                AccountItemView2 itemView = new AccountItemView2(parent.getContext());
                itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view = itemView;
                break;
        }
        return new ItemViewHolder(view);
    }

    /**
     * Extends from pos over neighbouring account rows in both directions, so a drag cannot cross a
     * header or the add row. Example: header at 0, accounts at 1 to 3, header at 4; pos 2 gives
     * the range 1 to 3.
     */
    public ItemDraggableRange findRowRange(ItemViewHolder holder, int pos) {
        final int itemCount = getItemCount();
        int startPos = pos, endPos = pos;
        while (startPos-1 >= 0 && getItemViewType(startPos-1) == 2) startPos--;
        while (endPos+1 < itemCount && getItemViewType(endPos+1) == 2) endPos++;
        return new ItemDraggableRange(startPos, endPos);
    }

    /**
     * Must be called before the first build, because computeTargetPosition uses the listener without a null
     * check.
     */
    public int setFilters(AccountManager.AccountSection type, boolean isFiltering, boolean isShowBalance, Listener listener) {
        groupType = type;
        this.filtering = isFiltering;
        this.showBalance = isShowBalance;
        this.listener = listener;
        return resetAndCount();
    }

    @Override
    protected boolean onBindItem(RecyclerView.ViewHolder viewHolder, int position) {
        return bindViewHolder((ItemViewHolder) viewHolder, position);
    }

    @SuppressWarnings("all")
    protected boolean bindViewHolder(ItemViewHolder holder, int position) {
        View view = holder.itemView;
        switch(getItemViewType(position)) {
            case 1: {
                AccountHeaderView headerView = (AccountHeaderView) view;
                AccountHeaderView.AccountListType accountListType = (AccountHeaderView.AccountListType) getItemData(position);
                Account.AccountType accountType = accountListType.toAccountType();
                Amount amount = null;

                // Headers whose list type maps to no account type show no total. In the debts
                // section the total is a debt total, split by whether this header is the
                // ACCOUNTS_DEBT_CREDIT group; elsewhere it is the total for the account type.
                if (accountType != null) {
                    // Get account type total
                    amount = (groupType == AccountManager.AccountSection.DEBTS) ?
                            AccountManager.calculateDebtTotal(accountListType == AccountHeaderView.AccountListType.ACCOUNTS_DEBT_CREDIT, true) :
                            AccountManager.calculateTotal(accountType, true);
                }

                // Only the archive header gets an arrow. It receives the current expansion state
                // while other headers get null, and only it is clickable and toggles the archive
                // on click.
                boolean showArrow = accountListType == AccountHeaderView.AccountListType.ACCOUNTS_ARCHIVE;
                headerView.bind(accountListType, amount, showBalance, showArrow ? AccountManager.isArchiveExpanded() : null);

                headerView.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        if (showArrow) AccountManager.setArchiveExpanded(!AccountManager.isArchiveExpanded(), true);
                    }
                });
                headerView.setClickable(showArrow);
                break;
            }

            case 2: {
                AccountItemView2 itemView = (AccountItemView2) view;
                Account account = (Account) getItemData(position);
                Account.AccountType type = account.getType();
                boolean showIcon = true;
                // The locked state comes from the USE_ACCOUNT premium gate for this account; the
                // listener is null-checked on click.
                boolean isLocked = PremiumGate.isFeatureBlocked(PremiumGate.Feature.USE_ACCOUNT, account);
                itemView.bind(account, type, showIcon, isLocked, showBalance);
                itemView.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        if (listener != null) listener.onItemClick(account);
                    }
                });
                // Long presses are consumed for every account type except ALL.
                itemView.setOnLongClickListener(v -> type != Account.AccountType.ALL);
                break;
            }

            case 3: {
                AccountItemView2 itemView = (AccountItemView2) view;
                // The add row's data is the account type to create, and the row is bound with no
                // account; locking uses the CREATE_ACCOUNT gate.
                Account.AccountType type = (Account.AccountType) getItemData(position);
                boolean showIcon = true;
                boolean isLocked = PremiumGate.isFeatureBlocked(PremiumGate.Feature.CREATE_ACCOUNT, null);
                itemView.bind(null, type, showIcon, isLocked, showBalance);
                itemView.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        if (listener != null) listener.onAddClick(type);
                    }
                });
                break;
            }
        }
        return true;
    }

    @Override
    public void onMoveItem(int fromPos, int toPos) {
        // A move onto its own position changes nothing.
        if (fromPos == toPos) return;

        Account item = (Account) getItemList().getItem(fromPos).getData();
        // The neighbour is read before moveItem shifts positions. When moving up it is the entry
        // at toPos; when moving down it is the entry at the position nextPosition gives after
        // toPos. It reaches moveAccount only when its getPosition is 2; otherwise null is passed.
        // Example: dragging from 5 to 2 reads the entry at 2.
        ItemList.Entry prev = getItemList().getItem((fromPos > toPos) ? toPos : getItemList().nextPosition(toPos));
        Account prevItem = (prev != null && prev.getPosition() == 2) ? (Account) prev.getData() : null;

        // The local list is moved first, then AccountManager's order, then the RecyclerView is
        // notified, so the animated move matches the data.
        getItemList().moveItem(fromPos, toPos);
        AccountManager.moveAccount(item, prevItem);
        notifyItemMoved(fromPos, toPos);
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public boolean onCheckCanDrop(int fromPos, int toPos) {
        // Any drop is accepted, because onGetItemDraggableRange already keeps the target inside
        // the dragged row's group.
        return true;
    }

    @Override
    protected int computeTargetPosition(ItemList itemList) {
        // Rebuilds the entries. Each visible account is preceded by a header when its type differs
        // from the type of the last header added.
        items.clear();
        AccountManager.fillSection(groupType, items);
        Account.AccountType headerType = null;
        Account.AccountType lastType = null;
        Account lastItem = null;
        Boolean lastItemBalancePositive = null;
        for (Account2 item : items) {
            if (listener.isVisible(item)) {
                Account accountItem = (Account) item;

                if (groupType == AccountManager.AccountSection.DEBTS) {
                    Amount balance = accountItem.getBalance();
                    // In the debts section, a change of balance sign between consecutive visible
                    // accounts clears lastType, which forces a new header even for the same type.
                    // Zero counts as null here. Example: a DEBT account at +100 followed by one at
                    // -50 gives the second account its own header. The first account never resets,
                    // because lastItem is still null.
                    Boolean curItemBalancePositive = CommonUtils.isZero(balance) ? null : CommonUtils.isPositive(balance);
                    boolean isLastTypeChanged = lastItem != null && !CommonUtils.equalsBoolean(curItemBalancePositive, lastItemBalancePositive);
                    if (isLastTypeChanged) lastType = null;
                    lastItemBalancePositive = curItemBalancePositive;
                }

                boolean needAddHeader = accountItem.getType() != lastType;
                // The archive tab gets only one header
                if (needAddHeader && (lastType == null || groupType != AccountManager.AccountSection.ARCHIVE)) {
                    lastType = accountItem.getType();
                    // The header's list type is derived from the section and the account that
                    // opens the group.
                    itemList.addItemEntry(new ItemList.Entry(1, AccountHeaderView.AccountListType.fromAccount(groupType, accountItem)));
                }
                itemList.addItemEntry(new ItemList.Entry(2, accountItem));
                lastItem = accountItem;
            }
        }

        // 'Add' button
        if (listener.isVisible(null)) {
            // headerType is never reassigned in this method, so outside the debts section the add
            // row carries null as its type.
            itemList.addItemEntry(new ItemList.Entry(3, groupType == AccountManager.AccountSection.DEBTS ? Account.AccountType.DEBT : headerType));
        }

        // Archived accounts.
        // Do not show the archive container if there are no archived items or we are at another tab
        if (groupType == AccountManager.AccountSection.REGULAR) {
            AccountManager.fillArchived(items);
            if (!items.isEmpty()) {
                itemList.addItemEntry(new ItemList.Entry(1, AccountHeaderView.AccountListType.ACCOUNTS_ARCHIVE));
                // Archived accounts are listed only while the archive is expanded, and each must
                // still pass isVisible; the header stays, so the archive can be expanded again.
                if (AccountManager.isArchiveExpanded())
                    for (Account2 item : items) {
                        if (listener.isVisible(item)) {
                            itemList.addItemEntry(new ItemList.Entry(2, item));
                        }
                    }
            }
        }
        return -1;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder viewHolder, int pos) {
        return findRowRange((ItemViewHolder) viewHolder, pos);
    }

    @Override
    public boolean onCheckCanStartDrag(RecyclerView.ViewHolder viewHolder, int pos, int x, int y) {
        return isSwipeable((ItemViewHolder) viewHolder, pos, x, y);
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        // Runs whether or not the drop succeeded: AccountManager refreshes its views and then
        // every row is rebound.
        AccountManager.refreshViews();
        notifyDataSetChanged();
    }

}
