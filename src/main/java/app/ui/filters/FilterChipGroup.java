/*
 * Builds a wrapping group of Material chips that toggle entries of an AccountFilter: transaction
 * types, accounts, or expense or income categories, depending on the FilterMode. populate clears
 * the group and builds all chips from the filter's current state. Each chip's click is routed
 * through AppUtils.runOnUiThread, flips one entry in the filter and fires FILTER_CHANGED. Chip
 * colors are set once at creation, so they show the filter as it stood at the last populate call.
 */
package app.ui.filters;

import app.account.AppSettings;
import app.account.Account2;
import app.account.Account;
import app.account.AccountManager;
import app.account.CategoryRegistry;
import app.account.AccountFilter;
import app.account.BudgetCore;
import app.account.Transaction;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.ui.AppUtils;
import app.ui.LayoutHelper;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Hosts one ChipGroup inside a padded frame. Each populate call rebuilds the chips for one
 * FilterMode from the given AccountFilter.
 */
public class FilterChipGroup extends FrameLayout {

    public enum FilterMode {
        TRANSACTION_TYPE,
        ACCOUNTS,
        CATEGORIES_EXPENSES,
        CATEGORIES_INCOME,
    }

    private final ChipGroup chipGroup;

    /**
     * A checked chip is filled with the tone and shows colorNone text and icon. An unchecked chip
     * is filled with statusBarTone and shows the tone color. Every chip gets a 1dp stroke in the
     * tone. When round is set, the corner radius is half the 36dp minimum height, giving a pill
     * shape; otherwise it is 8dp. The chip is appended after any chips already in the group.
     */
    private void addChip (final boolean round, final int tone, final String title,
                          final int iconRes, final boolean checked, Runnable onClick) {
        final int color = AppSettings.Palette.adjustTone(tone, false);
        final int textColor = checked ? AppSettings.Palette.colorNone : color;
        final int bgColor = checked ? color : AppSettings.Palette.statusBarTone;
        final Chip c = new Chip(getContext());
        LayoutHelper.applyTextAppearance(c, Gravity.START | Gravity.TOP, AppSettings.TextStyle.TOOLBAR_TABS);
        c.setChipMinHeight(LayoutHelper.dpToPx[36]);
        c.setShapeAppearanceModel(c.getShapeAppearanceModel().withCornerSize(round ? LayoutHelper.dpToPx[36] / 2.0f : LayoutHelper.dpToPx[8]));
        c.setEnsureMinTouchTargetSize(true);
        c.ensureAccessibleTouchTarget(LayoutHelper.dpToPx[48]);
        c.setCheckable(true);
        c.setCloseIconVisible(false);
        c.setOnClickListener(v -> invokeRunnable(onClick, v));
        c.setChipBackgroundColor(ColorStateList.valueOf(bgColor));
        c.setChipStrokeWidth(LayoutHelper.dpToPx[1]);
        c.setChipStrokeWidth(LayoutHelper.dpToPx[1]);
        c.setChipStrokeColor(ColorStateList.valueOf(color));
        c.setRippleColor(ColorStateList.valueOf(AppSettings.Palette.getPressedColor(textColor)));
        c.setChipIconTint(ColorStateList.valueOf(textColor));
        c.setTextColor(ColorStateList.valueOf(textColor));
        c.setChipIconResource(iconRes);
        c.setChipIconSize(LayoutHelper.dpToPx[20]);
        c.setIconStartPadding(LayoutHelper.dpToPx[2]);
        c.setText(title);
        chipGroup.addView(c, -2, -2);
    }

    /**
     * Runs the click action through AppUtils.runOnUiThread rather than directly inside the
     * listener.
     */
    private static void invokeRunnable(Runnable r, View v) {
        AppUtils.runOnUiThread(r);
    }

    /**
     * Fixes the order of the type chips: expense, then income, then transfer.
     */
    private static final Transaction.TransactionType[] transactionTypes = {
            Transaction.TransactionType.EXPENSE,
            Transaction.TransactionType.INCOME,
            Transaction.TransactionType.TRANSFER
    };

