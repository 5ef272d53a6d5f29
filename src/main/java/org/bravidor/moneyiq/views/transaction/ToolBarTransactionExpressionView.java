/*
 * Renders the transaction editor's toolbar amount area in one of two modes: a single centered
 * column holding the typed expression, or two side-by-side columns when the source and destination
 * currencies differ. bind reads the current transaction, account and currency selections from
 * SelectionState, picks titles, amounts and colors, and toggles which columns are visible. It
 * finishes with updateActivation, which reads that visibility to decide which column to highlight.
 * onMeasure and onLayout size and place the columns, and onClick forwards taps to the listener
 * stored by bind, so bind must run before any tap.
 */
package org.bravidor.moneyiq.views.transaction;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import bc.Account;
import bc.Assistant;
import bc.Currencies;
import bc.CurrencyUtils;
import bc.ListType;
import bc.SelectionState;
import bc.Transaction;

import fc.ColorSet;
import fc.DimenHelper;
import fc.Drawing;
import fc.IconUtils;
import fc.Strings;

import org.bravidor.moneyiq.R;

public class ToolBarTransactionExpressionView extends ViewGroup implements View.OnClickListener {

	// Верхний тулбар
	private BalanceColumnView expressionView, balanceViewLeft, balanceViewRight;
	/**
	 * Set by bind; when true, bindBalanceColumn uses the toolbar balance title color for titles
	 * instead of the passed color.
	 */
	private boolean useAccentColor;

	/**
	 * Stored by bind and called without a null check in onClick.
	 */
	private ExpressionClickListener listener;

	/**
	 * The boolean is true when the tapped column shows the from-account amount; see onClick for
	 * how it is derived.
	 */
	public interface ExpressionClickListener {
		void onExpressionClicked(ToolBarTransactionExpressionView view, boolean leftColumn);
	}

