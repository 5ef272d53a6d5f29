/*
 * Lays out destination cells, either categories or accounts, in a grid of equal-width columns, for
 * one summary type and one alternate page; the column count comes from IconGridView. setData
 * stores the listener, the column count, the type and the page id, then rebuilds the child cells.
 * onMeasure and onLayout place the cells row by row and mirror the columns in right-to-left
 * layouts. While the listener reports the type as closed, the grid is cut to one row whose last
 * cell sums the remaining entries. Tapping or long-pressing that cell toggles the type through the
 * listener and rebuilds; other cells pass their destination to the listener.
 */
package app.ui.transaction;

import static app.account.CommonUtils.ZERO;
import static app.account.CommonUtils.isZero;
import static app.ui.LayoutHelper.dpToPx;
import static app.ui.LayoutHelper.layoutView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.account.AccountFilter;
import app.account.CategoryRegistry;
import app.account.Currency2;
import app.account.CurrencyUtils;
import app.account.Ledger;
import app.account.PremiumGate;
import app.account.BudgetCore;
import app.account.Account2;
import app.keypad.IconGridView;
import app.ui.AppUtils;
import app.ui.ScreenUtils;
import app.ui.transaction.RowView.RowType;

import app.account.Amount;

import java.util.ArrayList;
import java.util.Collections;

