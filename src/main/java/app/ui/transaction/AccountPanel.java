/*
 * Edits one value of the account currently open in AccountManager: its balance, its credit limit
 * or its savings goal. The panel stacks a header row, an optional sign toggle and an account
 * keypad. set stores the calculator mode in AccountManager, and refresh then reads that mode, the
 * edited account and the shared calculator to choose the header label, the accent colour and the
 * toggle labels. Tapping either half of the toggle flips the calculator's sign, and the keypad's
 * apply action is passed on through Callback.onChanged. The value being typed lives in
 * AccountManager's calculator, not in this view.
 */
package app.ui.transaction;

import static app.ui.ResourceCache.getString2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.account.Account;
import app.account.AccountManager;
import app.account.AppSettings;
import app.account.CalcEntry;
import app.account.CommonUtils;
import app.account.RegularAccount;
import app.account.BudgetCore.SummaryType;
import app.account.Transaction.TransactionType;
import app.keypad.KeypadView;
import app.keypad.KeypadView.KeypadListener;
import app.keypad.KeypadView.KeypadMode;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.MaterialShapeDrawable;

import org.bravidor.moneyiq.R;

import app.account.Amount;

public class AccountPanel extends LinearLayout implements KeypadListener {

    /**
     * Reports which half of a ToggleRow was tapped; true means the first (start) half.
     */
    private interface ToggleListener {
        void onSelected(boolean firstOption);
    }

    /**
     * One rounded half of the sign toggle: a transparent fill with a 1dp primaryFaint outline, and
     * an accent view filling the frame behind a centred single-line label.
     */
    private static class ToggleButton extends FrameLayout {
        private final TextView labelView;
        private final View accentView;

