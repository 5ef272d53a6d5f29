/*
 * Shows a toolbar panel that summarises the current transaction filter. It shows a count of
 * matching transactions and a net balance, plus either one account or category header or a
 * scrolling row of removable chips for search text, transaction types, categories, tags and
 * people. setData computes the figures from AppState, switches child visibility for the chosen
 * mode, and rebuilds chips only when the filter differs from the last one it stored. onMeasure
 * sizes the children and records contentHeight, which onLayout reads, so each setData must be
 * followed by a measure pass before layout. Every chip click copies the global filter from
 * AppState, changes it, and passes it back through AppState.setFilter.
 */
package org.bravidor.moneyiq.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import bc.Account2;
import bc.AppState;
import bc.AppTheme;
import bc.Assistant;
import bc.CategoryStore;
import bc.Currencies;
import bc.CurrencyUtils;
import bc.Transaction;
import bc.TransactionFilter;
import bc.TransactionList;

import cb.Balance;

import fc.ColorSet;
import fc.Drawing;
import fc.DimenHelper;
import fc.IconUtils;
import fc.Strings;

import nc.TagView;

import java.util.ArrayList;
import java.util.Iterator;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.widgets.MoneyView;

import static fc.DimenHelper.dimens;

/**
 * Positions every child by hand with DimenHelper.placeChild instead of through layout params, so
 * sizes come only from onMeasure and positions only from onLayout.
 */
public class ToolbarTransactionsFilterView extends ViewGroup implements View.OnClickListener {

    // Chips
    private HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
    /**
     * Holds one FrameLayout per chip in a single horizontal row; its measured width decides how
     * wide the scroll view is laid out in chip mode.
     */
    private LinearLayout chipsContainer;

    /**
     * Drawn at the top edge in both modes.
     */
    private ImageView topSeparator;
    /**
     * Its visibility, set by setData, switches onMeasure between the 96 and 56 height entries and
     * gates count and balance layout in chip mode.
     */
    private ImageView bottomSeparator;

    // Basic state
    private TextView countText;
    /**
     * Shows the net balance from setData; in single-item mode it is measured first, so the title
     * and count get only the width it leaves.
     */
    private MoneyView balanceView;

    // Single item state
    private CategoryIconView iconView;
    /**
     * Used only in single-item mode, where it sits above countText.
     */
    private TextView titleText;

    /**
     * Taken from the filter in setData and read by both onMeasure and onLayout to choose the
     * layout branch.
     */
    private boolean singleItemMode;

    /**
     * Starts null, and equals on null is false by contract, so the first setData never takes the
     * early return that skips chip building.
     */
    private TransactionFilter filter;
    /**
     * Sum of the title and count heights from the single-item measure pass; onLayout uses it to
     * centre the two lines as one block.
     */
    private int contentHeight;

    // Transaction types that can be shown as chips
    private static final Transaction.Type[] transactionTypes = {
            Transaction.Type.EXPENSE,
            Transaction.Type.INCOME,
            Transaction.Type.TRANSFER
    };

    // Constructor
    public ToolbarTransactionsFilterView(Context context, AttributeSet attrs) {
        // Delegates with a defStyle of 0, so the three-argument constructor does all the setup.
        this(context, attrs, 0);
    }

