/*
 * Shows one or two balance readouts in a toolbar through two BalanceView children, the second of
 * which starts hidden. setType must run before bindData. setType picks the mode and the text
 * styles, and bindData switches on that mode, so calling it while the mode is still null throws.
 * bindData fills the children from the total account, the selected account, a passed account or
 * the premium quota, and hides the second child when only one value applies. onMeasure splits the
 * width when both children are visible and stores contentHeight, which onLayout then reads to
 * center the content vertically between the paddings.
 */
package org.bravidor.moneyiq.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.ViewGroup;

import bc.Account;
import bc.Assistant;
import bc.AccountRepository;
import bc.AppState;
import bc.Currencies;
import bc.CurrencyUtils;
import bc.ListType;
import bc.Premium;
import bc.Purchases;
import bc.Sharing;

import cb.Amount;

import fc.DimenHelper;
import fc.IconUtils;
import fc.Strings;

import nc.BalanceView;

import org.bravidor.moneyiq.R;

public class ToolBarBalanceView extends ViewGroup {
    /**
     * Selects what bindData shows and which text styles setType applies. HISTORY_SELECTION and
     * ACCOUNT_HISTORY_SELECTION have no case in bindData, so for them bindData only runs the final
     * title-alignment step.
     */
    public enum BalanceMode {
        WIZARD_BALANCE,
        MAIN,
        HISTORY_SELECTION,
        PREMIUM_EXPENSES,
        PREMIUM_INCOMES,
        PREMIUM_ACCOUNTS,
        ACCOUNT,
        ACCOUNT_HISTORY_SELECTION,
    }

    /**
     * Null until the first setType call, and bindData switches on it directly.
     */
    private BalanceMode type;
    /**
     * When true, titles use the theme's title color and amounts use the transaction palette; when
     * false, both use the toolbar palette.
     */
    private boolean colored;
    /**
     * True for every mode except MAIN and ACCOUNT. When set, onMeasure uses a fixed 52dp content
     * height instead of the primary child's measured height.
     */
    private boolean fixedHeight;

    /**
     * Written by onMeasure and read by onLayout for vertical centering, so it holds a usable value
     * only after a measure pass.
     */
    private int contentHeight;

    private BalanceView primaryView;
    private BalanceView secondaryView;

    public ToolBarBalanceView(Context context) {
        super(context);
        init(context);
    }

    public ToolBarBalanceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Chooses a color by the sign of the amount: zero gets the title color (or the toolbar
     * transfer color when not colored), negative gets the expense color and positive gets the
     * income color. Each color comes from the palette picked by colored.
     */
    private int getBalanceColor(Amount balance) {
        if (CurrencyUtils.isZero(balance)) {
            return colored ?
                    ListType.getTheme().titleColor :
                    IconUtils.getColor(R.color.toolbar_transfer);
        }
        if (CurrencyUtils.isNegative(balance)) {
            return IconUtils.getColor(colored ? R.color.transaction_expense : R.color.toolbar_expense);
        } else {
            return IconUtils.getColor(colored ? R.color.transaction_income : R.color.toolbar_income);
        }
    }

    /**
     * Both children use -1 (MATCH_PARENT) for width and -2 (WRAP_CONTENT) for height. The second
     * stays GONE until a mode needs it, so by default measuring and layout handle a single value.
     */
    private void init(Context context) {
        primaryView = new BalanceView(context);
        addView(primaryView, -1, -2);
        secondaryView = new BalanceView(context);
        secondaryView.setVisibility(GONE);
        addView(secondaryView, -1, -2);
    }

    private int getTitleColor() {
        return colored ?
                ListType.getTheme().titleColor : IconUtils.getColor(R.color.toolbar_balance_title);
    }

    /**
     * A color of 0 means the color is derived from the amount's sign. The title always takes
     * getTitleColor, and withAlt and the currency setup are handed to Currencies.format.
     */
    void bindBalance(BalanceView view, String title, Amount value, Assistant setup, int color, boolean withAlt) {
        color = color == 0 ? getBalanceColor(value) : color;
        view.setVisibility(VISIBLE);
        view.setData(title, Currencies.format(setup, value, withAlt), setup, getTitleColor(), color);
    }

    /**
     * Text variant used for the quota counts. It passes no currency setup, and a color of 0 makes
     * the value fall back to the title color as well.
     */
    void bindText(BalanceView view, String title, String value, int color) {
        color = color == 0 ? getTitleColor() : color;
        view.setVisibility(VISIBLE);
        view.setData(title, value, null, getTitleColor(), color);
    }