        public ToggleButton(Context context) {
            super(context);

            final int buttonRadius = LayoutHelper.dpToPx[12];
            final ShapeAppearanceModel shape = new ShapeAppearanceModel().toBuilder()
                    .setTopLeftCorner(0, buttonRadius)
                    .setTopRightCorner(0, buttonRadius)
                    .setBottomRightCorner(0, buttonRadius)
                    .setBottomLeftCorner(0, buttonRadius)
                    .build();

            // Clipping to a rounded outline with the same 12dp radius keeps the accent view's fill
            // and ripple inside the rounded border drawn by the shape background.
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), buttonRadius);
                }
            });
            setClipToOutline(true);

            final MaterialShapeDrawable background = new MaterialShapeDrawable(shape);
            background.setFillColor(ColorStateList.valueOf(Color.TRANSPARENT));
            background.setStroke(LayoutHelper.dpToPx[1], AppSettings.Palette.primaryFaint);
            setBackground(background);

            // Added before the label, so it draws underneath it; FrameLayout's default layout
            // params make it fill the button.
            accentView = new View(context);
            addView(accentView);

            labelView = new TextView(context);
            LayoutHelper.applyTextAppearance(labelView, Gravity.CENTER, AppSettings.TextStyle.TOOLBAR_TABS);
            final int p = LayoutHelper.dpToPx[8];
            labelView.setPadding(p, p, p, p);
            labelView.setSingleLine();
            labelView.setAllCaps(true);
            labelView.setEllipsize(TextUtils.TruncateAt.END);
            addView(labelView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }

        /**
         * A selected button takes the accent as its fill and uses colorNone for its text; an
         * unselected one stays transparent with headerTone text. The pressed colour is derived
         * from the text colour.
         */
        public void setLabel(String label, int accentColor, boolean selected) {
            final int textColor = selected ? AppSettings.Palette.colorNone : AppSettings.Palette.headerTone;
            final int selectedColor = selected ? accentColor : Color.TRANSPARENT;
            labelView.setText(label);
            labelView.setTextColor(textColor);
            accentView.setBackground(ViewStyles.createRippleDrawable(selectedColor, selectedColor, 0, AppSettings.Palette.getPressedColor(textColor), 0));
        }
    }

    /**
     * Two equal-weight buttons, 52dp tall, side by side with a 6dp gap after the first; each
     * forwards its tap to the listener, true for the first and false for the second.
     */
    private static class ToggleRow extends LinearLayout {
        private final ToggleButton positiveButton;
        private final ToggleButton negativeButton;

        public ToggleRow(Context context, ToggleListener listener) {
            super(context);
            setOrientation(HORIZONTAL);

            positiveButton = new ToggleButton(context);
            final LayoutParams lp = new LayoutParams(0, LayoutHelper.dpToPx[52], 0.5f);
            lp.setMarginEnd(LayoutHelper.dpToPx[6]);
            addView(positiveButton, lp);

            negativeButton = new ToggleButton(context);
            addView(negativeButton, new LayoutParams(0, LayoutHelper.dpToPx[52], 0.5f));

            positiveButton.setOnClickListener(v -> listener.onSelected(true));
            negativeButton.setOnClickListener(v -> listener.onSelected(false));
        }

        /**
         * The first button is selected when positive is true, and the second otherwise. Debt
         * accounts get the two credit strings, other accounts the balance strings. The first
         * button is always coloured as an expense and the second as income.
         */
        void updateLabels(boolean debtAccount, boolean positive) {
            positiveButton.setLabel(getString2(debtAccount ? R.string.account_prefs_item_credit_my : R.string.account_balance_credit), AppSettings.Palette.getTransactionColor(TransactionType.EXPENSE, true), positive);
            negativeButton.setLabel(getString2(debtAccount ? R.string.account_prefs_item_credit_to_me : R.string.account_balance), AppSettings.Palette.getTransactionColor(TransactionType.INCOME, true), !positive);
        }
    }

    public interface Callback {
        void onChanged();
    }

    private final Callback listener;
    private final ExpressionRowView headerView;
    private final ToggleRow balanceToggle;
    private final KeypadView listView;

    public AccountPanel(Context context, Callback callback) {
        super(context);
        listener = callback;

        setOrientation(VERTICAL);
        final int top = LayoutHelper.dpToPx[8];
        final int side = LayoutHelper.dpToPx[12];
        setPadding(side, top, side, side);

        headerView = new ExpressionRowView(context);
        final LayoutParams hlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        hlp.bottomMargin = LayoutHelper.dpToPx[8];
        addView(headerView, hlp);

        // The toggle talks only to the static calculator, so it keeps no reference to this panel.
        balanceToggle = new ToggleRow(context, AccountPanel::setBalanceMode);
        final LayoutParams tlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tlp.bottomMargin = LayoutHelper.dpToPx[8];
        addView(balanceToggle, tlp);

        listView = new KeypadView(context, KeypadMode.ACCOUNT, this);
        addView(listView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    // Flips the calculator's sign when it differs from the chosen option.
    private static void setBalanceMode(boolean positive) {
        // The sign key toggles, so it is pressed only when the current sign disagrees with the
        // choice. The first option stands for a negative value: choosing it while the value is
        // non-negative gives true != false, and the sign flips. Nothing here redraws the toggle
        // labels; they follow the sign on the next refresh.
        if (AccountManager.getCalculator().isNegative() != positive) {
            AccountManager.getCalculator().onKey(CalcEntry.Key.MATH_SIGN);
        }
    }

    @Override
    public void onMagic() {
    }

    @Override
    public void onApply() {
        // The keypad's apply action is the only path here that tells the owner about a change.
        listener.onChanged();
    }

    /**
     * The mode has to be stored before refresh runs, because refresh reads it back from
     * AccountManager.
     */
    public void set(AccountManager.CalculatorMode mode) {
        AccountManager.setCalculatorMode(mode);
        refresh();
    }

    public void refresh() {
        final RegularAccount account = AccountManager.getEditedAccount();
        final AccountManager.CalculatorMode mode = AccountManager.getCalculatorMode();
        // Without an edited account or a mode, nothing is rebound and the views keep their
        // previous content.
        if ((account == null) || (mode == null)) {
            return;
        }

        // These defaults stay in place when a mode matches none of the cases below: an empty label
        // and colour 0.
        String label = "";
        int accentColor = 0;
        Amount displayValue;
        switch (mode) {
            case BALANCE:
                balanceToggle.setVisibility(VISIBLE);
                // For debt accounts the label follows the sign of the stored account balance, not
                // the calculator value. A negative balance picks the credit-my string, and any
                // other balance picks the credit-to-me string.
                label = getString2(account.getType() == Account.AccountType.DEBT ? (CommonUtils.isNegative(account.getBalance()) ? R.string.account_prefs_item_credit_my : R.string.account_prefs_item_credit_to_me) : R.string.account_prefs_item_regular_balance);
                displayValue = AccountManager.getCalculator().getValue();
                // In balance mode the accent tracks the value being typed, so it can change when
                // the sign flips.
                accentColor = AppSettings.Palette.getAccountColor(displayValue, true);
                break;
            case CREDIT_LIMIT:
                balanceToggle.setVisibility(GONE);
                if (account.getType() == Account.AccountType.DEBT) {
                    label = getString2(R.string.account_prefs_item_credit_summary);
                    displayValue = account.getBalance();
                    accentColor = AppSettings.Palette.getAccountColor(displayValue, true);
                } else {
                    label = getString2(R.string.account_prefs_item_regular_limit);
                    // A non-debt limit is coloured as an expense only when both the balance and
                    // the limit are non-zero; otherwise a null transaction type is passed.
                    accentColor = AppSettings.Palette.getTransactionColor(!CommonUtils.isZero(account.getBalance()) && !CommonUtils.isZero(account.getLimit()) ? TransactionType.EXPENSE : null, true);
                }
                break;
            case GOAL:
                balanceToggle.setVisibility(GONE);
                label = getString2(R.string.account_prefs_item_savings_summary);
                accentColor = AppSettings.Palette.getBudgetColor(SummaryType.SAVINGS, true);
                break;
        }

        // In every mode the header shows the calculator's text and the account's currency symbol.
        headerView.bind(label, AccountManager.getCalculator().getDisplayText(), account.getCurrency().getSymbol(), accentColor);
        // The switch has just set the visibility, so the toggle labels are updated only in balance
        // mode. The first option is selected when the calculator value is negative.
        if (balanceToggle.getVisibility() == VISIBLE) {
            balanceToggle.updateLabels(account.getType() == Account.AccountType.DEBT, AccountManager.getCalculator().isNegative());
        }
        listView.refresh();
    }
}
