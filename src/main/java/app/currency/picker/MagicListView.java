/*
 * Builds and shows a scrollable list of suggested budget amounts for either the current report
 * period or one category, and writes the chosen suggestion into the budget. buildItems reads
 * spending, budgets, three-period averages and scheduled balances from BudgetCore ledgers and
 * turns each non-zero total into a MagicItem. Called with a null list, buildItems only checks,
 * which is how hasItems works. MagicAdapter calls buildItems to fill its rows, putting section
 * headers (view type 1) above suggestion rows (2) and the action row (3), and MagicItemDecoration
 * spaces and outlines action rows. A click goes through the adapter listener to applyItem, which
 * recomputes per-category amounts, hands them to BudgetCore.applyBudgetAmounts and then calls the
 * MagicCallback.
 */
package app.currency.picker;

import app.account.Currency2;
import app.account.Account2;
import app.account.CurrencyUtils;
import app.account.CommonUtils;
import app.account.AppSettings;
import app.account.CategoryRegistry;
import app.account.AccountFilter;
import app.account.Ledger;
import app.account.HashUtil;
import app.account.BudgetCore;
import app.account.Transaction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.keypad.ListHeaderView;
import app.keypad.ListItemView;

import app.ui.AnimatedAdapter;
import app.ui.ResourceCache;
import app.ui.AppUtils;
import app.ui.LayoutHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Optional;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.toolbar.ToolbarBudgetInformationView;

import app.account.Amount;
import app.list.ListItemBase;

/**
 * A FrameLayout holding one full-size RecyclerView. The target and the click handling are fixed in
 * the constructor, and the list contents live in the adapter.
 */
public class MagicListView extends FrameLayout {
   /**
    * Different type of magic target.
    */
   public enum TargetType {
      /**
       * Integration with current report page.
       */
      PERIOD,
      /**
       * Integration with selected category.
       */
      DESTINATION,
      /**
       * Integration with selected category. Will also use this category amount with children.
       */
      DESTINATION_WITH_CHILDREN,
      /**
       * Apply budget to the selected category only, ignoring its children.
       */
      DESTINATION_WITHOUT_CHILDREN;

      /**
       * Builds the title shown for a target. PERIOD ignores the category and formats the current
       * report period at the current time. The DESTINATION modes dereference the category, so it
       * must be non-null for them. For DESTINATION_WITHOUT_CHILDREN, R.string.format_value_braces
       * is filled with two values. A top-level category gives the unknown-category string and its
       * own title. A subcategory gives its own title and its parent's title.
       */
      public String describe (@Nullable final Account2 category) {
         String tmp;
         switch (this) {
            case PERIOD:
               tmp = BudgetCore.formatPeriodAt (BudgetCore.getReportPeriod (),
                                               BudgetCore.getNowMillis (),
                                               BudgetCore.getReportPage (),
                                               false);
               break;
            case DESTINATION:
            case DESTINATION_WITH_CHILDREN:
               tmp = category.getTitle ();
               break;
            case DESTINATION_WITHOUT_CHILDREN:
               tmp = AppUtils.getStringFormatted (R.string.format_value_braces,
                                                 category.isTopLevel () ? ResourceCache.getString2 (R.string.category_default_unknown) : category.getTitle (),
                                                 (category.isTopLevel () ? category : category.getParent ()).getTitle ());
               break;
            default:
               // Every constant has a case above, so this only fires for a constant that has no
               // case here.
               throw new IncompatibleClassChangeError ();
         }
         return tmp;
      }
   }

   /**
    * Kinds of suggestion. Each maps to a display section through getSection, and to its own branch
    * in applyItem, which computes the amount written for it.
    */
   private enum MagicType {
      BUDGET_AVAILABLE,
      BUDGET_LAST_MONTH,
      SPENT_LAST_MONTH,
      AVERAGE_SPENT,
      SCHEDULED_TRANSACTIONS,
      SPENT_CURRENT_MONTH,
      DELETE_BUDGET;

      /**
       * BUDGET_AVAILABLE and BUDGET_LAST_MONTH go to BUDGET, DELETE_BUDGET goes to ACTION, and
       * every other type goes to TRANSACTIONS. computeTargetPosition starts a new header whenever
       * this value changes between consecutive items, so items of one section must stay adjacent
       * in buildItems.
       */
      MagicSection getSection () {
         switch (this) {
            case BUDGET_AVAILABLE:
            case BUDGET_LAST_MONTH:
               return MagicSection.BUDGET;
            case DELETE_BUDGET:
               return MagicSection.ACTION;
            default:
               return MagicSection.TRANSACTIONS;
         }
      }
   }

   /**
    * Section groups for the list. toString gives the header text that bindItem puts on type 1
    * rows.
    */
   private enum MagicSection {
      BUDGET, TRANSACTIONS, ACTION;

      @NonNull
      @Override
      public String toString () {
         // ACTION falls through to the unknown-category string. computeTargetPosition never adds a
         // header for ACTION, so that text does not appear in this list.
         return ResourceCache.getString2 ((this == BUDGET) ? R.string.ui_page_budget :
                                         ((this == TRANSACTIONS) ? R.string.ui_page_history :
                                          R.string.category_default_unknown));
      }
   }

   /**
    * Stored in each MagicItem and included in its equals, hashCode and toString.
    */
   private enum UpdateMode {
      /**
       * Budget will be replaced, not updated.
       */
      REPLACE,
      /**
       * Budget amount will be incremented, not replaced.
       */
      INCREMENT
   }

