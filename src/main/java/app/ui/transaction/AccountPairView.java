/*
 * Shows the two sides of the transaction chosen in TransactionEditor as a pair of tappable colored
 * panels: a from panel and a to panel. Each panel has a floating button on its edge, and a
 * scrollable row of chips for choosing a subcategory sits below them. bindAccounts reads the
 * selected transaction each time it is called and restyles the panels, buttons and chips from it.
 * Every tap on a panel or its button goes to the Listener. Checking a chip goes through
 * PremiumGate before the transaction's category is changed. onMeasure and onLayout stack the
 * panels above the chip footer by hand and pin the buttons at the panels' top edge.
 */
package app.ui.transaction;

import app.account.AppSettings;
import app.account.CategoryRegistry;
import app.account.CommonUtils;
import app.account.PremiumGate;
import app.account.BudgetCore;
import app.account.Transaction;
import app.account.TransactionEditor;
import app.account.Account2;
import app.account.AppFlow;
import app.keypad.FabView;
import app.ui.AppUtils;
import app.ui.ScreenUtils;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;
import app.ui.ColorScheme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.List;

import org.bravidor.moneyiq.R;

/**
 * Layout:
 *
 *
 * ----------------------------------------------------------------------
 * |      ----------------    *   *    ----------------                 |
 * |     |    From Account      *   *   |    TO Account  |                |
 * |  .........................__ __......................|
 * |______________________________________________________________________
 * |    ___ ___ ___ ___ ___ ___ ___ ___ ___ ___ ___ ___ ___ ___ ___ ___ |
 * |   |  ( )  ( )  ( )  ( )  ( )  ( )  ( )  ( )  ( )  ( )  ( )  ( )  |  |
 * """""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""
 */
public class AccountPairView extends ViewGroup {

    /**
     * Callbacks for the host: a tap on a from or to panel or its button lands here, and isEditable
     * decides whether chip selections may change the transaction.
     */
    public interface Listener {
        void onFromClicked();
        void onToClicked();
        boolean isEditable();
    }

    /**
     * These are indices into LayoutHelper.dpToPx, not pixel values, so small screens get tighter
     * top and bottom padding on the panels.
     */
    private static final int verticalPaddingIndex = ScreenUtils.isSmallScreen() ? 16 : 18;
    private static final int innerPaddingIndex = ScreenUtils.isSmallScreen() ? 12 : 16;

    private final Listener listener;
    private final LinearLayout container;
    private final FrameLayout footer;
    private final AccountLabelView fromView;
    private final AccountLabelView toView;
    private final FabView fromButton;
    private final FabView toButton;
    private final HorizontalScrollView chipScroll;
    private final ChipGroup chipGroup;

