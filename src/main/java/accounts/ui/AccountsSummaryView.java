/*
 * Draws a summary card that splits account balances by currency into non-negative totals and
 * debts, converts both into the selected currency and shows their net. The constructor builds a
 * flex row of three vertical columns (symbols, assets, debts), a divider, a total strip and a
 * border overlay. set() clears the columns and both per-currency collections, then rebuilds every
 * row. Rows in all three columns are 48dp tall with a 1dp bottom gap, which keeps them lined up
 * across columns. onLayout stretches the border view over the padded area after the normal layout
 * pass.
 */
package accounts.ui;

import static app.account.AppSettings.TextStyle.LIST_BALANCE0;
import static app.account.AppSettings.TextStyle.LIST_BALANCE0_CURRENCY;
import static app.account.AppSettings.TextStyle.LIST_BALANCE1;
import static app.account.AppSettings.TextStyle.LIST_BALANCE1_CURRENCY;
import static app.account.CommonUtils.ZERO;
import static app.account.CommonUtils.isNegative;
import static app.ui.AppUtils.getStringOrNull;
import static app.ui.AppUtils.isRtl;
import app.ui.ColorScheme;
import static app.ui.LayoutHelper.applyTextAppearanceWithColor;
import static app.ui.LayoutHelper.dpToPx;
import static app.ui.LayoutHelper.layoutViewWithSize;
import static app.ui.ViewStyles.blendColors;

import app.account.Account;
import app.account.AccountManager;
import app.account.AppSettings;
import app.account.AppSettings.Palette;
import app.account.Currency2;
import app.account.CurrencyUtils;
import app.account.Transaction;
import app.account.Account2;

import app.ui.DateUtils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;

import java.util.ArrayList;
import java.util.HashMap;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.MoneyView;

import app.account.Amount;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.MaterialShapeDrawable;

public class AccountsSummaryView extends LinearLayout
{
    /**
     * Shows the net across all currencies in the selected currency; it is refreshed at the end of
     * set().
     */
    private final MoneyView         totalView;
    /**
     * Holds Currency2 objects, not accounts, in first-seen order with the selected currency at the
     * front; cleared on every set().
     */
    private final ArrayList         visibleAccounts = new ArrayList<>();
    /**
     * Maps each currency in visibleAccounts to a Pair of (sum of non-negative balances, sum of
     * negative balances), both in that currency.
     */
    private final HashMap           pairsByAccount = new HashMap<>();
    private final LinearLayout      transferColumn;
    private final LinearLayout      incomeColumn;
    private final LinearLayout      expenseColumn;
    /**
     * A stroke-only border view, added last so it draws over the other children.
     */
    private final View              backgroundView;
    private final LinearLayout      totalContainer;

    /**
     * Delegates to Palette.getAccountColor, so text color follows whatever amount is passed: a
     * row's asset sum, its debt sum or the net.
     */
    private static int pickTextColor(Amount n)
    {
        return Palette.getAccountColor(n, true);
    }

    public AccountsSummaryView(Context context)
    {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Palette.primaryFaint);
        setPadding(dpToPx[12], dpToPx[4], dpToPx[12], dpToPx[4]);

        // The same radius is used for the clip outline and the border shape so their corners line
        // up.
        final int radius = dpToPx[16];
        ShapeAppearanceModel sh = new ShapeAppearanceModel().toBuilder().
                setTopLeftCorner(0, radius).
                setTopRightCorner(0, radius).
                setBottomRightCorner(0, radius).
                setBottomLeftCorner(0, radius).
                build();
        setOutlineProvider(new ViewOutlineProvider()
        {
            @Override
            public void getOutline(View view, Outline outline)
            {
                // The outline is inset by the padding, so the clip covers the same area where
                // onLayout places the border.
                outline.setRoundRect(getPaddingLeft(), getPaddingTop(),
                        view.getWidth() - getPaddingRight(), view.getHeight() - getPaddingBottom(), radius);
            }
        });
        // This makes children clip to the rounded rectangle instead of only shaping the shadow.
        setClipToOutline(true);

        FlexboxLayout rootFlex = new FlexboxLayout(context);
        rootFlex.setFlexDirection(FlexDirection.ROW);
        rootFlex.setFlexWrap(FlexWrap.NOWRAP);
        // Columns are packed toward the end on one line and stretched to the same height, so their
        // rows share one baseline grid.
        rootFlex.setJustifyContent(JustifyContent.FLEX_END);
        rootFlex.setAlignItems(AlignItems.STRETCH);
        addView(rootFlex, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        View divider = new View(getContext());
        divider.setBackgroundColor(Palette.statusBarTone);
        MarginLayoutParams lp4 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx[0]);
        lp4.setMargins(0, dpToPx[1], 0, 0);
        addView(divider, lp4);

