/*
 * Shows one or two labelled money amounts side by side in a toolbar. set picks a display mode and
 * its text styles, and bindData follows it. The wizard mode shows the all-accounts balance, the
 * apps mode shows the summed balance of the selected accounts, and the account-card mode shows one
 * account's balance plus, for some account types, a second amount such as a limit or the rest of a
 * savings target. Each amount goes through bindBalance, which formats it with its currency into a
 * TitledMoneyView.
 */
package org.bravidor.moneyiq.views.toolbar;

import app.account.Account;
import app.account.AccountGroup;
import app.account.CommonUtils;
import app.account.AccountManager;
import app.account.AppSettings.Palette;
import app.account.AppSettings.TextStyle;
import app.account.CurrencyUtils;
import app.account.Currency2;
import app.account.BudgetCore;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.keypad.TitledMoneyView;

import app.ui.AppUtils;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

import app.account.Amount;

import java.util.ArrayList;
import java.util.HashSet;

import org.bravidor.moneyiq.R;

public class ToolBarBalanceView extends FrameLayout {

	public enum BalanceViewType {
		WIZARD,
		APPS,
		ACCOUNT_CARD
	}
	/**
	 * Null until set is first called.
	 */
	private BalanceViewType balanceType;

	private TitledMoneyView primaryBalance;
	private TitledMoneyView secondaryBalance;

	private int adjustSize(Amount amount, int size) {
		return size;
	}
	private void initViews(Context context) {
		LinearLayout l = new LinearLayout(context);
		l.setOrientation(LinearLayout.HORIZONTAL);
		l.setGravity(Gravity.CENTER_VERTICAL);

		primaryBalance = new TitledMoneyView(context);
		// Both views get zero width and weight 0.5, so they split the row evenly. While the
		// secondary view is GONE, the primary takes the whole row, because weight is shared only
		// among visible children.
		l.addView(primaryBalance, new LinearLayout.LayoutParams(0, -2,0.5f));

		secondaryBalance = new TitledMoneyView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 0.5f);
		lp.setMarginStart(LayoutHelper.dpToPx[8]);
		l.addView(secondaryBalance, lp);
		secondaryBalance.setVisibility(GONE);

