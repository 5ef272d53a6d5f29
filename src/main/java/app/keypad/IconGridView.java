/*
 * Rebuilds a wrapping flex grid of RowView tiles for one parent account, on each populate call.
 * Source nodes come from TransactionEditor for the expense or income side, and each category is
 * followed directly by its children. Only nodes that the listener accepts get a tile, and each
 * tile shows the node's category total from the current budget page's ledger. A trailing "new
 * category" tile is added when the listener accepts null. Every tile's click goes back through
 * IconGridListener.onItemClick with its node (null for the new tile) and the expense flag.
 */
package app.keypad;

import app.account.AppSettings;
import app.account.BudgetCore;
import app.account.CategoryRegistry;
import app.account.Ledger;
import app.account.PassCodeLock;
import app.account.PremiumGate;
import app.account.TransactionEditor;
import app.account.Account2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.ui.ScreenUtils;
import app.ui.LayoutHelper;

import app.ui.transaction.PieChartLayout;
import app.ui.transaction.RowView;

import java.util.ArrayList;

import app.account.Amount;

import com.google.android.flexbox.AlignContent;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;

public class IconGridView extends FlexboxLayout {
    public IconGridView(Context context) {
        super(context);
        // Turning off clip-to-padding lets tiles draw into the 8 dp padding.
        setClipToPadding(false);
        setPadding(LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[8]);
        setFlexDirection(FlexDirection.ROW);
        setFlexWrap(FlexWrap.WRAP);
        setJustifyContent(JustifyContent.CENTER);
        setAlignItems(AlignItems.STRETCH);
        setAlignContent(AlignContent.FLEX_START);
    }

    /**
     * The usable screen width is divided by dpToPx[84] and clamped to 4..8 tiles per row; for
     * example, 1000 / 200 = 5, while 600 / 200 = 3 is raised to 4.
     */
    public static int getIconsCountInRow() {
        int w = ScreenUtils.getScreenWidth() - LayoutHelper.dpToPx[8] * 2;
        return Math.max(4, Math.min(8, w / LayoutHelper.dpToPx[84]));
    }
    interface IconGridListener {
        boolean isSelectable(Account2 node);
        void onItemClick(IconGridView view, Account2 node, boolean expense);
    }

    public void populate(final boolean expense, Account2 parent, final IconGridListener listener) {
        // populate clears all existing children first, so repeated calls replace the tiles instead
        // of adding to them.
        removeAllViews();
        final int count = getIconsCountInRow();
        // The ledger comes from the budget page that is currently selected, and every tile's
        // balance is read from it.
        Ledger ledger = BudgetCore.getBudgetPage(BudgetCore.getBudgetPageIndex());

        if (BudgetCore.isBudgetDisplayed()) { BudgetCore.refreshPeriod(); }

        // Prepare root nodes
        ArrayList<Account2> available_sources = TransactionEditor.getAvailableSources(
                null, expense, parent);

        // Prepare source list
        ArrayList<Account2> items = new ArrayList<>();
        // A category's children are added right after it, so they tile next to their category in
        // list order.
        for (Account2 item : available_sources) {
            // Add plain item
            items.add(item);

            // Add the category's children as well
            if (CategoryRegistry.isCategory(item)) {
                items.addAll(CategoryRegistry.getChildren(item, false));
            }
        }

        // Only the second element of the pair from computeColumns is used; it is passed to every
        // RowView constructor.
        int list_size = (Integer) PieChartLayout.computeColumns(getContext(), BudgetCore.isBudgetDisplayed()).second;
        for (int i = 0; i < items.size(); ++i) {
            final Account2 node = items.get(i);
            boolean is_category = CategoryRegistry.isCategory(node);
            // Rejected nodes add no child, so they don't count toward the row breaks below.
            if (listener.isSelectable(node)) {
                RowView view = new RowView(getContext(), list_size);
                view.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        listener.onItemClick(IconGridView.this, node, expense);
                    }
                });
                view.setPadding(LayoutHelper.dpToPx[4], LayoutHelper.dpToPx[4], LayoutHelper.dpToPx[4], LayoutHelper.dpToPx[4]);
                // With width 0 and flex grow 1, the tiles in a row split its width evenly, and a
                // short last row stretches to fill.
                FlexboxLayout.LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setFlexGrow(1);
                // A row break is forced when the current child count is a nonzero multiple of
                // count; for example, with count = 4, tiles 5 and 9 start new rows, and the first
                // tile never does.
                boolean flex_wrap = getChildCount() != 0 && Math.floorMod(getChildCount() + 1, count) == 1;
                params.setWrapBefore(flex_wrap);
                addView(view, params);
                Amount balance = ledger.getCategoryTotal(BudgetCore.getAccountFilter(), node, true);
                view.bind(false, false,
                        is_category ? RowView.RowType.CATEGORY : RowView.RowType.ACCOUNT,
                        node,
                        balance,
                        null,
                        null, null,
                        node.getCurrency(),
                        PremiumGate.isFeatureBlocked(is_category ? PremiumGate.Feature.USE_DESTINATION
                                : expense ? PremiumGate.Feature.CREATE_CATEGORY_EXPENSE
                                : PremiumGate.Feature.CREATE_CATEGORY_INCOME, node),
                        PassCodeLock.shouldLock());
            }
        }

        // The new tile uses the same break rule, so it continues the grid after the last node
        // tile.
        if (listener.isSelectable(null)) {
            RowView view = new RowView(getContext(), list_size);
            view.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    listener.onItemClick(IconGridView.this, null, expense);
                }
            });
            view.setPadding(LayoutHelper.dpToPx[4], LayoutHelper.dpToPx[4], LayoutHelper.dpToPx[4], LayoutHelper.dpToPx[4]);
            FlexboxLayout.LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setFlexGrow(1);
            boolean flex_wrap = getChildCount() != 0 && Math.floorMod(getChildCount() + 1, count) == 1;
            params.setWrapBefore(flex_wrap);
            addView(view, params);
            // It has no node, balance or currency, and its premium check depends only on the
            // expense flag.
            view.bind(false, false,
                    RowView.RowType.CATEGORY_NEW,
                    null,
                    null, null,
                    null, null,
                    null,
                    PremiumGate.isFeatureBlocked(expense
                            ? PremiumGate.Feature.CREATE_CATEGORY_EXPENSE
                            : PremiumGate.Feature.CREATE_CATEGORY_INCOME, null),
                    PassCodeLock.shouldLock());
        }
    }
}
