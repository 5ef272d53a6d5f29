/*
 * Shows an optional single-line title stacked above a MoneyView amount, both placed from the
 * horizontal center of the content area. Constructors build the two children and hand styles to
 * setTypes, which applies the title style at once but only stores the amount's mini and full style
 * pairs. update() fills in text and colors, and first calls setMini(false) whenever the stored
 * styles have not yet been bound. setMini then rebinds the amount with the matching style pair.
 */
package app.keypad;

import app.account.Currency2;
import app.account.CommonUtils;
import app.account.AppSettings.TextStyle;
import app.ui.LayoutHelper;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.bravidor.moneyiq.views.MoneyView;

public class TitledMoneyView extends ViewGroup {
    private TextView title;
    private MoneyView amount;

    /**
     * Null means the styles were just set and not yet bound to amount; true or false records which
     * pair is bound.
     */
    private Boolean mini;
    private TextStyle miniValueType;
    private TextStyle miniCurrencyType;
    private TextStyle fullValueType;
    private TextStyle fullCurrencyType;

    public TitledMoneyView(Context context) {
        this(context, null);
    }

    public TitledMoneyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitledMoneyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, TextStyle.BALANCE_VIEW_TITLE, TextStyle.TOOLBAR_BALANCE1, TextStyle.TOOLBAR_BALANCE1_CURRENCY);
    }

    public TitledMoneyView(Context context, TextStyle titleStyle, TextStyle miniAmountStyle, TextStyle miniAmountCurrencyStyle) {
        super(context);
        initViews(context, titleStyle, miniAmountStyle, miniAmountCurrencyStyle);
    }

    private void initViews(Context context, TextStyle titleStyle, TextStyle miniAmountStyle, TextStyle miniAmountCurrencyStyle) {
        title = new TextView(context);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        addView(title,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        addView(amount = new MoneyView(context,false,true),LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        setDefaultTypes(titleStyle, miniAmountStyle, miniAmountCurrencyStyle);
    }

    public void setDefaultTypes(TextStyle titleStyle, TextStyle miniValueStyle, TextStyle miniCurrencyStyle) {
        // Both pairs are identical here, so toggling setMini has no visible effect until setTypes
        // gets distinct pairs.
        setTypes(titleStyle, miniValueStyle, miniCurrencyStyle, miniValueStyle,miniCurrencyStyle);
    }

    public void setTypes(TextStyle titleStyle,
                         TextStyle miniValueStyle, TextStyle miniCurrencyStyle,
                         TextStyle fullValueStyle, TextStyle fullCurrencyStyle) {
        LayoutHelper.applyTextAppearance(title,Gravity.TOP|Gravity.CENTER_HORIZONTAL,titleStyle);

        // Clearing to null makes the next update() call setMini(false), so the freshly stored
        // styles reach amount.
        mini = null;
        this.fullValueType = fullValueStyle;
        this.fullCurrencyType = fullCurrencyStyle;
        this.miniValueType = miniValueStyle;
        this.miniCurrencyType = miniCurrencyStyle;
    }

    public void update(String titleText, String amountText, Currency2 account, int titleColor, int amountColor) {
        if (mini == null) {
            setMini(false); // always call setMini(false) to set correct default state for those views...
        }

        // A null account passes null currency text to the amount.
        final String currencyText = account == null ? null : account.getSymbol();
        amount.setText(amountColor,amountText,currencyText);
        if (TextUtils.isEmpty(titleText)) {
            // onMeasure and onLayout skip a non-VISIBLE title, so even INVISIBLE takes no space
            // here and the amount moves up.
            title.setVisibility(INVISIBLE);
        } else {
            title.setVisibility(VISIBLE);
            // Skipping an unchanged title avoids a needless text reset and layout request on
            // repeated updates.
            if (!TextUtils.equals(title.getText(), titleText))
                title.setText(titleText);
            title.setTextColor(titleColor);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int y = getPaddingTop();
        // Content center: width 200, padding 10 and 10 gives 10 + 180/2 = 100.
        int x = (getPaddingLeft() + (((right - left) - getPaddingLeft() - getPaddingRight())) / 2);
        if (title.getVisibility() == VISIBLE) {
            LayoutHelper.layoutView(title,x,y,66);
            y += title.getMeasuredHeight();
        }
        LayoutHelper.layoutView(amount,x,y,66);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int padding = getPaddingLeft() + getPaddingRight();
        int w = padding;
        int h = getPaddingTop() + getPaddingBottom();

        // Children get the width minus horizontal padding with the parent's mode; height passes
        // through unchanged.
        int childWidthMeasuredSpec = MeasureSpec.makeMeasureSpec(widthSize - padding, widthMode);
        if (title.getVisibility() == VISIBLE) {
            measureChild(title, childWidthMeasuredSpec, heightMeasureSpec);
            // Width is the widest child plus padding; for example, padding 8+8 with title 50 and
            // amount 120 gives 136.
            w = Math.max(w, padding + title.getMeasuredWidth());
            h += title.getMeasuredHeight();
        }
        measureChild(amount, childWidthMeasuredSpec, heightMeasureSpec);
        w = Math.max(w, padding + amount.getMeasuredWidth());
        h += amount.getMeasuredHeight();

        // Width respects the parent's spec through resolveSize, but the summed height is used as
        // is, even if it exceeds an AT_MOST or EXACTLY limit.
        setMeasuredDimension(View.resolveSize(w,widthMeasureSpec),h);
    }

    public void setMini(boolean mini) {
        // Rebinds only when the mode actually changes, so repeated calls with the same value cost
        // nothing.
        if (!CommonUtils.equalsBoolean(this.mini,mini)) {
            this.mini = mini;
            amount.bindViews(this.mini ? miniValueType : fullValueType, this.mini ? miniCurrencyType : fullCurrencyType);
        }
    }
}