		addView(l, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public ToolBarBalanceView(Context context) {
		super(context);
		initViews(context);
	}

	public ToolBarBalanceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public BalanceViewType getType() {return balanceType;}

	public void set(BalanceViewType triggerType) {
		// Passing the current type again returns early, so text styles are applied only when the
		// type changes. WIZARD has no case of its own and takes the default styles.
		if (balanceType == triggerType) return;

		balanceType = triggerType;

		switch (balanceType) {
			case ACCOUNT_CARD:
				primaryBalance.setTypes(TextStyle.BALANCE_VIEW_TITLE, TextStyle.LIST_BALANCE0, TextStyle.LIST_BALANCE0_CURRENCY, TextStyle.TOOLBAR_BALANCE1, TextStyle.TOOLBAR_BALANCE1_CURRENCY);
				secondaryBalance.setTypes(TextStyle.BALANCE_VIEW_TITLE, TextStyle.LIST_BALANCE0, TextStyle.LIST_BALANCE0_CURRENCY, TextStyle.TOOLBAR_BALANCE1, TextStyle.TOOLBAR_BALANCE1_CURRENCY);
				break;
			case APPS:
				primaryBalance.setTypes(TextStyle.BALANCE_VIEW_TITLE, TextStyle.LIST_BALANCE2M, TextStyle.LIST_BALANCE2M_CURRENCY, TextStyle.LIST_BALANCE0, TextStyle.LIST_BALANCE0_CURRENCY);
				secondaryBalance.setTypes(TextStyle.BALANCE_VIEW_TITLE, TextStyle.LIST_BALANCE2M, TextStyle.LIST_BALANCE2M_CURRENCY, TextStyle.LIST_BALANCE0, TextStyle.LIST_BALANCE0_CURRENCY);
				break;
			default:
				primaryBalance.setDefaultTypes(TextStyle.BALANCE_VIEW_TITLE, TextStyle.LIST_BALANCE0, TextStyle.LIST_BALANCE0_CURRENCY);
				secondaryBalance.setDefaultTypes(TextStyle.BALANCE_VIEW_TITLE, TextStyle.LIST_BALANCE0, TextStyle.LIST_BALANCE0_CURRENCY);
				break;
		}
	}

	/**
	 * Makes the view visible before filling it. adjustSize hands amountColor back unchanged, so
	 * the last argument to update is that color.
	 */
	private void bindBalance(TitledMoneyView b, String header, Amount amount, Currency2 currency, int headerColor, int amountColor, boolean fadeMinus) {

		b.setVisibility(VISIBLE);
		b.update(
				header,
				CurrencyUtils.formatCodeAmount(currency, amount, fadeMinus),
				currency,
				headerColor,
				adjustSize(amount,amountColor));
	}

	/**
	 * Call set first, because switching on a null balanceType throws NullPointerException. For
	 * ACCOUNT_CARD, data must be an Account.
	 */
	public void bindData(Object data, int color) {
		switch (balanceType) {
			case WIZARD: {
				Account account = AccountManager.getAllAccount();
				Currency2   currency = account.getCurrency();
				Amount amount = account.getBalance();

				bindBalance(
						primaryBalance,
						AppUtils.getStringOrNull(R.string.account_type_all_accounts),
						amount,
						currency,
						color,
						color,
						false);

				secondaryBalance.setVisibility(GONE);
				break;
			}
			case APPS: {
				ArrayList<? extends Account> accounts = BudgetCore.getAccountsSorted();
				HashSet<Account>   selected = BudgetCore.getSelectedAccounts();

				// Common currency of all accounts; falls back to the selected currency when they differ
				Currency2 currency = null;
				Currency2 first = null;
				boolean mixed = false;
				for (Account account : accounts) {
					if (!CommonUtils.equalsCurrency(first, account.getCurrency())) {
						if (first != null) {
							mixed = true;
							break;
						}
						first = account.getCurrency();
					}
				}
				if (!mixed) {
					currency = first;
				}
				if (currency == null) {
					currency = CurrencyUtils.getSelectedCurrency();
				}

				Amount total = AccountGroup.sumBalances(selected, currency);
				// The passed color is kept only when the single selected account is the
				// all-accounts item. Any other selection is drawn in the income color.
				color = selected.size() == 1 && CommonUtils.equalsItem(AccountManager.getAllAccount(), selected.iterator().next()) ? color : Palette.incomeColor;
				// The header is the account title when one account is selected, otherwise the
				// regular header plus a bullet and the count, so three accounts give "<header> •
				// 3". This is the only call here that fades the minus sign.
				bindBalance(
						primaryBalance,
						selected.size() == 1 ? selected.iterator().next().getTitle() : ResourceCache.getString2(R.string.account_header_regular) + " " + "•" + " " + selected.size(),
						total,
						currency,
						color,
						color,
						true);

				primaryBalance.setMini(false);
				secondaryBalance.setVisibility(GONE);

				// Pressed-state ripple with a radius of half of 52dp. In this file, only the apps
				// mode sets a background.
				Drawable rippleDrawable = ViewStyles.createRippleDrawable(Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, Palette.getPressedColor(Palette.dialogTitleColor), LayoutHelper.dpToPx[52]/2f);
				this.setBackground(rippleDrawable);
				break;
			}
			case ACCOUNT_CARD: {
				Account account = (Account) data;
				Currency2   currency = account.getCurrency();

				Amount amount = account.getBalance();
				int headerId = R.string.account_prefs_item_regular_balance;
				boolean hasSecondaryBalance = false;

				// DEBT picks its header by sign, shows the absolute amount, then falls through to
				// REGULAR, so both show a secondary amount only for a non-zero limit. SAVINGS
				// shows one only while a non-zero target is still above the balance.
				switch (account.getType()) {
					case DEBT:
						headerId = CommonUtils.isNegative(amount) ? R.string.account_prefs_item_credit_my : R.string.account_prefs_item_credit_to_me;
						if (CommonUtils.isNegative(amount)) {
							amount = amount.negate();
						}
					case REGULAR:
						hasSecondaryBalance = !CommonUtils.isZero(account.getLimit());
						break;
					case SAVINGS:
						hasSecondaryBalance = !CommonUtils.isZero(account.getTarget()) && account.getTarget().compareTo(amount) > 0;
						headerId = R.string.account_balance_savings;
						break;
				}

				bindBalance(
						primaryBalance,
						AppUtils.getStringOrNull(headerId),
						amount,
						currency,
						color,
						color,
						false);

				// Mini mode is on exactly when a second amount will be shown beside the primary
				// one.
				primaryBalance.setMini(hasSecondaryBalance);

				if (hasSecondaryBalance) {
					Amount secondaryAmount = CommonUtils.ZERO;
					int secondaryTitleId = 0;
					switch (account.getType()) {
						case REGULAR:
							secondaryAmount = account.getSurplus();
							secondaryTitleId = R.string.toolbar_balance_and_credit_limit;
							break;
						case DEBT:
							secondaryAmount = CommonUtils.isNegative(amount) ? account.getLimit().negate() : account.getLimit();
							secondaryTitleId = R.string.account_prefs_item_credit_summary;
							break;
						case SAVINGS:
							// Remaining part of the target: a target of 1000 and a balance of 400
							// give 600.
							secondaryAmount = account.getTarget().subtract(amount);
							secondaryTitleId = R.string.toolbar_balance;
							break;
					}
					bindBalance(
							secondaryBalance,
							AppUtils.getStringOrNull(secondaryTitleId),
							secondaryAmount,
							currency,
							color,
							color,
							false);
					secondaryBalance.setMini(hasSecondaryBalance);
				}
				else {
					secondaryBalance.setVisibility(GONE);
				}
				break;
			}
		}
	}

	@Override
	public boolean onDragEvent(DragEvent event) {
		return true;
	}
}
