/*
 * Shows a transaction's source and destination side by side, each as a tappable title-and-balance
 * block with an icon button, over a tiled background, with an optional row of tags that scrolls
 * sideways below them. The constructor builds every child once, and bind fills them from a
 * transaction. bind works out which account is the source and which the destination, and rebuilds
 * the tag row from the children of the category's root. Taps on the blocks, the icons and the tags
 * go to the listener stored by bind. onMeasure stacks the top padding, the from/to row and, when
 * it is visible, the tag row. onLayout pins the tag row to the bottom and places the rest from the
 * top padding down.
 */
package org.bravidor.moneyiq.views.account;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import org.bravidor.moneyiq.R;

public class TransactionFromToLayout extends ViewGroup implements View.OnClickListener {

    /**
     * Host callbacks: onClick calls the two click methods, and a tag tap checks isEditable before
     * it acts.
     */
    public interface TransactionFromToListener {
        void onToClicked();
        void onFromClicked();
        boolean isEditable();
    }

    /**
     * Two stacked single-line labels, a title over a balance, placed horizontally by the chosen
     * Paint.Align and by the layout direction.
     */
    private static class TitleBalanceView extends ViewGroup {

        private TextView titleView;
        private TextView balanceView;
        /**
         * Starts as LEFT; only setAlign changes it.
         */
        private Paint.Align align = Paint.Align.LEFT;
        public TitleBalanceView(Context context) {
            super(context);
            setup(context);
        }