    /**
     * Fills the children for the current mode, then centers the title of the view chosen at the
     * end. The object argument is read only in ACCOUNT mode, where it must be an Account.
     */
    public void bindData(Object object) {
        switch (type) {
            case WIZARD_BALANCE: {
                Account account = AccountRepository.getTotalAccount();
                Assistant setup = account.getCurrency();
                Amount value = account.getBalance();

                bindBalance(
                        primaryView,
                        Strings.get(R.string.account_type_all_accounts),
                        value,
                        setup,
                        getBalanceColor(value),
                        false);
                secondaryView.setVisibility(GONE);
                break;
            }
            case MAIN: {
                Account account = AppState.getSelectedAccount();
                // With no selected account the views keep what they showed before, and only the
                // alignment step below still runs.
                if (account == null) {
                    break;
                }
                // Reference comparison: the plain account name is used only when the selected
                // object is the very one the repository returns as the total account. Any other
                // account gets the formatted title.
                boolean isAllAccountSelected = AccountRepository.getTotalAccount() == account;
                Amount value = account.getBalance();

                Currencies.update();

                primaryView.setArrow(true);
                bindBalance(
                        primaryView,
                        isAllAccountSelected ?
                                account.getName() :
                                Strings.format(
                                        R.string.prefs_general_currency_default_value,
                                        Strings.get(R.string.filter_title_simple),
                                        account.getName()),
                        value,
                        account.getCurrency(),
                        getBalanceColor(value),
                        true);
                // Full-size text here, because MAIN always hides the secondary value.
                primaryView.setMini(false);
                secondaryView.setVisibility(GONE);
                break;
            }
            case ACCOUNT: {
                // The argument is cast and dereferenced right away, so it must be a non-null
                // Account.
                Account account = (Account) object;
                boolean showSecondaryBalance;
                Assistant setup = account.getCurrency();
                Amount balance = account.getBalance();
                int balanceTitleID = R.string.account_prefs_item_regular_balance;

                switch (account.getType()) {
                    case DEBT: {
                        // The title tells who owes whom by the sign. For example, a balance of
                        // -250 gets the credit_my title and becomes 250, which then also picks the
                        // income color in getBalanceColor.
                        balanceTitleID = CurrencyUtils.isNegative(balance) ?
                                R.string.account_prefs_item_credit_my :
                                R.string.account_prefs_item_credit_to_me;
                        // a debt is shown as a positive amount
                        if (CurrencyUtils.isNegative(balance)) {
                            balance = balance.negate();
                        }
                        // fall through
                    }
                    // DEBT falls through to here, so both debt and regular accounts show a second
                    // value only when their limit is non-zero.
                    case REGULAR: {
                        showSecondaryBalance = !CurrencyUtils.isZero(account.getLimit());
                        break;
                    }
                    case SAVINGS: {
                        balanceTitleID = R.string.account_balance_savings;
                        // Savings show the remaining amount only while a target exists and is
                        // still above the balance. A target that has been reached or passed hides
                        // the second value.
                        showSecondaryBalance = !CurrencyUtils.isZero(account.getTarget()) && account.getTarget().compareTo(balance) > 0;
                        break;
                    }
                    default:
                        showSecondaryBalance = false;
                        break;
                }
                bindBalance(
                        primaryView,
                        Strings.get(balanceTitleID),
                        balance,
                        setup,
                        getBalanceColor(balance),
                        false);
                // The primary value switches to mini size exactly when a second value will be
                // shown next to it.
                primaryView.setMini(showSecondaryBalance);
                if (showSecondaryBalance) {
                    Amount secondaryBalance = CurrencyUtils.ZERO;
                    int balanceSubtitleID;
                    switch (account.getType()) {
                        case REGULAR: {
                            // Available = Balance + Credit Limit
                            balanceSubtitleID = R.string.toolbar_balance_and_credit_limit;
                            // Takes the account's own available-balance figure rather than adding
                            // the limit here.
                            secondaryBalance = account.getAvailableBalance();
                            break;
                        }
                        case SAVINGS: {
                            balanceSubtitleID = R.string.toolbar_balance;
                            // The amount still to save: a target of 1000 and a balance of 400 give
                            // 600, which is positive and so is drawn in the income color.
                            secondaryBalance = account.getTarget().subtract(balance);
                            break;
                        }
                        case DEBT: {
                            balanceSubtitleID = R.string.account_prefs_item_credit_summary;
                            secondaryBalance = CurrencyUtils.isNegative(balance) ?
                                    account.getLimit().negate() :
                                    account.getLimit();
                            break;
                        }
                        default:
                            balanceSubtitleID = 0;
                            break;
                    }
                    bindBalance(
                            secondaryView,
                            Strings.get(balanceSubtitleID),
                            secondaryBalance,
                            setup,
                            getBalanceColor(secondaryBalance),
                            false);
                    secondaryView.setMini(true);
                } else {
                    secondaryView.setVisibility(GONE);
                }
                break;
            }

            case PREMIUM_EXPENSES: {
                // Shows how many items of this kind are selected out of the quota maximum, as
                // plain text rather than a currency amount.
                Purchases.Quota info = Premium.getQuota();
                int selectionSize = info.getSelectedCount(Sharing.Feature.CREATE_CATEGORY_EXPENSE);
                int purchaseSize = Premium.getQuota().getMaxCount(Sharing.Feature.CREATE_CATEGORY_EXPENSE);
                bindText(primaryView,
                        Strings.get(R.string.premium_feature_selected),
                        Strings.format(R.string.premium_feature_selection, selectionSize, purchaseSize), 0);
                secondaryView.setVisibility(GONE);
                break;
            }

            case PREMIUM_INCOMES: {
                // Same as the expense case, counted for income categories.
                Purchases.Quota info = Premium.getQuota();
                int selectionSize = info.getSelectedCount(Sharing.Feature.CREATE_CATEGORY_INCOME);
                int purchaseSize = Premium.getQuota().getMaxCount(Sharing.Feature.CREATE_CATEGORY_INCOME);
                bindText(primaryView,
                        Strings.get(R.string.premium_feature_selected),
                        Strings.format(R.string.premium_feature_selection, selectionSize, purchaseSize), 0);
                secondaryView.setVisibility(GONE);
                break;
            }
            case PREMIUM_ACCOUNTS: {
                // Same pattern, counted for accounts.
                Purchases.Quota info = Premium.getQuota();
                int selectionSize = info.getSelectedCount(Sharing.Feature.CREATE_ACCOUNT);
                int purchaseSize = Premium.getQuota().getMaxCount(Sharing.Feature.CREATE_ACCOUNT);
                bindText(primaryView,
                        Strings.get(R.string.premium_feature_selected),
                        Strings.format(R.string.premium_feature_selection, selectionSize, purchaseSize), 0);
                secondaryView.setVisibility(GONE);
                break;
            }
            default:
                break;
        }
        // Picks which child's title gets centered. WIZARD_BALANCE always uses the primary; when
        // both children are visible both are centered; otherwise the one that is showing is
        // centered.
        BalanceView targetView;
        if (type == BalanceMode.WIZARD_BALANCE) {
            targetView = primaryView;
        } else if (primaryView.getVisibility() == VISIBLE && secondaryView.getVisibility() == VISIBLE) {
            primaryView.setTitleAlignment(Paint.Align.CENTER);
            targetView = secondaryView;
        } else if (secondaryView.getVisibility() != VISIBLE) {
            targetView = primaryView;
        } else {
            targetView = secondaryView;
        }
        targetView.setTitleAlignment(Paint.Align.CENTER);
    }

