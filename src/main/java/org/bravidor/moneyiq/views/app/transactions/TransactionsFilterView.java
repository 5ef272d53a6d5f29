/*
 * Builds a vertical header that shows the active transaction filter as a row of removable chips, a
 * divider, and a line with the matching transaction count and net amount. Each call to set()
 * recomputes the count and amount. It then rebuilds the chips only when the filter differs from
 * the copy kept in the filter field. Clicking a chip runs a helper on the UI thread. The helper
 * copies the filter, removes one criterion and publishes the copy through
 * BudgetCore.setTransactionFilter only if the removal reports a change.
 */
package org.bravidor.moneyiq.views.app.transactions;

import app.account.AccountFilter;
import app.account.AppSettings;
import app.account.BudgetCore;
import app.account.Currency2;
import app.account.CurrencyUtils;
import app.account.Ledger;
import app.account.Transaction;
import app.account.Account2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import app.ui.AppUtils;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.MoneyView;

import app.account.Amount;

public class TransactionsFilterView extends LinearLayout {
  /**
   * Sets the order in which type chips appear: expense, then income, then transfer.
   */
  private final static Transaction.TransactionType[] transactionTypes = new Transaction.TransactionType[] {
      Transaction.TransactionType.EXPENSE, Transaction.TransactionType.INCOME, Transaction.TransactionType.TRANSFER };

  /**
   * Copy of the filter the current chips were built from, compared in set() to skip rebuilding; it
   * is null until set() first runs.
   */
  private AccountFilter filter;
  private final ChipGroup chipGroup;
  private final MoneyView amountView;
  private final TextView countView;

