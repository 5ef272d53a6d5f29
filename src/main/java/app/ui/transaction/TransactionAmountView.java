/*
 * Shows the amount of the transaction selected in TransactionEditor. When both sides share a
 * currency it uses one expression row; when they differ it uses two side-by-side rows, one per
 * currency. refreshAmounts reads the editor state, picks labels, colours and texts, chooses which
 * layout is visible, and ends with refreshActivation. refreshActivation highlights the row of the
 * focused account, and only in edit mode. setEditMode stores the mode and reruns refreshAmounts.
 * Clicks tell the listener whether the category (source) side was tapped.
 */
package app.ui.transaction;

import static app.account.CommonUtils.equalsCurrency;
import static app.account.CommonUtils.equalsItem;
import static app.account.CommonUtils.isNegative;
import static app.account.CurrencyUtils.formatPlain;
import static app.ui.AppUtils.getStringOrNull;
import static app.ui.AppUtils.hideKeyboard;
import static app.ui.LayoutHelper.dpToPx;
import static app.ui.ViewStyles.createRippleDrawable;
import static app.ui.ViewStyles.unwrapFragmentActivity;

import app.account.AppSettings;
import app.account.AppSettings.Palette;
import app.account.Currency2;
import app.account.Transaction;
import app.account.TransactionEditor;
import app.account.Account2;
import app.ui.ColorScheme;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.bravidor.moneyiq.R;

public class TransactionAmountView extends FrameLayout implements View.OnClickListener {

    /**
     * leftSide is true when the tapped row stands for the transaction's category side, after
     * undoing the income swap of the two rows.
     */
    public interface AmountClickListener {
        void onAmountSelected(final TransactionAmountView view, boolean leftSide);
    }

    private final AmountClickListener listener;
    private final LinearLayout amountRow;
    private final ExpressionRowView expressionView;
    private final ExpressionRowView balanceView;
    private final ExpressionRowView balanceView2;

    private boolean editMode;

