/*
 * Draws a section header row for the accounts list: an uppercase title on the left and an
 * optional, colored total on the right. setType maps a Type to a string resource and forwards it
 * to setTitleAndAmount, which formats the amount in the default currency. A null amount makes the
 * balance INVISIBLE, and onLayout then skips placing it. The row is a fixed dp[32] high plus
 * padding, with both children centered vertically inside the padded area.
 */
package org.bravidor.moneyiq.views.accounts;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import b.a.a.b_2;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.data.Amounts;
import org.bravidor.moneyiq.data.DM;
import org.bravidor.moneyiq.data.IQCurrencies;
import org.bravidor.moneyiq.data.IQCurrency;
import org.bravidor.moneyiq.helpers.H;
import org.bravidor.moneyiq.helpers.LayoutHelper;
import org.bravidor.moneyiq.helpers.ResourceHelper;
import org.bravidor.moneyiq.widgets.MoneyView;

public class AccountsItemHeader extends ViewGroup
{
    private TextView titleView;
    private MoneyView balanceView;

    private Type type;
    private b_2 amount;

    public AccountsItemHeader(Context context, boolean showBottomPadding)
    {
        super(context, null, 0);
        initViews(showBottomPadding);
    }

    private void initViews(boolean showBottomPadding)
    {
        setBackgroundColor(Color.TRANSPARENT);

        titleView = new AppCompatTextView(getContext());
        LayoutHelper.setupTextView(titleView, Gravity.LEFT | Gravity.TOP, DM.Font.SPINNER_LIST_HEADER, ResourceHelper.getTextStyle(R.array.list_value));
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        balanceView = new MoneyView(getContext(), DM.Font.HISTORY_LIST_DATE_BALANCE,DM.Font.HISTORY_LIST_DATE_BALANCE_CURRENCY);
        addView(balanceView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public void setTitleAndAmount(String title, b_2 amount)
    {
        titleView.setText(title);

        this.amount = amount;

        // INVISIBLE rather than GONE; onLayout and onMeasure check for VISIBLE, so a hidden
        // balance is neither measured nor placed.
        if(this.amount == null) balanceView.setVisibility(View.INVISIBLE);
        else
        {
            balanceView.setVisibility(View.VISIBLE);

            boolean isBalanceZero = Amounts.isZero(this.amount);
            // Zero amounts use the theme's neutral color, negative ones the expense color and
            // positive ones the income color. Every amount is formatted in the default currency.
            int colorId = isBalanceZero ? DM.getTheme().colorNeutral
                    : ResourceHelper.getColor(Amounts.isNegative(this.amount) ? R.color.transaction_expense : R.color.transaction_income);

            IQCurrency currency = IQCurrencies.getDefaultCurrency();
            String symbol = currency.getSymbol();

            balanceView.setValue(colorId, IQCurrencies.formatPlain(currency, this.amount, true), symbol);
        }
    }

    public void setType(Type type, b_2 amount)
    {
        String title = null;

        this.type = type;
        // Each of the six Type constants has a case, so title is set before toUpperCase; a
        // constant without a case would leave it null and make that call throw.
        switch(this.type)
        {
            case GROUPS:
                title = H.getString(R.string.account_groups);
                break;

            case ACCOUNTS_REGULAR:
                title = H.getString(R.string.account_accounts_regular);
                break;

            case ACCOUNTS_CREDIT:
                title = H.getString(R.string.account_accounts_debts);
                break;

            case ACCOUNTS_SAVINGS:
                title = H.getString(R.string.account_accounts_savings);
                break;

            case ACCOUNTS_ARCHIVE:
                title = H.getString(R.string.account_archived_list);
                break;

            case STATISTIC:
                title = H.getString(R.string.account_type_all_accounts);
                break;
        }
        setTitleAndAmount(title.toUpperCase(), amount);
    }

    @Override
    protected void onLayout(boolean b, int l, int t, int r, int b1)
    {
        int width = r - l;
        int height = b1 - t;

        // The title starts dp[16] from the left, centered vertically between the top and bottom
        // padding.
        LayoutHelper.placeView(titleView, LayoutHelper.dp[16],
                getPaddingTop() + (height - getPaddingTop() - getPaddingBottom()) / 2, 8);

        if(balanceView.getVisibility() == View.VISIBLE)
            LayoutHelper.placeView(balanceView, width - LayoutHelper.dp[16],
                    getPaddingTop() + (height - getPaddingTop() - getPaddingBottom()) / 2, 9);
    }

    @Override
    protected void onMeasure(int w, int h)
    {
        final int width = MeasureSpec.getSize(w);

        measureChild(titleView, w, h);

        int spacing = LayoutHelper.dp[16];
        int minWidth = spacing * 2 + titleView.getMeasuredWidth();
        int height = LayoutHelper.dp[32];

        if(balanceView.getVisibility() == View.VISIBLE)
        {
            // The balance may use only the width left after the title, both dp[16] spacings and
            // another dp[8], clamped at 0.
            measureChild(balanceView, MeasureSpec.makeMeasureSpec(Math.max(0, width - minWidth - LayoutHelper.dp[8]), MeasureSpec.AT_MOST), h);
        }

        // Результаты текстовых полей
        int sizeX, sizeY = getPaddingTop() + height + getPaddingBottom();
        // AT_MOST takes the larger of the minimum and the offered width, UNSPECIFIED takes the
        // minimum, and EXACTLY takes the offered width.
        int widthMode = MeasureSpec.getMode(w);
        switch (widthMode)
        {
            case MeasureSpec.AT_MOST:
                sizeX = Math.max(minWidth, width);
                break;

            case MeasureSpec.UNSPECIFIED:
            default:
                sizeX = minWidth;
                break;

            case MeasureSpec.EXACTLY:
                sizeX = width;
                break;
        }

        // Обновление ширины и высоты вьюшки
        setMeasuredDimension(sizeX, sizeY);
    }

    public enum Type
    {
        GROUPS,
        ACCOUNTS_REGULAR,
        ACCOUNTS_CREDIT,
        ACCOUNTS_SAVINGS,
        ACCOUNTS_ARCHIVE,
        STATISTIC,
    }
}
