/*
 * Shows a budget summary card: a title, a remaining-balance amount that is swapped for a badge
 * once the actual amount passes the budget, a spent line and a budget line, with a translucent
 * progress bar painted behind them. bind fills it for one account node in a given month from that
 * month's ledger page and the node's budget. bindCategory fills it for a whole summary type in the
 * selected currency and also tints the background. Both store the bar color in barPaint and the
 * clamped fill fraction in progress, then call invalidate; onDraw reads only those two fields to
 * paint the bar.
 */
package app.ui.transaction;

import app.account.AppSettings;
import app.account.AccountFilter;
import app.account.BudgetCore;
import app.account.CommonUtils;
import app.account.CurrencyUtils;
import app.account.Currency2;
import app.account.Ledger;
import app.account.Account2;
import app.keypad.BalanceBadgeView;
import app.ui.AppUtils;
import app.ui.ColorScheme;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.MoneyView;

import app.account.Amount;

public class BalanceSummaryView extends FlexboxLayout {
    private final TextView titleView;
    private final MoneyView balanceView;
    private final BalanceBadgeView altBalanceView;
    private final MoneyView spentView;
    private final MoneyView budgetView;
    /**
     * barPaint and progress are written only by bind and bindCategory and read in onDraw. Both
     * binders clamp progress into 0..1, and it stays 0 until the first bind.
     */
    private final Paint barPaint;
    private float progress;

