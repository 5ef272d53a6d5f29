/*
 * Shows a starting and an ending balance as two equal panels side by side in a horizontal row. The
 * constructor creates both TitledMoneyView panels once. bindBalances fills in their titles,
 * amounts and colors, and gives each panel a new background. The end panel's title is either a
 * date taken from the range pair or a projected or ending-balance label. Each panel's background
 * has large radii on the row's outer edge and small radii where the two panels meet, and the
 * shapes are swapped in right-to-left layouts.
 */
package app.ui.filters;

import app.account.CurrencyUtils;
import app.account.AppSettings;
import app.account.Currency2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.LinearLayout;

import app.keypad.TitledMoneyView;
import app.account.Amount;
import app.ui.AppUtils;
import app.ui.ColorScheme;
import app.ui.DateUtils;
import app.ui.LayoutHelper;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import org.bravidor.moneyiq.R;

/**
 * Displays starting and ending balance side by side.
 * Each section gets a background with larger rounding on its outer corners.
 */
public class BalanceSummaryRow extends LinearLayout {

    private final TitledMoneyView startBalanceView;
    private final TitledMoneyView endBalanceView;

    /**
     * Delegates to the three-argument constructor with no attributes and style 0; that constructor
     * is where both panel fields get assigned.
     */
    public BalanceSummaryRow(Context context) {
        this(context, null, 0);
    }

    /**
     * Call only after construction; it may be called again, and each call replaces both
     * backgrounds with new drawables. r's second element, when present, is cast to Long and used
     * as the end of the range. hasValsBefore is not read here.
     */
    public void bindBalances(Pair r, Currency2 account,
                             Amount startingBalance, boolean hasValsBefore,
                             Amount endingBalance, boolean hasValsAfter) {
        final int c0 = AppSettings.Palette.headerSource;
        // Each panel's amount color comes from its own balance, so the start and end panels can be
        // tinted differently.
        final int cStart = ColorScheme.withAlphaFraction(AppSettings.Palette.getAccountColor(startingBalance, true), 1.0f);
        final int cEnd = ColorScheme.withAlphaFraction(AppSettings.Palette.getAccountColor(endingBalance, true), 1.0f);
        startBalanceView.update(
                AppUtils.getStringOrNull(R.string.report_starting_balance),
                CurrencyUtils.formatCodeAmount(account, startingBalance, false),
                account, c0, cStart);
        // With no range end (r null or r.second null), the title is the projected-balance label
        // when hasValsAfter is true and the ending-balance label otherwise. With a range end, one
        // is subtracted before formatting. An end stored as the first instant after the range then
        // prints as the last instant inside it; for example, a midnight end shows the previous
        // day.
        endBalanceView.update(
                r == null || r.second == null
                        ? AppUtils.getStringOrNull(hasValsAfter ? R.string.report_projected_balance : R.string.report_ending_balance)
                        : DateUtils.formatDate((Long) r.second - 1, DateUtils.DateStyle.MEDIUM),
                CurrencyUtils.formatCodeAmount(account, endingBalance, false),
                account, c0, cEnd);

        // pH (16dp) is used as the outer corner radius and pV (4dp) as the inner one; both serve
        // only as corner sizes below.
        final int pH = LayoutHelper.dpToPx[16];
        final int pV = LayoutHelper.dpToPx[4];
        final ColorStateList bgColor = ColorStateList.valueOf(AppSettings.Palette.headerTintAlt);
        // s1 puts the large radius on both left corners and the small radius on both right
        // corners, so its rounded edge faces left.
        final ShapeAppearanceModel s1 = new ShapeAppearanceModel()
                .toBuilder()
                .setTopLeftCorner(0, pH)
                .setTopRightCorner(0, pV)
                .setBottomRightCorner(0, pV)
                .setBottomLeftCorner(0, pH)
                .build();
        final MaterialShapeDrawable fg0 = new MaterialShapeDrawable(s1);
        fg0.setFillColor(bgColor);
        // s2 is the mirror of s1: large radii on the right and small radii on the left.
        final ShapeAppearanceModel s2 = new ShapeAppearanceModel()
                .toBuilder()
                .setTopLeftCorner(0, pV)
                .setTopRightCorner(0, pH)
                .setBottomRightCorner(0, pH)
                .setBottomLeftCorner(0, pV)
                .build();
        final MaterialShapeDrawable fg1 = new MaterialShapeDrawable(s2);
        fg1.setFillColor(bgColor);
        // In right-to-left layouts the start panel sits on the right, so it takes s2 and the end
        // panel takes s1. This keeps the large rounding on the row's outer edges. Both drawables
        // share the same fill color.
        startBalanceView.setBackground(AppUtils.isRtl() ? fg1 : fg0);
        endBalanceView.setBackground(AppUtils.isRtl() ? fg0 : fg1);
    }

    /**
     * Width 0 with weight 1 splits the row into equal halves. The 1dp end margin on the start
     * panel and the 1dp start margin on the end panel leave a 2dp gap between them. The row's
     * bottom padding is 0, while the other three sides get 8dp.
     */
    public BalanceSummaryRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.HORIZONTAL);

        final int pad = LayoutHelper.dpToPx[8];
        setPadding(pad, pad, pad, 0);

        startBalanceView = new TitledMoneyView(
                context,
                AppSettings.TextStyle.BALANCE_VIEW_TITLE,
                AppSettings.TextStyle.LIST_BALANCE2,
                AppSettings.TextStyle.LIST_BALANCE2_CURRENCY
        );
        startBalanceView.setPadding(LayoutHelper.dpToPx[6], LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[6], LayoutHelper.dpToPx[8]);
        final LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        startParams.setMarginEnd(LayoutHelper.dpToPx[1]);
        addView(startBalanceView, startParams);

        endBalanceView = new TitledMoneyView(
                context,
                AppSettings.TextStyle.BALANCE_VIEW_TITLE,
                AppSettings.TextStyle.LIST_BALANCE2,
                AppSettings.TextStyle.LIST_BALANCE2_CURRENCY
        );
        endBalanceView.setPadding(LayoutHelper.dpToPx[6], LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[6], LayoutHelper.dpToPx[8]);
        final LinearLayout.LayoutParams endParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        endParams.setMarginStart(LayoutHelper.dpToPx[1]);
        addView(endBalanceView, endParams);
    }
}