    public ToolbarTransactionsFilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Chips scroll view
        scrollView.setVerticalScrollBarEnabled(false);
        // scrollView was already created by its field initializer, which Java runs after the super
        // constructor, so getContext() works there; here it is only styled.
        scrollView.setHorizontalScrollBarEnabled (false);
        scrollView.setPadding(dimens[12], dimens[0], dimens[12], dimens[0]);
        // Turning off clip-to-padding lets chips scroll into the side padding instead of being cut
        // at the padded edge.
        scrollView.setClipToPadding(false);
        this.addView(scrollView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Chips container
        chipsContainer = new LinearLayout(getContext());
        chipsContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Vertical padding around the chips is what fills the scroll view's exact height from
        // onMeasure.
        chipsContainer.setPadding(0, dimens[8], 0, dimens[8]);
        scrollView.addView(chipsContainer, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        topSeparator = new ImageView(context);
        topSeparator.setScaleType(ScaleType.FIT_XY);
        topSeparator.setImageDrawable(IconUtils.getDrawable(R.drawable.list_separator));
        this.addView(topSeparator, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        bottomSeparator = new ImageView(context);
        // Only the lower separator is inset horizontally; the top one spans the full width.
        bottomSeparator.setPadding(dimens[16], 0, dimens[16], 0);
        bottomSeparator.setScaleType(ScaleType.FIT_XY);
        bottomSeparator.setImageDrawable(IconUtils.getDrawable(R.drawable.list_separator));
        this.addView(bottomSeparator, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        countText = new AppCompatTextView(context);
        // Count text uses the list comment style; its colour is overwritten in setData depending
        // on the mode.
        DimenHelper.applyTextStyle(countText, Gravity.LEFT | Gravity.TOP, AppTheme.TextStyle.LIST_COMMENT, R.array.list_title);
        countText.setSingleLine(true);
        this.addView(countText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        balanceView = new MoneyView(context, AppTheme.TextStyle.HISTORY_LIST_DATE_BALANCE, AppTheme.TextStyle.HISTORY_LIST_DATE_BALANCE_CURRENCY);
        this.addView(balanceView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        iconView = new CategoryIconView(context);
        this.addView(iconView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        titleText = new AppCompatTextView(context);
        // Tinted with the category_icon colour and ellipsized at the end so a long name fits the
        // width onMeasure grants.
        DimenHelper.applyTextStyle(titleText, Gravity.LEFT | Gravity.TOP, AppTheme.TextStyle.LIST_TITLE, IconUtils.getColor(R.color.category_icon));
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        this.addView(titleText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        //noinspection AndroidLintClickableViewAccessibility
        this.setOnClickListener(this);
    }

    /**
     * Returns the same heights onMeasure sets: the 64 entry for a single item, else 96, which is
     * the chip-mode height once setData has made the bottom separator visible.
     */
    public static int getItemHeight(TransactionFilter f) { return dimens[f.isSingleItem() ? 64 : 96]; }

    // On click listener
    @Override
    public void onClick(View v) {
        // Works on a copy of the global filter and passes it back to AppState.setFilter only when
        // it has an account or category filter.
        TransactionFilter f = new TransactionFilter(AppState.getFilter());
        if (f.hasAccountFilter() | f.hasCategoryFilter()) {
            AppState.setFilter(f, true);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;

        // Top separator is placed first and in both modes.
        DimenHelper.placeChild(topSeparator, 0, h, 2);

        if (singleItemMode) {
            if (Strings.isRtl()) {
                // In RTL the text column is anchored at its right edge, w minus the 72 entry,
                // mirroring the left edge at the 72 entry in the LTR branch.
                int text_r = w - dimens[72];
                int balance_l = dimens[16];
                // Centres title and count as one block: with h 160 and contentHeight 100, the
                // title top is 30 and the count begins right under the title.
                int title_top = (h - contentHeight) >> 1;
                // Icon anchor is half the icon size plus the 16 entry; onMeasure gives the icon
                // the 40 entry as its exact width and height.
                int iWidth = dimens[40] / 2 + dimens[16];
                // Takes the smaller of the 16 entry and the centring offset, so in a short row the
                // icon moves up to stay centred.
                DimenHelper.placeChild(iconView, w - iWidth, Math.min(dimens[16], (h - iconView.getMeasuredHeight()) / 2), 4);
                DimenHelper.placeChild(titleText, text_r, title_top, 1);
                // Balance is anchored at half the height on the opposite side from the text
                // column.
                DimenHelper.placeChild(balanceView, balance_l, h / 2, 8);
                // Count top depends on titleText's measured height, so both must have been
                // measured in onMeasure's single-item branch.
                int count_top = title_top + titleText.getMeasuredHeight();
                DimenHelper.placeChild(countText, text_r, count_top, 1);
            } else {
                int text_l = dimens[72];
                int balance_r = w - dimens[16];
                int title_top = (h - contentHeight) >> 1;
                int iWidth = dimens[40] / 2 + dimens[16];
                // Mirror of the RTL branch, with the icon measured from the left edge.
                DimenHelper.placeChild(iconView, iWidth, Math.min(dimens[16], (h - iconView.getMeasuredHeight()) / 2), 4);
                DimenHelper.placeChild(titleText, text_l, title_top, 0);
                DimenHelper.placeChild(balanceView, balance_r, h / 2, 9);
                int count_top = title_top + titleText.getMeasuredHeight();
                DimenHelper.placeChild(countText, text_l, count_top, 0);
            }
        } else {
            // Scroll view width is its padding plus the chips, capped at w, anchored at the
            // horizontal midpoint; e.g. w 1000 with 600 of chips and padding gives a width of 600.
            DimenHelper.placeChildSized(scrollView, w/2, getPaddingTop(), Math.min(w, scrollView.getPaddingLeft() + scrollView.getPaddingRight() + chipsContainer.getMeasuredWidth()), 0, 4);

            // Count and balance are laid out only when the bottom separator is visible, which
            // setData ensures in chip mode.
            if (bottomSeparator.getVisibility() == View.VISIBLE) {
                // Uses scrollView.getBottom() from the placement just above, so the scroll view
                // must be placed before the separator and texts.
                DimenHelper.placeChild(bottomSeparator, 0, scrollView.getBottom(), 2);
                if (Strings.isRtl()) {
                    int text_r = w - dimens[16];
                    int balance_l = dimens[16];
                    // Count is anchored at the middle of the band between the chip row's bottom
                    // and the view's bottom.
                    DimenHelper.placeChild(countText, text_r, (scrollView.getBottom() + h) / 2, 9);
                    // Balance is aligned to the vertical centre of countText's new bounds, so
                    // countText must be placed first.
                    DimenHelper.placeChild(balanceView, balance_l, (countText.getTop() + countText.getBottom()) / 2, 8);
                } else {
                    int text_l = dimens[16];
                    int balance_r = w - dimens[16];
                    DimenHelper.placeChild(countText, text_l, (scrollView.getBottom() + h) / 2, 8);
                    DimenHelper.placeChild(balanceView, balance_r, (countText.getTop() + countText.getBottom()) / 2, 9);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Single-item measure: the balance fixes the width left for the text column, and the two
        // text heights give contentHeight.
        if (singleItemMode) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int text_l = dimens[72];
            int text_w_max = w - dimens[16];
            // Reset before the two += steps so heights from an earlier pass do not accumulate.
            contentHeight = 0;
            final int iSize = dimens[40];
            // Balance is measured with the parent's width mode and the full text span, so it
            // claims its width before the texts.
            balanceView.measure(MeasureSpec.makeMeasureSpec(text_w_max - text_l, MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
            iconView.measure(MeasureSpec.makeMeasureSpec(iSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iSize, MeasureSpec.EXACTLY));

            // Text width is what the balance leaves: with text_l 180, text_w_max 984, balance 300
            // and the 4 entry at 10, the texts get 494; a wider balance clamps the right edge to
            // text_l, giving 0 rather than a negative spec.
            final int textRight = Math.max(text_l, text_w_max - balanceView.getMeasuredWidth() - dimens[4]);
            countText.measure(MeasureSpec.makeMeasureSpec(textRight - text_l, MeasureSpec.AT_MOST), heightMeasureSpec);
            contentHeight += countText.getMeasuredHeight();

            titleText.measure(MeasureSpec.makeMeasureSpec(textRight - text_l, MeasureSpec.AT_MOST), heightMeasureSpec);
            contentHeight += titleText.getMeasuredHeight();

            // Top separator is measured in both branches because onLayout places it in both.
            measureChild(topSeparator, widthMeasureSpec, heightMeasureSpec);

            // Height is fixed at the 64 entry whatever the text heights are, matching
            // getItemHeight.
            setMeasuredDimension(w, dimens[64]);
        } else {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int text_l = dimens[16];
            int text_w_max = w - dimens[16];

            measureChild(topSeparator, widthMeasureSpec, heightMeasureSpec);
            // Chip row gets exactly the 56 entry as height, the full chip-mode height when the
            // bottom separator is hidden.
            scrollView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dimens[56], MeasureSpec.EXACTLY));
            // Count and balance are measured only when they will be laid out; otherwise they keep
            // their previous sizes.
            if (bottomSeparator.getVisibility() == View.VISIBLE) {
                measureChild(bottomSeparator, widthMeasureSpec, heightMeasureSpec);
                balanceView.measure(MeasureSpec.makeMeasureSpec(text_w_max - text_l, MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
                countText.measure(MeasureSpec.makeMeasureSpec(text_w_max - text_l, MeasureSpec.AT_MOST), heightMeasureSpec);
            }

            // Height grows from the 56 entry to the 96 entry to hold the count and balance row
            // under the chips.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), dimens[bottomSeparator.getVisibility() == View.VISIBLE ? 96 : 56]);
        }
    }

    public void setData(TransactionFilter tFilter) {
        // Set first so the next measure and layout passes use the matching branch.
        singleItemMode = tFilter.isSingleItem();

        TransactionFilter periodFilter = new TransactionFilter(tFilter);
        // For the all-time period the scheduled filter is reset; otherwise it is restricted to the
        // period computed for the current date.
        if (AppState.getPeriodType() == AppState.Period.ALL_TIME) {
            periodFilter.reset();
        } else {
            periodFilter.withPeriod(AppState.computePeriod(AppState.getPeriodType(), AppState.getCurrentDate()));
        }

        Assistant assistant = Currencies.getCurrent();
        // Posted transactions come from the current date's list; scheduled ones come from the
        // SCHEDULED section.
        TransactionList transactions = AppState.getTransactions(AppState.getCurrentDate());
        TransactionList planTransactions = AppState.getTransactionsByGroup(AppState.Section.SCHEDULED);
        // Balance adds the income and expense sums of posted transactions under tFilter; scheduled
        // sums use periodFilter and are subtracted at the next step.
        Balance balance = transactions.sumByType(tFilter, AppState.Kind.INCOME);
        balance = balance.plus(transactions.sumByType(tFilter, AppState.Kind.EXPENSES));
        Balance planBalance = planTransactions.sumByType(periodFilter, AppState.Kind.INCOME);
        planBalance = planBalance.plus(planTransactions.sumByType(periodFilter, AppState.Kind.EXPENSES));

        balance = balance.minus(planBalance);

        // Count adds the posted transactions matching tFilter and the scheduled ones matching
        // periodFilter.
        int count = transactions.filter(tFilter).size() + planTransactions.filter(periodFilter).size();
        transactions.filter(periodFilter);
        if (singleItemMode) {
            // Unused children are made INVISIBLE, not removed, so both layouts keep their views
            // and onMeasure and onLayout skip the ones for the other mode.
            bottomSeparator.setVisibility(View.INVISIBLE);
            scrollView.setVisibility(View.INVISIBLE);
            iconView.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            int mainTextColor = IconUtils.getColor(R.color.toolbar_content);

            // Falls back to the filter's default account when nothing is selected.
            Account2 acc = tFilter.getSelectedAccount();
            if (acc == null) acc = tFilter.getDefaultAccount();

            // Icon, colour and background are read from acc before acc may be replaced by its
            // parent further down, so a nameless item keeps its own icon.
            boolean isCategory = CategoryStore.isCategory(acc);
            int icon = acc.getIcon();
            int iconColor = acc.getColor();
            int iconBg = isCategory ? R.mipmap.ic_cat_background : R.mipmap.ic_acc_background;

            String title;
            // When acc matches the reference account, the title is built from the parent name and
            // acc's name, or from the parent alone if acc has no name.
            if (CurrencyUtils.isSame(tFilter.getReferenceAccount(), acc)) {
                if (!TextUtils.isEmpty(acc.getName())) {
                    // A default account shows the category_default_unknown string in place of its
                    // parent's name.
                    title = Strings.formatString(R.string.format_value_braces, acc.isDefault() ? Strings.getString(R.string.category_default_unknown) : acc.getParent().getName(), acc.getName());
                } else {
                    // A nameless item is titled with its parent's name.
                    acc = acc.getParent();
                    title = acc.getName();
                }
            } else {
                title = acc.getName();
            }
            iconView.setIconData(iconBg, icon, iconColor);

            titleText.setText(title);
            // In single-item mode the balance always uses the toolbar content colour, whatever its
            // sign.
            balanceView.setText(mainTextColor, Currencies.formatBalance(assistant, balance, false), assistant.getCode());
            countText.setText(Strings.getQuantityString(R.plurals.filter_transactions, count, count));
            countText.setTextColor(AppTheme.getTheme().textColor);

            // Background gradient runs from the item's colour at alpha 236 to the content colour
            // at alpha 32, with the blend of the two as a middle stop.
            int startColor = ColorSet.withAlpha(iconColor, 236);
            int endColor   = ColorSet.withAlpha(mainTextColor, 32);
            Drawing.applyGradient(this, startColor, Drawing.blend(startColor, endColor), startColor, endColor);

        } else {
            bottomSeparator.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.INVISIBLE);
            titleText.setVisibility(View.INVISIBLE);

            // Expense is tested before income; a balance that is neither gets the zero colour.
            int color = (CurrencyUtils.isExpense(balance) ? R.color.transaction_expense : CurrencyUtils.isIncome(balance) ? R.color.transaction_income : R.color.transaction_zero);
            balanceView.setText(IconUtils.getColor(color), Currencies.formatBalance(assistant, balance, false), assistant.getCode());
            countText.setText(Strings.getQuantityString(R.plurals.filter_transactions, count, count));
            countText.setTextColor(AppTheme.getTheme().subtitleColor);
        }

        // Fill chips layout
        if (tFilter.equals(filter)) {
            // The same, skip creation of views
            return;
        }
        // Stored before the mode check, so after a single-item call a later chip-mode call with an
        // equal filter returns early and builds no chips.
        filter = new TransactionFilter(tFilter);

        if (!singleItemMode) {
            // Old chips are discarded and rebuilt in this order: search text, types, categories,
            // then tags and people.
            chipsContainer.removeAllViews();

            // Fill chips layout
            // Text chips
            if (!TextUtils.isEmpty(tFilter.getSearchText())) {
                // Each chip sits in a FrameLayout that takes the click, so the tap target covers
                // the whole TagView.
                FrameLayout tagLayout = new FrameLayout(getContext());
                chipsContainer.addView(tagLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Accent is forced to full alpha so chip text stays opaque whatever alpha the
                // theme colour has.
                int accent = ColorSet.withAlpha(AppTheme.getTheme().accentColor, 0xff);
                int background = AppTheme.getTheme().chipBackground;

                // Clearing the search also resets grouping to NONE, but only when clearSearch
                // reports a change.
                tagLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TransactionFilter f = new TransactionFilter(AppState.getFilter());
                        if (f.clearSearch(null)) {
                            AppState.setFilter(f, true);
                            AppState.setGrouping(AppState.Grouping.NONE, true);
                        }
                    }
                });

                TagView tag = new TagView(getContext());
                DimenHelper.applyTagStyle(tag, Gravity.LEFT | Gravity.TOP, AppTheme.TextStyle.NAV_LIST_DESC, IconUtils.getArrayValue(R.array.list_value));
                tag.setSingleLine(true);
                tag.setTagsBackground(background);
                tag.setTagsTextColor(accent);
                tag.setIcon(R.drawable.ic_description);
                tag.setCloseButton(true);
                // Chip text comes from the stored filter, which compares equal to tFilter at this
                // point.
                tag.setTag(filter.getSearchText());
                tag.setPadding(dimens[4], dimens[4], dimens[4], dimens[4]);
                tagLayout.addView(tag, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            // Transaction type chips
            for (final Transaction.Type type : transactionTypes) {
                // Only types present in the filter get a chip.
                if (filter.hasType(type)) {
                    FrameLayout tagLayout = new FrameLayout(getContext());
                    chipsContainer.addView(tagLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    tagLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TransactionFilter f = new TransactionFilter(AppState.getFilter());
                            // Each chip rereads the global filter at click time, so it toggles the
                            // current state rather than the one it was built from.
                            if (f.toggleType(type)) {
                                AppState.setFilter(f, true);
                            }
                        }
                    });

                    TagView tag = new TagView(getContext());
                    DimenHelper.applyTagStyle(tag, Gravity.LEFT | Gravity.TOP, AppTheme.TextStyle.NAV_LIST_DESC, IconUtils.getArrayValue(R.array.list_value));
                    tag.setSingleLine(true);
                    tag.setCloseButton(true);

                    int label = 0;
                    int icon = 0;
                    int color = 0;
                    // transactionTypes holds only the three cases handled here, so this loop never
                    // reaches the default branch.
                    switch (type) {
                        case EXPENSE:
                            icon = R.drawable.ic_expense;
                            label = R.string.transaction_expense;
                            color = R.color.transaction_expense;
                            break;
                        case INCOME:
                            icon = R.drawable.ic_income;
                            label = R.string.transaction_income;
                            color = R.color.transaction_income;
                            break;
                        case TRANSFER:
                            icon = R.drawable.ic_transfer;
                            label = R.string.transaction_transfer;
                            color = R.color.transaction_transfer;
                            break;
                        default:
                            break;
                    }
                    int accent = ColorSet.withAlpha(AppTheme.getTheme().accentColor, 0xff);
                    // Turns the colour resource id chosen above into a colour value before it is
                    // used as the chip background.
                    color = IconUtils.getColor(color);

                    tag.setIcon(icon);
                    tag.setTag(Strings.getString(label));
                    tag.setTagsBackground(color);
                    tag.setTagsTextColor(accent);
                    tag.setPadding(dimens[4], dimens[4], dimens[4], dimens[4]);
                    tagLayout.addView(tag, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                }
            }

            // Category chips
            ArrayList<Account2> categories = AppState.getAccountList(false, null, true, true);
            for (Iterator<Account2> iter = categories.iterator(); iter.hasNext(); ) {
                Account2 acc = iter.next();
                if (!filter.getCategories().contains(acc)) {
                    // Removal goes through the iterator because removing from the list directly
                    // while iterating would throw ConcurrentModificationException.
                    iter.remove();
                }
            }
            for (final Account2 category : categories) {
                FrameLayout tagLayout = new FrameLayout(getContext());
                chipsContainer.addView(tagLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                int accent = ColorSet.withAlpha(AppTheme.getTheme().accentColor, 0xff);
                int color = category.getColor();

                TagView tag = new TagView(getContext());
                DimenHelper.applyTagStyle(tag, Gravity.LEFT | Gravity.TOP, AppTheme.TextStyle.NAV_LIST_DESC, IconUtils.getArrayValue(R.array.list_value));
                // Category chips use the 4 entry as corner radius; tag and people chips below use
                // the 16 entry.
                tag.setCornerRadius(dimens[4]);
                tag.setSingleLine(true);
                tag.setCloseButton(true);
                tag.setStroke(false);
                tag.setIcon(category.getIcon());
                tag.setTagsBackground(color);
                tag.setTagsTextColor(accent);
                tag.setTag(category.getName());
                tag.setPadding(dimens[4], dimens[4], dimens[4], dimens[4]);
                tagLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TransactionFilter f = new TransactionFilter(AppState.getFilter());
                        // Changes the global filter only when toggleCategory reports a change.
                        if (f.toggleCategory(category)) {
                            AppState.setFilter(f, true);
                        }
                    }
                });
                tagLayout.addView(tag, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }

            // Tag and people chips
            ArrayList<Account2> tags = AppState.getAccountList(false, null, true, true);
            for (Iterator<Account2> iter = tags.iterator(); iter.hasNext(); ) {
                Account2 acc = iter.next();
                if (!filter.getTags().contains(acc) && !filter.getPeople().contains(acc)) {
                    iter.remove();
                }
            }
            for (final Account2 tag : tags) {
                FrameLayout tagLayout = new FrameLayout(getContext());
                chipsContainer.addView(tagLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                int accent = ColorSet.withAlpha(AppTheme.getTheme().accentColor, 0xff);
                int color = tag.getColor();

                TagView tagView = new TagView(getContext());
                DimenHelper.applyTagStyle(tagView, Gravity.LEFT | Gravity.TOP, AppTheme.TextStyle.NAV_LIST_DESC, IconUtils.getArrayValue(R.array.list_value));
                tagView.setCornerRadius(dimens[16]);
                tagView.setSingleLine(true);
                tagView.setCloseButton(true);
                tagView.setStroke(false);
                tagView.setIcon(tag.getIcon());
                tagView.setTagsBackground(color);
                tagView.setTagsTextColor(accent);
                tagView.setTag(tag.getName());
                tagView.setPadding(dimens[4], dimens[4], dimens[4], dimens[4]);

                tagLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TransactionFilter f = new TransactionFilter(AppState.getFilter());
                        // Tag or person is decided from the current global filter at click time,
                        // not from the filter the chip was built from.
                        if (f.getTags().contains(tag) ? f.toggleTag(tag) : f.togglePerson(tag)) {
                            AppState.setFilter(f, true);
                        }
                    }
                });
                tagLayout.addView(tagView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }

            // Chip mode uses the list item colour as the gradient start instead of an item colour.
            int startColor = ColorSet.withAlpha(IconUtils.getColor(R.color.list_item_normal), 236);
            int endColor   = ColorSet.withAlpha(IconUtils.getColor(R.color.toolbar_content), 32);
            Drawing.applyGradient(this, startColor, Drawing.blend(startColor, endColor), startColor, endColor);
        }
    }


    /**
     * Draws a full-size background image with a half-size overlay placed at the same centre point.
     */
    private class CategoryIconView extends ViewGroup {

        private ImageView overlayIcon;
        private ImageView baseIcon;
        private int primaryIconRes;
        private int secondaryIconRes;
        private int tintColor;

        public CategoryIconView(Context context) {
            super(context);

            baseIcon = new ImageView(context);
            baseIcon.setScaleType(ScaleType.FIT_CENTER);
            baseIcon.setImageDrawable(IconUtils.getDrawable(R.mipmap.ic_cat_background_empty));
            // This tint stays after setIconData, because applyIcons tints only the overlay.
            baseIcon.setColorFilter(IconUtils.getColor(R.color.category_icon), PorterDuff.Mode.SRC_IN);
            this.addView(baseIcon, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            overlayIcon = new ImageView(context);
            // FIT_XY stretches the overlay drawable to the half-size box onMeasure gives it.
            overlayIcon.setScaleType(ScaleType.FIT_XY);
            this.addView(overlayIcon, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        /**
         * Swaps both drawables and tints the overlay with tintColor using SRC_IN, so only the
         * overlay's shape takes the colour.
         */
        private void applyIcons(int primaryIconRes, int secondaryIconRes, int tintColor) {
            baseIcon.setImageDrawable(IconUtils.getDrawable(primaryIconRes));
            overlayIcon.setImageDrawable(IconUtils.getDrawable(secondaryIconRes));
            overlayIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        /**
         * Stores the three values, then applies them at once.
         */
        public void setIconData(int primaryIconRes, int secondaryIconRes, int tintColor) {
            this.primaryIconRes = primaryIconRes;
            this.secondaryIconRes = secondaryIconRes;
            this.tintColor = tintColor;
            applyIcons(primaryIconRes, secondaryIconRes, tintColor);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Both children are anchored at the centre point; the overlay is placed first.
            DimenHelper.placeChild(overlayIcon, (right - left) / 2, (bottom - top) / 2, 12);
            DimenHelper.placeChild(baseIcon, (right - left) / 2, (bottom - top) / 2, 12);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Sizes come straight from the specs; the parent measures this view exactly at the 40
            // entry, so a 100 px box gets a 50 px overlay.
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            baseIcon.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            overlayIcon.measure(MeasureSpec.makeMeasureSpec(w / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h / 2, MeasureSpec.EXACTLY));
            setMeasuredDimension(w, h);
        }
    }
}
