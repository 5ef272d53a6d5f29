/*
 * Builds a card with a pie chart and a legend that show how positive account balances split across
 * currencies. The constructor lays out a horizontal row with a fixed-size chart and a vertical
 * legend, and keeps both in fields. set() rebuilds both from AccountManager each time it is
 * called. It sums positive balances per currency and drops currencies whose sum is not positive.
 * It converts each sum into the selected currency to size the slices, then adds one legend row per
 * remaining currency, matched to its slice by index.
 */
package accounts.ui;

import static app.account.AppSettings.TextStyle.LIST_BALANCE1;
import static app.account.AppSettings.TextStyle.LIST_BALANCE1_CURRENCY;
import static app.account.CommonUtils.ZERO;
import static app.account.CommonUtils.isZero;
import static app.ui.LayoutHelper.dpToPx;

import app.account.Account;
import app.account.AccountManager;
import app.account.AppSettings.Palette;
import app.account.CommonUtils;
import app.account.Currency2;
import app.account.CurrencyUtils;
import app.account.IconCatalog;
import app.account.Account2;

import app.ui.DateUtils;
import app.ui.ResourceCache;
import app.ui.ViewStyles;
import app.ui.transaction.PieChartView;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.MoneyView;

import app.account.Amount;
import app.account.CommonUtils;

public class AccountsPieView extends LinearLayout
{
    /**
     * Pairs a slice value with its label object and color; the chart reads amount and account, the
     * legend reads amount and color.
     */
    private class Slice
    {
        Amount  amount;
        /**
         * Holds the currency for real slices and an empty string for the placeholder slice, and is
         * passed as the PieEntry data object.
         */
        Object account;
        int     color;

        Slice(Amount amount, Object account, int color)
        {
            this.amount = amount;
            this.account = account;
            this.color = color;
        }
    }

    private LinearLayout row;
    /**
     * Emptied and refilled by set(), so legend rows never pile up across repeated calls.
     */
    private LinearLayout legend;
    /**
     * Kept as a field so set() can replace its data and restart its animation on each refresh.
     */
    private PieChartView chart;

    public AccountsPieView(Context context)
    {
        super(context);
        buildLayout(context);
    }

    private void buildLayout(Context context)
    {
        setOrientation(VERTICAL);

        // Create chart row.
        row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setPadding(dpToPx[16], dpToPx[8], dpToPx[16], dpToPx[8]);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        addView(row, lp);
        // Create chart.
        FrameLayout chartFrame = new FrameLayout(getContext());
        chart = new PieChartView(context);
        chart.setDrawParams(dpToPx[8], dpToPx[8], 255, (float) dpToPx[3] / 2, dpToPx[4]);
        // The chart is drawn at a fixed 84dp square inside its frame, whatever the legend's
        // height.
        chartFrame.addView(chart, dpToPx[84], dpToPx[84]);

        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        row.addView(chartFrame, lp);
        // Create linear layout for legend.
        legend = new LinearLayout(getContext());
        legend.setOrientation(LinearLayout.VERTICAL);
        legend.setGravity(Gravity.CENTER);
        // Zero width with weight 1 makes the legend take all row width left over after the chart
        // frame.
        lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        lp.gravity = Gravity.CENTER;
        row.addView(legend, lp);
    }

