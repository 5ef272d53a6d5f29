/*
 * Renders one row of an accounts list: an icon card on the left, a title with an optional
 * right-aligned description, a colored balance with an optional second amount, and on the right
 * either an expand arrow or a circular progress ring. bind stores the row type, account and
 * callback, then refreshContent derives every text, color, visibility and alpha from the account
 * and the highlight flag. onMeasure must run before onLayout, because it fills contentHeight,
 * which onLayout uses to center the text block vertically. The nested IconContainerView and
 * CardIconView draw the card, the favorite badge and an overlay, and ProgressView draws the ring.
 * Taps on the icon or the arrow go to ItemListener.
 */
package org.bravidor.moneyiq.views.accounts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.data.Amounts;
import org.bravidor.moneyiq.data.CreditAccount;
import org.bravidor.moneyiq.data.DM;
import org.bravidor.moneyiq.data.DM.Font;
import org.bravidor.moneyiq.data.Destination;
import org.bravidor.moneyiq.data.IQ;
import org.bravidor.moneyiq.data.IQAccount;
import org.bravidor.moneyiq.data.IQAccounts;
import org.bravidor.moneyiq.data.IQCurrencies;
import org.bravidor.moneyiq.data.IQCurrency;
import org.bravidor.moneyiq.helpers.Strings;
import org.bravidor.moneyiq.helpers.ResourceHelper;
import org.bravidor.moneyiq.helpers.BitHelper;
import org.bravidor.moneyiq.helpers.LayoutHelper;
import org.bravidor.moneyiq.helpers.ViewAnimator;
import org.bravidor.moneyiq.helpers.ViewUtils;
import org.bravidor.moneyiq.widgets.MoneyView;

import static org.bravidor.moneyiq.helpers.LayoutHelper.sizes;

