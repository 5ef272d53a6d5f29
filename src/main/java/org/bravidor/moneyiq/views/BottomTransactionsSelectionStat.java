/*
 * Shows a bottom summary of the current transaction selection: one row with the combined income
 * and expense balance and its count, and a second row with the transfer balance and its count,
 * each row hidden when its count is zero. Callers invoke refreshSummary to read counts and
 * balances from SelectionState and to set texts, visibility and background colors. onMeasure then
 * sizes only the visible rows and stores contentHeight, which onLayout reads to center the rows
 * below the shadow, so a measure pass must precede layout. Tapping the view derives a new filter
 * from the app filter and stores it only if a selection call returns true.
 */
package org.bravidor.moneyiq.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import bc.AppState;
import bc.Assistant;
import bc.Currencies;
import bc.CurrencyUtils;
import bc.SelectionState;
import bc.Theme;
import bc.Transaction;
import bc.TransactionFilter;

import cb.Balance;

import fc.ColorSet;
import fc.DimenHelper;
import fc.Drawing;
import fc.IconUtils;
import fc.Strings;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.widgets.MoneyView;

public class BottomTransactionsSelectionStat extends ViewGroup implements View.OnClickListener {
    private TextView titleText;
    private TextView countText;
    private MoneyView balanceView;
    private View backgroundView;
    private ImageView shadowView;
    private TextView transferTitleText;
    private MoneyView transferBalanceView;
    private TextView transferCountText;
    /**
     * Stacked height of the visible rows plus a dp[8] margin above and below, excluding the
     * shadow; written by onMeasure and read by onLayout.
     */
    private int contentHeight;

