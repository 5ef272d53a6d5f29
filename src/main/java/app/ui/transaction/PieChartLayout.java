/*
 * Lays out a pie chart of expense or income totals inside a grid of tappable category and account
 * rows, with a create button, more and collapse buttons for overflowing items, and an expandable
 * archived section below. bind reads totals from BudgetCore and the Ledger, adds or drops RowView
 * children to match the item lists, gives each item a key whose sorted order follows a clockwise
 * walk around the grid cells, and hands the resulting PieData to the chart. Every chart animation
 * frame calls updateSliceAlphas, so row opacity follows its slice. onMeasure divides by
 * columnCount, so bind must run before the first measure. Drag callbacks track the dragged row,
 * swap rows visually and pass the visited order to BudgetCore.reorderItems when the drag ends.
 */
package app.ui.transaction;

import app.account.AccountFilter;
import app.account.AccountManager;
import app.account.AppSettings;
import app.account.BudgetCore;
import app.account.Category;
import app.account.CategoryRegistry;
import app.account.CommonUtils;
import app.account.Currency2;
import app.account.CurrencyUtils;
import app.account.Ledger;
import app.account.PremiumGate;
import app.account.Transaction;
import app.account.TransactionEditor;
import app.account.Account2;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import app.pages.MainFragment;
import app.ui.AppUtils;
import app.ui.ScreenUtils;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

import app.account.Amount;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;

import org.bravidor.moneyiq.ActivityAccount;
import org.bravidor.moneyiq.ActivityCategory;
import org.bravidor.moneyiq.R;

/**
 * Acts as the RowProvider the drag hub hit-tests through getRowAt, receives the hub's drag
 * callbacks, and handles long clicks on every row it creates.
 */
public class PieChartLayout extends ViewGroup implements RowListenerHub.RowProvider, BudgetListener, View.OnLongClickListener {

    // dpToPx indices of the selectable row sizes, smallest first
    private final static int[] DIM_INDICES = ScreenUtils.isTallScreen()
            ? new int[]{46, 48, 50, 52}
            : new int[]{44, 46, 48};

    /**
     * Each ORDER array maps a grid slot, as placed by layoutSlice, to a pie key; lengths 16, 12, 8
     * and 4 match column counts 5, 4, 3 and 2. Tracing ORDER_4 through layoutSlice: key 0 lands at
     * row 0 column 2, 1 at row 0 column 3, 2 and 3 down the right edge, 4 to 7 right to left along
     * row 3, 8 and 9 up the left edge, 10 and 11 at row 0 columns 0 and 1, so ascending keys walk
     * clockwise.
     */
    private final static int[] ORDER_5 = {10, 11, 0, 1, 9, 2, 8, 3, 7, 6, 5, 4, 12, 13, 14, 15};
    private final static int[] ORDER_4 = {10, 11, 0, 1, 9, 2, 8, 3, 7, 6, 5, 4};
    /**
     * Same walk for three columns: key 0 at row 0 column 2, keys 1 to 3 down the right side, 4 and
     * 5 up the left side, 6 and 7 back across row 0.
     */
    private final static int[] ORDER_3 = {6, 7, 0, 1, 5, 2, 4, 3};
    /**
     * With two columns the four slots are the corners of rows 0 and 1, and keys 0 to 3 run
     * clockwise from the top-right corner.
     */
    private final static int[] ORDER_2 = {3, 0, 2, 1};

    /**
     * Sized in onMeasure to a square no wider than the width left after two cells and no taller
     * than two cells.
     */
    private PieChartView pieChart;
    /**
     * summaryLabel shows the type totals and fades out as the chart's highlight scale rises;
     * destinationLabel shows the highlighted item and fades in with it.
     */
    private ChartItemView summaryLabel;
    private ChartItemView destinationLabel;

    /**
     * Header over the archived rows; its expanded state mirrors BudgetCore.isArchiveExpanded for
     * the current flow type.
     */
    private ExpandableHeaderView archiveButton;

    /**
     * Raw lists of RowView; primarySlices index matches the category list from bind, and
     * archivedSlices follow them as children.
     */
    private ArrayList primarySlices = new ArrayList();
    private ArrayList archivedSlices = new ArrayList();

    /**
     * moreButton stands in the last visible slot for the aggregated overflow, collapseButton folds
     * the overflow away again, and createButton opens a new category of the current type.
     */
    private RowView moreButton;
    private RowView collapseButton;
    private RowView createButton;

    /**
     * childCount is the child index where archived rows start, so bind keeps it in step whenever a
     * primary row is added or removed.
     */
    private int baseChildCount;
    private int childCount; // baseChildCount + primarySlices.size()

    /**
     * Null until setAccountId is called; it is passed to every BudgetCore and Ledger lookup.
     */
    private Integer accountId;
    /**
     * Row being dragged, set in onItemChanged and cleared 300 ms after onRefresh; while it is set,
     * updateSliceAlphas leaves row translations alone so swap animations are not undone.
     */
    private RowView selectedView;
    private RowListenerHub dragListener;
    /**
     * Destinations in drag order, starting with the dragged one; only a list with more than one
     * entry is handed to BudgetCore.reorderItems.
     */
    private ArrayList recentDestinations = new ArrayList();

    /**
     * Sum of the positive converted amounts of all primary and archived items, recomputed in each
     * bind and used as the divisor for the highlighted item's share.
     */
    private Amount totalAmount;
    private boolean readOnly, expensesMode;
    /**
     * Value from computeColumns, 2 to 5, choosing the ORDER array and the cell height divisor;
     * zero until the first bind.
     */
    private int columnCount;
    /**
     * Vertical offset of the first grid row, set in onMeasure and read by layoutSlice and
     * onLayout.
     */
    private int topOffset;

    /**
     * Scratch bounds reused by layoutSlice and positionArchivedSlice so layout allocates nothing.
     */
    private Rect tempRect = new Rect();