   /**
    * Immutable description of what the suggestions are for. The constructor fixes the mode, the
    * category, and the summary type and currency derived from it, and both buildItems and
    * applyItem read these fields directly.
    */
   public static class MagicTarget {
      private final TargetType mode;
      private final Account2 category;
      private final BudgetCore.SummaryType transactionType;
      private final Currency2 currency;

      /**
       * Meant for PERIOD. The DESTINATION modes dereference the category in describe, buildItems
       * and applyItem, so they need the two-argument constructor with a non-null category.
       */
      public MagicTarget (@NonNull final TargetType mode) {
         this (mode, null);
      }

      /**
       * With a category, its summary type and own currency are captured. Without one,
       * transactionType stays null and the globally selected currency is used. buildItems treats a
       * null summary type as expense, because null is not INCOME.
       */
      public MagicTarget (@NonNull final TargetType mode, @Nullable final Account2 category) {
         this.mode = mode;
         if (category != null) {
            this.category = category;
            this.transactionType = BudgetCore.getSummaryType (category);
            this.currency = category.getCurrency ();
         } else {
            this.category = null;
            this.transactionType = null;
            this.currency = CurrencyUtils.getSelectedCurrency ();
         }
      }

      /**
       * Delegates to TargetType.describe, so a DESTINATION mode must carry a category here as
       * well.
       */
      @NonNull
      public String getTitle () {
         return mode.describe (category);
      }
   }

   /**
    * Fired at the end of applyItem, after BudgetCore.applyBudgetAmounts has returned.
    */
   public interface MagicCallback {
      void onApplied ();
   }

   /**
    * Spacing and backdrops keyed on the adapter's view types: 1 is a section header, 2 a
    * suggestion row, 3 the action row.
    */
   private static class MagicItemDecoration extends RecyclerView.ItemDecoration {
      /**
       * Adds 8dp gaps around section boundaries based on the view type at this adapter position
       * and the one after it.
       */
      @Override
      public void getItemOffsets (@NonNull final Rect outRect, @NonNull final View view, @NonNull final RecyclerView parent, @NonNull final RecyclerView.State state) {
         super.getItemOffsets (outRect, view, parent, state);
         final MagicAdapter adapter = (MagicAdapter) parent.getAdapter ();
         // A view that is being removed or is not yet bound reports -1, the value of
         // INVALID_POSITION, and then gets no extra offset.
         final int pos = Optional.ofNullable (parent.getChildViewHolder (view)).map (holder -> holder.getAdapterPosition ()).orElse (android.widget.ListView.INVALID_POSITION);
         if (adapter == null || pos == android.widget.ListView.INVALID_POSITION) {
            return;
         }
         final int count = adapter.getItemCount ();
         final int viewType = adapter.getItemViewType (pos);
         // isTopItem means "not the first adapter item" and isBottomItem means "not the last".
         // With five items, position 0 has no top gap and position 4 has no bottom gap, so the
         // outer edges rely on the RecyclerView padding.
         final boolean isTopItem = pos > 0;
         final boolean isBottomItem = (pos + 1) < count;
         switch (viewType) {
            // Every header after the first gets 8dp above it, which separates one section from the
            // one before.
            case 1: {
               if (isTopItem) {
                  outRect.top += LayoutHelper.dpToPx [8]; // 8dp
               }
               break;
            }
            // A suggestion row directly followed by the action row gets 8dp below it, so the
            // action row stands apart from the last section.
            case 2: {
               if (isBottomItem && adapter.getItemViewType (pos + 1) == 3) {
                  outRect.bottom += LayoutHelper.dpToPx [8]; // 8dp
               }
               break;
            }
            // The action row gets 8dp above it unless it is the very first item.
            case 3: {
               if (isTopItem) {
                  outRect.top += LayoutHelper.dpToPx [8]; // 8dp
               }
               if (isBottomItem && adapter.getItemViewType (pos) != 3) {
                  outRect.bottom += LayoutHelper.dpToPx [8]; // 8dp
               }
               break;
            }
         }
      }

      /**
       * Walks the attached children from last to first and draws the palette backdrop only around
       * action rows. The top edge is drawn unless the row is the first attached child. The bottom
       * edge is drawn when the next attached child is not an action row. These checks use child
       * indices, so they reflect what is laid out on screen, not adapter positions.
       */
      @Override
      public void onDraw (@NonNull final Canvas c, @NonNull final RecyclerView parent, @NonNull final RecyclerView.State state) {
         super.onDraw (c, parent, state);
         final RecyclerView.LayoutManager lm = parent.getLayoutManager ();
         if (lm == null) {
            return;
         }
         final int childCount = parent.getChildCount ();
         for (int i = childCount, j; --i >= 0; ) {
            final View view = parent.getChildAt (j = i);
            // LayoutManager.getItemViewType reads the type stored in the child's layout params, so
            // pos holds a view type, not an adapter position.
            final int pos = lm.getItemViewType (view);
            final boolean isTopItem = j > 0;
            final boolean isBottomItem = (j + 1) < childCount;
            if (pos != 3) {
               continue;
            }
            if (isTopItem) {
               AppSettings.Palette.drawBackdrop (c, view, 0, parent.getWidth (), lm.getDecoratedTop (view), Gravity.TOP);
            }
            //noinspection ConstantConditions // lm will be not null here
            if (isBottomItem && lm.getItemViewType (parent.getChildAt (j + 1)) != 3) {
               //noinspection ConstantConditions // lm will be not null here
               AppSettings.Palette.drawBackdrop (c, view, 0, parent.getWidth (), lm.getDecoratedBottom (view), Gravity.BOTTOM);
            }
         }
      }
   }

