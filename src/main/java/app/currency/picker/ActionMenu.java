/*
 * Lays out a grid of buttons from an array of ActionItem values. setActions clears the old buttons
 * and places the new ones three to a row, styling each through getIcon, getColor and getTitle; the
 * colour and title can depend on the target account. The static arrays are the ready-made sets
 * callers pass in. target and handler are replaced on each setActions call, and each click reads
 * the handler field at that moment.
 */
package app.currency.picker;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.account.Account2;
import app.account.AppSettings.Palette;
import app.account.AppSettings.TextStyle;
import app.ui.AppUtils;
import app.ui.ColorScheme;
import app.ui.LayoutHelper;
import app.ui.ResourceCache;
import app.ui.ViewStyles;

import org.bravidor.moneyiq.R;

/**
 * The action buttons of the destination sheet: round tinted icons with a title below, three to a
 * row, in the order of the action set. setActions rebuilds the buttons; a click hands the item to
 * the ActionHandler.
 */
public class ActionMenu extends LinearLayout {

    /**
     * Each item is matched to an icon, a colour and a title in the three switches below. An item
     * that a switch does not list falls to that switch's default.
     */
    public enum ActionItem {
        TRANSACTIONS,
        TRANSACTION_NEW,
        EDIT,
        ADJUST_BALANCE,
        RECHARGE,
        WITHDRAW,
        TRANSFER,
        TRANSFER_TO,
        INCOME,
        EXPENSE,
        BORROW,
        REPAY_FROM_ME,
        REPAY_TO_ME,
        LEND,
        RESTORE_FROM_ARCHIVE,
        BUDGET,
        BUDGET_MAGIC,
        DELETE,
        DATE,
        DUPLICATE,
        SKIP,
        NOW
    }

    /**
     * Receives the item of the button that was tapped.
     */
    public interface ActionHandler {
        void onAction(ActionItem item);
    }

    // Every account set starts with the same row: edit, balance correction and the account's
    // transactions.
    public static final ActionItem[] ACCOUNT_ACTIONS = {
            ActionItem.EDIT, ActionItem.ADJUST_BALANCE, ActionItem.TRANSACTIONS,
            ActionItem.RECHARGE, ActionItem.WITHDRAW, ActionItem.TRANSFER
    };
    /**
     * Same as ACCOUNT_ACTIONS without TRANSFER: five buttons, a full row and then a centred row of
     * two.
     */
    public static final ActionItem[] SAVINGS_ACCOUNT_ACTIONS = {
            ActionItem.EDIT, ActionItem.ADJUST_BALANCE, ActionItem.TRANSACTIONS,
            ActionItem.RECHARGE, ActionItem.WITHDRAW
    };
    // A debt with a positive balance is owed to the user: it can be repaid to them or lent more.
    public static final ActionItem[] DEBT_ACTIONS = {
            ActionItem.EDIT, ActionItem.ADJUST_BALANCE, ActionItem.TRANSACTIONS,
            ActionItem.REPAY_TO_ME, ActionItem.LEND
    };
    // A debt with a negative balance is owed by the user: they can borrow more or repay it.
    public static final ActionItem[] DEBT_NEGATIVE_ACTIONS = {
            ActionItem.EDIT, ActionItem.ADJUST_BALANCE, ActionItem.TRANSACTIONS,
            ActionItem.BORROW, ActionItem.REPAY_FROM_ME
    };
    // A settled debt (zero balance) can start either way.
    public static final ActionItem[] DEBT_POSITIVE_ACTIONS = {
            ActionItem.EDIT, ActionItem.ADJUST_BALANCE, ActionItem.TRANSACTIONS,
            ActionItem.BORROW, ActionItem.LEND
    };
    /**
     * Swaps balance correction for RESTORE_FROM_ARCHIVE; the three items fill exactly one row.
     */
    public static final ActionItem[] ARCHIVED_ACCOUNT_ACTIONS = {
            ActionItem.EDIT, ActionItem.RESTORE_FROM_ARCHIVE, ActionItem.TRANSACTIONS
    };
    public static final ActionItem[] CATEGORY_ACTIONS = {
            ActionItem.EDIT, ActionItem.TRANSACTIONS
    };
    /**
     * BUDGET's colour follows the target: expense colour for a null or expense target, income
     * colour otherwise.
     */
    public static final ActionItem[] CATEGORY_BUDGET_ACTIONS = {
            ActionItem.EDIT, ActionItem.BUDGET, ActionItem.TRANSACTIONS
    };
    /**
     * Three items, so one full row.
     */
    public static final ActionItem[] TRANSACTION_ACTIONS = {
            ActionItem.DELETE, ActionItem.DATE, ActionItem.DUPLICATE
    };
    // A scheduled transaction can also be skipped once or added now.
    public static final ActionItem[] TRANSACTION_TEMPLATE_ACTIONS = {
            ActionItem.DELETE, ActionItem.DATE, ActionItem.DUPLICATE,
            ActionItem.SKIP, ActionItem.NOW
    };
    // A budget value that is set can be deleted or filled again by the assistant.
    public static final ActionItem[] BUDGET_FILLED_ACTIONS = {
            ActionItem.DELETE, ActionItem.BUDGET_MAGIC, ActionItem.TRANSACTIONS
    };
    public static final ActionItem[] BUDGET_EMPTY_ACTIONS = {
            ActionItem.BUDGET_MAGIC, ActionItem.TRANSACTIONS
    };
    public static final ActionItem[] BUDGET_PARENT_EMPTY_ACTIONS = {
            ActionItem.BUDGET_MAGIC, ActionItem.TRANSACTIONS
    };
    /**
     * TRANSACTION_NEW's title and colour both switch between expense and income according to the
     * target; with a null target it shows as expense.
     */
    public static final ActionItem[] OVERVIEW_ACTIONS = {
            ActionItem.TRANSACTION_NEW, ActionItem.TRANSACTIONS
    };