public class AccountsItemAccountView extends ViewGroup implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Every dimen field holds an index into LayoutHelper.sizes, not a size; each use reads
     * sizes[index].
     */
    private static int dimenPaddingVertical = 8;
    private static int iconSizeLarge = 40;
    private static int iconSizeSmall = 40;
    private static int progressSizeIndex = 39;
    private static int dimenIconCompact = 64;
    private static int dimenIconLarge = 72;
    private static int dimenIconSmall = 72;
    private static int dimenStrokeWidth = 2;
    private static int dimenBadgeSize = 20;
    /**
     * Derived indexes: the badge image index is 20 + 4 = 24, and the arrow width reuses the
     * large-icon index 72.
     */
    private static int dimenBadgeImageSize = dimenBadgeSize + 4;
    private static int dimenArrowWidth = dimenIconLarge;

    /**
     * Row kinds; in the shown code only MY_FINANCES changes the rendering, and the rest are stored
     * and returned by getType.
     */
    public enum Type {
        DRAGGABLE,
        ACCOUNT,
        ACCOUNT_NEW,
        ACCOUNT_NEW_REGULAR,
        ACCOUNT_NEW_GOAL,
        MY_FINANCES
    }

    /**
     * Receives taps from the icon and the arrow; while null, taps are ignored and long presses
     * return false.
     */
    private ItemListener listener;
    private IconContainerView iconContainer;
    private TextView titleView;
    private TextView descriptionView;
    private MoneyView balanceView;
    private MoneyView altBalanceView;
    private ProgressView progressView;
    private ImageView arrowView;

    private IQAccounts.EditSource editSource;
    /**
     * Null when IQAccounts.asAccount turns the bound destination into no account; refreshContent
     * then draws an add-account placeholder.
     */
    private IQAccount account;
    /**
     * Set by bind, then replaced with the account's own type on each refreshContent when an
     * account exists; with no account it picks the goal or account label.
     */
    private IQAccount.Type accountType;
    private boolean gridMode;
    private boolean expanded;
    private boolean highlightEnabled;
    private Type type;
    /**
     * Written by onMeasure (paddings plus title and balance heights) and read by onLayout to
     * center the text block, so layout relies on a preceding measure pass.
     */
    private int contentHeight;

    /**
     * Last colors passed to ViewUtils.setPadding; refreshContent compares against them to skip
     * reapplying unchanged decoration. cachedRadius holds a color value, as cornerRadius does.
     */
    private int cachedStrokeColor, cachedFillColor, cachedInset, cachedRadius;

    /**
     * Builds the child views once; content appears only after bind.
     */
    public AccountsItemAccountView(Context context, boolean gridMode, boolean highlightEnabled) {
        super(context);
        initViews(gridMode, highlightEnabled);
    }

    /**
     * Stores the row state and redraws at once; highlight and animate are passed straight to
     * refreshContent and are not kept.
     */
    public void bind(Type type, Destination destination, IQAccount.Type accountType, boolean expanded, ItemListener listener, IQAccounts.EditSource editSource, boolean highlight, boolean animate) {
        this.type = type;
        this.listener = listener;
        this.account = IQAccounts.asAccount(destination);
        this.accountType = accountType;
        this.expanded = expanded;
        this.editSource = editSource;
        this.refreshContent(highlight, animate);
    }

    /**
     * Creates the seven children in a fixed order, which is also the draw order and the order
     * setActivated walks. Size -2 is WRAP_CONTENT and -1 is MATCH_PARENT; the progress ring gets a
     * fixed square from sizes, so measureChild later yields exactly that size.
     */
    void initViews(boolean gridMode, boolean highlightEnabled) {
        Context context = getContext();
        this.gridMode = gridMode;
        this.highlightEnabled = highlightEnabled;

        iconContainer = new IconContainerView(context);
        addView(iconContainer, -2, -2);
        iconContainer.setOnClickListener(this);
        iconContainer.setOnLongClickListener(this);

        arrowView = new ImageView(context);
        arrowView.setScaleType(ScaleType.CENTER_INSIDE);
        // Default tint; refreshContent replaces it on MY_FINANCES rows depending on highlight.
        arrowView.setColorFilter(ResourceHelper.getColor(R.color.list_item_content), PorterDuff.Mode.SRC_IN);
        addView(arrowView, -1, -1);
        arrowView.setOnClickListener(this);

        progressView = new ProgressView(context);
        addView(progressView, sizes[progressSizeIndex], sizes[progressSizeIndex]);

        titleView = new AppCompatTextView(context);
        // Grid and list modes differ only in the font here. The title ellipsizes at the end, while
        // the description below ellipsizes at the start, keeping the tail of a long name.
        LayoutHelper.setTextStyle(titleView, Gravity.TOP | Gravity.LEFT, this.gridMode ? Font.GRID_TITLE : Font.LIST_TITLE_SETTINGS, ResourceHelper.getArray(R.array.list_title));
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleView, -2, -2);

        balanceView = new MoneyView(context, Font.LIST_BALANCE, Font.LIST_BALANCE_CURRENCY);
        addView(balanceView, -2, -2);

        altBalanceView = new MoneyView(context, Font.LIST_BALANCE_ALT, Font.LIST_BALANCE_ALT_CURRENCY);
        addView(altBalanceView, -2, -2);

        descriptionView = new AppCompatTextView(context);
        LayoutHelper.setTextStyle(descriptionView, Gravity.TOP | Gravity.RIGHT, this.gridMode ? Font.SPINNER_LIST_DESCRIPTION : Font.LIST_DESC_AS_BALANCE, ResourceHelper.getArray(R.array.list_value));
        descriptionView.setSingleLine(true);
        descriptionView.setEllipsize(TextUtils.TruncateAt.START);
        addView(descriptionView, -2, -2);
    }

    /**
     * Compares pointX with the icon container's right edge, which is in this view's coordinates,
     * so pointX must be in them too.
     */
    public boolean isPastIcon(int pointX, int pointY) {
        return pointX > iconContainer.getRight();
    }

    /**
     * Recomputes all content from account, type and expanded. setActivated sets each child's alpha
     * first, then the archived alpha below is set on every child and replaces it.
     */
    public void refreshContent(boolean highlight, boolean animate) {
        setActivated(highlight);
        // The activated state keeps the raw flag; visual highlighting applies only when it is
        // enabled for this view.
        highlight = highlightEnabled && highlight;

        @ColorInt final int primaryColor = ResourceHelper.getColor(R.color.toolbar_content);

        // cornerRadius holds a color like the others here: either a faded primary color or the
        // theme overlay color.
        @ColorInt int amountColor, backgroundColor, strokeColor, insetColor, cornerRadius, iconColor;
        int iconRes;

        amountColor = 0;

        boolean archived = false;

        Float progress = null;
        String amount = null;
        String amountAlt = null;
        String title = null;
        String description = null;
        String currencySymbol = null;

        // Placeholder row: no amount, description or progress, and iconColor 0, which makes
        // CardIconView use the new-card background tinted with the theme primary color.
        if (account == null) {
            title = Strings.getString(accountType == IQAccount.Type.SAVINGS ? R.string.account_add_goal : R.string.account_add_account);
            arrowView.setVisibility(View.GONE);
            iconRes = 0;
            iconColor = 0;
        } else {
            IQCurrency currency = account.getCurrency();

            // Overwrites the bound type so getAccountType reflects the account itself.
            accountType = account.getType();

            title = account.getTitle();
            description = account.getName();
            currencySymbol = currency.getSymbol();

            iconColor = account.getColor();
            iconRes = account.getIcon();
            archived = account.isArchived();
            switch (accountType) {
                case REGULAR: {
                    // The second amount appears on regular accounts only with a non-zero initial
                    // balance and a limit that Amounts.hasAlternate accepts; the leading space
                    // separates it from the main balance.
                    if (!Amounts.isZero(account.getInitialBalance())) {
                        b.a.a.b_2 limit = account.getLimit();
                        amountAlt = Amounts.hasAlternate(limit) ? " " + IQCurrencies.formatPlain(currency, limit, true) : null;
                    }
                    break;
                }
                case CREDIT: {
                    // Both the credit and the savings case rely on the account being a
                    // CreditAccount instance.
                    CreditAccount credit = (CreditAccount) account;
                    // Credit rows get a ring only with a non-zero initial balance; savings rows
                    // below only while the remaining amount is non-zero.
                    if (!Amounts.isZero(credit.getInitialBalance())) progress = credit.getCreditProgress();
                    break;
                }
                case SAVINGS: {
                    CreditAccount credit = (CreditAccount) account;
                    if (!Amounts.isZero(credit.getRemaining())) progress = credit.getSavingsProgress();
                    break;
                }
            }

            // The summary row swaps in a fixed title and icon and shows the expand arrow, whose
            // presence later makes the description and the progress ring INVISIBLE.
            if (type == Type.MY_FINANCES) { // toolbar summary
                title = Strings.getString(R.string.toolbar_available);
                arrowView.setVisibility(View.VISIBLE);
                arrowView.setImageDrawable(ResourceHelper.getDrawable(R.drawable.ic_expand));
                arrowView.setColorFilter(ResourceHelper.getColor(highlight ? R.color.toolbar_content : R.color.list_item_content), PorterDuff.Mode.SRC_IN);
                ViewUtils.refreshIcon(arrowView);
                // Reapplies the stored expanded state without animation so the arrow rotation
                // matches after a rebind.
                setExpanded(expanded, false);

                iconRes = R.drawable.ic_summary;
            } else
                arrowView.setVisibility(View.GONE);

            b.a.a.b_2 total = account.getTotal();
            amount = IQCurrencies.formatPlain(currency, total, false);
            // The sign picks the color: a zero total gets the zero color, a negative one the
            // expense color, a positive one the income color.
            amountColor = ResourceHelper.getColor(Amounts.isZero(total) ? R.color.transaction_zero : Amounts.isNegative(total) ? R.color.transaction_expense : R.color.transaction_income);
        }

        // The favorite badge shows only on an expanded row for the default account, and only while
        // more than one account is active.
        boolean defaultAccount = expanded && account != null && Amounts.isDefaultAccount(account, IQAccounts.getDefaultAccount()) && IQAccounts.countActive() > 1;
        // false when there is no account or it is a real, visible and not archived one
        boolean isFounded = account != null && !(account.isRealAccount() && !account.isHidden() && !account.isArchived());
        // animate shows the overlay, defaultAccount the badge, and highlight hides the tune layer.
        // The badge tint becomes the primary color when highlighted; the icon fill is the primary
        // color except on a highlighted founded account, where it takes the account color; the
        // card color is the account color unless highlighted.
        iconContainer.applyState(animate, defaultAccount, highlight, highlight ? primaryColor : ResourceHelper.getColor(R.color.ic_notify_favorite), iconRes, highlight && isFounded ? iconColor : primaryColor, highlight ? primaryColor : iconColor, isFounded);

        iconContainer.setAlpha(archived ? 0.5f : 1f);

        titleView.setText(title);
        // Placeholder titles use the list_value style array instead of list_title.
        LayoutHelper.setTextStyle(titleView, ResourceHelper.getArray(account != null ? R.array.list_title : R.array.list_value));
        titleView.setAlpha(archived ? 0.5f : 1f);
        titleView.setTextColor(highlight ? ResourceHelper.getColor(R.color.toolbar_content) : DM.getTheme().primaryColor);

        if (TextUtils.isEmpty(description)) {
            descriptionView.setVisibility(View.GONE);
        } else {
            // INVISIBLE rather than VISIBLE while the arrow shows; onMeasure and onLayout skip
            // anything not VISIBLE, so the description then takes no space.
            descriptionView.setVisibility(arrowView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            descriptionView.setText(description);
        }
        descriptionView.setAlpha(archived ? 0.5f : 1f);

        if (TextUtils.isEmpty(amount)) {
            balanceView.setVisibility(View.GONE);
            altBalanceView.setVisibility(View.GONE);
        } else {
            balanceView.setVisibility(View.VISIBLE);
            // Highlighted rows draw the amount in the primary color instead of the sign-based
            // color.
            balanceView.setAmount(ResourceHelper.getColor(R.color.list_item_content), highlight ? primaryColor : amountColor, amount, currencySymbol);

            if (!TextUtils.isEmpty(amountAlt)) {
                altBalanceView.setVisibility(View.VISIBLE);
                // Outside a highlight the second amount always uses the income color, whatever the
                // sign.
                altBalanceView.setAmount(ResourceHelper.getColor(R.color.list_item_content), highlight ? primaryColor : ResourceHelper.getColor(R.color.transaction_income), amountAlt, currencySymbol);
            } else
                altBalanceView.setVisibility(View.GONE);
        }
        balanceView.setAlpha(archived ? 0.5f : 1f);
        altBalanceView.setAlpha(archived ? 0.5f : 1f);
        arrowView.setAlpha(archived ? 0.5f : 1f);

        if (progress == null) {
            progressView.setVisibility(View.GONE);
        } else {
            // Hidden the same way as the description while the arrow is visible.
            progressView.setVisibility(arrowView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            // A tint of 0 tells ProgressView to use its own progress-dependent colors.
            progressView.setProgress(progress, highlight ? primaryColor : 0);
        }

        progressView.setAlpha(archived ? 0.5f : 1f);

        // Archived rows get a 0 fill color. Highlighted rows take a primary stroke and the full
        // icon color as inset; others get the theme stroke and the icon color at alpha 48.
        backgroundColor = archived ? 0 : DM.getTheme().backgroundColor;
        strokeColor = highlight ? primaryColor : DM.getTheme().strokeColor;
        insetColor = highlight ? iconColor : BitHelper.withAlpha(iconColor, 48);
        cornerRadius = highlight ? BitHelper.withAlpha(primaryColor, 32) : DM.getTheme().overlayColor;

        // Calls ViewUtils.setPadding only when one of the four colors differs from the last
        // applied set, then records the new set.
        if (cachedFillColor != backgroundColor || cachedStrokeColor != strokeColor || cachedInset != insetColor || cachedRadius != cornerRadius) {
            cachedFillColor = backgroundColor;
            cachedStrokeColor = strokeColor;
            cachedInset = insetColor;
            cachedRadius = cornerRadius;

            ViewUtils.setPadding(this, backgroundColor, strokeColor, insetColor, cornerRadius);
        }
        // Invalidates on every refresh, even when the decoration was unchanged, since texts and
        // colors above may have changed.
        invalidate();
    }

    /**
     * Stores the flag even while the arrow is hidden, so a later MY_FINANCES refresh can apply it.
     * Expanded means rotation 0, collapsed -180; with animate the arrow eases out to it, otherwise
     * it jumps.
     */
    public void setExpanded(boolean expanded, boolean animate) {
        this.expanded = expanded;

        if (arrowView.getVisibility() == View.GONE) return;

        float rotationTo = expanded ? 0 : -180;
        if (animate)
            ViewCompat.animate(arrowView).rotation(rotationTo).setInterpolator(ViewAnimator.EASE_OUT).start();
        else
            arrowView.setRotation(rotationTo);
    }

    public IQAccount getAccount() {
        return account;
    }

    public IQAccount.Type getAccountType() {
        return accountType;
    }

    public IQAccounts.EditSource getEditSource() {
        return editSource;
    }

    public View getIconView() {
        return iconContainer;
    }

    public Type getType() {
        return type;
    }

    /**
     * A tap on the arrow counts as a tap on the whole item, a tap on the icon as an icon tap;
     * other views are ignored.
     */
    @Override
    public void onClick(View view) {
        if (listener == null) return;

        if (view == arrowView)
            listener.onItemClick(this);
        else if (view == iconContainer)
            listener.onIconClick(this);
    }

    /**
     * Places children from both sides toward the middle. marginStart is the left edge of the text,
     * marginEnd the right edge for the next right-aligned text; each right-side element pulls
     * marginEnd further left.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = right - left;
        final int height = bottom - top;
        int offset = sizes[16];

        int marginStart;
        int marginEnd = width - offset;
        // Centers the measured content: with height 100, contentHeight 60 and top padding 8, the
        // title starts at 8 + 20 = 28.
        int marginTop = getPaddingTop() + (height - contentHeight) / 2;

        boolean progressVisible = progressView.getVisibility() == View.VISIBLE;
        boolean arrowVisible = arrowView.getVisibility() == View.VISIBLE;

        if (iconContainer.getVisibility() != View.VISIBLE) {
            marginStart = offset;
        } else {
            // The icon column is as wide as the icon size, and the container gets a square at
            // least as tall as the row, centered in that column.
            int iconSize = sizes[gridMode ? dimenIconLarge : dimenIconSmall];
            int centerSize = Math.max(iconSize, height);

            marginStart = iconSize;

            LayoutHelper.layoutSized(iconContainer, marginStart / 2, height / 2, centerSize, centerSize, 12);
        }

        // The arrow is laid out on every pass but narrows the text area only when visible.
        LayoutHelper.layoutSized(arrowView, width, height / 2, 0, height, 9);
        if (arrowVisible) {
            marginEnd = arrowView.getLeft();
        }

        // A visible ring never coexists with a visible arrow, since refreshContent makes the ring
        // INVISIBLE then; it sits sizes[16] from the right edge, with the same gap before the
        // text.
        if (progressVisible) {
            LayoutHelper.layoutAt(progressView, width - sizes[16], height / 2, 9);
            marginEnd = progressView.getLeft() - sizes[16];
        }

        LayoutHelper.layoutAt(titleView, marginStart, marginTop, 0);
        if (descriptionView.getVisibility() == View.VISIBLE) {
            // Aligns the description's baseline with the title's: title top plus title baseline
            // minus description baseline.
            LayoutHelper.layoutAt(descriptionView, marginEnd, titleView.getTop() + titleView.getBaseline() - descriptionView.getBaseline(), 1);
            // marginEnd moves to the description's left edge minus a gap, and the second amount
            // below is aligned to this new marginEnd.
            marginEnd = descriptionView.getLeft() - sizes[16];
        }

        // The balance line starts right under the title's measured height.
        marginTop += titleView.getMeasuredHeight();
        if (balanceView.getVisibility() == View.VISIBLE) {
            LayoutHelper.layoutAt(balanceView, marginStart, marginTop, 0);
            if (altBalanceView.getVisibility() == View.VISIBLE)
                LayoutHelper.layoutAt(altBalanceView, marginEnd, marginTop + balanceView.getBaseline() - altBalanceView.getBaseline(), 1);
        }
    }

    /**
     * Only a long press on the icon is forwarded; its result tells the framework whether the press
     * was consumed.
     */
    @Override
    public boolean onLongClick(View view) {
        if (listener == null) return false;

        if (view == iconContainer)
            return listener.onItemLongClick(this);
        else
            return false;
    }

    /**
     * Sums the width from the icon column, a reserved right-side width and the text, and the
     * height from the title and balance lines.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);

        int totalWidth = 0;
        contentHeight = getPaddingTop() + getPaddingBottom();

        boolean progressVisible = progressView.getVisibility() == View.VISIBLE;
        boolean arrowVisible = arrowView.getVisibility() == View.VISIBLE;
        int extraWidth = sizes[16];

        // In grid mode icon and column share the large index; in list mode the icon uses the
        // compact index while the column offset uses the small one.
        int iconSize = sizes[gridMode ? dimenIconLarge : dimenIconCompact];
        int offset = sizes[gridMode ? dimenIconLarge : dimenIconSmall];

        // icon
        measureChild(iconContainer, MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY));

        // strict right block
        if (arrowVisible) {
            // The arrow width replaces the default reserve of sizes[16].
            arrowView.measure(MeasureSpec.makeMeasureSpec(sizes[dimenArrowWidth], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY));
            extraWidth = arrowView.getMeasuredWidth();
        } else if (progressVisible) {
            // measureChild applies the ring's fixed layout size from initViews, so it measures to
            // that square whatever the row specs. The reserve is the ring width plus two gaps, and
            // at least sizes[16].
            measureChild(progressView, widthMeasureSpec, heightMeasureSpec);
            extraWidth = Math.max(sizes[16], progressView.getMeasuredWidth() + sizes[8] + sizes[16]);
        }

        // The title may take at most the width left after the icon column and the right reserve.
        measureChild(titleView, MeasureSpec.makeMeasureSpec(width - offset - extraWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
        contentHeight += titleView.getMeasuredHeight();

        if (balanceView.getVisibility() == View.VISIBLE) {
            balanceView.measure(MeasureSpec.makeMeasureSpec(width - offset - extraWidth, MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
            if (altBalanceView.getVisibility() == View.VISIBLE) {
                altBalanceView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - offset - extraWidth), MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
                // Title and balance lines stack, so the wider one counts: a 200 title against a
                // 120 + 60 balance pair gives 200, then offset and extraWidth are added.
                totalWidth = Math.max(titleView.getMeasuredWidth(), balanceView.getMeasuredWidth() + altBalanceView.getMeasuredWidth());
            } else {
                totalWidth = Math.max(titleView.getMeasuredWidth(), balanceView.getMeasuredWidth());
            }
            totalWidth += offset + extraWidth;

            contentHeight += balanceView.getMeasuredHeight();
        } else
            totalWidth = offset + extraWidth + titleView.getMeasuredWidth();

        if (descriptionView.getVisibility() == View.VISIBLE) {
            // The description shares the title line, so it gets only what remains after the title,
            // a gap and both reserves, clamped at 0.
            measureChild(descriptionView, MeasureSpec.makeMeasureSpec(Math.max(0, width - (offset + titleView.getMeasuredWidth() + sizes[8] + extraWidth)), MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
            totalWidth += sizes[8] + descriptionView.getMeasuredWidth();
        }

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // AT_MOST takes the larger of the offered width and the content width; EXACTLY takes the
        // offered width; UNSPECIFIED keeps the summed content width.
        switch (widthMode) {
            case MeasureSpec.AT_MOST: {
                totalWidth = width <= totalWidth ? totalWidth : width;
                break;
            }
            case MeasureSpec.UNSPECIFIED: {
                break;
            }
            case MeasureSpec.EXACTLY: {
                totalWidth = width;
                break;
            }
        }

        // The height is at least the icon size; otherwise it is the content plus sizes[8] above
        // and below.
        setMeasuredDimension(totalWidth, Math.max(iconSize, contentHeight + sizes[dimenPaddingVertical] * 2));
    }

    /**
     * Dims every child to 0.25 when not activated and restores 1 when activated; refreshContent
     * later sets its own alpha on each child after calling this.
     */
    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);

        int count = getChildCount();
        while (--count >= 0)
            getChildAt(count).setAlpha(activated ? 1f : 0.25f);
    }

    // =============================================================================================
    // Progress View
    // =============================================================================================

    private class ProgressView extends ViewGroup {
        /**
         * Draws a full track circle and a progress arc clockwise from the top, with a percentage
         * label centered inside, or a check mark once complete.
         */
        private Paint trackPaint, progressPaint;
        private ImageView checkView;
        private TextView percentView;
        private String percentText;
        private RectF arcBounds;
        /**
         * Progress in whole degrees; exactly 360 means complete.
         */
        private int sweepAngle;

        public ProgressView(Context context) {
            super(context);
            // Needed for onDraw to run on a ViewGroup.
            setWillNotDraw(false);

            trackPaint = new Paint();
            trackPaint.setAntiAlias(true);
            trackPaint.setStyle(Paint.Style.STROKE);
            trackPaint.setStrokeWidth(sizes[dimenStrokeWidth]);

            progressPaint = new Paint();
            progressPaint.setAntiAlias(true);
            progressPaint.setStyle(Paint.Style.STROKE);
            progressPaint.setStrokeWidth(sizes[dimenStrokeWidth]);
            // Only the progress arc gets round caps; the track is a closed circle.
            progressPaint.setStrokeCap(Paint.Cap.ROUND);

            arcBounds = new RectF();

            checkView = new ImageView(context);
            checkView.setScaleType(ScaleType.FIT_CENTER);
            checkView.setImageDrawable(ResourceHelper.getDrawable(R.drawable.ic_done));
            addView(checkView, -2, -2);

            percentView = new AppCompatTextView(getContext());
            LayoutHelper.setTextStyle(percentView, Gravity.CENTER, Font.SPINNER_LIST_PROGRESS, ResourceHelper.getArray(R.array.list_title));
            percentView.setSingleLine(true);
            percentView.setEllipsize(TextUtils.TruncateAt.END);
            addView(percentView, -2, -2);
        }

        /**
         * value is a fraction: 0.5 gives sweep 180, the medium color and label 50; 1.0 gives 360,
         * hides the label and shows the check. Both casts truncate, so 0.456 shows 45.
         */
        public void setProgress(float value, @ColorInt int tintColor) {
            sweepAngle = (int) (value * 360);

            // Color bands by sweep: under 90, under 270, under 360, and the plain progress color
            // from 360 up.
            int colorId = sweepAngle < 90 ? R.color.progress_low : sweepAngle < 270 ? R.color.progress_medium : sweepAngle < 360 ? R.color.progress_high : R.color.progress;

            // A non-zero tint, passed for highlighted rows, replaces the band color and also
            // switches the track and check to the inverted color.
            @ColorInt int color = tintColor != 0 ? tintColor : ResourceHelper.getColor(colorId);

            percentText = Integer.toString((int) (value * 100));

            progressPaint.setColor(color);
            percentView.setText(percentText);
            percentView.setTextColor(color);
            checkView.setColorFilter(ResourceHelper.getColor(tintColor != 0 ? R.color.progress_invert : R.color.progress), PorterDuff.Mode.SRC_IN);

            trackPaint.setColor(ResourceHelper.getColor(tintColor == 0 ? R.color.progress : R.color.progress_invert));

            percentView.setVisibility(!isComplete() ? View.VISIBLE : View.INVISIBLE);
            checkView.setVisibility(isComplete() ? View.VISIBLE : View.INVISIBLE);

            invalidate();
            // Also requests layout, since the label width may change with the text.
            requestLayout();
        }

        boolean isComplete() {
            return sweepAngle == 360;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The full-circle track is drawn under the arc.
            canvas.drawArc(arcBounds, 360, 360, false, trackPaint);
            // A complete ring draws only the track; the check view marks completion instead.
            if (!isComplete())
                canvas.drawArc(arcBounds, -90, sweepAngle, false, progressPaint);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            LayoutHelper.layoutAt(checkView, (right - left) / 2, (bottom - top) / 2, 12);
            LayoutHelper.layoutAt(percentView, (right - left) / 2, (bottom - top) / 2, 12);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the offered size; the check mark is a square half the smaller side.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int min = Math.min(width, height);

            checkView.measure(MeasureSpec.makeMeasureSpec(min / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(min / 2, MeasureSpec.EXACTLY));
            percentView.measure(widthMeasureSpec, heightMeasureSpec);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);

            // Insets the arc by half the stroke width so the stroke stays inside the view; the
            // integer division happens before the float conversion.
            float halfWidth = sizes[dimenStrokeWidth] / 2;
            arcBounds.set(halfWidth, halfWidth, getWidth() - halfWidth, getHeight() - halfWidth);
        }
    }

    // =============================================================================================
    // Icons
    // =============================================================================================

    public class CardIconView extends ViewGroup {

        /**
         * Stacks a card background, a tune layer and a tinted glyph, all centered; when badged it
         * cuts a badge-shaped gap out of itself through a software layer.
         */
        private ImageView iconView;
        private ImageView backgroundView;
        private ImageView tuneView;
        private Paint badgePaint;
        /**
         * Created lazily when a badge is first requested and dropped when it is removed; its
         * presence switches draw to the masked path.
         */
        private Drawable badgeBackground;

        public CardIconView(Context context) {
            super(context);

            backgroundView = new ImageView(context);
            backgroundView.setImageDrawable(ResourceHelper.getDrawable(R.mipmap.ic_acc_background_card));
            backgroundView.setScaleType(ScaleType.FIT_CENTER);
            addView(backgroundView, -2, -2);

            tuneView = new ImageView(context);
            tuneView.setScaleType(ScaleType.FIT_CENTER);
            tuneView.setImageDrawable(ResourceHelper.getDrawable(R.mipmap.ic_acc_background_card_tune));
            addView(tuneView, -2, -2);

            iconView = new ImageView(context);
            iconView.setScaleType(ScaleType.FIT_CENTER);
            iconView.setColorFilter(ResourceHelper.getColor(R.color.category_icon), PorterDuff.Mode.SRC_IN);
            addView(iconView, -2, -2);
        }

        /**
         * iconColor 0 selects the new-card background in the theme primary color and hides the
         * tune layer; otherwise the card is tinted with iconColor, and defaultIcon picks the full
         * or empty card and the tune opacity. The tuneView parameter shadows the field, and true
         * hides the tune layer.
         */
        public void applyStyle(int iconId, @ColorInt int iconFill, @ColorInt int iconColor, boolean tuneView, boolean badge, boolean defaultIcon) {
            if (iconColor == 0) {
                backgroundView.setImageDrawable(ResourceHelper.getDrawable(R.mipmap.ic_acc_background_card_new));
                backgroundView.setColorFilter(DM.getTheme().primaryColor, PorterDuff.Mode.SRC_IN);
                this.tuneView.setVisibility(View.INVISIBLE);
            } else {
                backgroundView.setImageDrawable(ResourceHelper.getDrawable(defaultIcon ? R.mipmap.ic_acc_background_card : R.mipmap.ic_acc_background_card_empty));
                backgroundView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                this.tuneView.setAlpha(defaultIcon ? 1f : 0.5f);
                this.tuneView.setVisibility(!tuneView ? View.VISIBLE : View.INVISIBLE);
            }

            // Resource id 0 means no glyph.
            if (iconId == 0)
                this.iconView.setVisibility(View.INVISIBLE);
            else {
                this.iconView.setVisibility(View.VISIBLE);
                this.iconView.setImageDrawable(ResourceHelper.getDrawable(iconId));
                this.iconView.setColorFilter(iconFill, PorterDuff.Mode.SRC_IN);
            }

            // The badge path needs a software layer for the layer compositing in draw, and it must
            // draw for that masking to run.
            if (badge) {
                if (badgePaint == null) {
                    badgePaint = new Paint();
                    badgePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
                    badgePaint.setAntiAlias(true);
                    badgePaint.setFilterBitmap(true);
                    badgePaint.setDither(true);
                }

                if (badgeBackground == null)
                    badgeBackground = ResourceHelper.getDrawable(R.drawable.ic_badge_background).mutate();

                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                setWillNotDraw(false);
            } else {
                badgePaint = null;
                badgeBackground = null;
                setLayerType(View.LAYER_TYPE_NONE, null);
                setWillNotDraw(true);
            }
            // Requests layout so onLayout recomputes the badge bounds.
            requestLayout();
        }

        /**
         * With a badge, the badge background is painted first, then the card is drawn into a layer
         * restored with SRC_OUT, which keeps the card only where the badge drawable left no alpha
         * and clears the badge pixels as well, leaving a badge-shaped gap for the favorite image.
         */
        @Override
        public void draw(Canvas canvas) {
            if (badgeBackground != null) {
                badgeBackground.draw(canvas);
                canvas.saveLayer(0, 0, getWidth(), getHeight(), badgePaint, Canvas.ALL_SAVE_FLAG);
                super.draw(canvas);
                canvas.restore();
            } else
                super.draw(canvas);
        }

        /**
         * Both modes use the same index here.
         */
        public int getIconSize() {
            return sizes[(AccountsItemAccountView.this.gridMode ? iconSizeLarge : iconSizeSmall)];
        }

        /**
         * The right edge of the centered background plus sizes[6]: a width of 100 and a background
         * of 80 give 90 + sizes[6]. The badge is anchored at this x.
         */
        public int getLeftOffset() {
            return (getMeasuredWidth() + backgroundView.getMeasuredWidth()) / 2 + sizes[6];
        }

        /**
         * Likewise, the bottom edge of the centered background plus sizes[8].
         */
        public int getTopOffset() {
            return (getMeasuredHeight() + backgroundView.getMeasuredHeight()) / 2 + sizes[8];
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            LayoutHelper.layoutAt(iconView, (right - left) / 2, (bottom - top) / 2, 12);
            LayoutHelper.layoutAt(backgroundView, (right - left) / 2, (bottom - top) / 2, 12);
            LayoutHelper.layoutAt(tuneView, (right - left) / 2, (bottom - top) / 2, 12);

            if (badgeBackground != null) {
                int leftOffset = getLeftOffset();
                int topOffset = getTopOffset();

                // The badge is a sizes[20] square whose bottom-right corner is the offset point.
                badgeBackground.setBounds(leftOffset - sizes[dimenBadgeSize], topOffset - sizes[dimenBadgeSize], leftOffset, topOffset);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int size = getIconSize();

            // Background and tune layer are exactly one icon size tall and up to twice that wide,
            // the glyph a half-size square; the view itself takes the offered size.
            backgroundView.measure(MeasureSpec.makeMeasureSpec(2 * size, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
            tuneView.measure(MeasureSpec.makeMeasureSpec(2 * size, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
            iconView.measure(MeasureSpec.makeMeasureSpec(size / 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size / 2, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }
    }

    /**
     * Wraps the card with the favorite badge image and an optional overlay, placing both from the
     * card's offsets.
     */
    public class IconContainerView extends ViewGroup {
        private CardIconView cardView;
        private ImageView overlayView;
        private ImageView favoriteView;

        public IconContainerView(Context context) {
            super(context);

            cardView = new CardIconView(context);
            addView(cardView, -2, -2);

            favoriteView = new ImageView(context);
            favoriteView.setScaleType(ScaleType.CENTER_INSIDE);
            favoriteView.setImageDrawable(ResourceHelper.getDrawable(R.drawable.ic_notify_favorite));
            addView(favoriteView, -2, -2);

            overlayView = new ImageView(context);
            overlayView.setScaleType(ScaleType.FIT_XY);
            addView(overlayView, -1, -1);
        }

        /**
         * animated shows the overlay drawable from IQ, otherwise removes it; favorite both shows
         * the badge image and asks the card to cut the matching gap.
         */
        private void applyState(boolean animated, boolean favorite, boolean tune, int favoriteFill, int iconId, @ColorInt int iconFill, @ColorInt int iconColor, boolean defaultIcon) {
            if (animated) {
                overlayView.setVisibility(View.VISIBLE);
                overlayView.setImageDrawable(IQ.getInstance().getOverlayDrawable());
            } else overlayView.setVisibility(View.GONE);

            favoriteView.setVisibility(favorite ? View.VISIBLE : View.INVISIBLE);
            if (favorite)
                favoriteView.setColorFilter(favoriteFill, PorterDuff.Mode.SRC_IN);

            cardView.applyStyle(iconId, iconFill, iconColor, tune, favorite, defaultIcon);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int centerSize = (bottom - top);
            // The card gets a square as tall as the container, centered horizontally.
            LayoutHelper.layoutSized(cardView, (right - left) / 2, (bottom - top) / 2, centerSize, centerSize, 12);

            if (favoriteView.getVisibility() == View.VISIBLE) {
                // The badge image is anchored at the same point as the gap cut in CardIconView.
                LayoutHelper.layoutAt(favoriteView, cardView.getLeft() + cardView.getLeftOffset(), cardView.getTop() + cardView.getTopOffset(), 3);
            }

            // The overlay uses the same offsets as the badge but measured from the card's bottom
            // edge, shifted by sizes[2] and sizes[4]; this runs even when the overlay is GONE.
            LayoutHelper.layoutAt(overlayView, cardView.getLeft() + cardView.getLeftOffset() + sizes[2], cardView.getBottom() - cardView.getTopOffset() - sizes[4], 1);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // measureChild bounds the card's wrap-content size by the container specs; the badge
            // and overlay images get fixed squares only while visible.
            measureChild(cardView, widthMeasureSpec, heightMeasureSpec);
            if (favoriteView.getVisibility() == View.VISIBLE) {
                favoriteView.measure(MeasureSpec.makeMeasureSpec(sizes[dimenBadgeSize], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(sizes[dimenBadgeSize], MeasureSpec.EXACTLY));
            }
            if (overlayView.getVisibility() == View.VISIBLE)
                overlayView.measure(MeasureSpec.makeMeasureSpec(sizes[dimenBadgeImageSize], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(sizes[dimenBadgeImageSize], MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }
    }

    /**
     * Callbacks from a row; each receives the row, so the listener can read its account, type and
     * edit source.
     */
    public interface ItemListener {
        void onItemClick(AccountsItemAccountView itemView);

        void onIconClick(AccountsItemAccountView itemView);

        boolean onItemLongClick(AccountsItemAccountView itemView);
    }
}
