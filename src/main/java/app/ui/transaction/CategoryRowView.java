/*
 * Renders one category or account row in the budget list: an icon, the title, a remaining amount
 * or over-budget badge, spent and budget amounts, and a progress bar painted behind the row. bind
 * stores the listener and node, reads spent from the month's ledger page and the node's budget,
 * and picks colors and icon style from includeTransfers. It then saves the bar color and fill
 * fraction for onDraw. Taps go through a debounced listener and long presses to the stored
 * RowListener, which receives this view and can read the bound node via getDestination.
 */
package app.ui.transaction;

import app.account.AppSettings;
import app.account.AccountFilter;
import app.account.BudgetCore;
import app.account.CategoryRegistry;
import app.account.CommonUtils;
import app.account.Currency2;
import app.account.CurrencyUtils;
import app.account.IconCatalog;
import app.account.Ledger;
import app.account.Account2;
import app.keypad.BalanceBadgeView;
import app.account.Amount;
import app.ui.AppUtils;
import app.ui.ResourceCache;
import app.ui.ScreenUtils;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.ui.ColorScheme;

import com.google.android.flexbox.FlexboxLayout;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.MoneyView;

public class CategoryRowView extends LinearLayout {
    /**
     * Used as an index into LayoutHelper.dpToPx, so it must stay inside that table: 44 on tall
     * screens, 42 otherwise.
     */
    public static final int ICON_SIZE = 44 - (ScreenUtils.isTallScreen() ? 0 : 2);

    /**
     * Callbacks for a bound row; the view passes itself so the receiver can reach the node through
     * getDestination. The long-click result decides whether the event is consumed.
     */
    public interface RowListener {
        boolean onLongClick2(Context context, CategoryRowView view);
        void onClick2(Context context, CategoryRowView view);
    }


    private final RowView.CircleIconView iconView;
    private final ImageView iconImage;
    private final TextView titleView;
    private final MoneyView balanceView;
    private final BalanceBadgeView altBalanceView;
    private final MoneyView spentView;
    private final MoneyView budgetView;
    private final Paint barPaint;
    private float progress;
    /**
     * Both are replaced on every bind and stay null until the first one.
     */
    private RowListener listener;
    private Account2 destination;

