/*
 * A colored toolbar strip showing how much of the report month's budgeted income is left after
 * projected expenses and savings. The constructor stacks a money view and a tip text, both
 * centered, in a frame. updateInfo shows one of them, or neither, and returns whether the strip
 * has something to show.
 */
package org.bravidor.moneyiq.views.toolbar;

import app.account.AppSettings;
import app.account.BudgetCore;
import app.account.CommonUtils;
import app.account.Currency2;
import app.account.CurrencyUtils;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.ui.AppUtils;
import app.ui.LayoutHelper;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.MoneyView;

import app.account.Amount;

public class ToolbarBudgetInformationView extends FrameLayout {

    private final MoneyView amountView;
    private final TextView tipView;

    /**
     * Income uses the budget total, while expenses and savings below use projected totals.
     */
    public static Amount getIncomeForMonth(int month) {
        return BudgetCore.computeBudgetTotal(month, BudgetCore.SummaryType.INCOME);
    }

    public boolean updateInfo() {
        Currency2 cCurrency = CurrencyUtils.getSelectedCurrency();
        int numReportMonth = BudgetCore.getReportPage();
        Amount aBudgetIncome = getIncomeForMonth(numReportMonth);
        Amount aBudgetExpenses = BudgetCore.computeProjectedTotal(numReportMonth, BudgetCore.SummaryType.EXPENSES);
        Amount aBudgetSavings = BudgetCore.computeProjectedTotal(numReportMonth, BudgetCore.SummaryType.SAVINGS);
        // For example, income 1000, expenses 600 and savings 250 leave 150.
        Amount aBudgetRemaining = aBudgetIncome.subtract(aBudgetExpenses).subtract(aBudgetSavings);

        // If amount below zero then highlight area with red background
        boolean bBelowZero = CommonUtils.isNegative(aBudgetRemaining);
        // A negative remainder picks the income palette colors for the warning; otherwise the
        // balance colors are used.
        int colorBackground = bBelowZero ? AppSettings.Palette.incomeColorDim : AppSettings.Palette.balanceColorDim;
        int colorText = bBelowZero ? AppSettings.Palette.incomeColor : AppSettings.Palette.balanceColorMute;

        // With zero income, any expense or savings returns false without touching visibility or
        // the background. When all three are zero, the tip prompting for income is shown instead.
        if (CommonUtils.isZero(aBudgetIncome)) {
            if (!CommonUtils.isZero(aBudgetExpenses) || !CommonUtils.isZero(aBudgetSavings)) {
                return false;
            }
            amountView.setVisibility(GONE);
            tipView.setVisibility(VISIBLE);
            tipView.setTextColor(colorText);
        } else {
            // only the difference greater than one unit makes sense
            if (Math.abs(aBudgetRemaining.doubleValue()) < 1.0) {
                return false;
            }
            amountView.setVisibility(VISIBLE);
            tipView.setVisibility(GONE);
            amountView.set(AppUtils.getStringOrNull(bBelowZero ? R.string.transaction_overrun : R.string.budget_available));
            amountView.setText(colorText, CurrencyUtils.formatSymbolAmount(cCurrency, aBudgetRemaining, false), cCurrency.getSymbol());
        }

        // The background is only set on paths that return true, so a false result leaves the
        // earlier color in place.
        setBackgroundColor(colorBackground);
        return true;
    }

    public ToolbarBudgetInformationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToolbarBudgetInformationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setPadding(LayoutHelper.dpToPx[16], LayoutHelper.dpToPx[6], LayoutHelper.dpToPx[16], LayoutHelper.dpToPx[6]);

        amountView = new MoneyView(context, AppSettings.TextStyle.LIST_BALANCE1, AppSettings.TextStyle.LIST_BALANCE1_CURRENCY, AppSettings.TextStyle.LIST_BALANCE1_CURRENCY);
        addView(amountView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        tipView = new TextView(context);
        tipView.setText(AppUtils.getStringOrNull(R.string.budget_tip_budget_income));
        LayoutHelper.applyTextAppearanceSingleLine(tipView, Gravity.CENTER, AppSettings.TextStyle.LIST_COMMENT0, 1, TextUtils.TruncateAt.END);
        addView(tipView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        setMinimumHeight(LayoutHelper.dpToPx[36]);
    }

}