        // Total container.
        totalContainer = new LinearLayout(context);
        totalContainer.setOrientation(LinearLayout.VERTICAL);
        totalContainer.setGravity(Gravity.CENTER);
        totalView = new MoneyView(getContext(), LIST_BALANCE0, LIST_BALANCE0_CURRENCY, false, true);
        totalView.setPadding(dpToPx[16], 0, dpToPx[16], 0);
        totalContainer.addView(totalView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The total strip has a fixed 48dp height, matching the row height used in the columns.
        addView(totalContainer, LayoutParams.MATCH_PARENT, dpToPx[48]);

        // Transfer column.
        transferColumn= new LinearLayout(context);
        transferColumn.setOrientation(LinearLayout.VERTICAL);
        FlexboxLayout.LayoutParams flexWrapLp = new FlexboxLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The symbol column keeps its content width and never grows.
        flexWrapLp.setFlexGrow(0.0f);
        rootFlex.addView(transferColumn, flexWrapLp);

        // Income column.
        incomeColumn = new LinearLayout(context);
        incomeColumn.setOrientation(LinearLayout.VERTICAL);
        FlexboxLayout.LayoutParams lp11 = new FlexboxLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp11.setMargins(dpToPx[1], 0, dpToPx[1], 0);
        lp11.setFlexGrow(1.0f);
        // Both amount columns grow equally, but when space runs short the asset column shrinks
        // three times as fast as the debt column.
        lp11.setFlexShrink(3.0f);
        rootFlex.addView(incomeColumn, lp11);

        // Expense column.
        expenseColumn = new LinearLayout(context);
        expenseColumn.setOrientation(LinearLayout.VERTICAL);
        FlexboxLayout.LayoutParams lp12 = new FlexboxLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp12.setFlexGrow(1.0f);
        lp12.setFlexShrink(1.0f);
        rootFlex.addView(expenseColumn, lp12);

        // Background.
        backgroundView = new View(context);
        MaterialShapeDrawable draw = new MaterialShapeDrawable(sh);
        // A transparent fill leaves only the primaryFaint stroke visible, which forms the card
        // border.
        draw.setFillColor(ColorStateList.valueOf(0x00000000));
        draw.setStroke(dpToPx[1], Palette.primaryFaint);
        backgroundView.setBackground(draw);
        // In this vertical layout it would land below the total strip; onLayout moves it over the
        // padded area.
        addView(backgroundView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // The border is placed after super has laid out the other children. Its size is this
        // view's size minus padding, so a 400px-wide view with 30px padding on each side gives a
        // 340px-wide border.
        layoutViewWithSize(backgroundView, this.getPaddingLeft(), this.getPaddingTop(),
                r - l - this.getPaddingLeft() - this.getPaddingRight(),
                b - t - this.getPaddingTop() - this.getPaddingBottom(), 3);
    }

    public void set(Account.AccountType type)
    {
        final int hColor = Palette.headerTone;
        // Each column gets a faint tint: its transaction color at alpha 8 blended over
        // statusBarTone.
        final int tColor = blendColors(ColorScheme.setAlpha(AppSettings.Palette.getTransactionColor(Transaction.TransactionType.TRANSFER, true), 8), AppSettings.Palette.statusBarTone);
        final int iColor = blendColors(ColorScheme.setAlpha(AppSettings.Palette.getTransactionColor(Transaction.TransactionType.INCOME, true), 8), AppSettings.Palette.statusBarTone);
        final int eColor = blendColors(ColorScheme.setAlpha(AppSettings.Palette.getTransactionColor(Transaction.TransactionType.EXPENSE, true), 8), AppSettings.Palette.statusBarTone);

        // All columns and both collections are cleared first, so repeated calls neither stack rows
        // nor keep currencies from an earlier call.
        transferColumn.removeAllViews();
        incomeColumn.removeAllViews();
        expenseColumn.removeAllViews();
        visibleAccounts.clear();
        pairsByAccount.clear();

        final Currency2 baseCurrency = CurrencyUtils.getSelectedCurrency();

        ArrayList<Account2>  accountsList = new ArrayList<>();
        AccountManager.addAccounts(accountsList, type, true);
        // Collect all available currencies list and accounts amounts.
        // Selected currency will be the first element.
        for (Account2 n : accountsList)
        {
            Amount a_ba = AccountManager.asRegular(n).getBalance();
            Currency2 c_ba = n.getCurrency();
            if (!visibleAccounts.contains(c_ba))
            {
                if (c_ba == baseCurrency)
                    visibleAccounts.add(0, c_ba);
                else
                    visibleAccounts.add(c_ba);
                pairsByAccount.put(c_ba, Pair.create(ZERO, ZERO));
            }
            // Add negative balances to the debts sum, all others to the assets sum.
            Pair<Amount, Amount> v = (Pair<Amount, Amount>) pairsByAccount.get(c_ba);
            // A negative balance goes to the second sum, while zero and positive balances go to
            // the first; balances 100, -40 and 0 give (100, -40). The Pair is replaced rather than
            // changed.
            Pair<Amount, Amount> r = isNegative(a_ba) ? Pair.create(v.first, v.second.add(a_ba)) : Pair.create(v.first.add(a_ba), v.second);
            pairsByAccount.put(c_ba, r);
        }

        // If there are no accounts showing currently selected currency with zero value.
        if (pairsByAccount.isEmpty())
        {
            // With no accounts, the view still shows a row of zeros in the selected currency.
            visibleAccounts.add(baseCurrency);
            pairsByAccount.put(baseCurrency, Pair.create(ZERO, ZERO));
        }

        {
            // The spacer gives the symbol column a cell in the header row, so its later rows line
            // up with the amount rows.
            View transferSpacer = new View(getContext());
            transferSpacer.setBackgroundColor(tColor);
            LayoutParams lp = new LinearLayout.LayoutParams(dpToPx[48], dpToPx[48]);
            lp.setMargins(0, 0, 0, dpToPx[1]);
            transferColumn.addView(transferSpacer, lp);
        }

        {
            TextView v = new TextView(getContext());
            applyTextAppearanceWithColor(v, Gravity.END | Gravity.CENTER_VERTICAL, AppSettings.TextStyle.SPINNER_LIST_HEADER, hColor);
            v.setBackgroundColor(iColor);
            v.setPadding(dpToPx[12], 0, dpToPx[12], 0);
            v.setEllipsize(TextUtils.TruncateAt.END);
            v.setMaxLines(1);
            v.setAllCaps(true);
            v.setText(getStringOrNull(R.string.account_all_accounts_active));

            LayoutParams vlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx[48]);
            vlp.setMargins(0, 0, 0, dpToPx[1]);
            incomeColumn.addView(v, vlp);
        }

        {
            TextView v = new TextView(getContext());
            applyTextAppearanceWithColor(v, Gravity.END | Gravity.CENTER_VERTICAL, AppSettings.TextStyle.SPINNER_LIST_HEADER, hColor);
            v.setBackgroundColor(eColor);
            // The values are swapped under RTL so the larger 16 padding always falls on the card's
            // outer edge, since this is the last column.
            v.setPadding(dpToPx[isRtl() ? 16 : 12], 0, dpToPx[isRtl() ? 12 : 16], 0);
            v.setEllipsize(TextUtils.TruncateAt.END);
            v.setMaxLines(1);
            v.setAllCaps(true);
            v.setText(getStringOrNull(R.string.account_accounts_debts));

            LayoutParams vlp = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx[48]);
            vlp.setMargins(0, 0, 0, dpToPx[1]);
            expenseColumn.addView(v, vlp);
        }