  /**
   * Appends one styled chip at the end of the group. Excluded chips get fully rounded corners
   * (half the 36dp height), the others get 8dp corners. The touch target is enlarged to 48dp. The
   * chip is not checkable, so a click only triggers the action and never toggles selection in the
   * group.
   */
  public static void addFilterChip(ViewGroup group, boolean excluded, int color, @DrawableRes int icon, String text, Runnable action) {
    final int chipColor = AppSettings.Palette.adjustTone(color, true);
    final Chip chip = new Chip(group.getContext());
    LayoutHelper.applyTextAppearance(chip, Gravity.START | Gravity.TOP, AppSettings.TextStyle.TOOLBAR_TABS);
    chip.setChipMinHeight(LayoutHelper.dpToPx[36]);
    chip.setShapeAppearanceModel(chip.getShapeAppearanceModel().withCornerSize(excluded ? (LayoutHelper.dpToPx[36] / 2f) : LayoutHelper.dpToPx[8]));
    chip.setEnsureMinTouchTargetSize(true);
    chip.ensureAccessibleTouchTarget(LayoutHelper.dpToPx[48]);
    chip.setChipStrokeWidth(0);
    chip.setChipBackgroundColor(ColorStateList.valueOf(chipColor));
    chip.setRippleColor(ColorStateList.valueOf(AppSettings.Palette.chipRippleColor));
    chip.setChipIconResource(icon);
    chip.setChipIconSize(LayoutHelper.dpToPx[20]);
    chip.setChipIconTint(ColorStateList.valueOf(AppSettings.Palette.colorNone));
    chip.setIconStartPadding(LayoutHelper.dpToPx[2]);
    chip.setText(text);
    chip.setTextColor(ColorStateList.valueOf(AppSettings.Palette.colorNone));
    chip.setCloseIconVisible(true);
    chip.setCloseIconResource(R.drawable.chip_remove);
    chip.setCloseIconSize(LayoutHelper.dpToPx[20]);
    chip.setCloseIconStartPadding(LayoutHelper.dpToPx[2]);
    chip.setCloseIconEndPadding(LayoutHelper.dpToPx[2]);
    chip.setCloseIconTint(ColorStateList.valueOf(AppSettings.Palette.colorNone));
    chip.setCheckable(false);
    chip.setOnClickListener(view -> onChipClick(action, view));
    group.addView(chip, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Estimates a chip row's height from fixed dp spacings, the 48dp touch target, two 8dp gaps,
   * 12dp and the LIST_BALANCE1 text height; no chip is measured.
   */
  public static int getChipWidth() {
    return LayoutHelper.dpToPx[0] * 2
        + LayoutHelper.dpToPx[0]
        + LayoutHelper.dpToPx[48]
        + LayoutHelper.dpToPx[8] * 2
        + LayoutHelper.dpToPx[12]
        + LayoutHelper.getTextHeight(AppSettings.TextStyle.LIST_BALANCE1);
  }

  /**
   * The clicked view is ignored; the action is handed to AppUtils.runOnUiThread.
   */
  private static void onChipClick(Runnable action, View view) {
    AppUtils.runOnUiThread(action);
  }

  /**
   * Besides clearing the text, this resets the search mode to NONE, but only when setText reported
   * that the text actually changed.
   */
  private static void clearTextFilter(AccountFilter filter) {
    final AccountFilter newFilter = new AccountFilter(filter);
    if (newFilter.setText(null)) {
      BudgetCore.setTransactionFilter(newFilter, true);
      BudgetCore.setSearchMode(BudgetCore.SearchMode.NONE, true);
    }
  }

  /**
   * Works on a copy so the filter object the chips were built from is left untouched; nothing is
   * published if the type was not removed.
   */
  private static void removeTypeFilter(AccountFilter filter, Transaction.TransactionType type) {
    final AccountFilter newFilter = new AccountFilter(filter);
    if (newFilter.removeType(type)) {
      BudgetCore.setTransactionFilter(newFilter, true);
    }
  }

  private static void removeIncludeFilter(AccountFilter filter, Account2 node) {
    final AccountFilter newFilter = new AccountFilter(filter);
    if (newFilter.removeAccount(node)) {
      BudgetCore.setTransactionFilter(newFilter, true);
    }
  }

  /**
   * Used for both category and subcategory chips, which all go through removeCategory.
   */
  private static void removeExcludeFilter(AccountFilter filter, Account2 node) {
    final AccountFilter newFilter = new AccountFilter(filter);
    if (newFilter.removeCategory(node)) {
      BudgetCore.setTransactionFilter(newFilter, true);
    }
  }

  public TransactionsFilterView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TransactionsFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // Setup basic view properties
    setOrientation(VERTICAL);
    final int p = LayoutHelper.dpToPx[ 0];
    setPadding(p, p, p, p);
    setClickable(true);

    // Create main chip group
    {
      final FrameLayout container = new FrameLayout(context);
      final HorizontalScrollView scrollView = new HorizontalScrollView(context);
      {
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        final int sp = LayoutHelper.dpToPx[12];
        scrollView.setPadding(sp, 0, sp, 0);
        // Disabling clipping lets chips scroll into the 12dp side padding instead of being cut off
        // at it.
        scrollView.setClipToPadding(false);
      }

      chipGroup = new ChipGroup(context);
      {
        chipGroup.setChipSpacingHorizontal(LayoutHelper.dpToPx[8]);
        // A single line keeps all chips in one row, and the enclosing HorizontalScrollView scrolls
        // that row sideways.
        chipGroup.setSingleLine(true);
        chipGroup.setSingleSelection(true);
        chipGroup.setSelectionRequired(false);
        scrollView.addView(chipGroup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      }

      {
        // Wrap-content width with centre gravity centres a short chip row; a row wider than the
        // screen fills it and scrolls.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        container.addView(scrollView, params);
      }

      {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = LayoutHelper.dpToPx[0];
        addView(container, params);
      }
    }

    // Create divider
    {
      final View divider = new View(context);
      {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutHelper.dpToPx[1]);
        params.gravity = Gravity.BOTTOM;
        params.setMargins(
            LayoutHelper.dpToPx[12],
            LayoutHelper.dpToPx[8],
            LayoutHelper.dpToPx[12],
            LayoutHelper.dpToPx[8]
        );
        divider.setBackgroundColor(AppSettings.Palette.surfaceTint);
        addView(divider, params);
      }
    }

    // Create text views
    {
      final LinearLayout textContainer = new LinearLayout(context);
      {
        textContainer.setOrientation(HORIZONTAL);
        final int p2 = LayoutHelper.dpToPx[12];
        textContainer.setPadding(p2, 0, p2, 0);
      }
      countView = new TextView(context);
      {
        LayoutHelper.applyTextAppearance(countView, Gravity.START | Gravity.TOP, AppSettings.TextStyle.LIST_COMMENT0);
        countView.setSingleLine(true);
        // Zero width with weight 1 lets the count take the remaining space and pushes the amount
        // to the end at its natural width.
        textContainer.addView(countView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
      }
      amountView = new MoneyView(context, AppSettings.TextStyle.LIST_BALANCE1, AppSettings.TextStyle.LIST_BALANCE1_CURRENCY, true);
      {
        textContainer.addView(amountView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      }

      final LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      params.bottomMargin = LayoutHelper.dpToPx[12];
      addView(textContainer, params);
    }
  }

  /**
   * Set filter
   * @param filter -- new filter
   */
  public void set(AccountFilter filter) {
    // The caller's filter is applied to the current page ledger unchanged. The copy in
    // budgetFilter is used for the scheduled ledger: it is reset for the all-time period, or
    // limited to the time range of the current budget page otherwise.
    final AccountFilter budgetFilter = new AccountFilter(filter);
    if (BudgetCore.getBudgetPeriod() == BudgetCore.Period.ALL_TIME) {
      budgetFilter.reset();
    } else {
      budgetFilter.setTimeRange(BudgetCore.getPeriodRangeFor(BudgetCore.getBudgetPeriod(), BudgetCore.getBudgetPageIndex()));
    }

    final Currency2 primaryCurrency = CurrencyUtils.getSelectedCurrency();
    final Ledger currentLedger = BudgetCore.getBudgetPage(BudgetCore.getBudgetPageIndex());
    final Ledger scheduledLedger = BudgetCore.getLedgerFor(BudgetCore.TransactionSource.SCHEDULED);

    // Net amount = (current income − current expenses) + (scheduled income − scheduled expenses);
    // for example, 500 − 200 + (0 − 50) gives 250.
    final Amount filteredCurrentBudgetAmount =
        currentLedger.getTypeTotal(filter, BudgetCore.SummaryType.INCOME)
        .subtract(currentLedger.getTypeTotal(filter, BudgetCore.SummaryType.EXPENSES))
        .add(scheduledLedger.getTypeTotal(budgetFilter, BudgetCore.SummaryType.INCOME)
            .subtract(scheduledLedger.getTypeTotal(budgetFilter, BudgetCore.SummaryType.EXPENSES)));

    // The count adds matches from both ledgers; 12 current plus 3 scheduled gives 15, passed to
    // the plural string as both quantity and argument.
    final int numTransactions = currentLedger.getSorted(filter).size() + scheduledLedger.getSorted(budgetFilter).size();
    currentLedger.getSorted(budgetFilter);
    amountView.setText(
        AppSettings.Palette.getAccountColor(filteredCurrentBudgetAmount, true),
        CurrencyUtils.formatPrimary(primaryCurrency, filteredCurrentBudgetAmount, false),
        primaryCurrency.getSymbol()
    );

    countView.setText(AppUtils.getPluralString(R.plurals.filter_transactions, numTransactions, numTransactions));
    countView.setTextColor(AppSettings.Palette.headerTone);

    // Totals are refreshed above this return, so they update even when the chips stay as they are.
    if (filter.equals(this.filter)) {
      return;
    }
    this.filter = new AccountFilter(filter);

    // Chips are rebuilt from scratch in a fixed order: text, then types, then accounts, then
    // categories.
    chipGroup.removeAllViews();

    if (!TextUtils.isEmpty(filter.getText())) {
      // The removal lambdas capture the set() argument rather than the stored copy, so each
      // removal starts from the filter exactly as it was passed in.
      addFilterChip(chipGroup, false, AppSettings.Palette.accentPrimary, R.drawable.toolbar_notes, filter.getText(), () -> clearTextFilter(filter));
    }

    for (Transaction.TransactionType type : transactionTypes) {
      if (this.filter.acceptsType(type)) {
        addFilterChip(chipGroup, false, AppSettings.Palette.getTransactionColor(type, true), type.getIconResource(false), type.toString(),
                () -> removeTypeFilter(filter, type));
      }
    }

    // All items are fetched and then narrowed to those in the filter's account set, so chip order
    // follows the order getItems returns.
    final ArrayList<Account2> accounts = BudgetCore.getItems(false, null, true, true);
    accounts.removeIf(node -> !this.filter.getAccounts().contains(node));
    for (Account2 account : accounts) {
      addFilterChip(chipGroup, false, account.getIconColor(), account.getIconRes(), account.getTitle(),
              () -> removeIncludeFilter(filter, account));
    }

    final ArrayList<Account2> categories = BudgetCore.getItems(false, null, true, true);
    // An item stays if it is in either the category set or the subcategory set; these chips use
    // the excluded shape.
    categories.removeIf(node -> !this.filter.getCategories().contains(node) && !this.filter.getSubcategories().contains(node));
    for (Account2 category : categories) {
      // Subcategory entries are shown as the parent and own title through format_value_braces. A
      // top-level item in the subcategory set shows its own title plus the unknown-category string
      // instead.
      final String categoryText =  this.filter.getSubcategories().contains(category) ? AppUtils.getStringFormatted(R.string.format_value_braces,
          (category.isTopLevel() ? category.getTitle() : category.getParent().getTitle()),
          (category.isTopLevel() ? ResourceCache.getString2(R.string.category_default_unknown) : category.getTitle())
          ) : category.getTitle();
      addFilterChip(chipGroup, true, category.getIconColor(), category.getIconRes(), categoryText,
          () -> removeExcludeFilter(filter, category));
    }

    setBackgroundColor(AppSettings.Palette.headerTintAlt);
  }
}