    public AccountPairView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        // The outline runs one corner radius below the view's bottom edge, so once clipped only
        // the top two corners show as rounded.
        container.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int curveRadius = LayoutHelper.dpToPx[12];
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + curveRadius, curveRadius);
            }
        });
        container.setClipToOutline(true);

        // The top padding is larger than the bottom padding, leaving room above the two text
        // lines.
        fromView = new AccountLabelView(context);
        fromView.setPadding(LayoutHelper.dpToPx[12], LayoutHelper.dpToPx[verticalPaddingIndex],
                LayoutHelper.dpToPx[12], LayoutHelper.dpToPx[innerPaddingIndex]);
        // A tap on the panel and a tap on fromButton both call onFromClicked, so the two targets
        // act the same.
        fromView.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                if (listener != null) listener.onFromClicked();
            }
        });
        container.addView(fromView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));

        toView = new AccountLabelView(context);
        toView.setPadding(LayoutHelper.dpToPx[12], LayoutHelper.dpToPx[verticalPaddingIndex],
                LayoutHelper.dpToPx[12], LayoutHelper.dpToPx[innerPaddingIndex]);
        toView.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                if (listener != null) listener.onToClicked();
            }
        });
        container.addView(toView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
        addView(container, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // The buttons are direct children of this group, not of container, so onLayout can place
        // them across the panel edges.
        fromButton = new FabView(context);
        fromButton.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                if (listener != null) listener.onFromClicked();
            }
        });
        addView(fromButton, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        toButton = new FabView(context);
        toButton.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                if (listener != null) listener.onToClicked();
            }
        });
        addView(toButton, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // The footer holds the chip row on a status-bar-toned band and is laid out below
        // container.
        footer = new FrameLayout(context);
        footer.setBackgroundColor(AppSettings.Palette.statusBarTone);

        View footerSeparator = new View(context);
        FrameLayout.LayoutParams footerSeparatorLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutHelper.dpToPx[8]);
        footerSeparatorLayoutParams.gravity = Gravity.BOTTOM;
        footer.addView(footerSeparator, footerSeparatorLayoutParams);

        // Clip-to-padding is off, so chips can scroll through the side padding instead of being
        // cut off at it.
        chipScroll = new HorizontalScrollView(context);
        chipScroll.setVerticalScrollBarEnabled(false);
        chipScroll.setHorizontalScrollBarEnabled(false);
        final int hPadding = LayoutHelper.dpToPx[12];
        chipScroll.setPadding(hPadding, 0, hPadding, 0);
        chipScroll.setClipToPadding(false);
        chipGroup = new ChipGroup(context);
        chipGroup.setChipSpacingHorizontal(LayoutHelper.dpToPx[8]);
        // The chips stay in one scrollable line, and at most one can be checked. None has to be
        // checked, and an empty check list is handled in onChipCheckedChanged.
        chipGroup.setSingleLine(true);
        chipGroup.setSingleSelection(true);
        chipGroup.setSelectionRequired(false);
        chipScroll.addView(chipGroup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footer.addView(chipScroll, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

         addView(footer, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Scrolls by a relative amount so that the chip ends up centered, or left-aligned if it is too
     * wide to center. Example: scrollX 50, width 360, paddings 24 (visible 336), chip 300 to 400
     * (center 350): target is 350 - (50 + 168) = 132, which gives a new scrollX of 182.
     */
    private void scrollToChip(Chip chip, boolean smooth) {
        int currentScrollX = chipScroll.getScrollX();
        int scrollViewWidth = chipScroll.getWidth();
        int scrollViewPaddings = chipScroll.getPaddingLeft() + chipScroll.getPaddingRight();
        int target;
        // A chip wider than the visible area cannot be centered. Scrolling by left minus scrollX
        // puts the new scrollX exactly at the chip's left edge.
        if (chip.getWidth() > scrollViewWidth - scrollViewPaddings) {
            // If chip is wider than the view, scroll to its left edge
            target = chip.getLeft() - currentScrollX;
        } else {
            // Center the chip if it fits
            int chipCenter = (chip.getRight() + chip.getLeft()) / 2;
            target = chipCenter - (currentScrollX + (scrollViewWidth - scrollViewPaddings) / 2);
        }
        // Smooth scrolling is used only when the row is already on screen. Otherwise the jump is
        // immediate.
        if (smooth) {
            chipScroll.smoothScrollBy(target, 0);
        } else {
            chipScroll.scrollBy(target, 0);
        }
    }

    public void setEditMode(boolean isEditMode) {
    }
    /**
     * Does nothing when no transaction is selected. Otherwise it rebuilds the labels, colors,
     * icons and chips from the current selection, so it must be called again after the selection
     * changes.
     */
    public void bindAccounts() {
        Transaction transaction = TransactionEditor.getSelected();
        if (transaction == null) {
            return;
        }

        Account2 fromAccount = null, toAccount = null;
        // For income the destination is shown as the source and the category as the target. Every
        // other type uses the reverse, so one layout serves both directions.
        if (transaction.getType() == Transaction.TransactionType.INCOME) {
            fromAccount = transaction.getDestCategoryAt(0);
            toAccount = transaction.getCategory();
        } else {
            fromAccount = transaction.getCategory();
            toAccount = transaction.getDestCategoryAt(0);
        }

        // A missing side is drawn in this gray, with an add icon and the add-account title.
        final int defaultColor = 0xFF9E9E9E;

        int headerColor = fromAccount == null ? defaultColor : AppSettings.Palette.adjustTone(fromAccount.getIconColor(), false);
        int footerColor = toAccount == null ? defaultColor : AppSettings.Palette.adjustTone(toAccount.getIconColor(), false);
        // A sub-account shows its parent's icon and title, so the panels always name the top-level
        // item. The chips name the child.
        int headerIcon = fromAccount == null ? R.drawable.fab_ic_add : fromAccount.isTopLevel() ? fromAccount.getIconRes() : fromAccount.getParent().getIconRes();
        String headerTitle = fromAccount == null ? AppUtils.getStringOrNull(R.string.account_add_account) : fromAccount.isTopLevel() ? fromAccount.getTitle() : fromAccount.getParent().getTitle();
        int footerIcon = toAccount == null ? R.drawable.fab_ic_add : toAccount.isTopLevel() ? toAccount.getIconRes() : toAccount.getParent().getIconRes();
        String footerTitle = toAccount == null ? AppUtils.getStringOrNull(R.string.account_add_account) : toAccount.isTopLevel() ? toAccount.getTitle() : toAccount.getParent().getTitle();

        // The same color is given for the first three ripple states, so the panel keeps its
        // account color and only the ripple uses listDividerAlt.
        fromView.setBackground(ViewStyles.createRippleDrawable(headerColor, headerColor, headerColor, AppSettings.Palette.listDividerAlt,0));
        toView.setBackground(ViewStyles.createRippleDrawable(footerColor, footerColor, footerColor,AppSettings.Palette.listDividerAlt,0));

        // The caption depends on both whether the side is a category and the transaction type. A
        // plain account side always reads as the from or to account.
        String headerStr = AppUtils.getStringOrNull(CategoryRegistry.isCategory(fromAccount) ?
                (transaction.getType() == Transaction.TransactionType.INCOME ? R.string.transaction_from_category : R.string.transaction_category) :
                R.string.transaction_account_from);
        fromView.setValues(headerStr, headerTitle);
        String footerStr = AppUtils.getStringOrNull(CategoryRegistry.isCategory(toAccount) ?
                (transaction.getType() == Transaction.TransactionType.INCOME ? R.string.transaction_category : R.string.transaction_to_category) :
                R.string.transaction_account_to);
        toView.setValues(footerStr, footerTitle);
        fromButton.setContentDescription(headerStr);
        toButton.setContentDescription(footerStr);
        // The button is told whether its side is a category and gets the same icon and color as
        // the panel.
        fromButton.setIcons(CategoryRegistry.isCategory(fromAccount), headerIcon, headerColor);
        toButton.setIcons(CategoryRegistry.isCategory(toAccount), footerIcon, footerColor);

        // The chip source is the from side if it is a category, otherwise the to side. When
        // neither side is a category there are no chips.
        Account2 itemsParent = null;
        if (CategoryRegistry.isCategory(fromAccount)) {
            itemsParent = fromAccount;
        } else if (CategoryRegistry.isCategory(toAccount)) {
            itemsParent = toAccount;
        }
        if (itemsParent != null) {
            // This lifts the category one level to its parent, so the chips list the category and
            // its siblings rather than its own children.
            itemsParent = itemsParent.getParent() == null ? itemsParent : itemsParent.getParent();
        }

        // parentColor is taken from the same side that supplied itemsParent, so toAccount cannot
        // be null when it is used here. Chips are rebuilt from scratch on each bind.
        if ((itemsParent != null) && (BudgetCore.countChildren(itemsParent) != 0)) {
            int parentColor = AppSettings.Palette.adjustTone(CategoryRegistry.isCategory(fromAccount) ? fromAccount.getIconColor() : toAccount.getIconColor(), false);
            chipScroll.setVisibility(VISIBLE);
            chipGroup.removeAllViews();
            ArrayList<Account2> items = BudgetCore.getChildren(itemsParent);
            for (Account2 i : items) {
                // Only the chip for the transaction's current category starts checked.
                final boolean isChecked = CommonUtils.equalsItem(i, CategoryRegistry.isCategory(fromAccount) ?  fromAccount : toAccount);
                int rippleColor = ColorScheme.withAlphaFraction(parentColor, 0.1f);
                Chip chip = new Chip(getContext());
                LayoutHelper.applyTextAppearance(chip, Gravity.TOP | Gravity.START, AppSettings.TextStyle.TOOLBAR_TABS);
                chip.setEnsureMinTouchTargetSize(true);
                // The touch target is 32 plus 8 on each side, which is 48 from the same dp table,
                // even though the chip itself is drawn 32 high.
                chip.ensureAccessibleTouchTarget(LayoutHelper.dpToPx[32] + LayoutHelper.dpToPx[8] * 2);
                chip.setChipMinHeight(LayoutHelper.dpToPx[32]);
                chip.setShapeAppearanceModel(chip.getShapeAppearanceModel().withCornerSize(LayoutHelper.dpToPx[32] / 2f)) ;
                chip.setChipBackgroundColor(ViewStyles.createStateColorList(AppSettings.Palette.statusBarTone, AppSettings.Palette.statusBarTone, parentColor));
                chip.setRippleColor(ViewStyles.createStateColorList(rippleColor, rippleColor, AppSettings.Palette.listDividerAlt));
                chip.setChipStrokeWidth(LayoutHelper.dpToPx[1]);
                chip.setChipStrokeColor(ColorStateList.valueOf(parentColor));
                chip.setChipIconSize(LayoutHelper.dpToPx[18]);
                chip.setChipIconTint(ViewStyles.createStateColorList(parentColor, parentColor,AppSettings.Palette.colorNone));
                chip.setTextColor(ViewStyles.createStateColorList(parentColor, parentColor,AppSettings.Palette.colorNone));
                chip.setCheckable(true);
                chip.setText(i.getTitle());
                // An empty title drops the text padding, so an icon-only chip is not widened by
                // blank space.
                if (TextUtils.isEmpty(i.getTitle())) {
                    chip.setTextStartPadding(0);
                    chip.setTextEndPadding(0);
                }
                chip.setChipIconResource(i.getIconRes());
                // Blocked children still appear and can be selected. The lock icon is shown in the
                // close-icon slot, and a null tint keeps the lock's own colors.
                if (PremiumGate.isFeatureBlocked(PremiumGate.Feature.USE_DESTINATION, i)) {
                    chip.setCloseIconVisible(true);
                    chip.setCloseIcon(AppFlow.getSessionStatus().getLockIcon());
                    chip.setCloseIconSize(LayoutHelper.dpToPx[22]);
                    chip.setCloseIconTint(null);
                } else {
                    chip.setCloseIconVisible(false);
                }
                // The tag carries the account, and onChipCheckedChanged reads it back from the
                // checked chip.
                chip.setTag(i);
                chip.setChecked(isChecked);
                if (isChecked) {
                    // If the row is visible, the scroll is posted and animated. If not, the scroll
                    // waits until chipScroll has been laid out, because chip positions are unknown
                    // before then.
                    boolean animate = chipScroll.isShown();
                    final Runnable runnable = () -> scrollToChip(chip, animate);
                    if (animate) {
                        AppUtils.postOnUiThread(runnable);
                    } else {
                        // Defer scrolling until layout completes
                        ViewStyles.whenLaidOut(chipScroll, view -> postRunnable(runnable, (View) view));
                    }
                }
                chipGroup.addView(chip, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // The listener is installed after the chips are built and captures this bind's parent
            // and category for later selection changes.
            Account2 finalItemsParent = itemsParent;
            Account2 finalAccount = CategoryRegistry.isCategory(fromAccount) ? fromAccount : toAccount;
            chipGroup.setOnCheckedStateChangeListener((group, checkedIdList) -> {
                onChipCheckedChanged(finalItemsParent, finalAccount, group, checkedIdList);
            });
        } else {
            // With no category children the row is hidden, and onLayout then skips placing it.
            chipScroll.setVisibility(GONE);
        }
    }

    private static void postRunnable(Runnable runnable, View view) {
        AppUtils.runOnUiThread(runnable);
    }

    /**
     * Reads the single checked chip's account. If nothing is checked, it falls back to the parent,
     * so unchecking a chip selects the parent category.
     */
    private void onChipCheckedChanged(Account2 itemsParent, Account2 account, ChipGroup group, List<Integer> checkedIds) {
        Account2 selected = null;
        Chip selectedChip = checkedIds.isEmpty() ? null : (Chip)group.findViewById(checkedIds.get(0));
        if (selectedChip != null) {
            selected = (Account2)selectedChip.getTag();
        }
        selected = selected == null ? itemsParent : selected;
        // A listener that reports non-editable stops the change. With no listener the change goes
        // ahead.
        if (listener != null && !listener.isEditable()) {
            return;
        }
        final Account2 finalSelected = selected;
        // Two outcomes are passed to the gate: moving the category to the selected child, or
        // re-applying the current category to itself.
        PremiumGate.checkFeatureWithFallback(
                getContext(),
                PremiumGate.Feature.USE_DESTINATION,
                selected,
                () -> changeCategoryPair(account, finalSelected),
                () -> changeCategorySelf(account)
        );
    }

    private static void changeCategoryPair(Account2 account, Account2 selected) {
        TransactionEditor.changeCategory(account, selected);
    }

    private static void changeCategorySelf(Account2 account) {
        TransactionEditor.changeCategory(account, account);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Places the children bottom-up: the footer at the bottom inside the bottom padding, the
        // panels directly above it, and the buttons at the panels' top edge.
        int width = r - l;
        int innerHeight = b - t - getPaddingBottom();
        LayoutHelper.layoutView(footer, 0, innerHeight, 33);
        if (chipScroll.getVisibility() == VISIBLE) {
            // The chip row is sized to the chips plus its side padding, capped at the full width,
            // and positioned from the horizontal midpoint.
            LayoutHelper.layoutViewWithSize(chipScroll, width / 2, 0, Math.min(width, chipGroup.getMeasuredWidth() + chipScroll.getPaddingLeft() + chipScroll.getPaddingRight()), 0, 66);
        }
        // container's bottom edge sits on the footer's top edge.
        int accountsBottom = innerHeight - footer.getMeasuredHeight();
        LayoutHelper.layoutView(container, 0, accountsBottom, 33);

        int accountsTop = accountsBottom - container.getMeasuredHeight();
        // Under a right-to-left layout, each button is anchored at its panel's left edge instead
        // of its right edge.
        if (AppUtils.isRtl()) {

            LayoutHelper.layoutView(fromButton, fromView.getLeft(), accountsTop, 129);
            LayoutHelper.layoutView(toButton, toView.getLeft(), accountsTop, 129);
        } else {
            LayoutHelper.layoutView(fromButton, fromView.getRight(), accountsTop, 144);
            LayoutHelper.layoutView(toButton, toView.getRight(), accountsTop, 144);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The total height is the padding plus the panels plus half a panel's height plus the
        // footer. The extra half-height leaves space above the panels that onLayout does not fill,
        // because it places the panels directly above the footer.
        int height = getPaddingTop() + getPaddingBottom();
        measureChild(container, widthMeasureSpec, heightMeasureSpec);
        measureChild(fromButton, widthMeasureSpec, heightMeasureSpec);
        measureChild(toButton, widthMeasureSpec, heightMeasureSpec);
        height += container.getMeasuredHeight() + fromView.getMeasuredHeight() / 2;
        measureChild(footer, widthMeasureSpec, heightMeasureSpec);
        height += footer.getMeasuredHeight();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }


    /**
     * A panel body showing a caption line above a larger value line. Each line is single-line and
     * ends in an ellipsis when too long.
     */
    private static class AccountLabelView extends LinearLayout {
        private final TextView titleView;
        private final TextView valueView;

        public AccountLabelView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.START);
            titleView = new TextView(context);
            LayoutHelper.applyTextAppearanceWithColor(titleView,
                    Gravity.TOP | Gravity.START, AppSettings.TextStyle.BALANCE_VIEW_TITLE,
                    AppSettings.Palette.colorNone);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            addView(titleView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            valueView = new TextView(context);
            LayoutHelper.applyTextAppearanceWithColor(valueView,
                    Gravity.TOP | Gravity.START, AppSettings.TextStyle.HEADLINE_1,
                    AppSettings.Palette.colorNone);
            valueView.setSingleLine();
            valueView.setEllipsize(TextUtils.TruncateAt.END);
            addView(valueView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        public void setValues(String topText, String bottomText) {
            titleView.setText(topText);
            valueView.setText(bottomText);
        }
    }

}