        Amount iSum = ZERO;
        Amount eSum = ZERO;
        // Per-currency rows appear only when they add information: with more than one currency, or
        // with one that is not the selected currency. With only the selected currency, the totals
        // row alone shows the same numbers.
        boolean set = (visibleAccounts.size() > 1) || (visibleAccounts.size() == 1) && ((visibleAccounts.get(0) != baseCurrency));
        for (Object a : visibleAccounts)
        {
            Currency2 currency = (Currency2) a;
            Pair<Amount, Amount> amounts = (Pair<Amount, Amount>) pairsByAccount.get(a);
            // The time is read once per currency, so both conversions for that currency use the
            // same instant.
            long time = DateUtils.now();
            // Each sum is scaled by the rate getRate returns for the selected currency and this
            // currency, and the totals are later formatted as the selected currency. With a pair
            // (100, -40) and a rate of 2, this adds 200 and -80.
            iSum = iSum.add(amounts.first.multiply(CurrencyUtils.getRate(baseCurrency, currency, time).doubleValue()));
            eSum = eSum.add(amounts.second.multiply(CurrencyUtils.getRate(baseCurrency, currency, time).doubleValue()));

            if (set)
            {
                // Currency symbol: transfers.
                {
                    TextView v = new TextView(getContext());
                    applyTextAppearanceWithColor(v, Gravity.CENTER, AppSettings.TextStyle.CHART_BAR_BALANCE_CURRENCY, hColor);
                    v.setBackgroundColor(tColor);
                    v.setEllipsize(TextUtils.TruncateAt.END);
                    v.setMaxLines(1);
                    // The symbol cell shares the row height and tint of the other cells in its
                    // row.
                    v.setText(currency.getSymbol());
                    LayoutParams vlp = new LinearLayout.LayoutParams(dpToPx[48], dpToPx[48]);
                    vlp.gravity = v.getGravity();
                    vlp.setMargins(0, 0, 0, dpToPx[1]);
                    transferColumn.addView(v, vlp);
                }
                // Income amount.
                {
                    MoneyView v = new MoneyView(getContext(), LIST_BALANCE1, LIST_BALANCE1_CURRENCY, true, true);
                    // Per-currency amounts are formatted in their own currency and are not
                    // converted.
                    v.setText(pickTextColor(amounts.first), CurrencyUtils.formatSymbolAmount(currency, amounts.first, false), currency.getSymbol());

                    FrameLayout container = new FrameLayout(getContext());
                    container.setBackgroundColor(iColor);
                    container.setPadding(dpToPx[12], dpToPx[4], dpToPx[12], dpToPx[4]);
                    container.addView(v, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

                    LayoutParams vlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx[48]);
                    vlp.setMargins(0, 0, 0, dpToPx[1]);
                    incomeColumn.addView(container, vlp);
                }
                // Expense amount.
                {
                    MoneyView v = new MoneyView(getContext(), LIST_BALANCE1, LIST_BALANCE1_CURRENCY, true, true);
                    v.setText(pickTextColor(amounts.second), CurrencyUtils.formatSymbolAmount(currency, amounts.second, false), currency.getSymbol());

                    FrameLayout container = new FrameLayout(getContext());
                    container.setBackgroundColor(eColor);
                    container.setPadding(dpToPx[isRtl() ? 16 : 12], dpToPx[4], dpToPx[isRtl() ? 12 : 16], dpToPx[4]);
                    container.addView(v, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

                    LayoutParams vlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx[48]);
                    vlp.setMargins(0, 0, 0, dpToPx[1]);
                    expenseColumn.addView(container, vlp);
                }
            }
        }

