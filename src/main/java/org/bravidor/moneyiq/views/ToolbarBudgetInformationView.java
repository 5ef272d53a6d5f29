/*
 * Shows a fixed-height toolbar strip for the current month: either the available amount, taken as
 * income plus expenses plus savings, or a hint to enter income, over a background tinted by the
 * sign of that amount. bindBudget reads the three month balances from AppState and fills the
 * strip, returning false without touching any child or the background when the strip has nothing
 * to show. onLayout centers the amount and the hint at the same spot, and bindBudget keeps exactly
 * one of them visible.
 */
package org.bravidor.moneyiq.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import bc.AppState;
import bc.Assistant;
import bc.Currencies;
import bc.CurrencyUtils;
import bc.Theme;

import cb.Balance;

import fc.ColorSet;
import fc.DimenHelper;
import fc.Drawing;
import fc.IconUtils;
import fc.Strings;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.widgets.MoneyView;

public class ToolbarBudgetInformationView extends ViewGroup {
    private MoneyView amountView;
    private AppCompatTextView tipText;
    private ImageView separatorView;

    public ToolbarBudgetInformationView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToolbarBudgetInformationView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        amountView = new MoneyView(context, Theme.ThemeTextStyle.LIST_BALANCE, Theme.ThemeTextStyle.LIST_BALANCE_CURRENCY, Theme.ThemeTextStyle.LIST_VALUE);
        addView(amountView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        tipText = new AppCompatTextView(context);
        DimenHelper.setupText(tipText, 17, Theme.ThemeTextStyle.LIST_VALUE, IconUtils.getColor(R.color.toolbar_content));
        tipText.setSingleLine(true);
        tipText.setEllipsize(TextUtils.TruncateAt.END);
        addView(tipText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        separatorView = new ImageView(context);
        separatorView.setScaleType(ImageView.ScaleType.FIT_XY);
        separatorView.setImageDrawable(IconUtils.getDrawable(R.drawable.list_separator));
        addView(separatorView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Get the income of the given month.
     *
     * @return month income
     */
    public static Balance getMonthIncome(int month) {
        return AppState.getIncomeValue(month, AppState.ReportType.INCOME);
    }

    /**
     * Returns true after filling the strip; false when income is zero but some outgoing value is
     * not, or when the available amount's magnitude is below 1.0.
     */
    public boolean bindBudget() {
        Assistant assistant = Currencies.getAssistant();
        int month = AppState.getCurrentMonth();
        int cTextId = IconUtils.getColor(R.color.toolbar_content);

        final Balance monthIncome = getMonthIncome(month);
        final Balance monthExpenses = AppState.getOutgoingValue(month, AppState.ReportType.EXPENSES);
        final Balance monthSavings = AppState.getOutgoingValue(month, AppState.ReportType.SAVINGS);

        // Available is the plain sum of the three balances, and its sign selects the tint in both
        // branches.
        final Balance monthAvailable = monthIncome.plus(monthExpenses).plus(monthSavings);

        int cShadowId;

        // With no income, the hint is shown only when expenses and savings are zero as well;
        // otherwise nothing is bound.
        if (CurrencyUtils.isZero(monthIncome)) {
            if (!CurrencyUtils.isZero(monthExpenses) || !CurrencyUtils.isZero(monthSavings))
                return false;
            // INVISIBLE rather than GONE keeps the hidden child measured and laid out, so swapping
            // between amount and hint does not change the layout.
            amountView.setVisibility(View.INVISIBLE);
            tipText.setVisibility(View.VISIBLE);
            tipText.setText(Strings.get(R.string.budget_tip_budget_income));
            cShadowId = CurrencyUtils.isZero(monthAvailable) ? R.color.list_item_content3 : CurrencyUtils.isNegative(monthAvailable) ? R.color.transaction_expense : R.color.transaction_income;
        } else {
            // Near-zero results such as 0.40 or -0.99 make the method return false, so no amount
            // under one unit is displayed.
            if (Math.abs(monthAvailable.getValue()) < 1.0)
                return false;

            amountView.setVisibility(View.VISIBLE);
            tipText.setVisibility(View.INVISIBLE);
            amountView.setFormat(Strings.get(R.string.budget_available));
            amountView.setText(cTextId, Currencies.formatBalance(assistant, monthAvailable, false), assistant.getCurrency());
            cShadowId = CurrencyUtils.isZero(monthAvailable) ? R.color.list_item_content3 : CurrencyUtils.isNegative(monthAvailable) ? R.color.transaction_expense : R.color.transaction_income;
        }
        // The tint uses the chosen sign color and the toolbar content color, recomputed on each
        // bind.
        int color1 = ColorSet.withAlpha(IconUtils.getColor(cShadowId), 236);
        int color2 = ColorSet.withAlpha(cTextId, 32);
        Drawing.setBackgroundColors(this, color1, Drawing.blendColors(color1, color2), color1, color2);
        return true;
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        DimenHelper.layoutChild(separatorView, 0, 0, 0);
        // The amount is centered horizontally and placed dp[1] above the vertical center, while
        // the hint sits exactly at the center.
        DimenHelper.layoutChild(amountView, (r - l) / 2, (b - t) / 2 - DimenHelper.dp[1], 12);
        DimenHelper.layoutChild(tipText, (r - l) / 2, (b - t) / 2, 12);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int leftPos = DimenHelper.dp[8];
        final int rightPos = width - DimenHelper.dp[8];

        // Amount and hint are limited to the width minus a dp[8] inset on each side.
        measureChild(amountView, MeasureSpec.makeMeasureSpec(rightPos - leftPos, MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
        measureChild(tipText, MeasureSpec.makeMeasureSpec(rightPos - leftPos, MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
        measureChild(separatorView, widthMeasureSpec, heightMeasureSpec);
        // Height is always dp[32], whatever the children measure.
        setMeasuredDimension(width, DimenHelper.dp[32]);
    }
}