	public ToolBarTransactionExpressionView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		initViews();
	}

	/**
	 * Creates all three columns once; bind only toggles their visibility, so all three stay
	 * children permanently. Each column copies this view's vertical padding as it is at
	 * construction, so later padding changes on this view do not reach them.
	 */
	private void initViews() {
		expressionView = new BalanceColumnView(getContext(),
				ListType.ThemeTextStyle.TRANSACTION_EXPRESSION, ListType.ThemeTextStyle.TRANSACTION_EXPRESSION_CURRENCY
		);
		expressionView.setOnClickListener(this);
		expressionView.setPadding(DimenHelper.dp[16], getPaddingTop(), DimenHelper.dp[16], getPaddingBottom());
		addView(expressionView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		balanceViewLeft = new BalanceColumnView(getContext(),
				ListType.ThemeTextStyle.TOOLBAR_BALANCE_BIG, ListType.ThemeTextStyle.TOOLBAR_BALANCE_BIG_CURRENCY
		);
		balanceViewLeft.setOnClickListener(this);
		balanceViewLeft.setPadding(DimenHelper.dp[8], getPaddingTop(), DimenHelper.dp[8], getPaddingBottom());
		addView(balanceViewLeft, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		balanceViewRight = new BalanceColumnView(getContext(),
				ListType.ThemeTextStyle.TOOLBAR_BALANCE_BIG, ListType.ThemeTextStyle.TOOLBAR_BALANCE_BIG_CURRENCY
		);
		balanceViewRight.setOnClickListener(this);
		balanceViewRight.setPadding(DimenHelper.dp[8], getPaddingTop(), DimenHelper.dp[8], getPaddingBottom());
		addView(balanceViewRight, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Lets the columns draw into this view's padding area.
		setClipToPadding(false);
	}

	/**
	 * Resolves the title from its string resource and uses the currency's name() as the currency
	 * label; the title color comes from the accent resource when useAccentColor is set, otherwise
	 * from the passed color.
	 */
	private void bindBalanceColumn(BalanceColumnView view, int title_res, String value, Assistant currency, int text_color, int padding_vertical) {
		view.setValues(Strings.getString(title_res), value, currency.name(),
				useAccentColor ? IconUtils.color(R.color.toolbar_balance_title) : text_color,
				text_color,
				padding_vertical
		);
	}

	public void bind(boolean useAccentColor, ExpressionClickListener listener) {
		this.listener = listener;
		this.useAccentColor = useAccentColor;

		Transaction transaction = SelectionState.currentTransaction();
		Account _from = transaction.fromAccount();
		Account _to = transaction.toAccount();
		Account current = SelectionState.currentAccount();
		// swap is true when the current account does not share the from account's currency but
		// does share the to account's, and the transaction is not converted; the typed expression
		// then belongs in the to column instead of the from column.
		boolean from_eq_current = CurrencyUtils.sameCurrency(_from, current),
				swap = !from_eq_current && !transaction.isConverted()
						&& CurrencyUtils.sameCurrency(current, transaction.toAccount());

		Assistant from_cur = SelectionState.fromAssistant();
		Assistant to_cur = SelectionState.toAssistant();
		int text_color = useAccentColor ? ListType.theme().accentValue : ListType.theme().defaultValue;
		// Each side's background starts as the theme hint color and, when that account exists,
		// becomes the account color blended with the text color at alpha 16.
		int from_back_color = ListType.theme().hintColor;
		int to_back_color = ListType.theme().hintColor;
		if (_from != null) {
			from_back_color = Drawing.blend(_from.color(), ColorSet.withAlpha(text_color, 16));
		}
		if (_to != null) {
			to_back_color = Drawing.blend(_to.color(), ColorSet.withAlpha(text_color, 16));
		}

		// Выбираем название счета для отображения
		int left_str_res = 0, right_str_res = R.string.transaction_expression_to_account;
		// Expenses get a from-account title on the left; the right title becomes expense when
		// flagged, and transfer when both currencies match and the to account is absent or open,
		// in which case both backgrounds take the transfer color. Incomes get the to-account title
		// with income on the right; other types clear both titles.
		switch (transaction.type()) {
			// Для расхода - выбираем из какого мы счета списываем средства
			case EXPENSE:
				if (transaction.isFlagged()) {
					right_str_res = R.string.transaction_expense;
				}
				if (CurrencyUtils.same(from_cur, to_cur) && (_to == null || !_to.isClosed())) {
					right_str_res = R.string.transaction_transfer;
					from_back_color = to_back_color = IconUtils.color(useAccentColor ? R.color.toolbar_transfer : R.color.transaction_transfer);
				}
				left_str_res = R.string.transaction_expression_from_account;
				break;

			// Для дохода - на какой мы счет зачисляем средства
			case INCOME:
				CurrencyUtils.same(from_cur, to_cur);
				left_str_res = R.string.transaction_expression_to_account;
				right_str_res = R.string.transaction_income;
				break;

			default:
				left_str_res = 0;
				right_str_res = 0;
				break;
		}
		// Checked after the switch so a refund title overrides whatever title the type chose for
		// the right side.
		if (CurrencyUtils.isRefund(SelectionState.resolveToAccount(transaction))) {
			right_str_res = R.string.transaction_refund;
		}
		// The text being typed in the calculator; it is shown as-is in the column matching the
		// current account, while the other column shows a formatted account amount.
		String expression = SelectionState.currencySelection().getText();

		String from_amount, to_amount;
		// Для конвертации валют две колонки
		if (from_cur != null && to_cur != null && !CurrencyUtils.same(from_cur, to_cur)) {
			from_amount = from_eq_current ? expression : Currencies.formatAmount(from_cur, SelectionState.resolveFromAccount(transaction));
			to_amount = swap ? expression : Currencies.formatAmount(to_cur, SelectionState.resolveToAccount(transaction));
			if (transaction.isConverted()) {
				to_amount = "= " + to_amount;
			}
			balanceViewLeft.setVisibility(VISIBLE);
			balanceViewRight.setVisibility(VISIBLE);
			expressionView.setVisibility(GONE);

			// For income the from values go in the right column and the to values in the left,
			// mirroring the expense layout.
			boolean right = transaction.type() == Transaction.Type.INCOME;
			bindBalanceColumn(right ? balanceViewRight : balanceViewLeft, left_str_res, from_amount, from_cur, from_back_color, text_color);
			bindBalanceColumn(right ? balanceViewLeft : balanceViewRight, right_str_res, to_amount, to_cur, to_back_color, text_color);

		// Одна колонка
		} else if (to_cur != null) {
			to_amount = from_eq_current || swap || !transaction.isConverted() ? expression
					: Currencies.formatAmount(from_cur, SelectionState.resolveSecondaryAccount(transaction, true));
			if (transaction.isConverted()) {
				to_amount = "= " + to_amount;
			}
			balanceViewLeft.setVisibility(GONE);
			balanceViewRight.setVisibility(GONE);
			expressionView.setVisibility(VISIBLE);
			bindBalanceColumn(expressionView, right_str_res, to_amount, to_cur, to_back_color, text_color);
		}
		// Must follow the visibility changes above, because updateActivation branches on
		// expressionView's visibility.
		updateActivation();
	}

	/**
	 * In single-column mode the column is activated only for a converted transaction whose from
	 * account shares the current account's currency. In two-column mode the column holding the
	 * from amount is activated when the from account matches the current account's currency,
	 * otherwise the other one is; the INCOME flip mirrors bind's column placement.
	 */
	public void updateActivation() {
		Transaction transaction = SelectionState.currentTransaction();
		Account config = SelectionState.currentAccount();
		if (expressionView.getVisibility() == VISIBLE) {
			expressionView.setActivated(transaction.isConverted()
					&& CurrencyUtils.sameCurrency(transaction.fromAccount(), config));
		} else {
			boolean left = CurrencyUtils.sameCurrency(transaction.fromAccount(), config);
			if (transaction.type() == Transaction.Type.INCOME) {
				left = !left;
			}
			balanceViewLeft.setActivated(left);
			balanceViewRight.setActivated(!left);
		}
	}

	@Override
	public void onClick(View v) {
		// Hides the soft keyboard of the hosting activity before notifying the listener.
		Strings.hideKeyboard(Drawing.activityOf(v.getContext()), null);

		Transaction transaction = SelectionState.currentTransaction();
		// leftColumn is true for the single column, for the left column except with income, and
		// for the right column only with income; in each case, that is the column that holds the
		// from amount.
		if (v == expressionView) {
			listener.onExpressionClicked(this, true);
		} else if (v == balanceViewLeft) {
			listener.onExpressionClicked(this, transaction.type() != Transaction.Type.INCOME);
		} else if (v == balanceViewRight) {
			listener.onExpressionClicked(this, transaction.type() == Transaction.Type.INCOME);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Height of this view, passed to every layoutViewBounds call below.
		int baseline_y = b - t;
		View left, right;
		int left_y, right_y;

		if (expressionView.getVisibility() == VISIBLE) {
			left = expressionView;
			left_y = 0;
			DimenHelper.layoutViewBounds(left, 0, left_y, 0, baseline_y, 0);

		} else {
			// In RTL the right-hand column is placed first at x 0. The second column's position is
			// read from the first one's right edge and top, so the first must be laid out before
			// it.
			if (Strings.isRtl()) {
				left = balanceViewRight;
				DimenHelper.layoutViewBounds(left, 0, 0, 0, baseline_y, 0);

				right = balanceViewLeft;
				left_y = balanceViewRight.getTop();
				right_y = balanceViewRight.getRight();
				DimenHelper.layoutViewBounds(right, right_y, left_y, 0, baseline_y, 0);

			} else {
				left = balanceViewLeft;
				DimenHelper.layoutViewBounds(left, 0, 0, 0, baseline_y, 0);

				right = balanceViewRight;
				left_y = balanceViewLeft.getTop();
				right_y = balanceViewLeft.getRight();
				DimenHelper.layoutViewBounds(right, right_y, left_y, 0, baseline_y, 0);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The single column is measured against the full width and each balance column against
		// half of it in the parent's mode. Height takes the larger of the single column and the
		// left column only.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;

		measureChild(expressionView, widthMeasureSpec, heightMeasureSpec);
		height = expressionView.getMeasuredHeight();

		measureChild(balanceViewLeft, MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
		measureChild(balanceViewRight, MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
		height = Math.max(height, balanceViewLeft.getMeasuredHeight());
		setMeasuredDimension(width, height);
	}

	/**
	 * One toolbar column: an ellipsized one-line title above the amount text, with a currency
	 * label beside it whose side depends on the selected currency's format and the text direction.
	 */
	public static class BalanceColumnView extends ViewGroup {

		private TextView primaryValueView;
		private TextView secondaryValueView;
		private TextView titleView;
		private boolean reversed;

		/**
		 * Cached so that setValues reapplies paddings only when the title color or vertical
		 * padding actually changes.
		 */
		private int currentTextColor;
		private int currentPaddingVertical;

		public BalanceColumnView(Context context, ListType.ThemeTextStyle styleBig, ListType.ThemeTextStyle styleSmall) {
			super(context);
			setClipToPadding(false);

			titleView = new AppCompatTextView(context);
			DimenHelper.applyTextStyle(titleView, Gravity.TOP | Gravity.LEFT, ListType.ThemeTextStyle.BALANCE_VIEW_TITLE, IconUtils.fontFromArray(R.array.toolbar_title));
			titleView.setMaxLines(1);
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			addView(titleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			primaryValueView = new AppCompatTextView(context);
			DimenHelper.applyTextStyle(primaryValueView, Gravity.TOP | Gravity.RIGHT, styleBig, IconUtils.fontFromArray(R.array.toolbar_income));
			primaryValueView.setSingleLine();
			addView(primaryValueView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			secondaryValueView = new AppCompatTextView(context);
			DimenHelper.applyTextStyle(secondaryValueView, Gravity.TOP | Gravity.LEFT, styleSmall, IconUtils.fontFromArray(R.array.toolbar_income));
			secondaryValueView.setMaxLines(1);
			addView(secondaryValueView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}

		public void setValues(String title, String value, String currency, int title_color, int text_color, int padding_vertical) {
			// Both cached values start at 0, so the first call with a non-zero color or padding
			// applies the paddings.
			if (currentTextColor != title_color || currentPaddingVertical != padding_vertical) {
				currentTextColor = title_color;
				currentPaddingVertical = padding_vertical;
				Drawing.setPaddings(this, 0, ListType.theme().paddingTop, ColorSet.withAlpha(currentTextColor, 48), currentPaddingVertical);
			}

			// A null or empty title hides the title view, and onMeasure and onLayout then leave no
			// room for it.
			if (TextUtils.isEmpty(title)) {
				titleView.setVisibility(GONE);
			} else {
				titleView.setVisibility(VISIBLE);
				titleView.setText(title);
				titleView.setTextColor(currentTextColor);
			}

			primaryValueView.setText(value);
			primaryValueView.setTextColor(text_color);

			secondaryValueView.setText(currency);
			secondaryValueView.setTextColor(text_color);

			// reversed is true when the selected currency's formatted value starts with its name,
			// meaning the code comes before the number; RTL inverts it to mirror the order on
			// screen.
			reversed = Currencies.formatValue(Currencies.selected(), CurrencyUtils.sortOrder, true).indexOf(Currencies.selected().name()) == 0;
			if (Strings.isRtl()) {
				reversed = !reversed;
			}

			primaryValueView.setGravity(Gravity.TOP | (reversed ? Gravity.LEFT : Gravity.RIGHT));
			secondaryValueView.setGravity(Gravity.TOP | (reversed ? Gravity.RIGHT : Gravity.LEFT));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// center_x is the content width between the paddings; half of it plus the left padding
			// gives the horizontal center. The title is anchored there, and the amount/currency
			// pair is centered on it: with a content width of 200 and a pairWidth of 120, the pair
			// starts 40 px after the left padding.
			int width = r - l;
			int height = b - t - getMeasuredHeight();
			int center_x = width - getPaddingRight() - getPaddingLeft();
			int center_y = height / 2 + getPaddingTop();
			int cur_y = center_y;
			if (titleView.getVisibility() == VISIBLE) {
				DimenHelper.layoutView(titleView, center_x / 2 + getPaddingLeft(), cur_y, 4);
				cur_y += titleView.getMeasuredHeight();
			}

			// In both branches the currency label's top is shifted so that its baseline lines up
			// with the amount's baseline.
			View bottom = secondaryValueView;
			if (reversed) {
				int pairWidth = secondaryValueView.getMeasuredWidth()
						+ primaryValueView.getMeasuredWidth()
						+ DimenHelper.dp[6];
				// Reversed order: the currency label comes first, and the amount is placed dp[6]
				// to its right.
				DimenHelper.layoutView(bottom, center_x / 2 + getPaddingLeft() - pairWidth / 2, primaryValueView.getBaseline() + cur_y - bottom.getBaseline(), 0);
				DimenHelper.layoutView(primaryValueView, bottom.getRight() + DimenHelper.dp[6], cur_y, 0);
			} else {
				int pairWidth = secondaryValueView.getMeasuredWidth()
						+ primaryValueView.getMeasuredWidth()
						+ DimenHelper.dp[6];
				DimenHelper.layoutView(primaryValueView, center_x / 2 + getPaddingLeft() - pairWidth / 2, cur_y, 0);
				DimenHelper.layoutView(bottom, primaryValueView.getRight() + DimenHelper.dp[6], cur_y + primaryValueView.getBaseline() - bottom.getBaseline(), 0);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The currency label is measured first so the amount gets exactly the remaining width
			// minus the dp[6] gap. Height is the vertical padding plus the visible title plus the
			// taller of the amount and the currency label.
			int width = MeasureSpec.getSize(widthMeasureSpec);
			if (titleView.getVisibility() == VISIBLE) {
				measureChild(titleView, widthMeasureSpec, heightMeasureSpec);
			}
			measureChild(secondaryValueView, widthMeasureSpec, heightMeasureSpec);
			measureChild(primaryValueView, MeasureSpec.makeMeasureSpec(width - (secondaryValueView.getMeasuredWidth() + DimenHelper.dp[6]), MeasureSpec.EXACTLY), heightMeasureSpec);
			setMeasuredDimension(width, getPaddingTop()
					+ (titleView.getVisibility() == VISIBLE ? titleView.getMeasuredHeight() : 0)
					+ Math.max(primaryValueView.getMeasuredHeight(), secondaryValueView.getMeasuredHeight())
					+ getPaddingBottom());
		}
	}

}