        {
            TextView v = new TextView(getContext());
            applyTextAppearanceWithColor(v, Gravity.CENTER, AppSettings.TextStyle.CHART_BAR_BALANCE, hColor);
            v.setBackgroundColor(tColor);
            // The "=" cell marks the totals row in the symbol column.
            v.setText("=");
            LayoutParams vlp = new LinearLayout.LayoutParams(dpToPx[48], dpToPx[48]);
            transferColumn.addView(v, vlp);
        }

        {
            MoneyView v = new MoneyView(getContext(), LIST_BALANCE1, LIST_BALANCE1_CURRENCY, true, true);
            v.setText(pickTextColor(iSum), CurrencyUtils.formatSymbolAmount(baseCurrency, iSum, false), baseCurrency.getSymbol());

            FrameLayout container = new FrameLayout(getContext());
            container.setBackgroundColor(iColor);
            container.setPadding(dpToPx[12], dpToPx[4], dpToPx[12], dpToPx[4]);
            container.addView(v, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            LayoutParams vlp = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx[48]);
            // The totals row has no bottom margin because it is the last row.
            incomeColumn.addView(container, vlp);
        }
        {
            MoneyView v = new MoneyView(getContext(), LIST_BALANCE1, LIST_BALANCE1_CURRENCY, true, true);
            v.setText(pickTextColor(eSum), CurrencyUtils.formatSymbolAmount(baseCurrency, eSum, false), baseCurrency.getSymbol());

            FrameLayout container = new FrameLayout(getContext());
            container.setBackgroundColor(eColor);
            container.setPadding(dpToPx[isRtl() ? 16 : 12], dpToPx[4], dpToPx[isRtl() ? 12 : 16], dpToPx[4]);
            container.addView(v, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            LayoutParams vlp = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx[48]);
            expenseColumn.addView(container, vlp);
        }

        // eSum holds debts as negative amounts, so adding gives the net; 200 and -80 give 120.
        Amount sum = iSum.add(eSum);
        // The total strip is tinted the same way as the columns, but from the account color of the
        // net.
        totalContainer.setBackgroundColor(blendColors(ColorScheme.setAlpha(AppSettings.Palette.getAccountColor(sum, true), 8), AppSettings.Palette.statusBarTone));
        // Both parts of the split text use the net's color.
        totalView.setSplitText(pickTextColor(sum), pickTextColor(sum), CurrencyUtils.formatSymbolAmount(baseCurrency, sum, false), baseCurrency.getSymbol());
    }
}