    /**
     * Controls both where rows break and the weight sum, so each button takes 1/COLUMNS of a row's
     * width.
     */
    private static final int COLUMNS = 3;

    private ActionHandler handler;
    /**
     * Kept so getColor and getTitle can read it while the buttons are built; it may be null.
     */
    private Account2 target;

    public ActionMenu(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[16], LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[16]);
    }

    /**
     * Replaces the buttons with one per item. The target may be null; titles and colours that
     * depend on it then fall back to neutral ones. A null handler leaves the buttons inert.
     */
    public void setActions(ActionItem[] items, Account2 target, ActionHandler handler) {
        this.target = target;
        this.handler = handler;
        // Removing the old rows first means repeated calls never stack buttons.
        removeAllViews();
        LinearLayout row = null;
        for (int i = 0; i < items.length; i++) {
            // New rows begin at i = 0, 3, 6 and so on: seven items give rows of 3, 3 and 1.
            // Because i = 0 always opens a row, row is never null when a button is added, and an
            // empty array adds no rows.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                // Short rows are centred; every button keeps a third of the width.
                row.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                row.setWeightSum(COLUMNS);
                LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // 16dp gap between rows and none above the first.
                rowParams.topMargin = i == 0 ? 0 : LayoutHelper.dpToPx[16];
                addView(row, rowParams);
            }
            // Captured per pass, so each listener reports its own item and not the last one in the
            // loop.
            final ActionItem item = items[i];
            ActionButton button = new ActionButton(getContext());
            button.bind(getIcon(item), getColor(item), AppUtils.getStringOrNull(getTitle(item)));
            button.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    // Read at click time, so the handler of the latest setActions runs.
                    if (ActionMenu.this.handler != null) {
                        ActionMenu.this.handler.onAction(item);
                    }
                }
            });
            // Zero width with weight 1, out of the row's weight sum of 3, gives each button a
            // third of the row.
            row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    /**
     * A null target is treated as an expense, so BUDGET and TRANSACTION_NEW fall back to the
     * expense colour and, for TRANSACTION_NEW, the expense title.
     */
    private boolean isExpenseTarget() {
        return target == null || target.isExpense();
    }

    private int getColor(ActionItem item) {
        // Items that bring money in, including NOW, use the income colour. Items that take money
        // out, including SKIP, use the expense colour. EDIT, DUPLICATE and any unlisted item fall
        // to primary.
        switch (item) {
            case RECHARGE:
            case INCOME:
            case REPAY_TO_ME:
            case BORROW:
            case NOW:
                return Palette.incomeColor;
            case WITHDRAW:
            case EXPENSE:
            case REPAY_FROM_ME:
            case LEND:
            case SKIP:
                return Palette.expenseColor;
            case TRANSFER:
            case TRANSFER_TO:
            case RESTORE_FROM_ARCHIVE:
            case DATE:
                return Palette.neutralColor;
            case ADJUST_BALANCE:
            case BUDGET_MAGIC:
                return Palette.savingsColor;
            case TRANSACTIONS:
                // The target's own colour, kept readable for the theme.
                return target == null ? Palette.primary : Palette.adjustTone(target.getIconColor(), true);
            case BUDGET:
            case TRANSACTION_NEW:
                return isExpenseTarget() ? Palette.expenseColor : Palette.incomeColor;
            case DELETE:
                return Palette.alertColor;
            case EDIT:
            case DUPLICATE:
            default:
                return Palette.primary;
        }
    }

    private static int getIcon(ActionItem item) {
        // Needs no target, so it is static. NOW and any unlisted item get the apply icon.
        switch (item) {
            case RECHARGE:
            case INCOME:
            case REPAY_TO_ME:
            case BORROW:
                return R.drawable.menu_income;
            case WITHDRAW:
            case EXPENSE:
            case REPAY_FROM_ME:
            case LEND:
                return R.drawable.menu_expense;
            case TRANSFER:
            case TRANSFER_TO:
                return R.drawable.menu_transfer;
            case ADJUST_BALANCE:
                return R.drawable.toolbar_balance;
            case BUDGET_MAGIC:
                return R.drawable.toolbar_magic_available;
            case RESTORE_FROM_ARCHIVE:
                return R.drawable.toolbar_archive;
            case TRANSACTIONS:
                return R.drawable.menu_transactions;
            case TRANSACTION_NEW:
                return R.drawable.toolbar_add;
            case BUDGET:
                return R.drawable.toolbar_budget;
            case EDIT:
                return R.drawable.toolbar_edit;
            case DELETE:
                return R.drawable.toolbar_delete;
            case DATE:
                return R.drawable.toolbar_calendar;
            case DUPLICATE:
                return R.drawable.toolbar_new;
            case SKIP:
                return R.drawable.toolbar_snooze;
            case NOW:
            default:
                return R.drawable.toolbar_apply;
        }
    }

    private int getTitle(ActionItem item) {
        switch (item) {
            case RECHARGE:
                return R.string.account_recharge;
            case WITHDRAW:
                return R.string.account_withdraw;
            case TRANSFER:
                return R.string.account_transfer;
            case TRANSFER_TO:
                return R.string.transaction_transfer;
            case ADJUST_BALANCE:
                return R.string.account_balance;
            case BUDGET_MAGIC:
                return R.string.magic_dlg_budget;
            case REPAY_TO_ME:
            // Both repay directions share one title; only their icon and colour (income or
            // expense) tell them apart.
            case REPAY_FROM_ME:
                return R.string.account_repay;
            case BORROW:
                return R.string.account_borrow;
            case LEND:
                return R.string.account_lend;
            case INCOME:
                return R.string.transaction_income;
            case EXPENSE:
                return R.string.transaction_expense;
            case RESTORE_FROM_ARCHIVE:
                return R.string.menu_restore;
            case TRANSACTIONS:
                return R.string.ui_page_history;
            case TRANSACTION_NEW:
                // Uses the same condition as getColor, so the title and colour of the button
                // always agree.
                return isExpenseTarget() ? R.string.transaction_expense : R.string.transaction_income;
            case BUDGET:
                return R.string.ui_page_budget;
            case EDIT:
                return R.string.menu_edit;
            case DELETE:
                return R.string.menu_delete;
            case DATE:
                return R.string.menu_change_date;
            case DUPLICATE:
                return R.string.menu_duplicate;
            case SKIP:
                return R.string.dlg_btn_skip;
            case NOW:
            default:
                return R.string.menu_add_now;
        }
    }

    /**
     * One button: a 48dp circle in the action colour at 16% opacity with the 24dp icon in the full
     * colour on it, and a title of up to two lines below.
     */
    private static class ActionButton extends LinearLayout {
        private final ImageView iconView;
        private final TextView titleView;

        ActionButton(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            setPadding(LayoutHelper.dpToPx[4], LayoutHelper.dpToPx[4], LayoutHelper.dpToPx[4], LayoutHelper.dpToPx[4]);

            iconView = new ImageView(context);
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // 12dp padding on each side of the 48dp box leaves 48 − 2 × 12 = 24dp for the icon.
            int padding = LayoutHelper.dpToPx[12];
            iconView.setPadding(padding, padding, padding, padding);
            addView(iconView, LayoutHelper.dpToPx[48], LayoutHelper.dpToPx[48]);

            titleView = new TextView(context);
            // The 2 allows two lines, centred under the icon and cut at the end.
            LayoutHelper.applyTextAppearanceSingleLine(titleView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, TextStyle.BALANCE_VIEW_TITLE, 2, TextUtils.TruncateAt.END);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = LayoutHelper.dpToPx[4];
            addView(titleView, lp);
        }

        void bind(int icon, int color, String title) {
            iconView.setImageDrawable(ResourceCache.getDrawable(icon));
            // SRC_IN replaces the drawable's own colours with the action colour and keeps its
            // shape.
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            // A corner radius of half the 48dp size, 24dp, turns the background into a circle.
            iconView.setBackground(ViewStyles.createRippleDrawable(
                    ColorScheme.withAlphaFraction(color, 0.16f),
                    ColorScheme.withAlphaFraction(color, 0.16f),
                    ColorScheme.withAlphaFraction(color, 0.16f),
                    Palette.getPressedColor(color),
                    LayoutHelper.dpToPx[48] / 2f));
            // The circle shows the press ripple of the whole button.
            iconView.setDuplicateParentStateEnabled(true);
            titleView.setText(title);
            // Only the icon carries the action colour; the title always uses the surface text
            // colour.
            titleView.setTextColor(Palette.onSurface);
            // The title also describes the whole button for accessibility services.
            setContentDescription(title);
        }
    }
}