    public TransactionAmountView(Context context, AmountClickListener listener) {
        super(context);
        this.listener = listener;

        expressionView = new ExpressionRowView(context, AppSettings.TextStyle.TRANSACTION_EXPRESSION, AppSettings.TextStyle.TRANSACTION_EXPRESSION_CURRENCY);
        expressionView.setOnClickListener(this);
        addView(expressionView);

        amountRow = new LinearLayout(context);
        amountRow.setOrientation(LinearLayout.HORIZONTAL);

        balanceView = new ExpressionRowView(context, AppSettings.TextStyle.TOOLBAR_BALANCE0, AppSettings.TextStyle.TOOLBAR_BALANCE0_CURRENCY);
        balanceView.setOnClickListener(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
        amountRow.addView(balanceView, lp);

        balanceView2 = new ExpressionRowView(context, AppSettings.TextStyle.TOOLBAR_BALANCE0, AppSettings.TextStyle.TOOLBAR_BALANCE0_CURRENCY);
        balanceView2.setOnClickListener(this);
        lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
        lp.setMarginStart(dpToPx[6]);
        amountRow.addView(balanceView2, lp);

        addView(amountRow);
    }

    public void refreshActivation() {
        Transaction t = TransactionEditor.getSelected();
        if (t == null || !editMode) {
            expressionView.setActivated(false);
            balanceView.setActivated(false);
            balanceView2.setActivated(false);
        } else {
            final Account2 focused = TransactionEditor.getFocus();
            if (expressionView.getVisibility() == View.VISIBLE) {
                // In the single-row layout, the row is highlighted only for a linked transaction
                // whose category is the focused account.
                expressionView.setActivated(t.isLinked() && equalsItem(t.getCategory(), focused));
            } else {
                boolean active = equalsItem(t.getCategory(), focused);
                // Income places the category side in balanceView2, so the flag is flipped to keep
                // the highlight on the focused account's row.
                if (t.getType() == Transaction.TransactionType.INCOME) active = !active;
                balanceView.setActivated(active);
                balanceView2.setActivated(!active);
            }
        }
    }

    public void refreshAmounts() {
        final String expr;

        Transaction t = TransactionEditor.getSelected();
        if (t == null) return;

        Account2 category = t.getCategory();
        Account2 category2 = t.getDestCategory();
        final Account2 focused = TransactionEditor.getFocus();
        final boolean fromSameAccount = equalsItem(category, focused);
        // The focused account decides which side shows the live expression. fromSameAccount means
        // it is the category; toSameAccount means it is the destination of an unlinked transaction
        // and not the category.
        final boolean toSameAccount = !fromSameAccount && !t.isLinked() && equalsItem(focused, t.getDestCategory());

        Currency2 currA = TransactionEditor.getCurrencyForCurrent();
        Currency2 currB = TransactionEditor.getCurrency();

        int colorA = Palette.headerTintDim;
        int colorB = Palette.headerTintDim;

        if (category != null) colorA = Palette.adjustTone(category.getIconColor(), false);
        if (category2 != null) colorB = Palette.adjustTone(category2.getIconColor(), false);

        // Set string ids and colors for account expressions.
        int nameA;
        int nameB = R.string.transaction_expression_to_account;

        // For income, the source reads to-account and the destination reads income. Otherwise the
        // source reads from-account, and an expense destination reads expense, or transfer when
        // the currencies match and it is unarchived. With neither an income nor an expense
        // category and matching currencies, both read transfer. The source takes the destination
        // colour in the income and expense-transfer cases.
        if (t.hasIncomeCategory()) {
            nameA = R.string.transaction_expression_to_account;
            nameB = R.string.transaction_income;
            if (equalsCurrency(currA, currB)) {
                colorA = colorB;
            }
        } else {
            nameA = R.string.transaction_expression_from_account;
            if (t.hasExpenseCategory()) {
                if (t.hasExpenseCategory()) {
                    nameB = R.string.transaction_expense;
                }
                if (equalsCurrency(currA, currB) && (category2 == null || !category2.isArchived())) {
                    colorA = colorB;
                    nameB = R.string.transaction_transfer;
                }
            } else if (equalsCurrency(currA, currB)) {
                nameA = R.string.transaction_transfer;
                nameB = R.string.transaction_transfer;
            }
        }
        // A negative default amount overrides the destination label with refund, whatever was
        // chosen above.
        if (isNegative(TransactionEditor.getAmountDefault(t))) {
            nameB = R.string.transaction_refund;
        }

        expr = TransactionEditor.getStateUpdater().getDisplayText();

        // A missing currency on either side leads to the single-row layout. If currB is the
        // missing one, nothing is bound and the visibilities from the previous call stay.
        if (currA == null || currB == null || equalsCurrency(currA, currB)) {
            if (currB != null) {
                String symbolB = currB.getSymbol();
                String amountB;

                // When the focused account is on neither side of a linked transaction, the
                // converted amount, formatted in currA, replaces the live expression.
                if (!fromSameAccount && !toSameAccount && t.isLinked()) {
                    amountB = formatPlain(currA, TransactionEditor.getAmountConverted(t, true));
                } else {
                    amountB = expr;
                }
                // For a linked transaction, an amount text X is shown as "= X".
                if (t.isLinked()) amountB = "= " + amountB;

                amountRow.setVisibility(View.INVISIBLE);
                expressionView.setVisibility(View.VISIBLE);

                amountRow.setEnabled(false);
                expressionView.setEnabled(true);

                expressionView.bind(getStringOrNull(nameB), amountB, symbolB, colorB);
            }
        } else {
            // A side shows the live expression only when it is the focused account; otherwise it
            // shows its stored amount in its own currency.
            String amountA = fromSameAccount ? expr : formatPlain(currA, TransactionEditor.getAmount(t));
            String amountB = toSameAccount ? expr : formatPlain(currB, TransactionEditor.getAmountDefault(t));
            if (t.isLinked()) amountB = "= " + amountB;

            amountRow.setVisibility(View.VISIBLE);
            expressionView.setVisibility(View.INVISIBLE);

            amountRow.setEnabled(true);
            expressionView.setEnabled(false);

            // Income moves the category side (A) into the second row, and onClick and
            // refreshActivation undo that same swap.
            boolean reverseOrder = t.getType() == Transaction.TransactionType.INCOME;

            ExpressionRowView viewA = reverseOrder ? balanceView2 : balanceView;
            ExpressionRowView viewB = reverseOrder ? balanceView : balanceView2;

            viewA.bind(getStringOrNull(nameA), amountA, currA.getSymbol(), colorA);
            viewB.bind(getStringOrNull(nameB), amountB, currB.getSymbol(), colorB);

            // Backgrounds are rebuilt on every call. The activated state uses the side's colour at
            // alpha 48 with the alternate divider; the plain state uses colour 0 with the normal
            // divider. Both have a 12dp radius.
            int alphaBgA = ColorScheme.setAlpha(colorA, 48);
            int alphaBgB = ColorScheme.setAlpha(colorB, 48);
            int radius = dpToPx[12];
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_activated}, createRippleDrawable(0, 0, alphaBgA, Palette.listDividerAlt, radius));
            drawable.addState(new int[]{}, createRippleDrawable(0, 0, 0, Palette.listDivider, radius));
            viewA.setBackground(drawable);

            drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_activated}, createRippleDrawable(0, 0, alphaBgB, Palette.listDividerAlt, radius));
            drawable.addState(new int[]{}, createRippleDrawable(0, 0, 0, Palette.listDivider, radius));
            viewB.setBackground(drawable);
        }
        // Runs last so that the highlight follows the layout just chosen.
        refreshActivation();
    }

    @Override
    public void onClick(View view) {
        hideKeyboard(unwrapFragmentActivity(view.getContext()), null);
        Transaction t = TransactionEditor.getSelected();
        if (view == expressionView) {
            listener.onAmountSelected(this, true);
        } else if (view == balanceView) {
            listener.onAmountSelected(this, t.getType() != Transaction.TransactionType.INCOME);
        } else if (view == balanceView2) {
            listener.onAmountSelected(this, t.getType() == Transaction.TransactionType.INCOME);
        }
    }

    /**
     * Because refreshAmounts ends in refreshActivation, highlights appear or clear as soon as the
     * mode changes.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        refreshAmounts();
    }
}
