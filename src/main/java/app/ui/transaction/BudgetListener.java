package app.ui.transaction;

/**
 * Each change callback passes the affected RowView alongside its positions.
 */
public interface BudgetListener
{
    void onRefresh();

    void onClear();

    void onItemMoved(int fromPosition, int toPosition, RowView view);

    void onItemAdded(RowView view);

    void onItemChanged(int position, int previousPosition, RowView view);

    void onRangeRemoved(int start, int itemCount);
}