    public BalanceMode getType() {
        return type;
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        // Centers the content block vertically inside the padding and never places it above the
        // top padding. For example, height 120, contentHeight 80 and paddings of 10 give 10 + (120
        // - 80 - 20)/2 = 20.
        int offset = getPaddingTop() + Math.max(0,
                (height - contentHeight - getPaddingBottom() - getPaddingTop()))/2;

        BalanceView targetView;
        int align;
        int targetPos;
        // With one child visible, it is placed at the horizontal midpoint using align code 4. With
        // two, one is placed from the left padding with code 0 and the other from the right
        // padding with code 1.
        if (secondaryView.getVisibility() != VISIBLE) {
            targetView = primaryView;
            align = 4;
            targetPos = width/2;
        } else if (primaryView.getVisibility() == VISIBLE) {
            // both views shown: one at the left edge, the other at the right edge
            if (Strings.isRtl()) {
                align = 0;
                targetPos = getPaddingLeft();
                DimenHelper.layout(secondaryView, targetPos, offset, align);
                targetView = primaryView;
                align = 1;
                targetPos = width - getPaddingRight();
            } else {
                align = 0;
                targetPos = getPaddingLeft();
                DimenHelper.layout(primaryView, targetPos, offset, align);
                targetView = secondaryView;
                align = 1;
                targetPos = width - getPaddingRight();
            }
        } else {
            targetView = secondaryView;
            align = 4;
            targetPos = width/2;
        }
        DimenHelper.layout(
                targetView,
                targetPos,
                offset,
                align);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A single visible child may use up to the full width minus 16dp on each side, and can be
        // narrower.
        if (secondaryView.getVisibility() != VISIBLE) {
            measureChild(primaryView,
                    MeasureSpec.makeMeasureSpec(width - DimenHelper.dp[16] * 2, MeasureSpec.AT_MOST),
                    heightMeasureSpec);
        } else if (primaryView.getVisibility() == VISIBLE) {
            // When both are visible, each gets exactly half the width minus three quarters of the
            // total horizontal padding. For example, width 400 with paddings of 16 and 16 gives
            // 200 - 24 = 176 each.
            primaryView.measure(
                    MeasureSpec.makeMeasureSpec(width/2 - (getPaddingLeft() + getPaddingRight()) * 3/4, MeasureSpec.EXACTLY),
                    heightMeasureSpec);
            secondaryView.measure(
                    MeasureSpec.makeMeasureSpec(width/2 - (getPaddingLeft() + getPaddingRight()) * 3/4, MeasureSpec.EXACTLY),
                    heightMeasureSpec);
        } else {
            measureChild(secondaryView,
                    MeasureSpec.makeMeasureSpec(width - DimenHelper.dp[16] * 2, MeasureSpec.AT_MOST),
                    heightMeasureSpec);
        }
        // Unless the mode uses the fixed 52dp height, the content height follows the primary
        // child's measured height.
        contentHeight = fixedHeight ? DimenHelper.dp[52] : primaryView.getMeasuredHeight();
        // An exact height spec is used as given; otherwise the view wraps the content height plus
        // the vertical padding.
        setMeasuredDimension(
                width,
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ?
                        MeasureSpec.getSize(heightMeasureSpec) :
                        contentHeight + getPaddingTop() + getPaddingBottom());
    }