    public BalanceSummaryView(Context context) {
        super(context);
        // The flexbox direction and alignment constants stack the two rows built below.
        // setWillNotDraw(false) is required because a ViewGroup skips onDraw by default, and the
        // progress bar is painted only there.
        setFlexDirection(2);
        setAlignItems(4);
        setWillNotDraw(false);

        setPadding(LayoutHelper.dpToPx[16], LayoutHelper.dpToPx[10], LayoutHelper.dpToPx[16], LayoutHelper.dpToPx[10]);
        // Lets the rows draw into the 16dp/10dp padding; the bar in onDraw ignores padding anyway
        // and spans the full measured size.
        setClipToPadding(false);

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setStyle(Paint.Style.FILL);

        FlexboxLayout topRow = new FlexboxLayout(context);
        topRow.setJustifyContent(3);
        topRow.setAlignItems(3);

        titleView = new TextView(context);
        LayoutHelper.applyTextAppearanceSingleLine(titleView, 0, AppSettings.TextStyle.LIST_TITLE0, 1, TextUtils.TruncateAt.END);
        FlexboxLayout.LayoutParams titleParams = new FlexboxLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.setMarginEnd(LayoutHelper.dpToPx[8]);
        // A shrink factor of 4 against the default of 1 on the balance views makes the title give
        // up width first, so a long title is ellipsized at the end instead of squeezing the
        // amount.
        titleParams.setFlexShrink(4f);
        topRow.addView(titleView, titleParams);

        // Only one of balanceView and altBalanceView is visible after a bind; both binders toggle
        // them as a pair.
        balanceView = new MoneyView(context, AppSettings.TextStyle.LIST_BALANCE0, AppSettings.TextStyle.LIST_BALANCE0_CURRENCY, true);
        topRow.addView(balanceView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        altBalanceView = new BalanceBadgeView(context, AppSettings.TextStyle.LIST_BALANCE1, AppSettings.TextStyle.LIST_BALANCE1_CURRENCY, LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[1]);
        topRow.addView(altBalanceView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(topRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        FlexboxLayout bottomRow = new FlexboxLayout(context);
        bottomRow.setJustifyContent(3);
        bottomRow.setAlignItems(3);

        spentView = new MoneyView(context, AppSettings.TextStyle.LIST_BALANCE3M, AppSettings.TextStyle.LIST_BALANCE3M_CURRENCY, AppSettings.TextStyle.LIST_BALANCE3M_CURRENCY);
        FlexboxLayout.LayoutParams spentParams = new FlexboxLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        spentParams.setMarginEnd(LayoutHelper.dpToPx[8]);
        spentParams.setFlexShrink(4f);
        bottomRow.addView(spentView, spentParams);

        budgetView = new MoneyView(context, AppSettings.TextStyle.LIST_BALANCE3M, AppSettings.TextStyle.LIST_BALANCE3M_CURRENCY, AppSettings.TextStyle.LIST_BALANCE3M_CURRENCY, true);
        // The budget label is fixed here, while spentView's label is replaced on each bind.
        budgetView.set(ResourceCache.getString2(R.string.transaction_budget));
        bottomRow.addView(budgetView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(bottomRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void bind(int month, Account2 node, boolean includeTransfers) {
        // The same month picks both the ledger page and the budget, and the same includeTransfers
        // flag goes to both lookups, so spent and budget cover the same scope.
        Ledger ledger = BudgetCore.getAlternatePage(month);
        AccountFilter filter = BudgetCore.getAccountFilter();
        Currency2 currency = node.getCurrency();
        Amount spent = ledger.getTotalWithTags(filter, node, includeTransfers);
        Amount budget = BudgetCore.getAmount(month, node, currency, includeTransfers);
        boolean negativeSpent = CommonUtils.isNegative(spent);
        // overBudget is really budget minus spent: budget 100 and spent 60 give 40 left, while
        // spent 150 gives -50.
        Amount overBudget = budget.subtract(spent);
        boolean showAlt = budget.compareTo(spent) < 0;
        // When over budget with non-negative spent, altValue is the overshoot as a positive
        // number: budget 100, spent 150 gives overBudget -50 and altValue 50. A negative spent is
        // shown as is.
        Amount altValue = showAlt ? (negativeSpent ? spent : overBudget.negate()) : CommonUtils.ZERO;
        double spentValue = spent.doubleValue();
        double budgetValue = budget.doubleValue();
        // A zero budget yields a zero fill rather than dividing by zero; otherwise spent 150
        // against budget 100 gives 1.5, clamped later.
        float fill = budgetValue == 0f ? 0f : (float) (spentValue / budgetValue);
        titleView.setText(BudgetCore.getPeriodTitle(month, true));
        titleView.setTextColor(AppSettings.Palette.colorNone);
        // The badge replaces the plain balance only when the budget is below spent.
        if (showAlt) {
            balanceView.setVisibility(GONE);
            altBalanceView.setVisibility(VISIBLE);
            // For negative spent the badge shows the signed remainder, otherwise the positive
            // overshoot, tinted with the node's icon color.
            altBalanceView.setValues(negativeSpent ? CurrencyUtils.formatSymbolAmount(currency, overBudget, true) : CurrencyUtils.formatSymbolAmount(currency, altValue, true), currency.getSymbol(), AppSettings.Palette.colorNone, node.getIconColor());
        } else {
            balanceView.setVisibility(VISIBLE);
            altBalanceView.setVisibility(GONE);
            // In the normal case the balance shows what is left of the budget, e.g. 40 for budget
            // 100 and spent 60.
            balanceView.setText(AppSettings.Palette.colorNone, CurrencyUtils.formatSymbolAmount(currency, overBudget, true), currency.getSymbol());
        }
        BudgetCore.SummaryType summaryType;
        // isIncome is checked before isSavings, so it wins if both hold; every other node counts
        // as expenses.
        if (node.isIncome()) {
            summaryType = BudgetCore.SummaryType.INCOME;
        } else if (node.isSavings()) {
            summaryType = BudgetCore.SummaryType.SAVINGS;
        } else {
            summaryType = BudgetCore.SummaryType.EXPENSES;
        }

        String spentTitle;
        switch (summaryType) {
            case INCOME -> spentTitle = ResourceCache.getString2(R.string.transaction_spent_incomes);
            case EXPENSES -> spentTitle = ResourceCache.getString2(R.string.transaction_spent_expenses);
            // A negative savings total switches the label to the withdrawn wording.
            case SAVINGS -> spentTitle = ResourceCache.getString2(CommonUtils.isNegative(spent) ? R.string.transaction_spent_savings_withdrawn : R.string.transaction_spent_savings);
            // Unreachable here, since summaryType is always one of the three constants assigned
            // above.
            default -> throw new IncompatibleClassChangeError();
        }
        spentView.set(spentTitle);
        spentView.setText(AppSettings.Palette.colorNone, CurrencyUtils.formatCodeAmount(currency, spent, true), currency.getSymbol());
        budgetView.setAlpha(CommonUtils.isZero(spent) ? 0.5f : 1.0f);
        budgetView.setText(AppSettings.Palette.colorNone, CurrencyUtils.formatSymbolAmount(currency, budget, true), currency.getSymbol());
        // Budget line drops to half opacity when the budget is zero.
        budgetView.setAlpha(!CommonUtils.isZero(budget) ? 1.0f : 0.5f);
        // The bar uses the neutral color at 20% alpha so text stays readable on top of it.
        barPaint.setColor(ColorScheme.withAlphaFraction(AppSettings.Palette.colorNone, 0.2f));
        // Clamps the fill to 0..1: an overspend of 1.5 draws a full bar, a negative ratio from
        // negative spent draws none.
        progress = Math.max(0f, Math.min(1f, fill));
        // Requests a redraw so onDraw picks up the new progress and paint color.
        invalidate();
    }

    /**
     * Uses the selected currency and summed actual and projected totals for the summary type
     * instead of a single node; useLedger only decides whether the spent label is replaced,
     * otherwise the earlier label stays.
     */
    public void bindCategory(int month, BudgetCore.SummaryType summaryType, boolean useLedger) {
        Currency2 currency = CurrencyUtils.getSelectedCurrency();
        Amount actual = BudgetCore.computeActualTotal(month, summaryType);
        Amount budget = BudgetCore.computeProjectedTotal(month, summaryType);
        String title;
        String spentTitle;
        int accentTone;

        switch (summaryType) {
            case INCOME -> {
                accentTone = AppSettings.Palette.getBudgetColor(BudgetCore.SummaryType.INCOME, true);
                title = AppUtils.getStringOrNull(R.string.toolbar_incomes);
                spentTitle = ResourceCache.getString2(R.string.transaction_spent_incomes);
            }
            case EXPENSES -> {
                accentTone = AppSettings.Palette.getBudgetColor(BudgetCore.SummaryType.EXPENSES, true);
                title = AppUtils.getStringOrNull(R.string.toolbar_expenses);
                spentTitle = ResourceCache.getString2(R.string.transaction_spent_expenses);
            }
            case SAVINGS -> {
                accentTone = AppSettings.Palette.getBudgetColor(BudgetCore.SummaryType.SAVINGS, true);
                title = AppUtils.getStringOrNull(R.string.report_savings);
                spentTitle = ResourceCache.getString2(CommonUtils.isNegative(actual) ? R.string.transaction_spent_savings_withdrawn : R.string.transaction_spent_savings);
            }
            // Any other summary type leaves the title and spent label null and the accent color 0.
            default -> {
                title = null;
                spentTitle = null;
                accentTone = 0;
            }
        }
        // Same over-budget rule as bind: budget 200 and actual 260 give remainder -60, showAlt
        // true and leftover 60.
        boolean leftActual = CommonUtils.isNegative(actual);
        Amount remainder = budget.subtract(actual);
        boolean showAlt = budget.compareTo(actual) < 0;
        Amount leftover = showAlt ? leftActual ? actual : remainder.negate() : CommonUtils.ZERO;
        double actualAmount = actual.doubleValue();
        double budgetAmount = budget.doubleValue();
        // The bar scale is the larger of budget and actual, or for negative actual the span budget
        // minus actual: budget 100, actual -50 gives total 150.
        double total = leftActual ? budgetAmount - actualAmount : Math.max(budgetAmount, actualAmount);
        // Example: budget 200, actual 150 gives total 200, actualPart 0.75 and budgetPart 1.0. A
        // zero total makes both parts 0.
        float actualPart = total == 0f ? 0f : (float) (actualAmount / total);
        float budgetPart = total == 0f ? 0f : (float) (budgetAmount / total);
        titleView.setText(title);
        titleView.setTextColor(AppSettings.Palette.tertiaryDim);

        if (showAlt) {
            balanceView.setVisibility(GONE);
            altBalanceView.setVisibility(VISIBLE);
            altBalanceView.setValues(leftActual ? CurrencyUtils.formatSymbolAmount(currency, remainder, true) : CurrencyUtils.formatSymbolAmount(currency, leftover, true), currency.getSymbol(), accentTone, AppSettings.Palette.colorNone);
        } else {
            balanceView.setVisibility(VISIBLE);
            altBalanceView.setVisibility(GONE);
        }

        // Equal parts, as when actual matches budget or both are zero, paint the balance in the
        // neutral header tint; otherwise in the category accent. The text is set even while the
        // view is hidden.
        balanceView.setText(actualPart == budgetPart ? AppSettings.Palette.headerTint : accentTone, CurrencyUtils.formatSymbolAmount(currency, remainder, true), currency.getSymbol());
        if (useLedger) {
            spentView.set(spentTitle);
        }
        // A zero actual is shown in the neutral tint rather than the accent.
        spentView.setText(CommonUtils.isZero(actual) ? AppSettings.Palette.headerTint : accentTone, CurrencyUtils.formatCodeAmount(currency, actual, true), currency.getSymbol());
        budgetView.setText(AppSettings.Palette.headerTint, CurrencyUtils.formatSymbolAmount(currency, budget, true), currency.getSymbol());
        // The budget line dims only when actual is nonzero and the budget is zero.
        budgetView.setAlpha(CommonUtils.isZero(actual) || !CommonUtils.isZero(budget) ? 1.0f : 0.5f);
        barPaint.setColor(ColorScheme.withAlphaFraction(accentTone, 0.2f));
        progress = Math.max(0f, Math.min(1f, actualPart));
        // Gives the card a faint accent wash, combining the status bar tone with the accent at 5%
        // alpha.
        setBackgroundColor(ColorScheme.withAlpha(AppSettings.Palette.statusBarTone, ColorScheme.withAlphaFraction(accentTone, 0.05f)));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        float radius = LayoutHelper.dpToPx[8];
        // Fill width in pixels: width 300 and progress 0.5 give 150.
        int fillWidth = Math.round(width * progress);
        // save and restore keep the clip from affecting anything drawn later on the same canvas.
        canvas.save();
        canvas.clipRect(0, 0, width, height);

        // Progress bar grows from the start edge; in RTL it is anchored at the right.
        float left;
        float right;
        if (AppUtils.isRtl()) {
            left = width - fillWidth - LayoutHelper.dpToPx[8];
            right = width + LayoutHelper.dpToPx[8];
        } else {
            // The rectangle overshoots the start edge by 8dp, the corner radius, so the clip hides
            // those rounded corners and only the leading end is rounded. At progress 0 an 8dp
            // sliver still shows.
            left = -LayoutHelper.dpToPx[8];
            right = fillWidth + LayoutHelper.dpToPx[8];
        }
        canvas.drawRoundRect(left, 0, right, height, radius, radius, barPaint);
        canvas.restore();
    }
}
