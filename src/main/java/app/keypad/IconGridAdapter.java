/*
 * Feeds one or two IconGridView rows into a RecyclerView through AnimatedAdapter's item list.
 * updateItems stores a tri-state checked flag and an ItemSource, then calls resetAndCount so that
 * computeTargetPosition rebuilds the rows. Each row carries a Boolean as its data, and that
 * Boolean is handed to the grid as its expense flag. The adapter is also the grid's listener: it
 * forwards selectability checks and clicks to the ItemSource, so updateItems has to run before any
 * row is bound or clicked.
 */
package app.keypad;

import app.account.Account2;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.AnimatedAdapter;

public class IconGridAdapter extends AnimatedAdapter implements IconGridView.IconGridListener {
    public interface ItemSource {
        Account2 getItem();
        boolean isSelected(Account2 item);
        void setSelected(Account2 item, boolean selected);
    }
    private Boolean checked;
    private ItemSource source;

    @Override
    protected boolean onBindItem(RecyclerView.ViewHolder holder, int position) {
        return bindItem((ItemViewHolder)holder, position);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // computeTargetPosition only adds items of type 1, so this is the only branch that builds
        // a view.
        View view = null;
        switch (viewType) {
            case 1:
                view = new IconGridView(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            default:
                break;
        }
        return new ItemViewHolder(view);
    }

    public int updateItems(Boolean checked, IconGridAdapter.ItemSource source) {
        this.checked = checked;
        this.source = source;
        return resetAndCount();
    }

    protected boolean bindItem(ItemViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 1: {
                ((IconGridView) holder.itemView).populate(
                        (Boolean) getItemData(position),
                        source.getItem(), this);
                break;
            }
        }
        return true;
    }

    @Override
    protected int computeTargetPosition(ItemList items) {
        // Trace: null gives a row with false, then a row with true; TRUE gives one row with true;
        // FALSE gives one row with false.
        boolean checked = this.checked != null && this.checked;
        items.addItemWithData(1, checked);
        if (this.checked == null) {
            items.addItemWithData(1, !checked);
        }

        return -1;
    }

    @Override
    public boolean isSelectable(Account2 node) {
        return source.isSelected(node);
    }

    @Override
    public void onItemClick(IconGridView view, Account2 node, boolean expense) {
        // The expense flag of the clicked row is passed to setSelected as its selected value.
        source.setSelected(node, expense);
    }
}