   /**
    * Sets up the RecyclerView, then fills the adapter at once. All BudgetCore data for the target
    * is read during construction. The decoration and adapter must be set before attachTarget so
    * the first rows are laid out with them.
    */
   public MagicListView (@NonNull final Context context, @NonNull final MagicTarget target, @NonNull final MagicCallback callback) {
      super (context);
      // Init
      {
         final MagicAdapter adapter = new MagicAdapter ();

         final RecyclerView recyclerView = new RecyclerView (context);
         recyclerView.setBackgroundColor (AppSettings.Palette.statusBarTone);
         // Vertical padding with clipToPadding off lets rows scroll through the padding, while the
         // first and last rows still rest 8dp from the edges.
         recyclerView.setPadding (0, LayoutHelper.dpToPx [8], 0, LayoutHelper.dpToPx [8]);
         recyclerView.setClipToPadding (false);
         recyclerView.setLayoutManager (new LinearLayoutManager (context));
         recyclerView.addItemDecoration (new MagicItemDecoration ());
         recyclerView.setAdapter (adapter);
         // Disable blinking of rows when one of them clicked
         Optional.ofNullable (recyclerView.getItemAnimator ())
                 .filter (anim -> anim instanceof SimpleItemAnimator)
                 .ifPresent (anim -> ((SimpleItemAnimator) anim).setSupportsChangeAnimations (false));
         // -1 for both width and height is MATCH_PARENT, so the list fills this FrameLayout.
         addView (recyclerView, -1, -1);
         // Every click routes to applyItem with the same target and callback captured here. The
         // returned index is whatever resetAndCount reports after the rows are rebuilt.
         final int firstShownItem = adapter.attachTarget (target, item -> applyItem (target, callback, item));
         // Scrolls only when the adapter reports a real position to reveal.
         if (firstShownItem != AdapterView.INVALID_POSITION) {
            recyclerView.scrollToPosition (firstShownItem);
         }
      }
   }

