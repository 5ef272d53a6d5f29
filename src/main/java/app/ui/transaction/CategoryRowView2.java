/*
 * Draws one budget row: a circular icon, a title, the spent amount in the selected currency, and a
 * progress bar with two values. bind fills the row from a spent amount, a limit, a total and a
 * destination; a null destination gives a generic expand row with a default title. animateProgress
 * can then move the bar from its current position toward spent divided by a new limit, reusing the
 * spent amount stored by bind. getDestination and getLimit return what was last bound.
 */
package app.ui.transaction;

import static app.account.CommonUtils.isPositive;
import static app.account.CommonUtils.isZero;
import static app.ui.AppUtils.getStringOrNull;
import static app.ui.LayoutHelper.dpToPx;
import static app.ui.ViewStyles.createRippleDrawable;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.account.AppSettings;
import app.account.CategoryRegistry;
import app.account.Currency2;
import app.account.CurrencyUtils;
import app.account.IconCatalog;
import app.account.Account2;
import app.ui.LayoutHelper;
import app.ui.transaction.RowView.CircleIconView;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.MoneyView;

import app.account.Amount;

public class CategoryRowView2 extends LinearLayout {
    /**
     * Used as an index into dpToPx, four units smaller than CategoryRowView's icon.
     */
    private static final int iconSize = CategoryRowView.ICON_SIZE - 4;

    private final CircleIconView iconView;
    private final TextView titleView;
    private final MoneyView amountView;
    private final BarLabelView progressBar;

    /**
     * Set by bind. animateProgress reads spent and replaces limit, so bind must run before
     * animateProgress.
     */
    private Account2 destination;
    private Amount spent;
    private Amount limit;

    public CategoryRowView2(Context context) {
        super(context);
        setOrientation(HORIZONTAL);

        final int side = dpToPx[16];
        setPadding(side, 0, side, 0);

        iconView = new CircleIconView(context);
        final LayoutParams ilp = new LayoutParams(dpToPx[iconSize], dpToPx[iconSize]);
        ilp.bottomMargin = dpToPx[8];
        ilp.topMargin = dpToPx[8];
        ilp.setMarginEnd(dpToPx[12]);
        addView(iconView, ilp);

        final LinearLayout contentColumn = new LinearLayout(context);
        contentColumn.setOrientation(VERTICAL);

        final LinearLayout headerRow = new LinearLayout(context);
        headerRow.setOrientation(HORIZONTAL);
        headerRow.setGravity(Gravity.BOTTOM);

        titleView = new TextView(context);
        LayoutHelper.applyTextAppearanceSingleLine(titleView, Gravity.TOP | Gravity.START, AppSettings.TextStyle.LIST_TITLE1, 1, TextUtils.TruncateAt.END);
        headerRow.addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        amountView = new MoneyView(context, AppSettings.TextStyle.LIST_BALANCE1, AppSettings.TextStyle.LIST_BALANCE1_CURRENCY, true);
        final LayoutParams amountLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        amountLp.setMarginStart(dpToPx[6]);
        headerRow.addView(amountView, amountLp);

        contentColumn.addView(headerRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        progressBar = new BarLabelView(context);
        contentColumn.addView(progressBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        final LayoutParams clp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        // Half of 8dp above and below the text column, while the icon gets a full 8dp.
        clp.topMargin = dpToPx[8] / 2;
        clp.bottomMargin = dpToPx[8] / 2;
        addView(contentColumn, clp);
    }

    private void onProgressAnimated(ValueAnimator animation) {
        final float value = (float) animation.getAnimatedValue();
        progressBar.setProgress(value);
    }

    /**
     * The target is the plain ratio spent/limit, without the clamping that bind applies: spent 30
     * and limit 120 give 0.25, and spent 150 and limit 100 give 1.5. A zero or negative spent
     * amount, or a zero limit, gives 0. Each call starts a new animator from the bar's current
     * progress.
     */
    public void animateProgress(Amount limitValue, long duration) {
        limit = limitValue;
        final double spentValue = spent.doubleValue();
        final double limitValueDouble = limitValue.doubleValue();
        float target = 0f;
        if (isPositive(spent) && limitValueDouble != 0) {
            target = (float) (spentValue / limitValueDouble);
        }

        ValueAnimator progressAnimator = ValueAnimator.ofFloat(progressBar.getProgress(), target);
        progressAnimator.setDuration(duration);
        progressAnimator.addUpdateListener(this::onProgressAnimated);
        progressAnimator.start();
    }

    public void bind(Amount spentValue, Amount limitValue, Amount totalValue, Account2 destinationValue) {
        spent = spentValue;
        limit = limitValue;
        destination = destinationValue;

        // Both flags are true exactly when nothing was spent; they dim the row and grey its text
        // and bar.
        final boolean isRemaining = isZero(spentValue);
        final boolean expanded = destination == null;
        final boolean emptyBudget = isZero(spentValue);

        final int sectionColor = AppSettings.Palette.statusBarTone;
        final int primaryColor = isRemaining ? AppSettings.Palette.hintColor : AppSettings.Palette.headerTint;
        // A null destination means the collapsed 'more' row: the expand icon, IconCatalog's
        // background colour and the default title string.
        final int iconResId = expanded ? IconCatalog.getIconRes(IconCatalog.systemExpandOrdinal) : destination.getIconRes();
        final int accentColor = expanded ? IconCatalog.getBackgroundColor() : AppSettings.Palette.adjustTone(destination.getIconColor(), true);
        final String title = destination == null ? getStringOrNull(R.string.category_default_more) : destination.getTitle();
        final Currency2 displayCurrency = CurrencyUtils.getSelectedCurrency();

        titleView.setText(title);
        iconView.bind(destination == null || CategoryRegistry.isCategory(destination), iconResId, accentColor, AppSettings.Palette.colorNone, accentColor, null, false, null, null, dpToPx[6]);

        // Negative spending counts as zero, so the bar never drops below empty.
        final double spentNumeric = isPositive(spentValue) ? spentValue.doubleValue() : 0d;
        final double limitNumeric = limitValue.doubleValue();
        final double totalNumeric = totalValue.doubleValue();

        // Both ratios guard against division by zero and are clamped to 0..1. For example, spent
        // 50, limit 200 and total 100 give 0.25 for the goal value and 0.5 for the limit value.
        final float goalProgress = limitNumeric == 0d ? 0f : (float) (spentNumeric / limitNumeric);
        final float limitProgress = totalNumeric == 0d ? 0f : (float) (spentNumeric / totalNumeric);

        progressBar.bindValues(Math.max(0f, Math.min(1f, goalProgress)), Math.max(0f, Math.min(1f, limitProgress)), isZero(spentValue) ? primaryColor : accentColor);

        // The amount is formatted in the globally selected currency, whatever the destination's
        // own currency is.
        amountView.setText(primaryColor, CurrencyUtils.formatCodeAmount(displayCurrency, spentValue, true), displayCurrency.getSymbol());

        // Rows without spending are dimmed.
        for (int i = getChildCount(); --i >= 0; ) {
            getChildAt(i).setAlpha(emptyBudget ? 0.5f : 1f);
        }

        ViewCompat.setBackground(this, createRippleDrawable(sectionColor, Color.TRANSPARENT, sectionColor, AppSettings.Palette.listDivider, 0));
    }

    /**
     * Null for the 'more' row.
     */
    public Account2 getDestination() {
        return destination;
    }

    /**
     * Returns the limit from the latest bind or animateProgress call.
     */
    public Amount getLimit() {
        return limit;
    }
}