    /**
     * Read only inside bindData, so set it before binding for the colors to take effect.
     */
    public void setColored(boolean colored) {
        this.colored = colored;
    }

    public void setType(BalanceMode mode) {
        // Setting the mode the view already has returns early, so the styles are not reapplied.
        // The first call always proceeds because the mode starts null.
        if (type == mode) {
            return;
        }
        type = mode;
        // Every mode gets a fixed height unless its case below clears the flag.
        fixedHeight = true;
        switch (type) {
            case MAIN: {
                fixedHeight = false;
                // MAIN and ACCOUNT use the same five-style call with different amount styles,
                // while the other modes use the three-style basic call.
                primaryView.setTextStyles(
                        ListType.ThemeTextStyle.BALANCE_VIEW_TITLE,

                        ListType.ThemeTextStyle.LIST_BALANCE_ALT,
                        ListType.ThemeTextStyle.LIST_BALANCE_ALT_CURRENCY,

                        ListType.ThemeTextStyle.HISTORY_LIST_DATE_BALANCE,
                        ListType.ThemeTextStyle.HISTORY_LIST_DATE_BALANCE_CURRENCY);
                secondaryView.setTextStyles(
                        ListType.ThemeTextStyle.BALANCE_VIEW_TITLE,

                        ListType.ThemeTextStyle.LIST_BALANCE_ALT,
                        ListType.ThemeTextStyle.LIST_BALANCE_ALT_CURRENCY,

                        ListType.ThemeTextStyle.HISTORY_LIST_DATE_BALANCE,
                        ListType.ThemeTextStyle.HISTORY_LIST_DATE_BALANCE_CURRENCY
                );
                break;
            }

            case ACCOUNT: {
                fixedHeight = false;
                primaryView.setTextStyles(
                        ListType.ThemeTextStyle.BALANCE_VIEW_TITLE,

                        ListType.ThemeTextStyle.HISTORY_LIST_DATE_BALANCE,
                        ListType.ThemeTextStyle.HISTORY_LIST_DATE_BALANCE_CURRENCY,

                        ListType.ThemeTextStyle.TOOLBAR_BALANCE,
                        ListType.ThemeTextStyle.TOOLBAR_BALANCE_CURRENCY
                );
                secondaryView.setTextStyles(
                        ListType.ThemeTextStyle.BALANCE_VIEW_TITLE,

                        ListType.ThemeTextStyle.HISTORY_LIST_DATE_BALANCE,
                        ListType.ThemeTextStyle.HISTORY_LIST_DATE_BALANCE_CURRENCY,

                        ListType.ThemeTextStyle.TOOLBAR_BALANCE,
                        ListType.ThemeTextStyle.TOOLBAR_BALANCE_CURRENCY
                );
                break;
            }

            default: {
                primaryView.setBasicTextStyles(
                        ListType.ThemeTextStyle.BALANCE_VIEW_TITLE,
                        ListType.ThemeTextStyle.HISTORY_LIST_DATE_BALANCE,
                        ListType.ThemeTextStyle.HISTORY_LIST_DATE_BALANCE_CURRENCY);
                secondaryView.setBasicTextStyles(
                        ListType.ThemeTextStyle.BALANCE_VIEW_TITLE,
                        ListType.ThemeTextStyle.HISTORY_LIST_DATE_BALANCE,
                        ListType.ThemeTextStyle.HISTORY_LIST_DATE_BALANCE_CURRENCY);
                break;
            }
        }
    }
}