   /**
    * Collects the categories the target covers, then builds the items in display order. First come
    * the transaction items (average, last period, current period, scheduled), then the
    * available-budget item, then the last-period-budget item and the delete action. With a null
    * list it acts as a checker and returns true at the first early exit it reaches. With a list it
    * appends items and returns whether any were added.
    */
   private static boolean buildItems (@NonNull final MagicTarget target, @Nullable final ArrayList<MagicItem> items) {
      final boolean isForPeriod = target.mode == TargetType.PERIOD;
      // Only INCOME categories are worded and coloured as income. PERIOD, and categories of any
      // other summary type, are treated as expense.
      final boolean isForExpense = isForPeriod || (target.transactionType != BudgetCore.SummaryType.INCOME);
      final Currency2 currency = target.currency;
      final ArrayList<Account2> categories;
      final boolean withChildren;
      final int viewPage = BudgetCore.getReportPage ();
      // on is the alternate-page ledger for the viewed report page. Categories found in it by
      // findItemsMatching are appended to the category lists below.
      final Ledger on = BudgetCore.getAlternatePage (viewPage);
      switch (target.mode) {
         case PERIOD: {
            withChildren = false;
            // PERIOD combines BudgetCore's item list with the ledger matches. A category that
            // appears in both lists is counted once per occurrence by every loop below.
            categories = BudgetCore.getItems (false, null, true, false);
            categories.addAll (BudgetCore.findItemsMatching (null, on, null, null));
            // A checker only needs to know that budget amounts exist
            if (items == null && BudgetCore.hasBudgetAmounts (null, BudgetCore.getReportPage ())) {
               // For PERIOD, a checker call can answer true from existing budget amounts alone,
               // without computing any totals.
               return true;
            }
            break;
         }
         case DESTINATION: {
            withChildren = false;
            categories = new ArrayList<> ();
            categories.add (target.category);
            break;
         }
         case DESTINATION_WITH_CHILDREN: {
            // Covers the category's children, the ledger matches under it, and the category
            // itself, which is added last.
            withChildren = true;
            categories = CategoryRegistry.getChildren (target.category, false);
            categories.addAll (BudgetCore.findItemsMatching (null, on, null, target.category));
            categories.add (target.category);
            break;
         }
         case DESTINATION_WITHOUT_CHILDREN: {
            // Builds the same category list as DESTINATION_WITH_CHILDREN. The two modes differ
            // only in how applyItem selects categories and sets withChildren.
            withChildren = true;
            categories = CategoryRegistry.getChildren (target.category, false);
            categories.addAll (BudgetCore.findItemsMatching (null, on, null, target.category));
            categories.add (target.category);
            break;
         }
         default: {
            // All four modes have a case, so this branch is not taken.
            withChildren = false;
            categories = null;
            break;
         }
      }
      // Compute category budget and total amount
      boolean anyChanged = false;
      Amount totalSpent = CommonUtils.ZERO;
      Amount totalBudget = CommonUtils.ZERO;
      // Spending on the viewed page is clamped at zero per category, so a refund-heavy category
      // cannot lower the total. For example, -20 counts as 0. anyChanged becomes true as soon as
      // any category's spending differs from its budget.
      for (final Account2 category : categories) {
         Amount spent = BudgetCore.getAlternatePage (viewPage).getAmountWithTags (null, category, currency, false);
         if (CommonUtils.isNegative (spent)) {
            spent = CommonUtils.ZERO;
         }
         final Amount budget = BudgetCore.getAmount (viewPage, category, currency, false);
         if (!anyChanged && !CommonUtils.equalsAmount (spent, budget)) {
            anyChanged = true;
         }
         totalSpent = totalSpent.add (spent);
         totalBudget = totalBudget.add (budget);
      }
      // Find last month budget/accounting amount
      Amount totalLastMonthBudget = CommonUtils.ZERO;
      Amount totalLastMonthSpent = CommonUtils.ZERO;
      for (final Account2 category : categories) {
         // The previous page is viewPage - 1. Zero budgets are skipped, and only positive spending
         // is summed. A category with net income of 30 last period adds nothing to
         // totalLastMonthSpent.
         Amount budget = BudgetCore.getAmount (viewPage - 1, category, currency, false);
         if (!CommonUtils.isZero (budget)) {
            totalLastMonthBudget = totalLastMonthBudget.add (budget);
         }
         Amount spent = BudgetCore.getAlternatePage (viewPage - 1).getAmountWithTags (null, category, currency, false);
         if (CommonUtils.isPositive (spent)) {
            totalLastMonthSpent = totalLastMonthSpent.add (spent);
         }
      }

      // Spent per month:  [________] <-- if you've spent during last 3 months
      // Spent last month: [________] <-- if you've spent during last month
      // Spent this month: [________] <-- spent in this month
      // Coming transactions  <-- if there are scheduled transactions in this period
      // ------------------------------------------------------------------------------------
      // Available budget: [________] <-- only for one category
      // Last month budget [________] <-- if you've set any value during last month
      // ------------------------------------------------------------------------------------
      // Delete budget data
      {
         // Spent per month item
         {
            // Show only if the data covers more than 85 of the last 90 days
            // Calculate 90 days interval
            final long now = BudgetCore.getNowMillis ();
            // The window is the last 90 days. When the first transaction is more recent than that,
            // the interval is cut back to start there.
            final long beginPeriod = now - 90L * DateUtils.DAY_IN_MILLIS;
            final long beginData = BudgetCore.getFirstTransactionDay ();
            final long betweenTransactions = now - Math.max (beginPeriod, beginData);
            // Round days interval to nearest number
            int numDays = Math.max (1, (int) ((betweenTransactions + DateUtils.DAY_IN_MILLIS / 2) / DateUtils.DAY_IN_MILLIS));
            // Adding half a day before dividing rounds to the nearest whole day, so 85.6 days
            // becomes 86 and passes this check, while 85.4 becomes 85 and does not. With less than
            // 86 days of data the average item is left out.
            if (numDays > 85) {
               Amount totalSpentPerMonth = CommonUtils.ZERO;
               // For each of the three periods before the viewed one, sums positive per-category
               // spending from the history ledger. Period ranges come from the current report
               // period type.
               for (int i = 1; i <= 3; ++i) {
                  final int pos = viewPage - i;
                  final Pair<Long, Long> period = BudgetCore.getPeriodRangeFor (BudgetCore.getReportPeriod (), pos);
                  final AccountFilter filter = new AccountFilter (period, false);
                  for (final Account2 category : categories) {
                     final Amount monthSum = BudgetCore.getLedgerFor (BudgetCore.TransactionSource.HISTORY)
                                                     .getAmountWithTags (filter, category, currency, false);
                     if (CommonUtils.isPositive (monthSum)) {
                        totalSpentPerMonth = totalSpentPerMonth.add (monthSum);
                     }
                  }
               }
               // Show only for months with spent value
               if (!CommonUtils.isZero (totalSpentPerMonth)) {
                  // Calculate amount of money spent per month
                  totalSpentPerMonth = totalSpentPerMonth.multiply (1.0 / 3.0).round (currency.getRoundingDigits ());
                  // Build item title, icon & description
                  final int amountColor = AppSettings.Palette.getTransactionColor (isForExpense ? Transaction.TransactionType.EXPENSE : Transaction.TransactionType.INCOME, true);
                  // The average is divided by three even if some of those periods had no spending,
                  // so 300, 0 and 0 give 100. It is then rounded to the currency's digits. PERIOD
                  // rows show a fixed description and carry a null value, because applyItem
                  // recomputes the amount per category.
                  final String totalSpentPerMonthDescription = isForPeriod ? AppUtils.getStringOrNull (R.string.magic_average_expenses_desc)
                                                                           : CurrencyUtils.formatSymbolAmount (currency, totalSpentPerMonth, false);
                  // REPLACE mode: applyItem sets each category's budget to its own three-period
                  // average instead of adding to it.
                  final MagicItem item = new MagicItem (MagicType.AVERAGE_SPENT,
                                                        UpdateMode.REPLACE,
                                                        AppUtils.getStringOrNull (isForExpense ? R.string.magic_average_expenses : R.string.magic_average_income),
                                                        R.drawable.toolbar_magic_history,
                                                        amountColor,
                                                        isForPeriod ? null : totalSpentPerMonth,
                                                        totalSpentPerMonthDescription,
                                                        null);
                  // Return if it's just checker
                  if (items == null) {
                     return true;
                  }
                  // Actual build
                  items.add (item);
               }
            }
         }
         // Add last month spent item
         if (!CommonUtils.isZero (totalLastMonthSpent)) {
            // Build item title, icon & description
            final int amountColor = AppSettings.Palette.getTransactionColor (isForExpense ? Transaction.TransactionType.EXPENSE : Transaction.TransactionType.INCOME, true);
            // For PERIOD the description is the previous period's title, not an amount.
            final String description = isForPeriod ? BudgetCore.getPeriodTitle (viewPage - 1, true)
                                                   : CurrencyUtils.formatSymbolAmount (currency, totalLastMonthSpent, false);
            // Uses totalLastMonthSpent from the earlier loop, which kept only positive
            // per-category spending.
            final MagicItem item = new MagicItem (MagicType.SPENT_LAST_MONTH,
                                                  UpdateMode.REPLACE,
                                                  AppUtils.getStringOrNull (isForExpense ? R.string.magic_last_period_expenses : R.string.magic_last_period_income),
                                                  R.drawable.toolbar_magic_prev,
                                                  amountColor,
                                                  isForPeriod ? null : totalLastMonthSpent,
                                                  description,
                                                  null);
            // Return if it's just checker
            if (items == null) {
               return true;
            }
            // Actual build
            items.add (item);
         }
         // Add current month spent item
         {
            // Build item title, icon & description
            final int amountColor = AppSettings.Palette.getAccountColor (totalSpent, true);
            // This item is built even when totalSpent is zero, so a checker call that gets this
            // far always returns true. Its colour comes from getAccountColor applied to the total.
            final String description = isForPeriod ? BudgetCore.getPeriodTitle (viewPage, true)
                                                   : CurrencyUtils.formatSymbolAmount (currency, totalSpent, false);
            final MagicItem item = new MagicItem (MagicType.SPENT_CURRENT_MONTH,
                                                  UpdateMode.REPLACE,
                                                  AppUtils.getStringOrNull (isForExpense ? R.string.magic_current_expenses : R.string.magic_current_income),
                                                  R.drawable.toolbar_magic_current,
                                                  amountColor,
                                                  isForPeriod ? null : totalSpent,
                                                  description,
                                                  null);
            // Return if it's just checker
            if (items == null) {
               return true;
            }
            // Actual build
            items.add (item);
         }
         // Add missing (for current) scheduled transactions item
         {
            // Scheduled amounts are read from the SCHEDULED ledger over the viewed period's range.
            // For each category the number of scheduled transactions and the positive scheduled
            // balances are summed separately.
            final Ledger on_sc = BudgetCore.getLedgerFor (BudgetCore.TransactionSource.SCHEDULED);
            final Pair<Long, Long> period = BudgetCore.getPeriodRangeFor (BudgetCore.getReportPeriod (), viewPage);
            Amount totalScheduledAmount = CommonUtils.ZERO;
            // The count is used only for the PERIOD description, which goes through the
            // transactions plural resource.
            int totalScheduledCount = 0;
            for (final Account2 category : categories) {
               totalScheduledCount += on_sc.countByCategory (BudgetCore.getAccountFilter (),
                                                             period.first, period.second, category, false);
               final Amount balance = on_sc.getBalanceWithTags (null,
                                                                period.first,
                                                                period.second,
                                                                category, currency, false);
               if (CommonUtils.isPositive (balance)) {
                  totalScheduledAmount = totalScheduledAmount.add (balance);
               }
            }
            // The item appears only when some category has a positive scheduled balance. For a
            // category target, expense targets use the savings colour and income targets the
            // expense colour. PERIOD uses the header tone.
            if (!CommonUtils.isZero (totalScheduledAmount)) {
               // Build item title, icon & description
               final int amountColor = isForPeriod ? AppSettings.Palette.headerTone
                                                   : (isForExpense ? AppSettings.Palette.savingsColor
                                                                   : AppSettings.Palette.expenseColor);
               final String description = isForPeriod ? AppUtils.getPluralString (R.plurals.filter_transactions, totalScheduledCount, totalScheduledCount)
                                                     : CurrencyUtils.formatSecondary (currency, totalScheduledAmount, false);
               // INCREMENT mode: applyItem adds the scheduled amount on top of each category's
               // current budget.
               final MagicItem item = new MagicItem (MagicType.SCHEDULED_TRANSACTIONS,
                                                     UpdateMode.INCREMENT,
                                                     AppUtils.getStringOrNull (R.string.magic_scheduled_transactions),
                                                     R.drawable.toolbar_magic_next,
                                                     amountColor,
                                                     isForPeriod ? null : totalScheduledAmount,
                                                     description,
                                                     null);
               items.add (item);
            }
         }
      }
      // Available budget item
      if (categories.size () == 1 && !categories.get (0).isArchived ()) {
         // Add available budget for selected category only
         final Amount income = ToolbarBudgetInformationView.getIncomeForMonth (viewPage);
         // This block is reached only when exactly one non-archived category is covered.
         // DESTINATION always qualifies. The children modes qualify when the category has no
         // children and no ledger matches. The month's income must be non-zero.
         if (!CommonUtils.isZero (income)) {
            final Amount expensesRemainder = BudgetCore.computeProjectedTotal (viewPage, BudgetCore.SummaryType.EXPENSES);
            final Amount savingsRemainder = BudgetCore.computeProjectedTotal (viewPage, BudgetCore.SummaryType.SAVINGS);
            // Available equals income minus projected expenses minus projected savings. For
            // example, 1000 - 700 - 200 gives 100.
            final Amount availableForCategory = income.subtract (expensesRemainder).subtract (savingsRemainder);
            // Amounts under one unit either way are not offered. An available amount of 0.4 or
            // -0.7 produces no item.
            if (Math.abs (availableForCategory.doubleValue ()) >= 1.0) {
               final Account2 singleCategory = categories.get (0);
               // The category's current budget is read in the category's own currency, with
               // withChildren as set by the target mode above.
               final Amount categoryBudget = BudgetCore.getAmount (viewPage, singleCategory,
                                                                     singleCategory.getCurrency (), withChildren);
               final Amount combinedBudget = categoryBudget.add (availableForCategory);
               // If adding the available amount would push the budget below zero, the offer
               // becomes the negated budget, so applying it lands exactly on zero. For example, a
               // budget of 50 with -80 available gives a combined -30, so the offer is -50.
               // Otherwise the available amount itself is offered.
               final Amount finalBudget = (CommonUtils.isNegative (combinedBudget) ? categoryBudget.negate () : availableForCategory);
               // Build item title, icon & description
               final int amountColor = AppSettings.Palette.getTransactionColor (CommonUtils.isNegative (finalBudget) ? Transaction.TransactionType.EXPENSE : Transaction.TransactionType.INCOME, true);
               // The colour follows the sign of the offer: a negative offer uses the expense
               // colour and a non-negative one the income colour.
               final String description = CurrencyUtils.formatSecondary (currency, finalBudget, false);
               // This is the only item whose value applyItem reads, adding it to the current
               // budget of each selected category.
               final MagicItem item = new MagicItem (MagicType.BUDGET_AVAILABLE,
                                                     UpdateMode.INCREMENT,
                                                     AppUtils.getStringOrNull (R.string.magic_available_budget),
                                                     R.drawable.toolbar_magic_available,
                                                     amountColor,
                                                     finalBudget,
                                                     description,
                                                     null);
               items.add (item);
            }
         }
      }
      // Budget part of the menu
      {
         // Add last period available budget amount
         if (!CommonUtils.isZero (totalLastMonthBudget)) {
            // Build item title, icon & description
            final int amountColor = AppSettings.Palette.getTransactionColor (isForExpense ? Transaction.TransactionType.EXPENSE : Transaction.TransactionType.INCOME, true);
            // Offered when any category had a non-zero budget on the previous page. In PERIOD mode
            // the description is that period's title.
            final String description = isForPeriod ? BudgetCore.getPeriodTitle (viewPage - 1, true)
                                                   : CurrencyUtils.formatSymbolAmount (currency, totalLastMonthBudget, false);
            // REPLACE mode: applyItem copies each category's previous-page budget into the viewed
            // page.
            final MagicItem item = new MagicItem (MagicType.BUDGET_LAST_MONTH,
                                                  UpdateMode.REPLACE,
                                                  AppUtils.getStringOrNull (R.string.magic_last_period_budget),
                                                  R.drawable.toolbar_budget,
                                                  amountColor,
                                                  isForPeriod ? null : totalLastMonthBudget,
                                                  description,
                                                  null);
            // Actual build
            items.add (item);
         }
         // Add delete budget data action item
         {
            // The delete action is always appended last. It has no amount or description, and its
            // colour is the overspent colour.
            final MagicItem item = new MagicItem (MagicType.DELETE_BUDGET,
                                                  UpdateMode.REPLACE,
                                                  AppUtils.getStringOrNull (R.string.magic_delete_budget),
                                                  R.drawable.toolbar_delete,
                                                  AppSettings.Palette.overspentColor,
                                                  null,
                                                  null,
                                                  null);
            // Actual build
            items.add (item);
         }
      }
      // Always true at this point, because the delete action was just added.
      return items.size () > 0;
   }

