/*
 * RecyclerView adapter, built on AnimatedAdapter, that creates header, summary and pie-chart rows
 * by view type (1, 2, 3) and binds each row from the data object stored with its item.
 * computeTargetPosition fills the item list with a STATISTIC header followed by a summary covering
 * all account types.
 */
package accounts.ui;

import app.account.Account;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.AnimatedAdapter;

public class AccountListAdapter extends AnimatedAdapter {
	@Override
	protected boolean onBindItem(RecyclerView.ViewHolder holder, int position) {
		// Each holder is created here as an ItemViewHolder, so the cast holds.
		return bindHolder((ItemViewHolder) holder, position);
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		View v = null;
		switch(type){
			// header
			case 1:{
				AccountHeaderView av = new AccountHeaderView(parent.getContext());
				RecyclerView.LayoutParams ll = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				av.setLayoutParams(ll);
				v = av;
			}
			break;

			// summary
			case 2: {
				AccountsSummaryView sv = new AccountsSummaryView(parent.getContext());
				RecyclerView.LayoutParams ll = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				sv.setLayoutParams(ll);
				v = sv;
			}
			break;

			// pie chart
			case 3: {
				AccountsPieView pie = new AccountsPieView(parent.getContext());
				RecyclerView.LayoutParams ll = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				pie.setLayoutParams(ll);
				v = pie;
			}
			break;

		}
		return new ItemViewHolder(v);
	}

	/**
	 * The item data is cast to what each view expects: an AccountType for summaries and an
	 * AccountListType for headers. Headers are bound with no amount, not archived, and with no
	 * arrow, so they show only the title. Returns true for every type.
	 */
	protected boolean bindHolder(ItemViewHolder holder, int position) {
		switch (getItemViewType(position)) {
			case 2: {
				((AccountsSummaryView)holder.itemView).set((Account.AccountType) getItemData(position));
			}
			break;

			case 1: {
				((AccountHeaderView)holder.itemView).bind((AccountHeaderView.AccountListType) getItemData(position), null, false, null);
			}
			break;

			case 3: {
				((AccountsPieView)holder.itemView).set(false);
			}
			break;
		}
		return true;
	}

	@Override
	protected int computeTargetPosition(ItemList data) {
		// The entry type numbers must match the view types in onCreateViewHolder and bindHolder.
		data.addItemEntry(new ItemList.Entry(1, AccountHeaderView.AccountListType.STATISTIC));
		data.addItemEntry(new ItemList.Entry(2, Account.AccountType.ALL));
		return -1;
	}

}
