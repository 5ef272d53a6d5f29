/*
 * Stacks three full-width summary rows vertically (expenses, then savings, then income) and binds
 * all of them to one category at a time.
 */
package app.ui.transaction;

import app.account.BudgetCore;

import android.content.Context;
import android.widget.LinearLayout;

public class BalanceRowsLayout extends LinearLayout {
    private final BalanceSummaryView expensesRow;
    private final BalanceSummaryView savingsRow;
    private final BalanceSummaryView incomeRow;

    public BalanceRowsLayout(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        expensesRow = new BalanceSummaryView(context);
        addView(expensesRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        savingsRow = new BalanceSummaryView(context);
        addView(savingsRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        incomeRow = new BalanceSummaryView(context);
        addView(incomeRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Every row receives the same category id, its own summary type and the same true flag.
     * Nothing is cached, so calling this again simply rebinds all three rows.
     */
    public void set(int categoryId) {
        expensesRow.bindCategory(categoryId, BudgetCore.SummaryType.EXPENSES, true);
        savingsRow.bindCategory(categoryId, BudgetCore.SummaryType.SAVINGS, true);
        incomeRow.bindCategory(categoryId, BudgetCore.SummaryType.INCOME, true);
    }
}
