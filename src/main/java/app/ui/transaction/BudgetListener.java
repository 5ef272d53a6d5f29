package app.ui.transaction;

/**
 * Each change callback passes the affected PieSliceView alongside its positions.
 */
public interface BudgetListener
{
    void onRefresh();

    void onClear();

    void onItemMoved(int fromPosition, int toPosition, PieSliceView view);

    void onItemAdded(PieSliceView view);

    void onItemChanged(int position, int previousPosition, PieSliceView view);

    void onRangeRemoved(int start, int itemCount);
}