    public BottomTransactionsSelectionStat(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Children are added in drawing order, so the background view is drawn before, and therefore
     * beneath, the texts and amounts added after it.
     */
    public BottomTransactionsSelectionStat(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        shadowView = new ImageView(context);
        shadowView.setScaleType(ImageView.ScaleType.FIT_XY);
        shadowView.setImageDrawable(IconUtils.getDrawable(R.drawable.list_header_shadow_bottom));
        addView(shadowView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        backgroundView = new View(context);
        addView(backgroundView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        titleText = new AppCompatTextView(context);
        DimenHelper.setupText(titleText, 51, Theme.ThemeTextStyle.LIST_VALUE, Theme.getColors().listValue);
        addView(titleText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        countText = new AppCompatTextView(context);
        DimenHelper.setupText(countText, 51, Theme.ThemeTextStyle.LIST_COMMENT, Theme.getColors().listComment);
        addView(countText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        balanceView = new MoneyView(context, Theme.ThemeTextStyle.LIST_BALANCE, Theme.ThemeTextStyle.LIST_BALANCE_CURRENCY);
        addView(balanceView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        transferTitleText = new AppCompatTextView(context);
        DimenHelper.setupText(transferTitleText, 51, Theme.ThemeTextStyle.LIST_VALUE, Theme.getColors().listValue);
        addView(transferTitleText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        transferBalanceView = new MoneyView(context, Theme.ThemeTextStyle.LIST_BALANCE, Theme.ThemeTextStyle.LIST_BALANCE_CURRENCY);
        addView(transferBalanceView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        transferCountText = new AppCompatTextView(context);
        DimenHelper.setupText(transferCountText, 51, Theme.ThemeTextStyle.LIST_COMMENT, Theme.getColors().listComment);
        addView(transferCountText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The view is its own click listener, so a tap anywhere on it runs onClick.
        this.setOnClickListener(this);
    }

    /**
     * Transfers are counted and shown apart from operations; the operations row uses only the
     * income and expense counts.
     */
    public void refreshSummary() {
        Assistant assistant = Currencies.getAssistant();
        Balance b1 = SelectionState.getBalance(false);
        Balance bt = SelectionState.getTransferBalance(false);
        int cntTransfer = SelectionState.getCount(Transaction.TransactionType.TRANSFER);
        int cntIncome = SelectionState.getCount(Transaction.TransactionType.INCOME);
        int cntExpense = SelectionState.getCount(Transaction.TransactionType.EXPENSE);
        int cntOperations = cntIncome + cntExpense;
        // With no income and no expense selected, the whole operations row is set GONE, so
        // onMeasure and onLayout skip it.
        if (cntOperations != 0) {
            balanceView.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            // With no incomes the title is the expenses label, with no expenses it is the incomes
            // label, otherwise both joined by an en dash; for example 0 incomes and 3 expenses
            // give the expenses label and a count of "(3)".
            String title = cntIncome == 0 ?
                    Strings.get(R.string.toolbar_expenses) : cntExpense == 0 ?
                    Strings.get(R.string.toolbar_incomes) :
                    (Strings.get(R.string.toolbar_incomes) + " \u2013 " + Strings.get(R.string.toolbar_expenses));
            titleText.setText(title);
            countText.setVisibility(View.VISIBLE);
            countText.setText(String.format("(%d)", cntOperations));
            // The amount is always shown without its sign, so the sign is carried only by color:
            // expense color when negative, income color when positive, zero color otherwise.
            balanceView.setText(IconUtils.getColor(CurrencyUtils.isNegative(b1) ? R.color.transaction_expense : CurrencyUtils.isPositive(b1) ? R.color.transaction_income : R.color.transaction_zero), Currencies.formatAbsolute(assistant, b1, false), assistant.getCurrency());
        } else {
            balanceView.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
            countText.setVisibility(View.GONE);
        }
        if (cntTransfer != 0) {
            transferBalanceView.setVisibility(View.VISIBLE);
            transferTitleText.setVisibility(View.VISIBLE);
            transferTitleText.setText(Strings.get(R.string.toolbar_transactions_transfer));
            // Transfers always use the transfer color; a negative transfer balance is shown as its
            // absolute value, others through formatValue.
            transferBalanceView.setText(IconUtils.getColor(R.color.transaction_transfer), CurrencyUtils.isNegative(bt) ? Currencies.formatAbsolute(assistant, bt, false) : Currencies.formatValue(assistant, bt, false), assistant.getCurrency());
            transferCountText.setVisibility(View.VISIBLE);
            transferCountText.setText(String.format("(%d)", cntTransfer));
        } else {
            transferBalanceView.setVisibility(View.GONE);
            transferTitleText.setVisibility(View.GONE);
            transferCountText.setVisibility(View.GONE);
        }
        // The background tint is rebuilt from the theme colors on every refresh.
        int color1 = ColorSet.withAlpha(IconUtils.getColor(R.color.list_item_normal), 240);
        int color2 = ColorSet.withAlpha(IconUtils.getColor(R.color.toolbar_content), 32);
        Drawing.setBackgroundColors(backgroundView, color1, Drawing.blendColors(color1, color2), color1, color2);
    }

    @Override
    public void onClick(final View v) {
        // A new filter is built from the current one; it reaches AppState only when one of the
        // select calls below returns true.
        TransactionFilter filter = new TransactionFilter(AppState.getTransactionFilter());
        // both updates must run, hence the non-short-circuit or
        if (filter.selectAccounts() | filter.selectCategories()) {
            AppState.setTransactionFilter(filter, true);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        int width = r - l;

        // The shadow sits at the very top at its measured height; the background fills everything
        // below it.
        DimenHelper.layoutChild(shadowView, 0, 0, 0);
        int yPos = shadowView.getMeasuredHeight();

        DimenHelper.layoutChildSized(backgroundView, 0, yPos, 0, b - t - yPos, 0);

        // Centers the content block in the area below the shadow, then adds dp[8] to skip the top
        // margin included in contentHeight; for example a height of 200 with a 10 px shadow,
        // contentHeight 80 and dp[8] of 8 gives 10 + 95 - 40 + 8 = 73 for the first row.
        yPos += (b - t - yPos) / 2 - contentHeight / 2 + DimenHelper.dp[8];
        // Right-to-left mirrors the rows: amounts start at the left inset and titles at the right
        // inset.
        if (Strings.isRtl()) {
            int leftPos = DimenHelper.dp[16];
            int rightPos = width - DimenHelper.dp[16];
            if (balanceView.getVisibility() == View.VISIBLE) {
                DimenHelper.layoutChild(balanceView, leftPos, yPos, 0);
                // The title is placed at the vertical midpoint of its amount, so it lines up with
                // the amount even when their heights differ.
                DimenHelper.layoutChild(titleText, rightPos, (balanceView.getTop() + balanceView.getBottom()) / 2, 9);
                // Top is chosen so that the count's baseline matches the title's baseline, with a
                // dp[8] gap beside the title.
                DimenHelper.layoutChild(countText, titleText.getLeft() - DimenHelper.dp[8],
                        titleText.getTop() + titleText.getBaseline() - countText.getBaseline(),
                        1);
                // Advancing yPos stacks the transfer row below; when the operations row is hidden,
                // the transfer row takes the first slot.
                yPos += balanceView.getMeasuredHeight();
            }
            if (transferBalanceView.getVisibility() == View.VISIBLE) {
                DimenHelper.layoutChild(transferBalanceView, leftPos, yPos, 0);
                DimenHelper.layoutChild(transferTitleText, rightPos, (transferBalanceView.getTop() + transferBalanceView.getBottom()) / 2, 9);
                DimenHelper.layoutChild(transferCountText, transferTitleText.getLeft() - DimenHelper.dp[8],
                        transferTitleText.getTop() + transferTitleText.getBaseline() - transferCountText.getBaseline(),
                        1);
                yPos += transferBalanceView.getMeasuredHeight();
            }
        } else {
            int leftPos = DimenHelper.dp[16];
            int rightPos = width - DimenHelper.dp[16];
            if (balanceView.getVisibility() == View.VISIBLE) {
                DimenHelper.layoutChild(balanceView, rightPos, yPos, 1);
                DimenHelper.layoutChild(titleText, leftPos, (balanceView.getTop() + balanceView.getBottom()) / 2, 8);
                DimenHelper.layoutChild(countText, titleText.getRight() + DimenHelper.dp[8],
                        titleText.getTop() + titleText.getBaseline() - countText.getBaseline(),
                        0);
                yPos += balanceView.getMeasuredHeight();
            }
            if (transferBalanceView.getVisibility() == View.VISIBLE) {
                DimenHelper.layoutChild(transferBalanceView, rightPos, yPos, 1);
                DimenHelper.layoutChild(transferTitleText, leftPos, (transferBalanceView.getTop() + transferBalanceView.getBottom()) / 2, 8);
                DimenHelper.layoutChild(transferCountText, transferTitleText.getRight() + DimenHelper.dp[8],
                        transferTitleText.getTop() + transferTitleText.getBaseline() - transferCountText.getBaseline(),
                        0);
                yPos += transferBalanceView.getMeasuredHeight();
            }
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int leftPos = DimenHelper.dp[16];
        final int rightPos = width - DimenHelper.dp[16];

        // Starts with the top and bottom dp[8] margins; each visible row adds its amount height.
        contentHeight = DimenHelper.dp[8] * 2;

        // Background and shadow are measured with the parent's specs regardless of which rows are
        // visible.
        measureChild(backgroundView, widthMeasureSpec, heightMeasureSpec);
        measureChild(shadowView, widthMeasureSpec, heightMeasureSpec);

        if (balanceView.getVisibility() == View.VISIBLE) {
            measureChild(countText, widthMeasureSpec, heightMeasureSpec);
            // The amount is measured first because its width limits the title; the count is
            // measured against the full width.
            measureChild(balanceView, MeasureSpec.makeMeasureSpec(rightPos - leftPos,
                    MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
            // The title gets what is left of the inset width after the amount, count and dp[8]
            // gap, clamped at zero; for example 360 wide with dp[16] of 16 leaves 328, and an
            // amount of 120 plus a count of 30 and a gap of 8 caps the title at 170.
            measureChild(titleText, MeasureSpec.makeMeasureSpec(Math.max(0,
                    rightPos - leftPos - balanceView.getMeasuredWidth() - countText.getMeasuredWidth() - DimenHelper.dp[8]),
                    MeasureSpec.AT_MOST), heightMeasureSpec);
            contentHeight += balanceView.getMeasuredHeight();
        }

        if (transferBalanceView.getVisibility() == View.VISIBLE) {
            measureChild(transferCountText, widthMeasureSpec, heightMeasureSpec);
            measureChild(transferBalanceView, MeasureSpec.makeMeasureSpec(rightPos - leftPos,
                    MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
            measureChild(transferTitleText, MeasureSpec.makeMeasureSpec(Math.max(0,
                    rightPos - leftPos - transferBalanceView.getMeasuredWidth() - transferCountText.getMeasuredWidth() - DimenHelper.dp[8]),
                    MeasureSpec.AT_MOST), heightMeasureSpec);
            contentHeight += transferBalanceView.getMeasuredHeight();
        }

        // Height is the shadow plus at least dp[48], so an empty selection with both rows hidden
        // keeps a minimum height.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), shadowView.getMeasuredHeight() + Math.max(contentHeight, DimenHelper.dp[48]));
    }
}
