/*
 * Builds a horizontal list header row with a one-line title, an optional balance in the selected
 * currency and an optional round arrow button that rotates to show whether the section is
 * expanded. The nested enum sorts accounts into list sections and provides each section's
 * localized title through toString. bind passes a section and an amount to updateText. updateText
 * hides the balance for null or archived input and hides the arrow when no expansion state is
 * given. setArrowExpanded can also be called on its own later to flip the arrow.
 */
package accounts.ui;

import app.account.Account;
import app.account.AccountManager.AccountSection;
import app.account.Currency2;
import app.account.CurrencyUtils;
import app.account.AppSettings.Palette;
import app.account.AppSettings.TextStyle;
import app.ui.ResourceCache;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.account.Amount;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.MoneyView;

import static app.account.CommonUtils.isNegative;
import static app.account.CommonUtils.isZero;
import static app.ui.LayoutHelper.applyTextAppearanceSingleLineWithColor;
import static app.ui.LayoutHelper.dpToPx;

public class AccountHeaderView extends LinearLayout {
	/**
	 * Section kinds for account lists; fromAccount never returns GROUPS or STATISTIC, so those are
	 * only reached by naming them directly.
	 */
	public enum AccountListType {
		GROUPS,
		ACCOUNTS_REGULAR,
		ACCOUNTS_DEBT,
		ACCOUNTS_SAVINGS,
		ACCOUNTS_ARCHIVE,
		ACCOUNTS_DEBT_CREDIT,
		ACCOUNTS_DEBT_DEBIT,
		ACCOUNTS_DEBT_COMPLETED,
		STATISTIC;

		/**
		 * Archived accounts map to ACCOUNTS_ARCHIVE whatever their type. Debt accounts are split
		 * by balance only inside the DEBTS section: zero gives completed, negative gives credit,
		 * positive gives debit. For example, a debt with balance -50 maps to ACCOUNTS_DEBT_CREDIT
		 * there and to ACCOUNTS_DEBT in any other section. An unmatched type falls back to
		 * ACCOUNTS_REGULAR.
		 */
		public static AccountListType fromAccount(AccountSection section, final Account acc) {
			if (acc.isArchived()) {
				return ACCOUNTS_ARCHIVE;
			}
			switch (acc.getType()) {
				case REGULAR:
					return ACCOUNTS_REGULAR;
				case DEBT:
					if (section == AccountSection.DEBTS) {
						Amount value = acc.getBalance();
						return isZero(value) ? ACCOUNTS_DEBT_COMPLETED:isNegative(value) ? ACCOUNTS_DEBT_CREDIT:ACCOUNTS_DEBT_DEBIT;
					} else {
						return ACCOUNTS_DEBT;
					}
				case SAVINGS:
					return ACCOUNTS_SAVINGS;
			}
			return ACCOUNTS_REGULAR;
		}

		/**
		 * Reverse mapping to an account type; GROUPS, STATISTIC and ACCOUNTS_ARCHIVE give null, so
		 * callers must handle null.
		 */
		Account.AccountType toAccountType() {
			switch (this) {
				case ACCOUNTS_REGULAR:
					return Account.AccountType.REGULAR;
				case ACCOUNTS_SAVINGS:
					return Account.AccountType.SAVINGS;
				case ACCOUNTS_DEBT:
				case ACCOUNTS_DEBT_CREDIT:
				case ACCOUNTS_DEBT_DEBIT:
				case ACCOUNTS_DEBT_COMPLETED:
					return Account.AccountType.DEBT;
				default:
					return null;
			}
		}

		@Override
		public String toString() {
			// bind uses this as the visible header title, so it returns localized text rather than
			// the constant name; use name() when the identifier is needed. ACCOUNTS_SAVINGS is the
			// only constant that reaches the final savings string.
			return ResourceCache.getString2(this == GROUPS ? R.string.account_groups :
			                  this == STATISTIC ? R.string.account_header_stat :
			                  this == ACCOUNTS_ARCHIVE ? R.string.account_archived_list :
			                  this == ACCOUNTS_REGULAR ? R.string.account_accounts_regular :
			                  this == ACCOUNTS_DEBT ? R.string.account_accounts_debts :
			                  this == ACCOUNTS_DEBT_COMPLETED ? R.string.account_accounts_completed :
			                  this == ACCOUNTS_DEBT_CREDIT ? R.string.account_prefs_item_credit_my :
			                  this == ACCOUNTS_DEBT_DEBIT ? R.string.account_prefs_item_credit_to_me :
			                  R.string.account_accounts_savings);
		}
	}