    /**
     * Needed because amounts is a raw HashMap whose values are cast to Amount throughout.
     */
    @SuppressWarnings("unchecked")
    public void set(boolean animate)
    {
        final Currency2 baseCurrency = CurrencyUtils.getSelectedCurrency();

        final ArrayList<Currency2> currencies = new ArrayList<>();
        final HashMap               amounts = new HashMap<>();
        final ArrayList <Account2>  accounts = new ArrayList<>();

        AccountManager.addAccounts(accounts, Account.AccountType.ALL, true);
        // Collect all available currencies list and accounts amounts.
        // Selected currency will be the first element.
        for (Account2 n : accounts)
        {
            Amount a_ba = AccountManager.asRegular(n).getBalance();
            Currency2 c_ba = n.getCurrency();
            // The first time a currency is seen it is recorded; the selected currency is inserted
            // at index 0, all others are appended.
            if (!currencies.contains(c_ba))
            {
                if (c_ba == baseCurrency)
                    currencies.add(0, c_ba);
                else
                    currencies.add(c_ba);
                // Seeded with ZERO so the positive-only addition below always has a value to add
                // to; a currency with only negative balances keeps ZERO. For example, balances 50
                // and -20 in one currency give a total of 50, not 30.
                amounts.put(c_ba, ZERO);
            }
            // Add account balance to total amount if positive.
            if (CommonUtils.isPositive(a_ba)) amounts.put(c_ba, ((Amount) amounts.get(c_ba)).add(a_ba));
        }

        // If there are no accounts showing currently selected currency with zero value.
        if (amounts.isEmpty())
        {
            currencies.add(baseCurrency);
            amounts.put(baseCurrency, ZERO);
        }

        // Remove currencies with negative and zero total money amount.
        for (Iterator<Currency2> iterator = currencies.iterator(); iterator.hasNext();)
        {
            // Only currencies with a positive total stay, so every slice and legend row below has
            // a positive amount.
            if (!CommonUtils.isPositive(((Amount) amounts.get(iterator.next()))))
                iterator.remove();
        }

        // Sort currency list in ascending order.
        Collections.sort(currencies, new Comparator()
        {
            @Override
            public int compare(Object c1, Object c2)
            {
                // Compares each currency's total in its own currency, before any conversion;
                // ascending order gives the smallest total index 0, so it takes the first color
                // and the first legend row, and the selected currency need not stay first.
                return ((Amount) amounts.get(c1)).compareTo((Amount) amounts.get(c2));
            }
        });

        // Clear content.
        legend.removeAllViews();

        int[] shuffledColorsOverride = IconCatalog.colors;

        // Total money amount.
        Amount total = ZERO;
        // All chart slices.
        SparseArray<Slice> slices = new SparseArray<>();
        // Total amount used to calculate relative amounts for charts slices.
        double  total_relative = 0;

        // Collect data from currency totals for chart slices, converted to the selected currency.
        for (int i = 0; i < currencies.size(); i++)
        {
            Currency2 c = (Currency2) currencies.get(i);
            Amount a = (Amount) amounts.get(c);
            Amount v = CurrencyUtils.convertAmount(a, c, baseCurrency, DateUtils.now());
            total = total.add(v);
            // Steps through the palette in strides of four and wraps around; with a 10-color
            // palette, slices 0 to 4 would take colors 0, 4, 8, 2 and 6.
            int slice_color = shuffledColorsOverride[i * 4 % shuffledColorsOverride.length];
            // The key equals the currency's index in currencies, which the legend loop uses to
            // find each currency's slice.
            slices.put(i, new Slice(v, c, slice_color));
        }

        total_relative = total.doubleValue();

        if (isZero(total))
        {
            // With no value to split, 1.0 avoids dividing by zero and one full placeholder slice
            // fills the circle in a blended tone. Key -1 sorts before every currency key in the
            // SparseArray and is never read by the legend loop.
            total_relative = 1.0;
            slices.put(-1, new Slice(Amount.valueOf(total_relative), "",
                    ViewStyles.overlayColors(Palette.statusBarTone, Palette.chartColor)));
        }

        // Collect data for chart.
        ArrayList<PieEntry> yEntries = new ArrayList<>();
        ArrayList<Integer>  colors = new ArrayList<>();
        for (int i = 0; i < slices.size(); i++)
        {
            Slice k = slices.valueAt(i);
            // Each entry is the slice's share of the total, so shares add up to 1; converted
            // totals 30 and 70 give 0.3 and 0.7, and the placeholder gives 1.0.
            yEntries.add(new PieEntry((float) (k.amount.doubleValue() / total_relative), k.account));
            // Colors are added in the same order as entries, so entry i is drawn with color i.
            colors.add(k.color);
        }

        // Create the data set
        PieDataSet dataSet = new PieDataSet(yEntries, "");
        dataSet.setColors(colors);
        // A zero shift keeps a highlighted slice from moving outward.
        dataSet.setSelectionShift(0f);

        // Instantiate pie data object now that the PieDataSet is populated.
        PieData pieData = new PieData(dataSet);
        // No labels are drawn on slices; the legend shows the amounts instead.
        pieData.setDrawValues(false);
        chart.setData(pieData, null, -1, 0, true);
        // The slices sweep in over 500 ms only when the caller asks for animation.
        if (animate) chart.animateY(500, Easing.EaseInOutQuad);


        // Create views with slices mapped to chart view.
        for (int i = 0, count = currencies.size(); i < count; i++)
        {
            boolean first = (i == 0);
            boolean last = (i == count - 1);

            Slice s = slices.get(i);
            // The share is taken against the converted total, the same way the slice size is.
            float percentage = (float) (s.amount.doubleValue() / total.doubleValue());
            Currency2 pickedCurrency = currencies.get(i);

            SliceView chartSliceView = new SliceView(this.getContext());
            // The legend shows the unconverted total in its own currency, while the slice size
            // uses the converted value.
            chartSliceView.bind(s.color, (Amount) amounts.get(pickedCurrency), pickedCurrency, percentage);
            // The first row has no top padding and the last no bottom padding, so the outer rows
            // sit flush with the legend's edges.
            chartSliceView.setPadding(dpToPx[16], first ? 0 : dpToPx[2], 0, last ? 0 : dpToPx[2]);

            LinearLayout.LayoutParams lp;
            // Outer rows wrap their content, while middle rows get zero height and weight 1, so
            // they share the legend height left over.
            if (first || last)
                lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            else
                lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
            lp.gravity = Gravity.CENTER;
            legend.addView(chartSliceView, lp);
        }
    }

    /**
     * One legend row: a small marker icon tinted with the slice color, followed by a formatted
     * amount.
     */
    private class SliceView extends LinearLayout
    {
        private MoneyView balanceView;
        private ImageView icon;

        SliceView(Context context)
        {
            super(context);

            setOrientation(HORIZONTAL);

            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            icon.setImageDrawable(ResourceCache.getDrawable(R.drawable.fab_back_account));
            LayoutParams lp = new LayoutParams(dpToPx[10], dpToPx[10]);
            lp.gravity = Gravity.CENTER;
            addView(icon, lp);

            balanceView = new MoneyView(context, LIST_BALANCE1, LIST_BALANCE1_CURRENCY);
            balanceView.setPadding(dpToPx[8], 0, 0, 0);
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            addView(balanceView, lp);
        }

        void bind(int color, Amount amount, Currency2 currency, float percentage)
        {
            // SRC_IN paints the drawable's opaque pixels in the slice color, so the marker matches
            // its slice.
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            // The amount text uses the same color as the marker and its slice.
            balanceView.setText(color, CurrencyUtils.formatSymbolAmount(currency, amount, true), currency.getSymbol());
        }
    }

}