    public CategoryRowView(Context context) {
        super(context);
        // Needed so this LinearLayout runs onDraw, where the progress bar is painted.
        setWillNotDraw(false);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(LayoutHelper.dpToPx[16], LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[16], LayoutHelper.dpToPx[8]);

        setClipToPadding(false);
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setStyle(Paint.Style.FILL);
        // ICON_SIZE is a dp value used as a table index, giving a square 44dp or 42dp icon slot.
        int size = LayoutHelper.dpToPx[ICON_SIZE];
        iconView = new RowView.CircleIconView(context);
        addView(iconView, size, size);
        iconImage = new ImageView(context);
        iconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The plain image gets half the circle's size; bind shows exactly one of the two icon
        // views.
        addView(iconImage, size / 2, size / 2);

        FlexboxLayout contentRow = new FlexboxLayout(context);
        contentRow.setFlexDirection(2);
        contentRow.setAlignItems(4);

        FlexboxLayout textColumn = new FlexboxLayout(context);
        textColumn.setJustifyContent(3);
        textColumn.setAlignItems(3);

        titleView = new TextView(context);
        LayoutHelper.applyTextAppearanceSingleLine(titleView, 0, AppSettings.TextStyle.LIST_TITLE1, 1, TextUtils.TruncateAt.END);
        FlexboxLayout.LayoutParams titleParams = new FlexboxLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.setMarginEnd(LayoutHelper.dpToPx[6]);
        // The very large shrink factor makes the title absorb nearly all shrinking before the
        // balance views do, so amounts stay intact and the title is ellipsized.
        titleParams.setFlexShrink(1000f);
        textColumn.addView(titleView, titleParams);

        balanceView = new MoneyView(context, AppSettings.TextStyle.LIST_BALANCE1, AppSettings.TextStyle.LIST_BALANCE1_CURRENCY, true);
        textColumn.addView(balanceView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        altBalanceView = new BalanceBadgeView(context, AppSettings.TextStyle.LIST_BALANCE2, AppSettings.TextStyle.LIST_BALANCE2_CURRENCY, LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[1]);
        textColumn.addView(altBalanceView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        contentRow.addView(textColumn, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        FlexboxLayout valueColumn = new FlexboxLayout(context);
        valueColumn.setJustifyContent(3);
        valueColumn.setAlignItems(3);

        spentView = new MoneyView(context, AppSettings.TextStyle.LIST_BALANCE4, AppSettings.TextStyle.LIST_BALANCE4_CURRENCY);
        FlexboxLayout.LayoutParams spentParams = new FlexboxLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        spentParams.setMarginEnd(LayoutHelper.dpToPx[6]);
        spentParams.setFlexShrink(4f);
        valueColumn.addView(spentView, spentParams);

        budgetView = new MoneyView(context, AppSettings.TextStyle.LIST_BALANCE4, AppSettings.TextStyle.LIST_BALANCE4_CURRENCY, AppSettings.TextStyle.LIST_BALANCE4_CURRENCY);
        budgetView.set(ResourceCache.getString2(R.string.transaction_budget));
        valueColumn.addView(budgetView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        contentRow.addView(valueColumn, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Zero width with weight 1 gives the content column all horizontal space left after the
        // icon views.
        LayoutParams contentParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        contentParams.setMarginStart(LayoutHelper.dpToPx[16]);
        addView(contentRow, contentParams);

        // Taps are debounced, and a tap before any bind or with a null listener does nothing.
        setOnClickListener(new LayoutHelper.DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                if (listener == null) {
                    return;
                }
                listener.onClick2(getContext(), CategoryRowView.this);
            }
        });
        setOnLongClickListener(this::handleLongClick);
    }

    /**
     * Reads the field once into a local and returns false with no listener, so the long press is
     * not consumed.
     */
    private boolean handleLongClick(View view) {
        RowListener activeListener = listener;
        return activeListener != null && activeListener.onLongClick2(getContext(), this);
    }

    /**
     * includeTransfers switches the row to a neutral style: plain tinted icon, colorNone text and
     * transparent ripple. Unknown nodes get the default icon and unknown-category title.
     */
    public void bind(int month, Account2 node, RowListener clickListener, boolean includeTransfers) {
        listener = clickListener;
        destination = node;
        int icon = includeTransfers && node.isUnknown() ? IconCatalog.getDefaultIconRes() : node.getIconRes();
        int accentColor = AppSettings.Palette.adjustTone(node.getIconColor(), false);
        // destination is node here, so both non-unknown branches give the same title.
        String title = includeTransfers ? node.isUnknown() ? ResourceCache.getString2(R.string.category_default_unknown) : node.getTitle() : destination.getTitle();
        int iconColor = includeTransfers ? AppSettings.Palette.colorNone : AppSettings.Palette.adjustTone(node.getIconColor(), true);

        int titleColor = includeTransfers ? AppSettings.Palette.colorNone : AppSettings.Palette.tertiaryDim;

        int spentColor = includeTransfers ? AppSettings.Palette.colorNone : AppSettings.Palette.headerTint;
        int primaryColor = includeTransfers ? AppSettings.Palette.colorNone : AppSettings.Palette.headerTintDim;
        // The budget color comes from the node's summary type and is used for the balance unless
        // includeTransfers neutralises it.
        int budgetColor = AppSettings.Palette.getBudgetColor(BudgetCore.getSummaryType(node), true);
        int balanceTone = includeTransfers ? AppSettings.Palette.colorNone : budgetColor;

        titleView.setText(title);
        titleView.setTextColor(titleColor);
        Currency2 currency = node.getCurrency();
        Ledger reportPage = BudgetCore.getAlternatePage(month);
        AccountFilter filter = BudgetCore.getAccountFilter();
        // The ledger total and budget both receive the negation of includeTransfers, so the row's
        // own flag and the lookup flag are opposite.
        Amount spent = reportPage.getTotalWithTags(filter, destination, !includeTransfers);
        Amount budget = BudgetCore.getAmount(month, destination, currency, !includeTransfers);
        boolean showOriginal = CommonUtils.isNegative(spent);
        boolean showAlt = budget.compareTo(spent) < 0;
        // Over budget with non-negative spent, altValue is the overshoot: budget 100, spent 130
        // gives 30. Negative spent is shown unchanged.
        Amount altValue = showAlt ? (showOriginal ? spent : spent.subtract(budget)) : CommonUtils.ZERO;
        Amount remaining = budget.subtract(spent);
        double spentValue = spent.doubleValue();
        double budgetValue = budget.doubleValue();
        // For negative spent the scale is the span budget minus spent, otherwise the larger of the
        // two: budget 100, spent -20 gives 120.
        double denominator = showOriginal ? budgetValue - spentValue : Math.max(budgetValue, spentValue);
        // leftPart is spent over budget and is 0 when the budget is zero; it drives the bar.
        float leftPart = budgetValue == 0.0 ? 0.0f : (float) (spentValue / budgetValue);
        // rightPart is budget over the scale. With budget 100, spent 100 both parts are 1; with
        // spent 40 they are 0.4 and 1.
        float rightPart = denominator == 0.0 ? 0.0f : (float) (budgetValue / denominator);

        // Neutral rows show a plain tinted image; others use the circle icon, dimmed to half
        // opacity for archived nodes.
        if (includeTransfers) {
            iconView.setVisibility(GONE);
            iconImage.setVisibility(VISIBLE);
            iconImage.setImageDrawable(ResourceCache.getDrawable(icon));
            iconImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        } else {
            iconImage.setVisibility(GONE);
            iconView.setVisibility(VISIBLE);
            iconView.bind(CategoryRegistry.isCategory(destination), icon, iconColor, AppSettings.Palette.colorNone, iconColor, null, false, null, null, LayoutHelper.dpToPx[6]);
            iconView.setAlpha(destination.isArchived() ? 0.5f : 1.0f);
        }

        // Matching parts give the primary color, otherwise the balance tone. When over budget, the
        // remainder is negated for income nodes and formatted with formatPrimary, though the badge
        // is what is shown then.
        balanceView.setText(leftPart == rightPart ? primaryColor : balanceTone, showAlt ? CurrencyUtils.formatPrimary(currency, node.isIncome() ? remaining.negate() : remaining, true) : CurrencyUtils.formatSymbolAmount(currency, remaining, true), currency.getSymbol());
        if (showAlt) {
            altBalanceView.setVisibility(VISIBLE);
            balanceView.setVisibility(GONE);
            // Badge text follows the same choice as altValue: the signed remainder for negative
            // spent, else the positive overshoot.
            altBalanceView.setValues(showOriginal ? CurrencyUtils.formatSymbolAmount(currency, remaining, true) : CurrencyUtils.formatSymbolAmount(currency, altValue, true), currency.getSymbol(), includeTransfers ? AppSettings.Palette.colorNone : budgetColor, includeTransfers ? accentColor : AppSettings.Palette.colorNone);
        } else {
            altBalanceView.setVisibility(GONE);
            balanceView.setVisibility(VISIBLE);
        }

        // Zero spent uses the plain spent color. Otherwise neutral rows keep the title color and
        // others get the accent from the node's icon color.
        spentView.setText(CommonUtils.isZero(spent) ? spentColor : (includeTransfers ? titleColor : accentColor), CurrencyUtils.formatCodeAmount(currency, spent, true), currency.getSymbol());
        budgetView.setText(spentColor, CurrencyUtils.formatSymbolAmount(currency, budget, true), currency.getSymbol());
        // The spent line dims only when both spent and budget are zero, while the budget line dims
        // whenever the budget is zero.
        spentView.setAlpha(CommonUtils.isZero(spent) && CommonUtils.isZero(budget) ? 0.5f : 1.0f);
        budgetView.setAlpha(CommonUtils.isZero(budget) ? 0.5f : 1.0f);

        // Bar color is the row's text or accent color at 20% alpha, filled to leftPart clamped
        // into 0..1 (spent 130 of 100 fills fully).
        barPaint.setColor(ColorScheme.withAlphaFraction(includeTransfers ? titleColor : accentColor, 0.2f));
        progress = Math.max(0f, Math.min(1f, leftPart));
        Drawable rippleDrawable;
        // Neutral rows get a transparent background with the accent as the only color. Others use
        // the status bar tone and list divider color.
        if (includeTransfers) {
            rippleDrawable = ViewStyles.createRippleDrawable(
                    Color.TRANSPARENT,
                    Color.TRANSPARENT,
                    Color.TRANSPARENT,
                    accentColor,
                    0f);
        } else {
            rippleDrawable = ViewStyles.createRippleDrawable(
                    AppSettings.Palette.statusBarTone,
                    Color.TRANSPARENT,
                    AppSettings.Palette.statusBarTone,
                    AppSettings.Palette.listDivider,
                    0f);
        }
        ViewCompat.setBackground(this, rippleDrawable);
        invalidate();
    }

    /**
     * Returns the node from the last bind, or null if the row was never bound.
     */
    public Account2 getDestination() {
        return destination;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        float radius = LayoutHelper.dpToPx[8];
        // Fill width in pixels, e.g. width 400 and progress 0.25 give 100.
        int fillWidth = Math.round(width * progress);
        canvas.save();
        canvas.clipRect(0, 0, width, height);
        // Progress bar grows from the start edge; in RTL it is anchored at the right.
        float left;
        float right;
        if (AppUtils.isRtl()) {
            // Extending 8dp past the anchored edge lets the clip cut off the rounded corners
            // there. Only the growing end stays rounded, and at progress 0 an 8dp sliver remains.
            left = width - fillWidth - LayoutHelper.dpToPx[8];
            right = width + LayoutHelper.dpToPx[8];
        } else {
            left = -LayoutHelper.dpToPx[8];
            right = fillWidth + LayoutHelper.dpToPx[8];
        }
        canvas.drawRoundRect(left, 0, right, height, radius, radius, barPaint);
        canvas.restore();
    }
}
