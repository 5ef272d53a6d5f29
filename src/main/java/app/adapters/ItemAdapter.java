/*
 * Supplies the RecyclerView rows of one page: computeTargetPosition always lists the balance row
 * (type 0) and adds the budget row (type 1) only when AppSettings reports the budget as enabled.
 * onCreateViewHolder builds the matching view, and onBindItem hands it pageIndex. Balance rows
 * also get this adapter as their callback, so the expenses choice and the visible row count live
 * here and last across rebinds. setPageIndex and notifyDataChanged rebuild the list, and bind
 * updates it in place.
 */
package app.adapters;

import app.account.AppSettings;
import app.ui.AnimatedAdapter;
import app.ui.transaction.BalanceRowsLayout;
import app.ui.transaction.BalanceView;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Rows of one Overview page: the balance report (type 0, BalanceView with its CategoryRowView2
 * category rows) and, while the budget is shown, the budget summary rows (type 1,
 * BalanceRowsLayout). It also keeps the page's report choices for BalanceView.
 */
public class ItemAdapter extends AnimatedAdapter implements BalanceView.Callback {

	/**
	 * Page whose data every bound row shows; setPageIndex rebuilds the list so existing rows pick
	 * up the new value.
	 */
	private int pageIndex;
	/**
	 * The report starts on expenses and keeps whichever side the balance row last chose through
	 * setExpenses.
	 */
	private boolean expenses = true;
	/**
	 * Five category rows until setVisibleCount changes it; the count is kept for the whole
	 * adapter, not per row.
	 */
	private int visibleCount = 5;

	public void setPageIndex(int index) {
		pageIndex = index;
		resetAndCount();
	}

	// Sets the adapter on the list again, so every row is rebuilt in the current palette.
	public void attach(RecyclerView recyclerView) {
		refreshWithoutAnimation(recyclerView);
	}

	// Rebuilds the row list from scratch.
	public void notifyDataChanged() {
		resetAndCount();
	}

	// Updates the rows in place.
	public void bind(RecyclerView recyclerView) {
		dispatchDiff(recyclerView);
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Type 1 gets the budget layout; every other type, including 0, gets a BalanceView. Both
		// span the list's width and wrap their height.
		View view = viewType == 1 ? new BalanceRowsLayout(parent.getContext()) : new BalanceView(parent.getContext());
		view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
		return new ItemViewHolder(view);
	}

	@Override
	protected boolean onBindItem(RecyclerView.ViewHolder holder, int position) {
		if (getItemViewType(position) == 1) {
			((BalanceRowsLayout) holder.itemView).set(pageIndex);
		} else {
			((BalanceView) holder.itemView).setData(pageIndex, this);
		}
		return true;
	}

	@Override
	protected int computeTargetPosition(ItemList items) {
		items.addItem(0);
		// With the budget off the list holds one row, the balance report at position 0; with it on
		// the budget row follows at position 1.
		if (AppSettings.isBudgetEnabled()) {
			items.addItem(1);
		}
		return -1;
	}

	// BalanceView.Callback implementation
	@Override
	public int getVisibleCount() {
		return visibleCount;
	}

	@Override
	public boolean setExpenses(boolean expenses) {
		// Returns true only on a real change, so a caller can tell whether anything changed: with
		// expenses already true, setExpenses(true) returns false and stores nothing.
		if (this.expenses == expenses) {
			return false;
		}
		this.expenses = expenses;
		return true;
	}

	@Override
	public boolean isExpenses() {
		return expenses;
	}

	// "More" shows every category row of the page from then on.
	@Override
	public void setVisibleCount(int count) {
		visibleCount = count;
	}
}
