/*
 * Shows a vertical row with a one-line title above a MoneyView. The MoneyView holds an expression
 * beside a currency symbol. The title and the amount use the same color. The expression goes
 * before or after the symbol, following the order the selected currency uses when it formats zero.
 * The vertical padding is smaller on small screens.
 */
package app.ui.transaction;

import app.account.AppSettings;
import app.account.CommonUtils;
import app.account.CurrencyUtils;
import app.ui.ScreenUtils;
import app.ui.LayoutHelper;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.bravidor.moneyiq.views.MoneyView;

class ExpressionRowView extends LinearLayout {

	private final TextView titleView;
	private final MoneyView amountView;

	/**
	 * Computed once, when the class loads. It picks dpToPx[4] on small screens and dpToPx[8]
	 * otherwise as the top and bottom padding of every row.
	 */
	private static final int paddingIndex = ScreenUtils.isSmallScreen() ? 4 : 8;

	public ExpressionRowView(Context context) {
		// Uses the transaction-expression text styles for the amount and its currency.
		this(context, AppSettings.TextStyle.TRANSACTION_EXPRESSION, AppSettings.TextStyle.TRANSACTION_EXPRESSION_CURRENCY);
	}

	public ExpressionRowView(Context context, AppSettings.TextStyle textStyle, AppSettings.TextStyle currencyTextStyle) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// The left and right padding is always dpToPx[8]. Only the vertical padding follows the
		// screen size.
		setPadding(LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[paddingIndex], LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[paddingIndex]);

		titleView = new TextView(context);
		LayoutHelper.applyTextAppearance(titleView, Gravity.TOP | Gravity.START, AppSettings.TextStyle.BALANCE_VIEW_TITLE);
		titleView.setSingleLine();
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		addView(titleView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		amountView = new MoneyView(context, textStyle, currencyTextStyle, true);
		addView(amountView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void bind(String title, String expression, String symbol, int color) {
		titleView.setText(title);
		titleView.setTextColor(color);
		// The symbol stands in the middle. The expression goes after it when the selected
		// currency's formatted zero starts with its symbol, else before it. expression must be
		// non-null; it is trimmed and padded with one space.
		boolean right = CurrencyUtils.formatSymbolAmount(CurrencyUtils.getSelectedCurrency(), CommonUtils.ZERO, true).startsWith(CurrencyUtils.getSelectedCurrency().getSymbol());
		// Exactly one of the two text arguments is non-null. For example, with expression " 12+3 "
		// and a symbol-first currency, the prefix is null and the suffix is " 12+3". Otherwise the
		// prefix is "12+3 " and the suffix is null. Both color arguments get the title color.
		amountView.updateTexts(color, color, !right ? (expression.trim() + " ") : null, right ? " " + expression.trim() : null, symbol);
	}

}