        private void setup(Context context) {
            // Both labels are single line and cut with an ellipsis at the end, so a long name is
            // truncated rather than wrapped onto more lines.
            titleView = new AppCompatTextView(context);
            utils.DimenHelper.setupText(titleView, Gravity.LEFT | Gravity.TOP,
                    model.ListType.ThemeTextStyle.BALANCE_VIEW_TITLE, 0);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            addView(titleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            balanceView = new AppCompatTextView(context);
            utils.DimenHelper.setupText(balanceView, Gravity.LEFT | Gravity.TOP, model.ListType.ThemeTextStyle.TOOLBAR_BALANCE, 0);
            balanceView.setSingleLine();
            balanceView.setEllipsize(TextUtils.TruncateAt.END);
            addView(balanceView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        /**
         * Sets both texts and gives both labels the same category_icon colour, applied again on
         * every call.
         */
        public void setTexts(String title, String balance) {
            titleView.setText(title);
            titleView.setTextColor(utils.IconUtils.getColor(R.color.category_icon));
            balanceView.setText(balance);
            balanceView.setTextColor(utils.IconUtils.getColor(R.color.category_icon));
        }

        public void setAlign(Paint.Align align) {
            // Requests a new layout only when the value actually changes, so repeated calls with
            // the same alignment do nothing.
            if (this.align != align) {
                this.align = align;
                requestLayout();
            }
        }

        /////////////////////////////////////////////////////////////////////////////////////
        // ViewGroup
        /////////////////////////////////////////////////////////////////////////////////////

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Positions are relative to this view, so only the width is needed; the title goes at
            // the top padding and the balance directly below the title's measured height.
            final int width = r - l;
            int top = getPaddingTop();
            if (align == Paint.Align.CENTER) {
                // Centre of the content box: for width 300 and padding 16 on each side, left = 16
                // + 268 / 2 = 150.
                final int left = getPaddingLeft()
                        + (width - getPaddingLeft() - getPaddingRight()) / 2;
                utils.DimenHelper.layoutAt(
                        titleView, left, top, 4);
                top += titleView.getMeasuredHeight();
                utils.DimenHelper.layoutAt(
                        balanceView, left, top, 4);
            } else {
                // LEFT and RIGHT mirror under right-to-left layout, so the branch below swaps
                // which padding edge each choice starts from.
                final boolean rightAlign = align == Paint.Align.RIGHT;
                if (utils.Strings.isRtl()) {
                    int left = rightAlign ? getPaddingLeft() : width - getPaddingRight();
                    utils.DimenHelper.layoutAt(
                            titleView, left, top,
                            rightAlign ? 0 : 1);
                    top += titleView.getMeasuredHeight();
                    left = rightAlign ? getPaddingLeft() : width - getPaddingRight();
                    utils.DimenHelper.layoutAt(
                            balanceView, left, top, 1);
                } else {
                    int left = rightAlign ? width - getPaddingRight() : getPaddingLeft();
                    utils.DimenHelper.layoutAt(
                            titleView, left, top, rightAlign ? 1 : 0);
                    top += titleView.getMeasuredHeight();
                    // The balance's left edge is computed here: width 300, right padding 16 and a
                    // balance 100 wide give left 184, so its right edge meets the padding.
                    left = rightAlign ? (width - getPaddingRight() - balanceView.getMeasuredWidth()) : getPaddingLeft();
                    utils.DimenHelper.layoutAt(
                            balanceView, left, top, 0);
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Each label is offered at most the content width; the view then shrinks to the wider
            // label plus padding, but never past the offered size.
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int pureW = width - getPaddingLeft() - getPaddingRight();
            int h = 0;
            titleView.measure(
                    MeasureSpec.makeMeasureSpec(pureW, MeasureSpec.AT_MOST),
                    heightMeasureSpec);
            h += titleView.getMeasuredHeight();
            balanceView.measure(
                    MeasureSpec.makeMeasureSpec(pureW, MeasureSpec.AT_MOST),
                    heightMeasureSpec);
            h += balanceView.getMeasuredHeight();

            // Example: an AT_MOST spec of 400 with 16 padding per side gives each label 368;
            // labels 120 and 200 wide make w = min(400, 232) = 232.
            int w = Math.min(
                    width,
                    Math.max(balanceView.getMeasuredWidth(), titleView.getMeasuredWidth())
                            + getPaddingLeft() + getPaddingRight());
            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            // Under EXACTLY or UNSPECIFIED the view takes the whole spec size instead, so inside
            // the weighted row each block fills the share the row gives it.
            final boolean widthFull = (widthMode == MeasureSpec.UNSPECIFIED)
                    || (widthMode == MeasureSpec.EXACTLY);
            w = widthFull ? width : w;
            // Height is the title's height plus the balance's height plus the vertical padding.
            h += getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(w, h);
        }

    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Tag Scroller
    /////////////////////////////////////////////////////////////////////////////////////

    private FrameLayout dividerContainer;
    /**
     * Scrolls the tag row sideways with its scroll bars off; it sits inside dividerContainer above
     * the separator image.
     */
    private HorizontalScrollView tagScroll;
    /**
     * Holds one FrameLayout per tag; bind empties and refills it whenever the tag row is shown.
     */
    private LinearLayout tagRow;

    public TransactionFromToLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TransactionFromToLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Leaves DimenHelper.dp[56] of space above the content; with clipping to padding off,
        // children placed in that band are still drawn.
        setPadding(0, utils.DimenHelper.dp[56], 0, 0);
        setClipToPadding(false);
        // Stacks the separator image, which has bottom gravity, under the tag scroller; its
        // visibility decides whether the tag row counts in measure and layout.
        dividerContainer = new FrameLayout(getContext());
        addView(dividerContainer, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        final ImageView div = new ImageView(getContext());
        div.setScaleType(ImageView.ScaleType.FIT_XY);
        div.setImageDrawable(utils.IconUtils.getDrawable(R.drawable.list_separator));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        dividerContainer.addView(div, params);
        tagScroll = new HorizontalScrollView(getContext());
        tagScroll.setVerticalScrollBarEnabled(false);
        tagScroll.setHorizontalScrollBarEnabled(false);
        // With clipping to padding off, tags can scroll into the scroller's side padding and stay
        // visible there.
        tagScroll.setPadding(utils.DimenHelper.dp[8], 0, utils.DimenHelper.dp[8], 0);
        tagScroll.setClipToPadding(false);
        dividerContainer.addView(tagScroll, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tagRow = new LinearLayout(getContext());
        tagRow.setOrientation(LinearLayout.HORIZONTAL);
        tagRow.setPadding(0, utils.DimenHelper.dp[8], 0, utils.DimenHelper.dp[8]);
        tagScroll.addView(tagRow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        /////////////////////////////////////////////////////////////////////////////////////
        // Shadows
        /////////////////////////////////////////////////////////////////////////////////////

        topShadow = new ImageView(getContext());
        topShadow.setScaleType(ImageView.ScaleType.FIT_XY);
        topShadow.setImageDrawable(utils.IconUtils.getDrawable(R.drawable.appbar_shadow_up));
        addView(topShadow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);


        /////////////////////////////////////////////////////////////////////////////////////
        // From
        /////////////////////////////////////////////////////////////////////////////////////

        fromToRow = new LinearLayout(context, attrs);
        fromToRow.setOrientation(LinearLayout.HORIZONTAL);

        // Both blocks get MATCH_PARENT width and weight 1 in the horizontal row, so they split the
        // width equally; they share the same padding and alignment.
        fromView = new TitleBalanceView(context);
        fromView.setPadding(
                utils.DimenHelper.dp[16], utils.DimenHelper.dp[16],
                utils.DimenHelper.dp[16], utils.DimenHelper.dp[12]);
        fromView.setClipToPadding(false);
        fromView.setAlign(Paint.Align.LEFT);
        // Clicks go to onClick, which tells the blocks apart by object identity.
        fromView.setOnClickListener(this);
        fromToRow.addView(fromView, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));

        /////////////////////////////////////////////////////////////////////////////////////
        // To
        /////////////////////////////////////////////////////////////////////////////////////

        toView = new TitleBalanceView(context);
        toView.setPadding(
                utils.DimenHelper.dp[16], utils.DimenHelper.dp[16],
                utils.DimenHelper.dp[16], utils.DimenHelper.dp[12]);
        toView.setClipToPadding(false);
        toView.setAlign(Paint.Align.LEFT);
        toView.setOnClickListener(this);
        fromToRow.addView(toView, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));

        addView(fromToRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        /////////////////////////////////////////////////////////////////////////////////////
        // Background
        /////////////////////////////////////////////////////////////////////////////////////

        backgroundView = new View(context, attrs);
        // The bitmap is tiled in both directions and tinted with SRC_IN, which keeps the bitmap's
        // alpha shape and takes its colour from the filter.
        BitmapDrawable wallPaper = new BitmapDrawable(utils.Strings.getResources(),
                utils.IconUtils.getBitmap(R.drawable.cat_dialog_background));
        wallPaper.setTileModeX(Shader.TileMode.REPEAT);
        wallPaper.setTileModeY(Shader.TileMode.REPEAT);
        wallPaper.setColorFilter(0x0A000000, PorterDuff.Mode.SRC_IN);
        utils.Drawing.setBackground(backgroundView, wallPaper);
        addView(backgroundView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        bottomSeparator = new ImageView(getContext());
        bottomSeparator.setScaleType(ImageView.ScaleType.FIT_XY);
        bottomSeparator.setImageDrawable(utils.IconUtils.getDrawable(R.drawable.list_separator));
        addView(bottomSeparator, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        /////////////////////////////////////////////////////////////////////////////////////
        // Icon buttons
        /////////////////////////////////////////////////////////////////////////////////////

        fromIcon = new TransactionIconButton(context);
        // Both icon buttons are fixed DimenHelper.dp[84] squares and are added last, so they draw
        // after, and over, the earlier children.
        fromIcon.setSmallIcon(true);
        fromIcon.setOnClickListener(this);
        addView(fromIcon, utils.DimenHelper.dp[84], utils.DimenHelper.dp[84]);
        toIcon = new TransactionIconButton(context);
        toIcon.setSmallIcon(true);
        toIcon.setOnClickListener(this);
        addView(toIcon, utils.DimenHelper.dp[84], utils.DimenHelper.dp[84]);
    }

    /**
     * Stores the listener for later taps, then fills both blocks, both icons and the tag row; it
     * can be called again for another transaction.
     */
    public void bind(model.Transaction transaction, TransactionFromToListener listener) {
        this.listener = listener;
        // Calculate from/to and colors
        boolean income = transaction.getType() == model.Transaction.Type.INCOME;
        model.Account2 fromAcc = income ? transaction.getTarget(0)
                : transaction.getAccount();
        model.Account2 toAcc = income ? transaction.getAccount()
                : transaction.getTarget(0);
        // A missing account gets a fixed fallback colour, the add icon and the add-account text; a
        // child account shows its parent's icon and name, and a root account shows its own.
        final int fromColor = fromAcc == null ? 0xFF9E9E9E : fromAcc.getColor();
        final int fromIconId = fromAcc == null ? R.drawable.ic_fab_add_32dp
                : fromAcc.isRoot() ? fromAcc.getIconId()
                : fromAcc.getParent().getIconId();
        final String fromTitle = fromAcc == null
                ? utils.Strings.getString(R.string.account_add_account)
                : fromAcc.isRoot()
                ? fromAcc.getName()
                : fromAcc.getParent().getName();
        final int toColor = toAcc == null ? 0xFF9E9E9E : toAcc.getColor();
        final int toIconId = toAcc == null ? R.drawable.ic_fab_add_32dp
                : toAcc.isRoot() ? toAcc.getIconId()
                : toAcc.getParent().getIconId();
        final String toTitle = toAcc == null
                ? utils.Strings.getString(R.string.account_add_account)
                : toAcc.isRoot() ? toAcc.getName()
                : toAcc.getParent().getName();

        // Each block's selectable background is built from its account colour and from that colour
        // mixed with the theme highlight.
        utils.Drawing.setSelectableBackground(fromView, fromColor,
                utils.Drawing.mixColors(fromColor, model.ListType.getTheme().highlightColor), model.ListType.getTheme().highlightColor, model.ListType.getTheme().highlightColor);
        utils.Drawing.setSelectableBackground(toView, toColor,
                utils.Drawing.mixColors(toColor, model.ListType.getTheme().highlightColor), model.ListType.getTheme().highlightColor, model.ListType.getTheme().highlightColor);

        // A category side gets a caption that depends on direction: income uses
        // transaction_from_category for the source and transaction_category for the destination,
        // other types the reverse. An account side uses the account from and to texts.
        fromView.setTexts(utils.Strings.getString(model.CategoryStore.isCategory(fromAcc) ?
                        (income ? R.string.transaction_from_category : R.string.transaction_category)
                        : R.string.transaction_account_from), fromTitle);
        toView.setTexts(utils.Strings.getString(model.CategoryStore.isCategory(toAcc) ?
                        (income ? R.string.transaction_category : R.string.transaction_to_category)
                        : R.string.transaction_account_to), toTitle);
        fromIcon.setIcon(model.CategoryStore.isCategory(fromAcc), fromIconId, fromColor);
        toIcon.setIcon(model.CategoryStore.isCategory(toAcc), toIconId, toColor);

        // The tag row follows the category side, checking the source first. tagRoot is the
        // category's parent, or the category itself when it has none, so an expense to a child
        // category lists all of that parent's children.
        final model.Account2 category = model.CategoryStore.isCategory(fromAcc) ? fromAcc
                : model.CategoryStore.isCategory(toAcc) ? toAcc : null;
        model.Account2 tagRoot = null;
        if (category != null) {
            tagRoot = category.getParent() == null ? category : category.getParent();
        }
        // No category, or a root with no children, hides the whole tag row as GONE, which also
        // drops it from measure and layout.
        if (tagRoot == null || model.AppState.getChildCount(tagRoot) == 0) {
            dividerContainer.setVisibility(GONE);
        } else {
            // Final copies for the listeners below: tagColorOk is the current category and tr is
            // the tag root.
            final model.Account2 tagColorOk = category;
            final model.Account2 tr = tagRoot;
            final int tagColor = category.getColor();
            dividerContainer.setVisibility(VISIBLE);
            tagRow.removeAllViews();
            for (final model.Account2 account : model.AppState.getChildren(tagRoot)) {
                final FrameLayout tagFrame = new FrameLayout(getContext());
                tagRow.addView(tagFrame, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // The tag for the current category gets the theme contrast text and no stroke; the
                // others get an outline and text in the category colour, over the same tag
                // background.
                final boolean same = model.CurrencyUtils.isSame(account, category);
                widgets.TagView tag = new widgets.TagView(getContext());
                utils.DimenHelper.setupTextWithColors(
                        tag, Gravity.LEFT | Gravity.TOP,
                        model.ListType.ThemeTextStyle.NAV_LIST_DESC,
                        utils.IconUtils.getArray(R.array.list_value));
                tag.setSingleLine(true);
                tag.setTagsBackground(tagColor);
                tag.setTagsTextColor(same ? model.ListType.getTheme().contrastColor : tagColor);
                tag.setStroke(!same);
                tag.setStrokeWidth(utils.DimenHelper.dp[1]);
                tag.setIcon(account.getIconId());
                tag.setTag(account.getName());
                tag.setPadding(utils.DimenHelper.dp[4], utils.DimenHelper.dp[4],
                        utils.DimenHelper.dp[4], utils.DimenHelper.dp[4]);
                // While the scroller is not on screen, centring on the selected tag waits until
                // after layout, when the frame positions are known.
                if (same && !tagScroll.isShown()) {
                    utils.Drawing.runAfterLayout(tagScroll,
                            new utils.Drawing.ViewCallback<View>() {
                                @Override
                                public void onReady(final View view) {
                                    final int scroll = tagScroll.getScrollX();
                                    final int scrollViewWidth = tagScroll.getWidth()
                                            - (tagScroll.getPaddingLeft() + tagScroll.getPaddingRight());
                                    final int tagFrameWidth = tagFrame.getWidth();
                                    // A tag wider than the viewport is scrolled to its left edge;
                                    // otherwise its centre moves to the viewport centre. Example:
                                    // viewport 300, scrollX 0, tag from 400 to 500 gives (500 +
                                    // 400) / 2 - (0 + 150) = 300.
                                    final int scrollDelta = tagFrameWidth > scrollViewWidth
                                            ? tagFrame.getLeft() - scroll
                                            : (tagFrame.getRight() + tagFrame.getLeft()) / 2 - (scroll + scrollViewWidth / 2);
                                    tagScroll.scrollBy(scrollDelta, 0);
                                }
                            });
                }
                tagFrame.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // A listener that reports not editable makes the tap do nothing; with no
                        // listener at all the tap is still handled.
                        if (TransactionFromToLayout.this.listener != null
                                && !TransactionFromToLayout.this.listener.isEditable())
                            return;
                        final int scroll = tagScroll.getScrollX();
                        final int scrollViewWidth = tagScroll.getWidth()
                                - (tagScroll.getPaddingLeft() + tagScroll.getPaddingRight());
                        final int tagFrameWidth = view.getWidth();
                        // Same centring rule as the deferred scroll above, but animated.
                        final int scrollPoint = tagFrameWidth > scrollViewWidth
                                ? view.getLeft()
                                : (tagFrame.getRight() + tagFrame.getLeft()) / 2;
                        final int scrollDelta = scrollPoint - (tagFrameWidth > scrollViewWidth
                                ? scroll
                                : scroll + scrollViewWidth / 2);
                        tagScroll.smoothScrollBy(scrollDelta, 0);
                        // Tapping the tag equal to the current category selects the tag root
                        // instead; the SelectionState replacement is passed to Sharing.runChecked
                        // as a Runnable rather than run here.
                        final model.Account2 selectedTag = account == tagColorOk ? tr : account;
                        model.Sharing.runChecked(getContext(), model.Sharing.Destination.USE_DESTINATION, selectedTag,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        model.SelectionState.replace(tagColorOk, selectedTag);
                                    }
                                });
                    }
                });
                tagFrame.addView(tag, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // A tag whose account is locked for the use destination gets a DimenHelper.dp[20]
                // badge added to its frame after the tag, so the badge draws over it.
                if (model.Sharing.isLocked(model.Sharing.Destination.USE_DESTINATION, account)) {
                    final ImageView shareIcon = new ImageView(getContext());
                    shareIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                    shareIcon.setImageDrawable(model.Icons.getInstance().getBadge());
                    tagFrame.addView(shareIcon, utils.DimenHelper.dp[20], utils.DimenHelper.dp[20]);
                }
            }
        }
    }

    public void setEditMode(boolean editMode) {
        // Only the tag row's background changes: the theme background in edit mode,
        // calculator_icon_back otherwise.
        dividerContainer.setBackgroundColor(editMode ? model.ListType.getTheme().backgroundColor : utils.IconUtils.getColor(R.color.calculator_icon_back));
    }

    /**
     * These are package-private, unlike the shadow, the separator and the listener.
     */
    LinearLayout fromToRow;
    private ImageView topShadow;
    private ImageView bottomSeparator;
    TitleBalanceView fromView;
    TitleBalanceView toView;
    View backgroundView;
    TransactionIconButton fromIcon;
    TransactionIconButton toIcon;
    /**
     * Set by bind; until then it is null and onClick ignores taps.
     */
    private TransactionFromToListener listener;

    /////////////////////////////////////////////////////////////////////////////////////
    // Click events
    /////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(final View view) {
        // Without a listener nothing happens; each block and its icon trigger the same callback.
        if (listener == null) {
            return;
        }
        if (view == fromView || view == fromIcon) {
            listener.onFromClicked();
        } else if (view == toView || view == toIcon) {
            listener.onToClicked();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // ViewGroup
    /////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // h starts as the full height and shrinks by the tag row's height when that row is
        // visible, so the background and bottom separator end above the tag row.
        final int w = r - l;
        int h = b - t;
        int top = getPaddingTop();

        /////////////////////////////////////////////////////////////////////////////////////
        // Tag div always in the bottom
        /////////////////////////////////////////////////////////////////////////////////////

        if (dividerContainer.getVisibility() == VISIBLE) {
            // The tag row is anchored at the bottom edge h. The scroller inside is placed at w / 2
            // with a width of the row's measured width plus the scroller's side padding, capped at
            // w.
            utils.DimenHelper.layoutAt(dividerContainer, 0, h, 2);
            utils.DimenHelper.layoutSized(tagScroll, w / 2, 0,
                    Math.min(w, tagRow.getMeasuredWidth() + (tagScroll.getPaddingLeft() + tagScroll.getPaddingRight())),
                    0, 4);
            h -= dividerContainer.getHeight();
        }

        // The two branches differ only in the icon anchors: each block's left edge under RTL and
        // its right edge otherwise, which is the end side in reading order in both cases.
        if (utils.Strings.isRtl()) {
            /////////////////////////////////////////////////////////////////////////////////////
            // Top shadow
            /////////////////////////////////////////////////////////////////////////////////////

            utils.DimenHelper.layoutAt(topShadow, 0, top, 2);

            /////////////////////////////////////////////////////////////////////////////////////
            // On top: FROM and TO names over the tiled background
            /////////////////////////////////////////////////////////////////////////////////////

            utils.DimenHelper.layoutAt(fromToRow, 0, top, 0);

            // The background spans the full width, from the top padding down to h.
            utils.DimenHelper.layoutSized(backgroundView, 0, top, w, h - top, 0);

            /////////////////////////////////////////////////////////////////////////////////////
            // Icons
            /////////////////////////////////////////////////////////////////////////////////////

            utils.DimenHelper.layoutAt(
                    fromIcon, fromView.getLeft(), top, 8);
            utils.DimenHelper.layoutAt(
                    toIcon, toView.getLeft(), top, 8);

            /////////////////////////////////////////////////////////////////////////////////////
            // Bottom separator
            /////////////////////////////////////////////////////////////////////////////////////

            utils.DimenHelper.layoutAt(bottomSeparator, 0, h - getPaddingBottom(), 2);
        } else {

            /////////////////////////////////////////////////////////////////////////////////////
            // Top shadow
            /////////////////////////////////////////////////////////////////////////////////////

            utils.DimenHelper.layoutAt(topShadow, 0, top, 2);

            /////////////////////////////////////////////////////////////////////////////////////
            // On top: FROM and TO names over the tiled background
            /////////////////////////////////////////////////////////////////////////////////////

            utils.DimenHelper.layoutAt(fromToRow, 0, top, 0);

            utils.DimenHelper.layoutSized(backgroundView, 0, top, w, h - top, 0);

            /////////////////////////////////////////////////////////////////////////////////////
            // Icons
            /////////////////////////////////////////////////////////////////////////////////////

            utils.DimenHelper.layoutAt(
                    fromIcon, fromView.getRight(), top, 9);
            utils.DimenHelper.layoutAt(
                    toIcon, toView.getRight(), top, 9);

            /////////////////////////////////////////////////////////////////////////////////////
            // Bottom separator
            /////////////////////////////////////////////////////////////////////////////////////

            utils.DimenHelper.layoutAt(bottomSeparator, 0, h - getPaddingBottom(), 2);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure supplies the measured width from the spec; the height is built up below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int h = 0;

        // Height is the vertical padding plus the from/to row, plus the tag row when visible. The
        // background, icons, shadow and separator are measured but add nothing, so with top
        // padding P, a 100 row and a 60 tag row the height is P + 160.
        h += getPaddingTop() + getPaddingBottom();
        measureChild(fromToRow, widthMeasureSpec, heightMeasureSpec);
        measureChild(backgroundView, widthMeasureSpec, heightMeasureSpec);
        measureChild(fromIcon, widthMeasureSpec, heightMeasureSpec);
        measureChild(toIcon, widthMeasureSpec, heightMeasureSpec);
        measureChild(topShadow, widthMeasureSpec, heightMeasureSpec);
        measureChild(bottomSeparator, widthMeasureSpec, heightMeasureSpec);
        h += fromToRow.getMeasuredHeight();

        if (dividerContainer.getVisibility() == VISIBLE) {
            // A GONE tag row is neither measured nor counted.
            measureChild(dividerContainer, widthMeasureSpec, heightMeasureSpec);
            h += dividerContainer.getMeasuredHeight();
        }
        setMeasuredDimension(getMeasuredWidth(), h);
    }
}