    /**
     * Builds the fixed children in a set order; rows created later by bind are inserted after
     * them.
     */
    public PieChartLayout(Context context, RowListenerHub listener) {
        super(context);

        dragListener = listener;

        pieChart = new PieChartView(context);
        pieChart.setContentDescription("Pie chart");
        pieChart.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Margin and pie size step up one dpToPx entry on tablets at least 560dp wide.
        pieChart.setDrawParams(getPieMargin(), getPieSize(), 111, LayoutHelper.dpToPx[3], LayoutHelper.dpToPx[3]);
        // Tapping the pie clears a highlight of this type or flips the page to the other flow
        // type, see onPieClick.
        pieChart.setOnClickListener(PieChartLayout.this::onPieClick);
        addView(pieChart);

        summaryLabel = new ChartItemView(context);
        addView(summaryLabel, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        destinationLabel = new ChartItemView(context);
        addView(destinationLabel, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        archiveButton = new ExpandableHeaderView(context);
        archiveButton.setOnClickListener(this::onArchiveClick);
        archiveButton.setHeader(false, AppUtils.getStringOrNull(R.string.account_archived_list));
        addView(archiveButton, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        moreButton = new RowView(context);
        addView(moreButton, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // Only writes the expanded flag; the pie's more animation reads it when
        // scheduleArchiveAnimation's runnable runs.
        moreButton.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (expensesMode) {
                    BudgetCore.setExpensesMoreExpanded(true);
                } else {
                    BudgetCore.setIncomeMoreExpanded(true);
                }
            }
        });

        collapseButton = new RowView(context);
        // Mirror of moreButton: writes the collapsed state for the current flow type.
        collapseButton.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (expensesMode) {
                    BudgetCore.setExpensesMoreExpanded(false);
                } else {
                    BudgetCore.setIncomeMoreExpanded(false);
                }
            }
        });
        addView(collapseButton, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        createButton = new RowView(context);
        createButton.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // Opens the category editor for the type this layout shows, with no existing
                // category.
                AppUtils.startActivitySafely(getContext(), ActivityCategory.newIntentForType(getContext(), expensesMode ? Category.CategoryType.EXPENSE : Category.CategoryType.INCOME, null));
            }
        });
        addView(createButton, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // Seven fixed children exist at this point, so baseChildCount is the index where the first
        // primary row goes.
        baseChildCount = getChildCount();
        childCount = baseChildCount;
    }

    // Immediately swap two slices and then animate transition to the new layout positions

    private void animateSwap(View modifiedChild, View anotherChild) {
        if (modifiedChild == null || anotherChild == null) {
            return;
        }
        // Positions include current translation, so a row already displaced by an earlier swap is
        // measured where it is drawn. Example: modified child at left 0 untranslated and other
        // child at left 100: the modified one jumps to translationX 100 and the other animates
        // over 200 ms to translationX -100.
        int firstL = Math.round(modifiedChild.getLeft() + modifiedChild.getTranslationX());
        int firstT = Math.round(modifiedChild.getTop() + modifiedChild.getTranslationY());
        int secondL = Math.round(anotherChild.getLeft() + anotherChild.getTranslationX());
        int secondT = Math.round(anotherChild.getTop() + anotherChild.getTranslationY());
        anotherChild.clearAnimation();
        modifiedChild.setTranslationX(secondL - modifiedChild.getLeft());
        modifiedChild.setTranslationY(secondT - modifiedChild.getTop());
        anotherChild.animate().translationX(firstL - anotherChild.getLeft()).translationY(firstT - anotherChild.getTop()).setDuration(200).start();
    }

    // -------------------------------------- Labels functions --------------------------------------

    private void updateCenterLabels(Account2 item) {
        // The summary always shows this type's total as the main value and the opposite type's
        // total as the second value, each formatted in the selected currency.
        Ledger ledger = BudgetCore.getBudgetPage(accountId);
        AccountFilter filter = BudgetCore.getAccountFilter();
        Currency2 userCurrency = CurrencyUtils.getSelectedCurrency();
        String title = AppUtils.getStringOrNull(expensesMode ? R.string.ui_page_expenses : R.string.ui_page_incomes);
        String primaryValue = CurrencyUtils.formatCodeAmount(userCurrency, ledger.getTypeTotal(filter, expensesMode ? BudgetCore.SummaryType.EXPENSES : BudgetCore.SummaryType.INCOME), true);
        String secondaryValue = CurrencyUtils.formatCodeAmount(userCurrency, ledger.getTypeTotal(filter, expensesMode ? BudgetCore.SummaryType.INCOME : BudgetCore.SummaryType.EXPENSES), true);
        int iconTone = AppSettings.Palette.tertiaryDim;
        int primaryColor = AppSettings.Palette.getTransactionColor(expensesMode ? Transaction.TransactionType.EXPENSE : Transaction.TransactionType.INCOME, true);
        int secondaryColor = AppSettings.Palette.getTransactionColor(expensesMode ? Transaction.TransactionType.INCOME : Transaction.TransactionType.EXPENSE, true);
        summaryLabel.bind(title, 0, userCurrency, primaryValue, secondaryValue, 0.0f, 0.0f, 0, iconTone, primaryColor, secondaryColor, 1.0f);

        // With no item the destination label keeps its previous content; updateSliceAlphas hides
        // it through the center scale instead.
        if (item != null) {
            Amount itemAmount = ledger.getCategoryAmount(filter, item, userCurrency, true);
            Amount itemBudget = BudgetCore.getBudgetAmount(accountId, item, userCurrency, true);
            // In budget mode the label shows the budget, otherwise the actual amount; completion
            // and budget use below always use the actual amount.
            Amount valueAmount = BudgetCore.isBudgetMode() ? itemBudget : itemAmount;
            String detailText = item.getTitle();
            int detailOrder = item.getIconRes();
            String detailValue = CurrencyUtils.formatCodeAmount(userCurrency, valueAmount, true);
            // Share of the item's non-negative amount in totalAmount, 0 when the total is zero to
            // avoid dividing by it. Example: 30 of 120 gives 0.25.
            float completion = CommonUtils.isZero(totalAmount) ? 0.0f : (float) (Math.max(0, itemAmount.doubleValue()) / totalAmount.doubleValue());
            // Ratio of actual to budget, taken as 1.0 when there is no budget, so an item without
            // a budget shows no remaining share.
            float overBudget = CommonUtils.isZero(itemBudget) ? 1.0f : (float) (Math.max(0, itemAmount.doubleValue()) / itemBudget.doubleValue());
            // Remaining budget fraction clamped to 0..1. Example: 30 spent of 40 budget gives
            // ratio 0.75 and 0.25 left; any overspend gives 0.
            float underBudget = 1.0f - Math.max(0, Math.min(1.0f, overBudget));
            int detailTone = AppSettings.Palette.adjustTone(item.getIconColor(), true);
            int detailColor = AppSettings.Palette.colorNone;
            destinationLabel.bind(detailText, detailOrder, userCurrency, detailValue, null, completion, underBudget, detailTone, detailColor, detailColor, 0, 1.0f);
        }
    }

    // Update alpha values of pie chart slices

    private void updateSliceAlphas() {
        // Each row's alpha comes from the chart entry holding its destination and that entry's
        // current animation scale.
        for (int i = primarySlices.size() - 1; i >= 0; i--) {
            RowView iconView = (RowView) primarySlices.get(i);
            int dataIndex = pieChart.indexOfEntryData(iconView.getDestination());
            float scale = pieChart.getEntryAnimationScale(dataIndex);
            float alpha = pieChart.getEntryAlpha(dataIndex, scale);
            iconView.setAlpha(alpha);
            // Outside a drag, leftover swap translations are reset and fully transparent rows
            // become INVISIBLE so they take no taps.
            if (selectedView == null) {
                iconView.setTranslationX(0);
                iconView.setTranslationY(0);
                iconView.setVisibility(alpha == 0 ? INVISIBLE : VISIBLE);
            }
        }
        // Archived rows stay at alpha 0 while the archive is collapsed, whatever their slice
        // shows.
        boolean expanded = BudgetCore.isArchiveExpanded(expensesMode ? BudgetCore.FlowType.EXPENSES : BudgetCore.FlowType.INCOMES);
        for (int i = archivedSlices.size() - 1; i >= 0; i--) {
            RowView iconView = (RowView) archivedSlices.get(i);
            int dataIndex = pieChart.indexOfEntryData(iconView.getDestination());
            float scale = pieChart.getEntryAnimationScale(dataIndex);
            float alpha = expanded ? pieChart.getEntryAlpha(dataIndex, scale) : 0.0f;
            setViewAlpha(iconView, alpha);
        }
        float moreAlpha = pieChart.getMoreAlpha();
        setViewAlpha(moreButton, moreAlpha);
        float collapseAlpha = 0.0f;
        // The collapse button fades in as the chart's more animation runs back toward 0, and only
        // when there is overflow and the page is editable.
        if (pieChart.hasMoreInfo() && !readOnly) {
            collapseAlpha = 1.0f - pieChart.getMoreAnimation();
        }
        setViewAlpha(collapseButton, collapseAlpha);
        // The archive header is hidden with no archived rows, fully shown in read-only mode, and
        // otherwise tracks the collapse button.
        float archiveAlpha = archivedSlices.isEmpty() ? 0.0f : (readOnly ? 1.0f : collapseAlpha);
        setViewAlpha(archiveButton, archiveAlpha);
        // The scale the chart reports for index -1 drives the crossfade: the summary fades out
        // while the destination label fades in, scaled by its icon alpha.
        float centerScale = pieChart.getEntryAnimationScale(-1);
        setViewAlpha(summaryLabel, 1 - centerScale);
        setViewAlpha(destinationLabel, centerScale * destinationLabel.getAlphaIcon());
    }

    // -------------------------------- Methods for animating pie chart -----------------------------

    private void animatePieChart(boolean shouldAnimate) {
        // With no highlight the chart animates to -1; a highlighted item that has no entry of its
        // own falls back to the index indexOfEntryData returns for null.
        Account2 item = BudgetCore.getHighlightedItem();
        int index = item == null ? -1 : pieChart.indexOfEntryData(item);
        pieChart.animateHighlight(item == null ? -1 : (index == -1 ? pieChart.indexOfEntryData(null) : index), shouldAnimate ? 300 : 0, animatorUpdateListener);
    }

    private void scheduleArchiveAnimation(boolean shouldAnimate) {
        // Deferred to a UI-thread runnable, which reads the more-expanded flag when it runs, not
        // when it is scheduled; the animation takes 500 ms or is instant.
        AppUtils.runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                boolean collapsed = !BudgetCore.isMoreExpanded(expensesMode ? BudgetCore.FlowType.EXPENSES : BudgetCore.FlowType.INCOMES);
                pieChart.animateMore(collapsed, shouldAnimate ? 500 : 0, animatorUpdateListener);
            }
        }, shouldAnimate ? 0L : null);
    }

    /**
     * INVISIBLE rather than GONE keeps the view's bounds, so fading never changes layout.
     */
    private void setViewAlpha(View v, float alpha) {
        v.setAlpha(alpha);
        v.setVisibility(alpha == 0 ? INVISIBLE : VISIBLE);
    }

    private static int getContentPaddingBottom() {
        return MainFragment.getContentInset();
    }

    private static int getPieSize() {
        // Tablets at least 560dp wide use dpToPx[8] instead of dpToPx[7].
        return (ScreenUtils.isTablet() && ScreenUtils.getScreenWidthDp() >= 560) ? LayoutHelper.dpToPx[8] : LayoutHelper.dpToPx[7];
    }

    private static int getPieMargin() {
        // Same tablet test as getPieSize, choosing dpToPx[13] over dpToPx[12].
        return (ScreenUtils.isTablet() && ScreenUtils.getScreenWidthDp() >= 560) ? LayoutHelper.dpToPx[13] : LayoutHelper.dpToPx[12];
    }

    /**
     * Shared by highlight, more and archive animations so every frame resyncs row and label
     * alphas.
     */
    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            updateSliceAlphas();
        }
    };

    // -------------------------------------- Archived slices ---------------------------------------

    private void positionArchivedSlice(View child, int index, Rect outBounds) {
        // Four archived rows per line below the archive header plus a dpToPx[56] gap. Example:
        // index 5 gives column 1, row 1.
        int cellW = child.getMeasuredWidth(), cellH = child.getMeasuredHeight();
        int col = index % 4;
        int row = (index - col) / 4;
        outBounds.left = col * cellW;
        outBounds.right = outBounds.left + cellW;
        outBounds.top = archiveButton.getTop() + LayoutHelper.dpToPx[56] + row * cellH;
        outBounds.bottom = outBounds.top + cellH;
    }

    /**
     * Coordinates are relative to this view; bounds include translation so swapped rows are hit
     * where they are drawn, and edges count as inside. Primary rows are checked before archived
     * ones.
     */
    private RowView findSliceAt(int scaledX, int scaledY) {
        int sliceCount = primarySlices.size();
        for (int i = 0; i < sliceCount; i++) {
            RowView row = (RowView) primarySlices.get(i);
            if (scaledY < row.getTop() + row.getTranslationY() || scaledY > row.getBottom() + row.getTranslationY() ||
                    scaledX < row.getLeft() + row.getTranslationX() || scaledX > row.getRight() + row.getTranslationX()) {
                continue;
            }
            return row;
        }
        sliceCount = archivedSlices.size();
        for (int i = 0; i < sliceCount; i++) {
            RowView row = (RowView) archivedSlices.get(i);
            if (scaledY < row.getTop() + row.getTranslationY() || scaledY > row.getBottom() + row.getTranslationY() ||
                    scaledX < row.getLeft() + row.getTranslationX() || scaledX > row.getRight() + row.getTranslationX()) {
                continue;
            }
            return row;
        }
        return null;
    }

    // ------------------------------ Calculate amount of columns -----------------------------------

    public static Pair computeColumns(Context context, boolean showBudget) {
        // Works on height: the screen's available height minus fixed chrome, bottom navigation and
        // bottom padding, less two 8dp margins.
        FragmentActivity activity = ViewStyles.unwrapFragmentActivity(context);
        int totalHeight = ScreenUtils.getAvailableHeight(activity) - LayoutHelper.dpToPx[112] - ScreenUtils.getBottomNavMinHeight() - MainFragment.getBottomPadding(activity);
        int availableHeight = totalHeight - LayoutHelper.dpToPx[8] * 2;
        int slotWidth = RowView.totalWidth(showBudget);
        int columnSpacing = LayoutHelper.dpToPx[8] * 5;
        // For n bands, the space left in each band after the row's own width slot must reach the
        // smallest DIM_INDICES size. Example, taking dpToPx entries equal to their index: 700
        // available and slot width 80 give (700 - 40) / 5 - 80 = 52 for five bands.
        int remainingWidth = (availableHeight - columnSpacing) / 5 - slotWidth;
        int columns;
        // Five bands are tried only when BudgetCore.getItems returns more than 12 items; otherwise
        // it falls back to 4, then 3, then 2.
        if (BudgetCore.getItems(true, Boolean.TRUE, false, false).size() > 12 && remainingWidth >= LayoutHelper.dpToPx[DIM_INDICES[0]]) {
            columns = 5;
        } else {
            remainingWidth = (availableHeight - LayoutHelper.dpToPx[8] * 4) / 4 - slotWidth;
            if (remainingWidth >= LayoutHelper.dpToPx[DIM_INDICES[0]]) {
                columns = 4;
            } else {
                remainingWidth = (availableHeight - LayoutHelper.dpToPx[8] * 3) / 3 - slotWidth;
                if (remainingWidth >= LayoutHelper.dpToPx[DIM_INDICES[0]]) {
                    columns = 3;
                } else {
                    remainingWidth = (availableHeight - LayoutHelper.dpToPx[8] * 2) / 2 - slotWidth;
                    if (remainingWidth >= LayoutHelper.dpToPx[DIM_INDICES[0]]) {
                        columns = 2;
                    } else {
                        // When even two bands leave too little room, two bands with a dpToPx[36]
                        // row size are returned.
                        return Pair.create(2, LayoutHelper.dpToPx[36]);
                    }
                }
            }
        }
        // Picks the largest DIM_INDICES size not exceeding the leftover. Example with entries
        // equal to their index and a leftover of 47 on a normal screen: 46 fits, 48 does not, so
        // 46 is returned; with 52 all fit and 48 is returned.
        for (int i = 1; i < DIM_INDICES.length; i++) {
            if (remainingWidth < LayoutHelper.dpToPx[DIM_INDICES[i]]) {
                return Pair.create(columns, LayoutHelper.dpToPx[DIM_INDICES[i - 1]]);
            }
        }
        return Pair.create(columns, LayoutHelper.dpToPx[DIM_INDICES[DIM_INDICES.length - 1]]);
    }

    // ---------------------------------- Layout slices in grid -------------------------------------

    // Maps a slot index to a cell of the 4-column grid
    private void layoutSlice(View child, int index, Rect outBounds) {
        // For three or more columns, slots 0 to 3 fill row 0, 4 to 7 sit on the left and right
        // edges of rows 1 and 2 around the pie, and slot 8 onward fills full rows from row 3, so
        // slot 8 becomes index 12, row 3, column 0.
        int cellW = child.getMeasuredWidth(), cellH = child.getMeasuredHeight();
        int col = index, row = 1;
        if (columnCount != 2) {
            switch (index) {
                case 0:
                case 1:
                case 2:
                case 3:
                    row = 0;
                    break;
                case 4:
                    col = 0;
                    break;
                case 5:
                    col = 3;
                    break;
                case 6:
                    row = 2;
                    col = 0;
                    break;
                case 7:
                    row = 2;
                    col = 3;
                    break;
                default:
                    index += 4;
                    row = index / 4;
                    col = index - row * 4;
                    break;
            }
        } else if (index == 0) {
            col = 0;
            row = 0;
        } else if (index == 1) {
            col = 3;
            row = 0;
        } else if (index == 2) {
            col = 0;
            row = 1;
        } else if (index == 3) {
            col = 3;
            row = 1;
        } else {
            index += 4;
            row = index / 4;
            col = index - row * 4;
        }
        // Cells use the child's measured size, so all grid children must be measured at cell size
        // before layout.
        outBounds.left = col * cellW;
        outBounds.right = outBounds.left + cellW;
        outBounds.top = topOffset + row * cellH;
        outBounds.bottom = outBounds.top + cellH;
    }

    // ------------------------------------ Click listeners -----------------------------------------

    private void onPieClick(View v) {
        // A highlight belonging to this page's type is cleared; otherwise the tap switches
        // BudgetCore to the opposite flow type.
        if (BudgetCore.getHighlightedItem() != null && BudgetCore.getHighlightedItem().isExpense() == expensesMode) {
            BudgetCore.setHighlight(null, true);
        } else {
            BudgetCore.setBudgetFlowType(expensesMode ? BudgetCore.FlowType.INCOMES : BudgetCore.FlowType.EXPENSES, true);
        }
    }

    private void onArchiveClick(View v) {
        // Toggles the stored archive state for the current flow type, then animates the header to
        // match.
        boolean newState = !BudgetCore.isArchiveExpanded(expensesMode ? BudgetCore.FlowType.EXPENSES : BudgetCore.FlowType.INCOMES);
        if (expensesMode) {
            BudgetCore.setExpensesArchiveExpanded(newState);
        } else {
            BudgetCore.setIncomeArchiveExpanded(newState);
        }
        archiveButton.setExpanded(newState, true);
    }

    // ---------------------------------- Data updates ---------------------------------------

    public void onDataChanged(boolean animated) {
        requestLayout();
        updateSliceAlphas();
    }

    /**
     * Animates the highlight to BudgetCore's current item and refreshes both center labels.
     */
    public void reloadAll() {
        animatePieChart(true);
        updateCenterLabels(BudgetCore.getHighlightedItem());
    }

    /**
     * Does nothing unless the last setData reported overflow.
     */
    public void animateIfVisible(boolean animate) {
        if (hasMoreItems()) {
            requestLayout();
            scheduleArchiveAnimation(animate);
        }
    }

    public void onTransactionChanged(Transaction trn) {
        // Templates and null transactions never affect the chart.
        if (trn == null || trn.isTemplate()) {
            return;
        }
        // Only transactions dated within the current budget period are flashed.
        if (Ledger.inRange(trn.getDate(), BudgetCore.getPeriodRangeFor(BudgetCore.getBudgetPeriod(), accountId))) {
            Account2 cat = trn.getDestCategory();
            // A subcategory is rolled up to its parent, since slices exist only for top-level
            // items.
            if (!cat.isTopLevel()) {
                cat = cat.getParent();
            }
            int targetIndex = cat == null ? -1 : pieChart.indexOfEntryData(cat);
            if (targetIndex != -1) {
                updateCenterLabels(cat);
                // Jumps to the slice in 1 ms, then after one second animates back to no highlight
                // over 300 ms.
                pieChart.animateHighlight(targetIndex, 1, animatorUpdateListener);
                AppUtils.runOnUiThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pieChart.animateHighlight(-1, 300, animatorUpdateListener);
                    }
                }, 1000L);
            }
        }
    }

    /**
     * Rebuilds everything from BudgetCore: row children, their bindings, overflow totals and the
     * chart data, then resyncs animations and labels.
     */
    public void bind(boolean readOnly, boolean expenses, boolean animate) {
        this.readOnly = readOnly;
        this.expensesMode = expenses;
        // One listener is shared by every row. Read-only pages open the item's editor; budget mode
        // fires the budget actions event; otherwise a tap on another row moves the highlight, a
        // tap with no highlight starts a new transaction after the premium check, and a tap on the
        // highlighted row fires the category actions event.
        LayoutHelper.DebouncedClickListener listener = new LayoutHelper.DebouncedClickListener() {
            private void createFor(Account2 originalCat) {
                TransactionEditor.createTransaction(expensesMode ? Transaction.TransactionType.EXPENSE : Transaction.TransactionType.INCOME, BudgetCore.findItemForScreen(originalCat, AppSettings.Page.CATEGORIES), originalCat, 0L);
            }

            @Override
            public void onDebouncedClick(View v) {
                RowView item = (RowView) v;
                Account2 cat = item.getDestination();
                // This is the bind parameter, captured by the listener, so rows bound read-only
                // stay read-only until the next bind.
                if (readOnly) {
                    AppUtils.startActivitySafely(getContext(), CategoryRegistry.isCategory(cat) ? ActivityCategory.newIntentForId(getContext(), cat, null) : ActivityAccount.newIntentForId(getContext(), cat, null));
                    return;
                }
                AppSettings.Event event;
                if (BudgetCore.isBudgetMode()) {
                    event = AppSettings.Event.BUDGET_DESTINATION_ACTIONS;
                } else {
                    if (BudgetCore.getHighlightedItem() != null) {
                        if (!CommonUtils.equalsItem(BudgetCore.getHighlightedItem(), cat)) {
                            BudgetCore.setHighlight(cat, true);
                            return;
                        }
                    } else if (!PieChartLayout.this.readOnly) {
                        PremiumGate.checkFeature(item.getContext(), PremiumGate.Feature.USE_DESTINATION, cat, () -> createFor(cat));
                        return;
                    }
                    event = AppSettings.Event.CATEGORIES_DESTINATION_ACTIONS;
                }
                AppSettings.notifyWithValue(event, cat);
            }
        };
        boolean showBudget = BudgetCore.isBudgetDisplayed();
        Currency2 userCurrency = CurrencyUtils.getSelectedCurrency();
        Ledger ledger = BudgetCore.getBudgetPage(accountId);
        AccountFilter filter = BudgetCore.getAccountFilter();
        Pair<Integer, Integer> dims = computeColumns(getContext(), showBudget);
        int rowHeight = dims.second;
        int columns = columnCount = dims.first;
        // barIndex always equals the last value of the chosen ORDER array, the key of the last
        // visible slot.
        int orderLen = columns == 5 ? ORDER_5.length : (columns == 2 ? ORDER_2.length : (columns == 3 ? ORDER_3.length : ORDER_4.length));
        int[] positions = (columnCount == 5 ? ORDER_5 : (columnCount == 2 ? ORDER_2 : (columnCount == 3 ? ORDER_3 : ORDER_4)));
        int barIndex = columnCount == 5 ? 15 : (columnCount == 2 ? 1 : (columnCount == 3 ? 3 : 4));
        SparseArray<PieEntryData> entries = new SparseArray<PieEntryData>();
        Account2 defaultCategory = expensesMode ? CategoryRegistry.getDefaultExpense() : CategoryRegistry.getDefaultIncome();
        // hasData is true when the default category has a total, or a budget while budgets are
        // shown; it is passed to getCategoryList.
        boolean hasData = !CommonUtils.isZero(ledger.getCategoryTotal(filter, defaultCategory, true)) || (showBudget && !CommonUtils.isZero(BudgetCore.getBudgetAmount(accountId, defaultCategory, defaultCategory.getCurrency(), true)));
        ArrayList<Account2> categories = BudgetCore.getCategoryList(expensesMode, true, hasData);
        int catCount = categories.size();
        // Rows are reused: extras are removed from the end and missing ones appended, keeping
        // primary rows contiguous right after the fixed children.
        while (primarySlices.size() > catCount) {
            removeView((View) primarySlices.remove(primarySlices.size() - 1));
            childCount--;
        }
        int i;
        for (i = primarySlices.size(); i < catCount; i++) {
            RowView row = new RowView(getContext(), rowHeight);
            row.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            row.setOnClickListener(listener);
            row.setOnLongClickListener(this);
            addView(row, baseChildCount + primarySlices.size());
            primarySlices.add(row);
            childCount++;
        }
        // In read-only mode no ledger is passed to the archived lookup.
        ArrayList<Account2> archived = BudgetCore.findItemsMatching(expensesMode, readOnly ? null : ledger, null, null);
        int archiveCount = archived.size();
        while (archivedSlices.size() > archiveCount) {
            removeView((View) archivedSlices.remove(archivedSlices.size() - 1));
        }
        // Archived rows are inserted after all primary rows, at childCount plus their own index.
        for (i = archivedSlices.size(); i < archiveCount; i++) {
            RowView row = new RowView(getContext(), rowHeight);
            row.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            row.setOnClickListener(listener);
            row.setOnLongClickListener(this);
            addView(row, childCount + archivedSlices.size());
            archivedSlices.add(row);
        }
        // Reused rows may have been built with an older height, so every row is resized to the
        // current size.
        for (RowView row : (ArrayList<RowView>) primarySlices) {
            row.setSize(rowHeight);
        }
        for (RowView row : (ArrayList<RowView>) archivedSlices) {
            row.setSize(rowHeight);
        }
        moreButton.setSize(rowHeight);
        collapseButton.setSize(rowHeight);
        createButton.setSize(rowHeight);
        boolean moreExpanded = BudgetCore.isMoreExpanded(expensesMode ? BudgetCore.FlowType.EXPENSES : BudgetCore.FlowType.INCOMES);
        Amount moreActual = CommonUtils.ZERO;
        Amount moreBudget = CommonUtils.ZERO;
        Amount moreExceeded = CommonUtils.ZERO;
        Amount moreOverall = CommonUtils.ZERO;
        totalAmount = CommonUtils.ZERO;
        int target;
        int lastPos = -1;
        for (int index = 0; index < catCount; index++) {
            RowView row = (RowView) primarySlices.get(index);
            Account2 cat = (Account2) categories.get(index);
            Currency2 catCurrency = cat.getCurrency();
            Amount catTotal = ledger.getCategoryTotal(filter, cat, true);
            Amount catAmount = ledger.getCategoryAmount(filter, cat, userCurrency, true);
            Amount catBudget = showBudget ? BudgetCore.getBudgetAmount(accountId, cat, catCurrency, true) : CommonUtils.ZERO;
            RowView.RowType rowType = CategoryRegistry.isCategory(cat) ? RowView.RowType.CATEGORY : RowView.RowType.ACCOUNT;
            boolean isBlocked = PremiumGate.isFeatureBlocked(PremiumGate.Feature.USE_DESTINATION, cat);
            row.bind(showBudget, showBudget, rowType, cat, catTotal, catBudget, null, null, catCurrency, isBlocked, false);
            // Only positive converted amounts add to the total; slices below also clamp negatives
            // to zero.
            if (CommonUtils.isPositive(catAmount)) {
                totalAmount = totalAmount.add(catAmount);
            }
            // Overflow items get keys just after barIndex in list order. Example, four columns
            // with 14 categories and 2 archived: index 11 keeps key 4, index 12 gets 5 and index
            // 13 gets 6.
            if (index > orderLen - 1) {
                target = positions[orderLen - 1] + (index - (orderLen - 1));
            } else {
                target = positions[index];
                // Keys past barIndex are pushed up by the overflow and archived counts to make
                // room. In the example, index 0's key 10 becomes 10 + 2 + 2 = 14.
                if (target > barIndex) {
                    target += Math.max(0, catCount - orderLen) + archiveCount;
                }
            }
            entries.put(target, new PieEntryData(catAmount, cat, AppSettings.Palette.adjustTone(cat.getIconColor(), true)));
            // lastPos records the key of the last visible slot; the chart gets the sorted index of
            // this key as its selection when there is overflow.
            if (index == orderLen - 1 && lastPos == -1) {
                lastPos = target;
            }
        }
        boolean archiveState = BudgetCore.isArchiveExpanded(expensesMode ? BudgetCore.FlowType.EXPENSES : BudgetCore.FlowType.INCOMES);
        archiveButton.setExpanded(archiveState, false);
        for (int index = 0; index < archiveCount; index++) {
            RowView row = (RowView) archivedSlices.get(index);
            Account2 cat = archived.get(index);
            Currency2 catCurrency = cat.getCurrency();
            Amount catTotal = ledger.getCategoryTotal(filter, cat, true);
            Amount catAmount = ledger.getCategoryAmount(filter, cat, userCurrency, true);
            Amount catBudget = showBudget ? BudgetCore.getBudgetAmount(accountId, cat, catCurrency, true) : CommonUtils.ZERO;
            RowView.RowType rowType = CategoryRegistry.isCategory(cat) ? RowView.RowType.CATEGORY : RowView.RowType.ACCOUNT;
            boolean isBlocked = PremiumGate.isFeatureBlocked(PremiumGate.Feature.USE_DESTINATION, cat);
            row.bind(showBudget, showBudget, rowType, cat, catTotal, catBudget, null, null, catCurrency, isBlocked, false);
            if (CommonUtils.isPositive(catAmount)) {
                totalAmount = totalAmount.add(catAmount);
            }
            // Archived keys follow the overflow keys. In the example, archived index 0 gets 4 +
            // (14 + 0 - 11) = 7 and index 1 gets 8, filling the gap left by the shift.
            if (catCount + index > orderLen - 1) {
                target = positions[orderLen - 1] + (catCount + index - (orderLen - 1));
            } else {
                target = positions[catCount + index];
                if (target > barIndex) {
                    target = barIndex + Math.max(0, catCount - orderLen) + index;
                }
            }
            entries.put(target, new PieEntryData(catAmount, cat, AppSettings.Palette.adjustTone(cat.getIconColor(), true)));
            // An archived key below lastPos replaces it, which happens when there are few
            // categories.
            if (lastPos == -1 || target < lastPos) {
                lastPos = target;
            }
        }
        // The aggregate starts at orderLen - 1, so the item in the last visible slot is counted
        // with the overflow that moreButton represents.
        for (i = orderLen - 1; i < catCount; i++) {
            Account2 cat = (Account2) categories.get(i);
            Amount catTotal, catBudget;
            if (showBudget) {
                catTotal = ledger.getCategoryTotal(filter, cat, true);
                catBudget = BudgetCore.getBudgetAmount(accountId, cat, cat.getCurrency(), true);
            } else {
                catTotal = ledger.getCategoryTotal(filter, cat, true);
                catBudget = CommonUtils.ZERO;
            }
            Amount convertedAmount = ledger.getCategoryAmount(filter, cat, userCurrency, true);
            Amount convertedBudget = showBudget ? BudgetCore.getBudgetAmount(accountId, cat, userCurrency, true) : CommonUtils.ZERO;
            moreActual = moreActual.add(convertedAmount);
            moreBudget = moreBudget.add(convertedBudget);
            // Overspend is taken per item in its own currency, then converted. Example: budget 50
            // and actual 80 add 30 to moreExceeded.
            if (!CommonUtils.isZero(catBudget) && catBudget.compareTo(catTotal) < 0) {
                moreExceeded = moreExceeded.add(CurrencyUtils.convertAmount(catTotal.subtract(catBudget), cat.getCurrency(), userCurrency, 0L));
            }
            // moreOverall adds the smaller of converted budget and actual; in the example that is
            // 50.
            moreOverall = moreOverall.add(convertedBudget.compareTo(convertedAmount) < 0 ? convertedBudget : convertedAmount);
        }
        for (Account2 cat : archived) {
            Amount convertedAmount = ledger.getCategoryAmount(filter, cat, userCurrency, true);
            Amount convertedBudget = showBudget ? BudgetCore.getBudgetAmount(accountId, cat, userCurrency, true) : CommonUtils.ZERO;
            // Archived items with neither an amount nor a budget are left out of the aggregate.
            if (CommonUtils.isZero(convertedAmount) && CommonUtils.isZero(convertedBudget)) {
                continue;
            }
            moreActual = moreActual.add(convertedAmount);
            moreBudget = moreBudget.add(convertedBudget);
            Amount catTotal = ledger.getCategoryTotal(filter, cat, true);
            Amount catBudget = showBudget ? BudgetCore.getBudgetAmount(accountId, cat, cat.getCurrency(), true) : CommonUtils.ZERO;
            if (!CommonUtils.isZero(catBudget) && catBudget.compareTo(catTotal) < 0) {
                moreExceeded = moreExceeded.add(CurrencyUtils.convertAmount(catTotal.subtract(catBudget), cat.getCurrency(), userCurrency, 0L));
            }
            moreOverall = moreOverall.add(convertedBudget.compareTo(convertedAmount) < 0 ? convertedBudget : convertedAmount);
        }
        createButton.bind(showBudget, showBudget, RowView.RowType.CATEGORY_NEW, null, null, null, null, null, null, PremiumGate.isFeatureBlocked(expensesMode ? PremiumGate.Feature.CREATE_CATEGORY_EXPENSE : PremiumGate.Feature.CREATE_CATEGORY_INCOME, null), false);
        // On editable pages the create button is hidden once the categories fill every slot.
        // Example with four columns: 11 categories keep it visible, 12 hide it.
        boolean hideCreate = !readOnly && (catCount + (catCount > orderLen ? 1 : 0)) >= orderLen;
        createButton.setVisibility(hideCreate ? GONE : VISIBLE);
        // Overflow exists when categories plus a visible create button exceed the slots, or when
        // anything is archived.
        boolean hasMore = (catCount + (createButton.getVisibility() == VISIBLE ? 1 : 0)) > orderLen || archiveCount != 0;
        int moreCount = 0;
        if (hasMore) {
            // Example: 14 categories, 2 archived, orderLen 12 give 14 - 11 + 2 = 5.
            moreCount = Math.max(0, catCount - (orderLen - 1)) + archiveCount;
        }
        moreButton.bind(showBudget, showBudget, RowView.RowType.CATEGORY_MORE, null, moreActual, moreBudget, moreExceeded, moreOverall, userCurrency, false, false);
        collapseButton.bind(showBudget, showBudget, RowView.RowType.CATEGORY_MORE_COLLAPSE, null, null, null, null, null, null, false, false);
        double sum = totalAmount.doubleValue();
        // With no positive total, a single placeholder entry of 1 under key -1 fills the ring and
        // the chart is dimmed.
        if (CommonUtils.isZero(totalAmount)) {
            entries.put(-1, new PieEntryData(Amount.valueOf(1.0), "", ViewStyles.overlayColors(AppSettings.Palette.statusBarTone, AppSettings.Palette.headerTintDim)));
            sum = 1;
            pieChart.setAlpha(BudgetCore.isBudgetDisplayed() ? 0.5f : 0.6f);
        } else {
            pieChart.setAlpha(1.0f);
        }
        ArrayList<PieEntry> chartEntries = new ArrayList<PieEntry>();
        ArrayList<Integer> chartColors = new ArrayList<Integer>();
        int dataSize = entries.size();
        int selection = -1;
        // SparseArray keys iterate in ascending order, so slice order follows the keys assigned
        // above. Each slice is its clamped amount over sum. Example: 30 and 90 of 120 give 0.25
        // and 0.75.
        for (i = 0; i < dataSize; i++) {
            int key = entries.keyAt(i);
            if (hasMore && lastPos == key) {
                selection = i;
            }
            PieEntryData data = (PieEntryData) entries.valueAt(i);
            chartEntries.add(new PieEntry((float) (Math.max(0, data.amount.doubleValue()) / sum), data.label));
            chartColors.add(data.color);
        }
        PieDataSet dataSet = new PieDataSet(chartEntries, "");
        dataSet.setColors(chartColors);
        dataSet.setSelectionShift(0);
        PieData data = new PieData(dataSet);
        data.setDrawValues(false);
        // The overflow aggregate is passed separately, labelled with moreButton and sized by its
        // actual share.
        Pair<PieEntry, Integer> extra = hasMore ? Pair.create(new PieEntry((float) (Math.max(0, moreActual.doubleValue()) / sum), moreButton), -6381922) : null;
        pieChart.setData(data, extra, selection, moreCount, hasMore && !moreExpanded);
        // Highlight and more states are applied instantly after new data, before labels and alphas
        // are read from the chart.
        animatePieChart(false);
        scheduleArchiveAnimation(false);
        updateCenterLabels(BudgetCore.getHighlightedItem());
        updateSliceAlphas();
        // The intro animation plays only when nothing is highlighted: the chart is hidden, then
        // shown on a later UI-thread pass and animated vertically over 500 ms.
        if (animate && BudgetCore.getHighlightedItem() == null) {
            pieChart.setVisibility(INVISIBLE);
            AppUtils.runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    pieChart.setVisibility(VISIBLE);
                    pieChart.animateY(500, Easing.EaseInOutQuad);
                }
            }, 0L);
        }
    }

    @Override
    public void onRangeRemoved(int positionStart, int itemCount) {
        // Discards any open category edit and any open account edit.
        CategoryRegistry.finishEdit(CategoryRegistry.EditAction.DISCARD);
        AccountManager.performEdit(AccountManager.EditAction.DISCARD);
    }

    @Override
    public void onClear() {
    }

    @Override
    public void onItemAdded(RowView dragView) {
        // Hovering the dragged row itself, or no row, changes nothing.
        if (dragView == null || dragView == selectedView) {
            return;
        }
        // No swaps happen while the item being edited is archived or unknown, and archived or
        // unknown rows are never swap targets.
        if (CategoryRegistry.getEditingCustom() != null && (CategoryRegistry.getEditingCustom().isArchived() || CategoryRegistry.getEditingCustom().isUnknown())) {
            return;
        }
        Account2 cat = dragView.getDestination();
        if (cat != null && (cat.isArchived() || cat.isUnknown())) {
            return;
        }
        // Each row passed is appended, so the list ends up holding the new order for onRefresh.
        recentDestinations.add(cat);
        animateSwap(selectedView, dragView);
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition, RowView dragView) {
    }

    @Override
    public void onItemChanged(int fid, int fdests, RowView cdata) {
        // Drag start: the row is remembered and highlighted, the order list is reset to it, and a
        // category or account edit begins, depending on what the destination is.
        selectedView = cdata;
        BudgetCore.setHighlight(selectedView.getDestination(), true);
        Account2 cat = selectedView.getDestination();
        recentDestinations.clear();
        recentDestinations.add(cat);
        if (CategoryRegistry.isCategory(cat)) {
            CategoryRegistry.startEdit(cat, CategoryRegistry.EditSource.OVERVIEW, cat.getType());
        } else {
            AccountManager.beginEdit(cat, AccountManager.EditSource.OVERVIEW, null);
        }
    }

    @Override
    public void onRefresh() {
        // Drag end: read-only and budget pages drop the highlight at once; 300 ms later the drag
        // state is cleared and a changed order is saved.
        if (selectedView != null) {
            if (readOnly || BudgetCore.isBudgetMode()) {
                BudgetCore.setHighlight(null, true);
            }
            AppUtils.runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    selectedView = null;
                    if (recentDestinations.size() > 1) {
                        BudgetCore.reorderItems(recentDestinations);
                        recentDestinations.clear();
                    }
                }
            }, 300L);
        }
    }

    // ---------------------------------------- RowProvider --------------------------------------------

    final int[] screenLocation = new int[2];

    @Override
    public RowView getRowAt(int screenX, int screenY) {
        // Screen coordinates are made local by subtracting this view's screen position; rows with
        // archived destinations are never returned, so they can't be drop targets.
        getLocationOnScreen(screenLocation);
        RowView row = findSliceAt(screenX - screenLocation[0], screenY - screenLocation[1]);
        return row == null || row.getDestination().isArchived() ? null : row;
    }

    // ------------------------------------ Methods for expandable header -------------------------------

    public int getArchiveExpandContentHeight() {
        // Archived rows in lines of four, rounded up, times row height, plus a 16dp margin; 5
        // archived rows give 2 lines. Zero with no archived rows.
        int height = 0;
        if (!archivedSlices.isEmpty()) {
            height += ((RowView) archivedSlices.get(0)).getHeight() * (archivedSlices.size() + 3) / 4 + LayoutHelper.dpToPx[16];
        }
        return height;
    }

    public int getMoreExpandContentHeight() {
        // Distance from the more button down to the collapse button, valid only after layout.
        return collapseButton.getTop() - moreButton.getTop();
    }

    // ------------------------------------ View-group methods -------------------------------------------

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l, h = b - t;

        // openRow is the next free slot after the primary rows and, if shown, the create button.
        boolean createVisible = createButton.getVisibility() == VISIBLE;
        int openRow = primarySlices.size();

        int contentPaddingBottom = getContentPaddingBottom();

        for (int i = 0; i < primarySlices.size(); i++) {
            View child = (View) primarySlices.get(i);
            layoutSlice(child, i, tempRect);
            LayoutHelper.layoutViewWithSize(child, tempRect.left, tempRect.top, tempRect.width(), tempRect.height(), 3);
        }

        if (createVisible) {
            layoutSlice(createButton, openRow, tempRect);
            LayoutHelper.layoutViewWithSize(createButton, tempRect.left, tempRect.top, tempRect.width(), tempRect.height(), 3);
            openRow++;
        }

        int pageGap = Math.max(7, openRow);
        // The slot simplifies to ((max(7, openRow) + 4) / 4) * 4 - 1, the last slot of the row
        // holding the first free slot. Example: openRow 9 gives slot 11, row 3 column 3; openRow
        // 12 gives slot 15.
        layoutSlice(collapseButton, ((pageGap + 4) / 4 + 1) * 4 - 1 - 4, tempRect);
        LayoutHelper.layoutViewWithSize(collapseButton, tempRect.left, tempRect.top, tempRect.width(), tempRect.height(), 3);
        // The more button takes the last visible slot for the column count: 3 for two columns, 7
        // for three, and 7 or 11 for four depending on how many slots are used.
        int revealSlot = columnCount == 5 ? (openRow > 7 ? (openRow > 11 ? 15 : 11) : 7) : (columnCount == 2 ? 3 : (columnCount == 3 ? 7 : (openRow > 7 ? 11 : 7)));
        layoutSlice(moreButton, revealSlot, tempRect);
        LayoutHelper.layoutViewWithSize(moreButton, tempRect.left, tempRect.top, tempRect.width(), tempRect.height(), 3);

        // The pie starts one cell below topOffset with two columns and two cells below otherwise;
        // both labels are centered on it.
        int pieTop = topOffset + moreButton.getMeasuredHeight() * (columnCount == 2 ? 1 : 2);
        LayoutHelper.layoutView(pieChart, w / 2, pieTop, 192);
        LayoutHelper.layoutView(summaryLabel, (pieChart.getLeft() + pieChart.getRight()) / 2, (pieChart.getTop() + pieChart.getBottom()) / 2, 192);
        LayoutHelper.layoutView(destinationLabel, (pieChart.getLeft() + pieChart.getRight()) / 2, (pieChart.getTop() + pieChart.getBottom()) / 2, 192);

        // The archive header sits below at least 8 or 12 slots, or the used slots plus four more.
        // Example: openRow 10 on an editable page gives 15 slots, 4 rows.
        int itemCount = Math.max(columnCount == 2 ? 8 : 12, openRow + 4 + (!readOnly ? 1 : 0));
        int archiveRow = (itemCount + 3) / 4;
        int archiveTop = 2 * topOffset + (archiveRow * moreButton.getHeight());
        LayoutHelper.layoutViewWithSize(archiveButton, 0, archiveTop, 0, h - archiveTop - topOffset - contentPaddingBottom, 3);

        for (int i = 0; i < archivedSlices.size(); i++) {
            View child = (View) archivedSlices.get(i);
            positionArchivedSlice(child, i, tempRect);
            // Archived rows are offset by 8dp, matching the two 8dp margins subtracted when they
            // are measured.
            LayoutHelper.layoutViewWithSize(child, tempRect.left + LayoutHelper.dpToPx[8], tempRect.top, tempRect.width(), tempRect.height(), 3);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Every RowView long click is consumed; editable pages outside budget mode open the item's
        // actions instead of dragging.
        if (v instanceof RowView) {
            RowView dragView = (RowView) v;
            if (!readOnly && !BudgetCore.isBudgetMode()) {
                Account2 cat = dragView.getDestination();
                AppSettings.notifyWithValue(AppSettings.Event.CATEGORIES_DESTINATION_ACTIONS, cat);
            } else if (!dragView.getDestination().isUnknown() && !dragView.getDestination().isArchived()) {
                // A 1 by 1 shadow with the touch point at its corner, so the row views themselves
                // show the drag.
                View.DragShadowBuilder shadow = new View.DragShadowBuilder() {
                    @Override
                    public void onProvideShadowMetrics(Point size, Point touch) {
                        size.set(1, 1);
                        touch.set(0, 0);
                    }
                };
                // startDragAndDrop replaced startDrag from API 24; either way drag events go to
                // dragListener.
                if (AppUtils.isApi24OrLater()) {
                    v.startDragAndDrop(RowView.EMPTY_CLIP, shadow, dragListener, 0);
                } else {
                    v.startDrag(RowView.EMPTY_CLIP, shadow, dragListener, 0);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentPaddingBottom = getContentPaddingBottom();
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // The bottom content inset is excluded from the grid height and added back to the measured
        // height.
        int h = MeasureSpec.getSize(heightMeasureSpec) - contentPaddingBottom;

        boolean createVisible = createButton.getVisibility() == VISIBLE;
        int cellW = w / 4;
        int cellH = (h - 2 * LayoutHelper.dpToPx[8]) / columnCount;
        // cellH splits the height minus two 8dp margins into columnCount bands, and topOffset
        // centers the remainder. Example: 1003 pixels left and four bands give cellH 250 and
        // topOffset 1 plus the 8dp margin.
        topOffset = (h - 2 * LayoutHelper.dpToPx[8] - (h - 2 * LayoutHelper.dpToPx[8]) / columnCount * columnCount) / 2 + LayoutHelper.dpToPx[8];
        int pageSurface = 2 * cellW;
        // The pie may not exceed two cell heights, nor the width left after two cells.
        int pieSize = Math.min(w - pageSurface, cellH * 2);
        measureChild(pieChart, MeasureSpec.makeMeasureSpec(pieSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(pieSize, MeasureSpec.EXACTLY));

        for (int i = 0; i < primarySlices.size(); i++) {
            View child = (View) primarySlices.get(i);
            child.measure(MeasureSpec.makeMeasureSpec(cellW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cellH, MeasureSpec.EXACTLY));
        }
        moreButton.measure(MeasureSpec.makeMeasureSpec(cellW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cellH, MeasureSpec.EXACTLY));
        collapseButton.measure(MeasureSpec.makeMeasureSpec(cellW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cellH, MeasureSpec.EXACTLY));
        if (createVisible) {
            createButton.measure(MeasureSpec.makeMeasureSpec(cellW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cellH, MeasureSpec.EXACTLY));
        }

        int pieMargin = getPieMargin();
        // Both labels are squares inside the pie, less the pie margin and 2dp on each side.
        int labelLimit = Math.min(pieChart.getMeasuredWidth(), pieChart.getMeasuredHeight()) - 2 * pieMargin;
        measureChild(summaryLabel, MeasureSpec.makeMeasureSpec(labelLimit - 2 * LayoutHelper.dpToPx[2], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(labelLimit - 2 * LayoutHelper.dpToPx[2], MeasureSpec.EXACTLY));
        measureChild(destinationLabel, MeasureSpec.makeMeasureSpec(labelLimit - 2 * LayoutHelper.dpToPx[2], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(labelLimit - 2 * LayoutHelper.dpToPx[2], MeasureSpec.EXACTLY));

        measureChild(archiveButton, widthMeasureSpec, heightMeasureSpec);

        int curHeight = topOffset + LayoutHelper.dpToPx[8];

        boolean hasMore = hasMoreItems();
        int targetRowCount = columnCount == 2 ? 8 : 12;
        int openRow = primarySlices.size();
        // Rows reserved for the grid: at least 8 or 12 slots, enough for the used slots plus room
        // for the buttons, in rows of four.
        int itemCount = Math.max(targetRowCount, openRow + 4 + ((hasMore && !readOnly) ? 1 : 0) + (createVisible ? 1 : 0));
        curHeight += ((itemCount + 3) / 4) * cellH;

        // The archive section adds height only when archived rows exist and there is overflow or
        // the page is read-only; its rows get their full height only while expanded.
        if ((hasMore || readOnly) && !archivedSlices.isEmpty()) {
            curHeight += topOffset + archiveButton.getMeasuredHeight();
            int archW = (w - 2 * LayoutHelper.dpToPx[8]) / 4;

            for (int i = 0; i < archivedSlices.size(); i++) {
                View child = (View) archivedSlices.get(i);
                child.measure(MeasureSpec.makeMeasureSpec(archW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cellH, MeasureSpec.EXACTLY));
            }
            if (BudgetCore.isArchiveExpanded(expensesMode ? BudgetCore.FlowType.EXPENSES : BudgetCore.FlowType.INCOMES)) {
                curHeight += ((archivedSlices.size() + 3) / 4) * cellH + LayoutHelper.dpToPx[12];
            }
        } else {
            curHeight += topOffset;
        }
        // Never smaller than the given height, so a short grid still fills its parent.
        setMeasuredDimension(w, Math.max(MeasureSpec.getSize(heightMeasureSpec), curHeight + contentPaddingBottom));
    }

    /**
     * The id passed to bind, updateCenterLabels and onTransactionChanged lookups; it should be set
     * before bind.
     */
    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    /**
     * Reflects the overflow flag from the last setData call in bind.
     */
    public boolean hasMoreItems() {
        return pieChart.hasMoreInfo();
    }

    /**
     * Holds one slice's amount, label and color until bind turns it into a PieEntry; its key in
     * the SparseArray sets the slice order.
     */
    private class PieEntryData {
        Amount amount;
        /**
         * Label is the item itself, or an empty string for the placeholder slice.
         */
        Object label;
        int color;

        PieEntryData(Amount amount, Object label, int color) {
            this.amount = amount;
            this.label = label;
            this.color = color;
        }
    }

}