   /**
    * Runs buildItems with no list, so it returns true at the first early exit it reaches without
    * building the full list.
    */
   public static boolean hasItems (@NonNull final MagicTarget target) {
      return buildItems (target, null);
   }

   /**
    * Recomputes the amount for each selected category from the ledgers instead of reusing the
    * displayed totals. BUDGET_AVAILABLE is the exception: it adds item.value to each category's
    * current budget. The resulting map is applied to the viewed page, and then the callback fires.
    */
   private static void applyItem (@NonNull final MagicTarget target,
                                  @NonNull final MagicCallback callback,
                                  @NonNull final MagicItem item) {
      // The report page is read again here, so the amounts are written to whatever page is current
      // at click time.
      final int viewPage = BudgetCore.getReportPage ();
      final Ledger alternatePage = BudgetCore.getAlternatePage (viewPage);
      final boolean withChildren;
      ArrayList<Account2> categories = new ArrayList<> ();
      // Select categories for budget modification
      switch (target.mode) {
         // PERIOD selects the same categories as buildItems, and withChildren is off.
         case PERIOD: {
            withChildren = false;
            categories = BudgetCore.getItems (false, null, true, false);
            categories.addAll (BudgetCore.findItemsMatching (null, alternatePage, null, null));
            break;
         }
         // DESTINATION changes only the target category, with withChildren off.
         case DESTINATION: {
            withChildren = false;
            categories.add (target.category);
            break;
         }
         case DESTINATION_WITH_CHILDREN: {
            // Unlike in buildItems, withChildren is off here, so each listed category gets an
            // amount computed for itself alone.
            withChildren = false;
            categories = CategoryRegistry.getChildren (target.category, false);
            categories.addAll (BudgetCore.findItemsMatching (null, alternatePage, null, target.category));
            categories.add (target.category);
            break;
         }
         case DESTINATION_WITHOUT_CHILDREN: {
            // Only the target category is changed, and its amounts are read with withChildren on.
            withChildren = true;
            categories.add (target.category);
            break;
         }
         default: {
            withChildren = false;
            break;
         }
      }
      // Add suggested budget amounts to selected categories
      final HashMap<Account2, Amount> budget = new HashMap<> ();
      Ledger on;
      Amount max_am;
      switch (item.type) {
         // Adds the offered value to each category's current budget and clamps the result at zero.
         // A budget of 50 plus an offer of -50 gives 0, and plus -80 would also give 0.
         case BUDGET_AVAILABLE: {
            for (final Account2 category : categories) {
               Amount am = BudgetCore.getAmount (viewPage, category, category.getCurrency (), withChildren);
               am = am.add (item.value);
               if (CommonUtils.isNegative (am)) {
                  am = CommonUtils.ZERO;
               }
               budget.put (category, am);
            }
            break;
         }
         // Copies the previous page's budget, including zero, so a category with no budget last
         // period is set to zero.
         case BUDGET_LAST_MONTH: {
            for (final Account2 category : categories) {
               final Amount am = BudgetCore.getAmount (viewPage - 1, category, category.getCurrency (), withChildren);
               budget.put (category, am);
            }
            break;
         }
         // Sets every selected category's budget to zero on the viewed page.
         case DELETE_BUDGET: {
            for (final Account2 category : categories) {
               budget.put (category, CommonUtils.ZERO);
            }
            break;
         }
         // Uses last period's spending per category, with negative results clamped at zero.
         case SPENT_LAST_MONTH: {
            on = BudgetCore.getAlternatePage (viewPage - 1);
            for (final Account2 category : categories) {
               Amount am = on.getAmountWithTags (null, category, category.getCurrency (), withChildren);
               if (CommonUtils.isNegative (am)) {
                  am = CommonUtils.ZERO;
               }
               budget.put (category, am);
            }
            break;
         }
         // Uses the viewed period's spending per category, with negative results clamped at zero.
         case SPENT_CURRENT_MONTH: {
            on = BudgetCore.getAlternatePage (viewPage);
            for (final Account2 category : categories) {
               Amount am = on.getAmountWithTags (null, category, category.getCurrency (), withChildren);
               if (CommonUtils.isNegative (am)) {
                  am = CommonUtils.ZERO;
               }
               budget.put (category, am);
            }
            break;
         }
         // The same three-period average as buildItems, but per category and in each category's
         // own currency. Spending of 90, 0 and 30 gives 40, and only positive period sums are
         // added.
         case AVERAGE_SPENT: {
            for (final Account2 category : categories) {
               final Currency2 currency = category.getCurrency ();
               on = BudgetCore.getLedgerFor (BudgetCore.TransactionSource.HISTORY);
               max_am = CommonUtils.ZERO;
               for (int i = 1; i <= 3; ++i) {
                  final AccountFilter filter = new AccountFilter (BudgetCore.getPeriodRangeFor (BudgetCore.getReportPeriod (), viewPage - i), false);
                  final Amount sum = on.getAmountWithTags (filter, category, currency, withChildren);
                  if (CommonUtils.isPositive (sum)) {
                     max_am = max_am.add (sum);
                  }
               }
               budget.put (category, max_am.multiply (1.0 / 3.0).round (currency.getRoundingDigits ()));
            }
            break;
         }
         // The new budget is the current budget plus the positive scheduled balance for the viewed
         // period. A budget of 200 with 50 scheduled becomes 250.
         case SCHEDULED_TRANSACTIONS: {
            on = BudgetCore.getLedgerFor (BudgetCore.TransactionSource.SCHEDULED);
            final Pair<Long, Long> period = BudgetCore.getPeriodRangeFor (BudgetCore.getReportPeriod (), viewPage);
            for (final Account2 category : categories) {
               final Amount scheduledAmount = on.getBalanceWithTags (null,
                                                                     period.first,
                                                                     period.second,
                                                                     category, category.getCurrency (), withChildren);
               if (CommonUtils.isPositive (scheduledAmount)) {
                  final Amount categoryBudget = BudgetCore.getAmount (viewPage, category, category.getCurrency (), withChildren);
                  final Amount totalBudget = scheduledAmount.add (categoryBudget);
                  budget.put (category, totalBudget);
               }
            }
            break;
         }
      }
      // Apply budget
      BudgetCore.applyBudgetAmounts (viewPage, budget, true);
      // Runs only after the amounts have been written.
      callback.onApplied ();
   }