    private static void applyTypeFilter(AccountFilter filter, Transaction.TransactionType t) {
        // removeType returns false when the type was not in the filter, and then it is added, so
        // each click flips membership. The event fires in both cases.
        if (!filter.removeType(t)) {
            filter.addType(t);
        }
        AppSettings.fireEvent(AppSettings.Event.FILTER_CHANGED);
    }

    /**
     * Items that AccountManager.asRegular resolves are toggled in the account set. Everything else is
     * toggled as a category.
     */
    private static void applyItemFilter(Account2 item, AccountFilter filter) {
        // A non-null result from asRegular means the item is toggled in the filter's account set.
        // Otherwise it is toggled as a category through removeCategory and addItem.
        final Account ad = AccountManager.asRegular(item);
        if (ad != null) {
            if (!filter.removeAccount(ad)) {
                filter.addAccount(ad);
            }
        } else {
            if (!filter.removeCategory(item)) {
                filter.addItem(item);
            }
        }
        AppSettings.fireEvent(AppSettings.Event.FILTER_CHANGED);
    }

    public FilterChipGroup(Context context) {
        super(context, null);
        setPadding(LayoutHelper.dpToPx[16], LayoutHelper.dpToPx[0], LayoutHelper.dpToPx[16], LayoutHelper.dpToPx[0]);

        chipGroup = new ChipGroup(context);
        chipGroup.setChipSpacingHorizontal(LayoutHelper.dpToPx[8]);
        chipGroup.setChipSpacingVertical(LayoutHelper.dpToPx[0]);
        addView(chipGroup);
    }

    /**
     * Every call starts from an empty group, so repeated calls never stack duplicate chips.
     */
    public void populate(FilterMode mode, final AccountFilter filter) {
        chipGroup.removeAllViews();
        switch (mode) {
            case TRANSACTION_TYPE:
                // Transaction types
                for (final Transaction.TransactionType t : transactionTypes) {
                    addChip(
                            false,
                            AppSettings.Palette.getTransactionColor(t, true),
                            t.toString(),
                            t.getIconResource(false),
                            filter.acceptsType(t),
                            () -> applyTypeFilter(filter, t)
                    );
                }
                break;
            case ACCOUNTS:
            case CATEGORIES_EXPENSES:
            case CATEGORIES_INCOME: {
                // Visible accounts / categories as chips
                final Boolean isExpense = mode == FilterMode.ACCOUNTS ? null : mode == FilterMode.CATEGORIES_EXPENSES;
                final ArrayList<Account2> visible = isExpense == null
                        ? AccountManager.getVisibleAccounts()
                        : BudgetCore.getCategoryList(isExpense, true, false);
                // The base list is extended in place with the items from findItemsMatching.
                visible.addAll(BudgetCore.findItemsMatching(isExpense, null, isExpense != null, null));
                final HashSet<Account2> selected = new HashSet<>();
                final HashSet<Account2> extra;
                // In accounts mode, the selection is the filter's accounts. In category modes, it
                // is the filter's categories plus its subcategories.
                if (isExpense == null) {
                    extra = filter.getAccounts();
                } else {
                    selected.addAll(filter.getCategories());
                    extra = filter.getSubcategories();
                }
                selected.addAll(extra);
                // Selected items that are not listed yet get a chip as well
                for (Account2 c : selected) {
                    // This parses as (isExpense == null) == isManaged(c). A selected item that is
                    // missing from the list gets added only if it fits the mode. In accounts mode
                    // it must be managed. In category modes it must be unmanaged and have a
                    // matching expense flag; for example, a selected income subcategory gets added
                    // for CATEGORIES_INCOME but not for CATEGORIES_EXPENSES.
                    if (isExpense == null == AccountManager.isManaged(c) && !visible.contains(c)
                            && (isExpense == null || isExpense == c.isExpense())) {
                        visible.add(c);
                    }
                }
                for (final Account2 item : visible) {
                    // Drops items whose category status does not fit the mode. Accounts mode skips
                    // categories, and category modes skip anything that is not a category.
                    if (CategoryRegistry.isCategory(item) == (isExpense == null)) {
                        continue;
                    }
                    addChip(
                            isExpense != null,
                            item.getIconColor(),
                            item.getTitle(),
                            item.getIconRes(),
                            selected.contains(item),
                            () -> applyItemFilter(item, filter)
                    );
                }
                break;
            }
        }
    }

}