public class DestinationGrid extends ViewGroup implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Index into dpToPx; cells are two units smaller on screens that are not tall.
     */
    private static final int iconSize = CategoryRowView.ICON_SIZE - (ScreenUtils.isTallScreen() ? 0 : 2);

    public interface Listener {
        void onAccountClick(Account2 n);
        void onDestinationLongClick(Account2 n);
        void toggleCategory(BudgetCore.SummaryType type);
        boolean isCategoryOpen(BudgetCore.SummaryType type);
    }

    private Listener listener;

    /**
     * Must be set by setData before measuring or layout, because both divide by it.
     */
    private int columns;

    private int categoryId;
    private BudgetCore.SummaryType selectedType;

    public DestinationGrid(Context c) {
        super(c);
        final int p = dpToPx[8];
        setPadding(0, p, 0, p);
    }

    /**
     * Each new cell sends its clicks and long clicks to the grid, which reads the destination back
     * from the cell.
     */
    private static RowView addDestinationView(DestinationGrid group) {
        RowView v = new RowView(group.getContext(), dpToPx[iconSize]);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        v.setOnClickListener(group);
        v.setOnLongClickListener(group);
        final int p = dpToPx[4];
        v.setPadding(0, p, 0, p);
        group.addView(v);
        return v;
    }

    // Entries with a non-zero total come first.
    private static int compareDestinations(Ledger alternatePage, AccountFilter filter, Account2 left, Account2 right) {
        // Ties return 0, and Collections.sort is stable, so each group keeps the order returned by
        // getItemsByType. Totals are recomputed on every comparison.
        Amount leftTotal = alternatePage.getTotalWithTags(filter, left, true);
        Amount rightTotal = alternatePage.getTotalWithTags(filter, right, true);
        boolean leftHasValue = !isZero(leftTotal);
        boolean rightHasValue = !isZero(rightTotal);
        if (leftHasValue && !rightHasValue) {
            return -1;
        }
        if (!leftHasValue && rightHasValue) {
            return 1;
        }
        return 0;
    }

    private void rebuild() {
        // Read before the children are cleared; the listener owns the open or closed state.
        final boolean expanded = listener.isCategoryOpen(selectedType);
        removeAllViews();
        AccountFilter filter = BudgetCore.getAccountFilter();
        Ledger alternatePage = BudgetCore.getAlternatePage(categoryId);
        Currency2 resultCurrency = CurrencyUtils.getSelectedCurrency();
        Amount remainingTotal = ZERO;
        Account2 moreNode = null;
        int visibleCount = 0;
        ArrayList<Account2> items = BudgetCore.getItemsByType(selectedType, true, true, alternatePage, filter);
        Collections.sort(items, (left, right) -> compareDestinations(alternatePage, filter, left, right));
        for (Account2 n : items) {
            Currency2 nodeCurrency = n.getCurrency();
            Amount nodeValue = alternatePage.getTotalWithTags(filter, n, true);
            Amount converted = BudgetCore.getAmount(categoryId, n, nodeCurrency, true);
            // Only items whose converted amount is zero get a cell or join the summed total, and
            // only those items count toward visibleCount.
            if (isZero(converted)) {
                visibleCount++;
                // While collapsed, everything from the last cell on is summed into one trailing cell.
                if (!expanded && visibleCount >= columns) {
                    remainingTotal = remainingTotal.add(nodeValue);
                    moreNode = n;
                } else {
                    addDestinationView(this).bind(true, false, CategoryRegistry.isCategory(n) ? RowType.CATEGORY : RowType.ACCOUNT, n, nodeValue, null, ZERO, null, nodeCurrency, PremiumGate.isFeatureBlocked(PremiumGate.Feature.USE_DESTINATION, n), false);
                }
            }
        }
        // Example with 4 columns, collapsed, and 6 qualifying items: items 1 to 3 get cells and
        // items 4 to 6 are summed. Since 6 > 4, the trailing cell has no destination and uses the
        // selected currency. With exactly 4 items only item 4 is summed, so the trailing cell
        // keeps item 4 and its currency and works like a normal cell.
        if (!expanded && visibleCount >= columns) {
            // With columns at least 1, reaching this point means the summing branch ran at least
            // once, so moreNode is set.
            Currency2 moreCurrency = moreNode.getCurrency();
            if (visibleCount > columns) {
                moreNode = null;
            } else {
                resultCurrency = moreCurrency;
            }
            addDestinationView(this).bind(true, false, moreNode == null || CategoryRegistry.isCategory(moreNode) ? RowType.CATEGORY : RowType.ACCOUNT, moreNode, remainingTotal, null, ZERO, null, resultCurrency, moreNode != null && PremiumGate.isFeatureBlocked(PremiumGate.Feature.USE_DESTINATION, moreNode), false);
        }
    }

    public void setData(Listener l, int alternatePageId, BudgetCore.SummaryType type) {
        listener = l;
        // The column count is fixed here, before rebuild, which compares against it.
        columns = IconGridView.getIconsCountInRow();
        selectedType = type;
        categoryId = alternatePageId;
        rebuild();
    }

    @Override
    public void onClick(View v) {
        Account2 node = ((RowView) v).getDestination();
        // A null destination marks the trailing summary cell.
        if (node == null) {
            listener.toggleCategory(selectedType);
            rebuild();
        } else {
            listener.onAccountClick(node);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int top = getPaddingTop();
        int numberRows = 0;
        int count = getChildCount();
        boolean isRtl = AppUtils.isRtl();
        for (int i = 0; i < count; i++) {
            // col is i modulo columns, and at each new row top moves down by the tallest cell of
            // the previous row. With 90px cells in a grid 360px wide, child 5 sits in column 1:
            // left is 90, or 360 − 180 = 180 in right-to-left layouts.
            int col = i - (i / columns) * columns;
            if (col == 0) {
                top += numberRows;
                numberRows = 0;
            }
            View v = getChildAt(i);
            int left = isRtl ? width - (col + 1) * v.getMeasuredWidth() : col * v.getMeasuredWidth();
            layoutView(v, left, top, 3);
            numberRows = Math.max(numberRows, v.getMeasuredHeight());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        Account2 node = ((RowView) v).getDestination();
        if (node == null) {
            listener.toggleCategory(selectedType);
            rebuild();
        } else {
            listener.onDestinationLongClick(node);
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is the padding plus the tallest cell of each row; an empty grid measures 0
        // high, with no padding. Each cell is forced to exactly w / columns wide, for example 360
        // / 4 = 90.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = 0;
        int numberRows = 0;
        int count = getChildCount();
        if (count > 0) {
            h = getPaddingTop() + getPaddingBottom() + h;
            measureChild(getChildAt(0), widthMeasureSpec, heightMeasureSpec);
            int sw = w / columns;
            count = getChildCount();
            for (int i = 0; i < count; i++) {
                if (i % columns == 0) {
                    h += numberRows;
                    numberRows = 0;
                }
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(sw, MeasureSpec.EXACTLY), getChildAt(i).getMeasuredHeight());
                numberRows = Math.max(numberRows, getChildAt(i).getMeasuredHeight());
            }
            h += numberRows;
        }
        setMeasuredDimension(w, h);
    }
}