   /**
    * Rows come from buildItems each time the list is rebuilt, using the target and listener stored
    * by attachTarget. Both fields must be set before any rebuild or bind, because
    * computeTargetPosition and bindItem read them.
    */
   private static class MagicAdapter extends AnimatedAdapter {
      interface ItemListener {
         void onItemClick (@NonNull final MagicItem item);
      }

      private MagicTarget target;
      private ItemListener listener;

      @Override
      protected boolean onBindItem (@NonNull final RecyclerView.ViewHolder holder, final int position) {
         return bindItem ((ItemViewHolder) holder, position);
      }

      /**
       * Type 1 gets a header view, and types 2 and 3 share the list item view. Both are full width
       * with height fitted to their content.
       */
      @NonNull
      @Override
      public AnimatedAdapter.ItemViewHolder onCreateViewHolder (@NonNull final ViewGroup parent, final int viewType) {
         View view = null;
         switch (viewType) {
            case 1: {
               view = new ListHeaderView (parent.getContext ());
               view.setLayoutParams (new RecyclerView.LayoutParams (RecyclerView.LayoutParams.MATCH_PARENT,
                                                                    RecyclerView.LayoutParams.WRAP_CONTENT));
               break;
            }
            case 3:
            case 2: {
               view = new ListItemView (parent.getContext ());
               view.setLayoutParams (new FrameLayout.LayoutParams (FrameLayout.LayoutParams.MATCH_PARENT,
                                                                   FrameLayout.LayoutParams.WRAP_CONTENT));
               break;
            }
         }
         return new ItemViewHolder (view);
      }

