/*
 * Fans out row events to an ordered list of BudgetListener objects. It also asks a pluggable
 * RowProvider for the row at a position and gravity. Every notify method walks the list in
 * insertion order and calls one callback on each listener. selectAt and dispatchAt first fetch the
 * row from the provider, so setRowProvider must be called before either one or the dereference
 * throws.
 */
package app.ui.transaction;

import java.util.ArrayList;
import java.util.List;

public class RowListenerHub {

	/**
	 * Raw list holding BudgetListener entries. Each use casts the element back to BudgetListener.
	 */
	private final List listeners = new ArrayList();

	public interface RowProvider {
		RowView getRowAt(int pos, int gravity);
	}

	private RowProvider rowProvider;

	/** Adds a new listener
	 *
	 * Duplicate listeners are not added twice
	 */
	public void addListener(BudgetListener listener) {
		// Removing before adding keeps each listener at most once, matched by equals. Re-adding an
		// existing listener moves it to the end of the notification order.
		listeners.remove(listener);
		listeners.add(listener);
	}

	/** Removes a listener
	 *
	 */
	public void removeListener(BudgetListener listener) {
		listeners.remove(listener);
	}

	/** Optionally clears all listeners, then reports the removed range to them
	 */
	public void notifyChanged(int start, int count, boolean ignoreShift) {
		// When ignoreShift is set, every listener gets onClear before any listener gets
		// onRangeRemoved.
		if (ignoreShift) {
			for (int i = 0; i < listeners.size(); i++) {
				BudgetListener listener = (BudgetListener) listeners.get(i);
				listener.onClear();
			}
		}
		for (int i = 0; i < listeners.size(); i++) {
			BudgetListener listener = (BudgetListener) listeners.get(i);
			listener.onRangeRemoved(start, count);
		}
	}

	/** Notifies all listeners that a row was bound
	 */
	public void notifyBound(RowView view) {
		for (int i = 0; i < listeners.size(); i++) {
			((BudgetListener) listeners.get(i)).onItemAdded(view);
		}
	}

	public void setRowProvider(RowProvider rowProvider) {
		this.rowProvider = rowProvider;
	}

	public RowView selectAt(int position, int gravity) {
		// This method has no null check. Listeners get onItemMoved with whatever the provider
		// returns, and the same row is returned.
		RowView row = rowProvider.getRowAt(position, gravity);
		for (int i = 0; i < listeners.size(); i++) {
			((BudgetListener) listeners.get(i)).onItemMoved(position, gravity, row);
		}
		return row;
	}

	boolean dispatchAt(int index, int gravity) {
		RowView rowView = rowProvider.getRowAt(index, gravity);
		// When the provider has no row, no listener is called and false is returned.
		if (rowView != null) {
			for (int i = 0; i < listeners.size(); i++) {
				((BudgetListener) listeners.get(i)).onItemChanged(index, gravity, rowView);
			}
			return true;
		}
		return false;
	}

	public void refreshAll() {
		for (int i = 0; i < listeners.size(); i++) {
			((BudgetListener) listeners.get(i)).onRefresh();
		}
	}

}