	private final TextView titleView;
	private final MoneyView balanceView;

	private final ImageView arrowView;

	/**
	 * Delegates with no attributes and a zero default style.
	 */
	public AccountHeaderView(Context context) {
		this(context, null, 0);
	}

	public AccountHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(dpToPx[16], 0, dpToPx[16], 0);

		int s;
		titleView = new TextView(context);
		applyTextAppearanceSingleLineWithColor(titleView, Gravity.START | Gravity.TOP, TextStyle.LIST_HEADER0, 1, TextUtils.TruncateAt.END, Palette.accentPrimary);
		// Weight 1 with zero width lets the title take the space the balance and arrow leave,
		// ellipsizing at the end when space runs short.
		LayoutParams p = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		p.bottomMargin = p.topMargin = dpToPx[8];
		addView(titleView, p);

		balanceView = new MoneyView(getContext(), TextStyle.LIST_BALANCE0, TextStyle.LIST_BALANCE0_CURRENCY);
		p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p.setMarginStart(dpToPx[8]);
		addView(balanceView, p);

		arrowView = new ImageView(context);
		arrowView.setPadding(dpToPx[8], dpToPx[8], dpToPx[8], dpToPx[8]);
		arrowView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		arrowView.setImageDrawable(ResourceCache.getDrawable(R.drawable.toolbar_arrow_down));
		arrowView.setColorFilter(Palette.tertiaryDim, PorterDuff.Mode.SRC_IN);
		// An oval tinted background gives the arrow a circular button look behind the tinted icon.
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.OVAL);
		gd.setCornerRadius(0);
		gd.setColor(Palette.headerTintAlt);
		arrowView.setBackground(gd);
		// The arrow is a 32dp square; s is reused so width and height stay equal.
		p = new LayoutParams(s = dpToPx[32], s);
		p.setMarginStart(dpToPx[8]);
		p.bottomMargin = p.topMargin = dpToPx[8];
		addView(arrowView, p);
	}

	/**
	 * A null arrowExpanded hides the arrow; otherwise the arrow is shown and always animated from
	 * its current rotation to the requested state. The balance is formatted in the globally
	 * selected currency, not in any account's own currency, and its color is taken from the value.
	 */
	private void updateText(String name, Amount value, boolean archived, Boolean arrowExpanded) {
		titleView.setText(name);
		if (arrowExpanded != null) {
			arrowView.setVisibility(VISIBLE);
			setArrowExpanded(arrowExpanded, true);
		} else {
			arrowView.setVisibility(GONE);
		}
		if (value == null || archived) {
			balanceView.setVisibility(GONE);
		} else {
			balanceView.setVisibility(VISIBLE);
			Currency2 cur = CurrencyUtils.getSelectedCurrency();
			balanceView.setText(Palette.getAccountColor(value, true), CurrencyUtils.formatCodeAmount(cur, value, false), cur.getSymbol());
		}
	}

	public void bind(AccountListType mode, Amount value, boolean archived, Boolean arrowExpanded) {
		// Completed-debt headers drop the amount, so no balance is shown for them even when a
		// value is passed.
		final Amount v = mode == AccountListType.ACCOUNTS_DEBT_COMPLETED ? null:value;
		updateText(mode.toString(), v, archived, arrowExpanded);
	}

	public void setArrowExpanded(boolean expanded, boolean animated) {
		// -180 degrees turns the down arrow upward when expanded. The animated path runs for 300
		// ms from the current rotation, and the other path jumps straight to the angle.
		float value = expanded ? -180f:0f;
		if (animated) {
			ViewCompat.animate(arrowView).rotation(value).setDuration(300L).start();
		} else {
			arrowView.setRotation(value);
		}
	}

}