      /**
       * Stores the target and listener before resetting, so the rebuild triggered by resetAndCount
       * can read them. Its result is passed back to the constructor.
       */
      public int attachTarget (@NonNull final MagicTarget target, @NonNull final ItemListener listener) {
         this.target = target;
         this.listener = listener;
         return resetAndCount ();
      }

      /**
       * Binds by view type: headers get the section text, and rows get the icon, title and
       * summary. Each row click goes through a debounced listener to the adapter listener, and the
       * method always reports a successful bind.
       */
      protected boolean bindItem (@NonNull final ItemViewHolder holder, final int position) {
         switch (getItemViewType (position)) {
            case 1: {
               final MagicSection section = (MagicSection) getItemData (position);
               ((ListHeaderView) holder.itemView).set (section.toString ());
               break;
            }
            case 2: {
               final ListItemView view = (ListItemView) holder.itemView;
               final MagicItem item = (MagicItem) getItemData (position);
               // In PERIOD mode suggestion rows get no currency and colour 0, which matches their
               // null values. For a category target they get the target currency and the item's
               // colour.
               final int amountColor = target.mode == TargetType.PERIOD ? 0 : item.color;
               final Currency2 currency = target.mode == TargetType.PERIOD
                                        ? null : target.currency;
               view.bind (null, null, null, null, item.iconRes, null,
                          item.title,
                          item.summary,
                          currency, 1, amountColor, false, false, true, true);
               view.setOnClickListener (new LayoutHelper.DebouncedClickListener () {
                  @Override
                  public void onDebouncedClick (final View v) {
                     listener.onItemClick (item);
                  }
               });
               break;
            }
            case 3: {
               final ListItemView view = (ListItemView) holder.itemView;
               final MagicItem item = (MagicItem) getItemData (position);
               // The action row always uses its own colour and no currency, whatever the target
               // mode.
               view.bind (null, null, null, null, item.iconRes, null,
                          item.title,
                          item.summary,
                          null, 1, item.color, false, false, true, true);
               view.setOnClickListener (new LayoutHelper.DebouncedClickListener () {
                  @Override
                  public void onDebouncedClick (final View v) {
                     listener.onItemClick (item);
                  }
               });
               break;
            }
         }
         return true;
      }

      /**
       * Rebuilds the items from buildItems and adds them to the list. A type 1 header is added
       * each time the section changes, except for the action section. Each item is then added as
       * type 3 for the action and type 2 otherwise. For example, average, current, scheduled,
       * last-period-budget and delete produce a TRANSACTIONS header, three rows, a BUDGET header,
       * one row, and the action row.
       */
      @Override
      protected int computeTargetPosition (@NonNull final ItemList list) {
         final ArrayList<MagicItem> tmpItems = new ArrayList<> ();
         buildItems (target, tmpItems);
         MagicSection tmpSection = null;
         for (final MagicItem item : tmpItems) {
            // The starting section is null, so the first item always opens a section.
            if (item.type.getSection () != tmpSection) {
               tmpSection = item.type.getSection ();
               if (tmpSection != MagicSection.ACTION) {
                  list.addItemWithData (1, tmpSection);
               }
            }
            list.addItemWithData (tmpSection == MagicSection.ACTION ? 3 : 2,
                                  item);
         }
         // The constructor scrolls only when the reported position differs from this value.
         return AdapterView.INVALID_POSITION;
      }
   }

   /**
    * Value object for one suggestion row. It holds the type used by applyItem, the display fields
    * bound by bindItem, and the amount that only BUDGET_AVAILABLE uses when applied.
    */
   private static final class MagicItem extends ListItemBase {
      private final MagicType type;
      private final UpdateMode mode;
      private final CharSequence title;
      private final int iconRes;
      private final int color;
      private final Amount value; // Value can be null
      private final String summary; // Summary can be null
      private final String detail; // Detail can be null

      private MagicItem (@NonNull final MagicType type,
                         @NonNull final UpdateMode mode,
                         @Nullable final CharSequence title,
                         @DrawableRes final int iconRes,
                         @ColorInt final int color,
                         @Nullable final Amount value,
                         @Nullable final String summary,
                         @Nullable final String detail) {
         this.type = type;
         this.mode = mode;
         this.title = title;
         this.iconRes = iconRes;
         this.color = color;
         this.value = value;
         this.summary = summary;
         this.detail = detail;
      }

      /**
       * Requires exactly the MagicItem class, then compares the two field arrays element by
       * element with Arrays.equals, which calls equals on each element.
       */
      private boolean equalsItem (@Nullable final Object obj) {
         if (obj == null) {
            return false;
         }
         if (MagicItem.class != obj.getClass ()) {
            return false;
         }
         final MagicItem other = (MagicItem) obj;
         return Arrays.equals (values (), other.values ());
      }

      /**
       * The field order here drives equality, hashing and toString together. A field left out of
       * this array would be ignored by all three.
       */
      private Object [] values () {
         return new Object [] {type, mode, title, iconRes, color, value, summary, detail};
      }

      @Override
      public final boolean equals (final Object obj) {
         return equalsItem (obj);
      }

      @Override
      public final int hashCode () {
         // Hashes the same array that equals compares, so equal items always get equal hashes.
         return HashUtil.hash (MagicItem.class, values ());
      }

      @Override
      @NonNull
      public final String toString () {
         // Builds the text from the same field array as equals and hashCode.
         return ObjectHelper.toStringOf (values (), MagicItem.class, "a;b;c;d;e;f;g;h");
      }
   }
}
