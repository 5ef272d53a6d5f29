/*
 * Renders one account row made of an icon cluster (avatar, favorite mark, optional status badge),
 * a title, a balance with an optional secondary amount, a comment line and a circular progress
 * indicator. bind is the single entry point. It first works out every display value into local c*
 * variables, either from the account or, when acc is null, for an "add" placeholder of the given
 * type. It then pushes those values into the child views, dimming archived or settled items.
 * AccountIconLayout is a custom ViewGroup that centers the avatar and pins the favorite mark and
 * badge to its end corners, mirrored for right-to-left layouts.
 */
package accounts.ui;

import app.account.Account;
import app.account.Account.AccountType;
import app.account.AccountManager;
import app.account.AppFlow;
import app.account.CommonUtils;
import app.account.Currency2;
import app.account.CurrencyUtils;
import app.account.IconCatalog;
import app.account.RegularAccount;
import app.account.AppSettings.Palette;
import app.account.AppSettings.TextStyle;
import app.account.Transaction;
import app.ui.transaction.RowView;
import app.ui.AppUtils;
import app.ui.ResourceCache;
import app.ui.ScreenUtils;
import app.ui.ViewStyles;
import app.ui.LayoutHelper;
import app.keypad.CircleProgressView;

import android.content.Context;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.account.Amount;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.MoneyView;

import static app.account.CommonUtils.isPositive;
import static app.account.CommonUtils.isZero;
import static app.ui.ColorScheme.withAlphaFraction;
import static app.ui.LayoutHelper.applyTextAppearanceSingleLine;
import static app.ui.LayoutHelper.dpToPx;

public class AccountItemView2 extends LinearLayout {
	/**
	 * Size in dp, used as an index into the dpToPx table: 48 on tall screens, otherwise 46.
	 */
	private static final int ICON_SIZE = ScreenUtils.isTallScreen() ? 48 : 46;

	/**
	 * Row height in dp: the icon plus its 8dp top and bottom margins, for example 48 + 16 = 64 on
	 * tall screens.
	 */
	public static final int ITEM_HEIGHT = ICON_SIZE + 16;

	/**
	 * Hosts the avatar with two overlay images whose positions depend on the avatar's laid-out
	 * edges.
	 */
	static class AccountIconLayout extends ViewGroup {
		private final ImageView favoriteIcon;
		private final ImageView badge;
		private final RowView.CircleIconView avatar;

		public AccountIconLayout(Context context) {
			super(context);
			avatar = new RowView.CircleIconView(context);
			addView(avatar, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			favoriteIcon = new ImageView(context);
			favoriteIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			favoriteIcon.setImageDrawable(ResourceCache.getDrawable(R.drawable.ic_notify_favorite));
			int s = dpToPx[18];
			addView(favoriteIcon, s, s);
			badge = new ImageView(context);
			badge.setScaleType(ImageView.ScaleType.FIT_XY);
			s = dpToPx[27];
			addView(badge, s, s);
		}

		/**
		 * Static entry point that only forwards to applyState.
		 */
		static void update(AccountIconLayout icon, boolean showBadge, boolean withFavorite, int iconId, int iconColor, boolean hasIcon, boolean addAccount, boolean archive) {
			icon.applyState(showBadge, withFavorite, iconId, iconColor, hasIcon, addAccount, archive);
		}

		/**
		 * The badge drawable is fetched from the current session status on every bind. Fill alpha
		 * is 7.5% of the icon color for the add placeholder, full for accounts with an icon, and
		 * 12.5% otherwise. For example, hasIcon true with addAccount false gives a full-color
		 * fill, colorNone as the second color and an icon alpha of 0. Archived items draw the
		 * avatar at half alpha.
		 */
		private void applyState(boolean showBadge, boolean withFavorite, int iconId, int iconColor, boolean hasIcon, boolean addAccount, boolean archive) {
			if (!showBadge) {
				badge.setVisibility(GONE);
			} else {
				badge.setVisibility(VISIBLE);
				badge.setImageDrawable(AppFlow.getSessionStatus().getDrawable());
			}
			favoriteIcon.setVisibility(withFavorite ? VISIBLE : INVISIBLE);
			int fillColor = Palette.colorNone;
			int dimFill = withAlphaFraction(iconColor, addAccount ? 0.075f : hasIcon ? 1f : 0.125f);
			int fillDimColor = withAlphaFraction(iconColor, addAccount ? 0.5f : 1f);
			Float iconAlpha = hasIcon && !addAccount ? Float.valueOf(0f) : null;
			avatar.bind(false, iconId, dimFill, addAccount || !hasIcon ? iconColor : fillColor, fillDimColor, iconAlpha, addAccount, new PointF(-dpToPx[2], -dpToPx[7]), withFavorite ? dpToPx[18] / 2f + dpToPx[3] : null, dpToPx[6]);
			avatar.setAlpha(archive ? 0.5f : 1);
			invalidate();
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// The avatar is centered first because the favorite mark and badge are then placed
			// from its left or right, top and bottom edges; in RTL the left edge is used so the
			// overlays stay on the end side.
			LayoutHelper.layoutView(avatar, (r - l) / 2, (b - t) / 2, 192);
			if (AppUtils.isRtl()) {
				LayoutHelper.layoutView(favoriteIcon, avatar.getLeft() + dpToPx[2], avatar.getBottom() - dpToPx[7], 192);
				LayoutHelper.layoutView(badge, avatar.getLeft() + dpToPx[2], avatar.getTop() + dpToPx[5], 192);
			} else {
				LayoutHelper.layoutView(favoriteIcon, avatar.getRight() - dpToPx[2], avatar.getBottom() - dpToPx[7], 192);
				LayoutHelper.layoutView(badge, avatar.getRight() - dpToPx[2], avatar.getTop() + dpToPx[5], 192);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Always takes the exact spec size, which comes from the fixed ICON_SIZE square set by
			// the row.
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			measureChild(avatar, widthMeasureSpec, heightMeasureSpec);
			measureChild(favoriteIcon, widthMeasureSpec, heightMeasureSpec);
			measureChild(badge, widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(w, h);
		}
	}

	private final AccountIconLayout icon;
	private final TextView titleView;
	private final MoneyView balanceView;
	private final MoneyView balance2View;
	private final TextView commentView;
	private final CircleProgressView progressView;

	public AccountItemView2(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(dpToPx[16], 0, dpToPx[16], 0);
		setClipToPadding(false);
		setClipChildren(false);

		int s;
		icon = new AccountIconLayout(context);
		LayoutParams p = new LayoutParams(s = dpToPx[ICON_SIZE], s);
		p.bottomMargin = p.topMargin = dpToPx[8];
		addView(icon, p);

		LinearLayout lt = new LinearLayout(context);
		lt.setOrientation(LinearLayout.VERTICAL);
		titleView = new TextView(context);
		applyTextAppearanceSingleLine(titleView, Gravity.START | Gravity.TOP, TextStyle.LIST_TITLE1, 1, TextUtils.TruncateAt.END);
		lt.addView(titleView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout balance = new LinearLayout(context);
		balance.setOrientation(LinearLayout.HORIZONTAL);
		balance.setGravity(Gravity.BOTTOM);
		balanceView = new MoneyView(context, TextStyle.LIST_BALANCE1, TextStyle.LIST_BALANCE1_CURRENCY);
		balance.addView(balanceView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		balance2View = new MoneyView(context, TextStyle.LIST_BALANCE2, TextStyle.LIST_BALANCE2_CURRENCY, true);
		LayoutParams p2 = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		p2.setMarginStart(dpToPx[8]);
		balance.addView(balance2View, p2);
		lt.addView(balance, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		commentView = new TextView(context);
		applyTextAppearanceSingleLine(commentView, Gravity.START | Gravity.TOP, TextStyle.LIST_COMMENT2, 2, TextUtils.TruncateAt.END);
		lt.addView(commentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		p2 = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		p2.topMargin = p2.bottomMargin = dpToPx[8] / 2;
		p2.setMarginStart(dpToPx[16]);
		addView(lt, p2);

		progressView = new CircleProgressView(context);
		p2 = new LayoutParams(s = dpToPx[40], s);
		p2.setMarginStart(dpToPx[8]);
		p2.topMargin = p2.bottomMargin = dpToPx[8];
		addView(progressView, p2);

		// apply default ripple
		ViewCompat.setBackground(this, ViewStyles.createRippleDrawable(Palette.statusBarTone, 0, Palette.statusBarTone, Palette.secondaryDim, 0));
	}

	/**
	 * Dims every direct child (icon cluster, text column, progress view) to half alpha when not
	 * activated. Alpha later set on views inside the text column multiplies with this.
	 */
	@Override
	public void setActivated(boolean activated) {
		super.setActivated(activated);
		for (int i = getChildCount() - 1; i >= 0; i--) {
			getChildAt(i).setAlpha(activated ? 1f : 0.5f);
		}
	}

	public void bind(Account acc, AccountType type, boolean activated, boolean showBadge, boolean hideDetails) {

		// For a placeholder, the type argument decides; for a real account its own type wins and
		// the argument is ignored.
		final AccountType aType = acc == null ? type : acc.getType();

		final int colorTitle = Palette.tertiaryDim;
		final int colorComment = Palette.headerTone;

		Currency2 cCur = null;
		String cTitle = null;
		String cBalance = null;
		String cBalance2 = null;
		String cComment = null;
		Float cProgress = null;
		boolean cArchived = false;
		int cIconId = IconCatalog.getIconRes(IconCatalog.systemAddOrdinal);
		int cIconColor = -6381922;
		int cBalanceColor = 0;
		boolean cHasIcon = false;

		// Activation alpha is applied before the per-view alpha values below.
		setActivated(activated);

		if (acc == null) {
			// The placeholder title is "add debt", "add goal" or "add account" for any other type;
			// cBalance stays null, so the balance views are hidden.
			cTitle = AppUtils.getStringOrNull(aType == AccountType.DEBT ? R.string.account_add_debt : aType == AccountType.SAVINGS ? R.string.account_add_goal : R.string.account_add_account);
		} else {
			final Currency2 tCur = acc.getCurrency();
			cCur = tCur;
			cTitle = acc.getTitle();
			cComment = acc.getName();
			// False only for an account counted neither in balance nor in expenses, and not archived.
			cHasIcon = !(!acc.isIncluded() && !acc.isDebtActive() && !acc.isArchived());
			cIconColor = Palette.adjustTone(acc.getIconColor(), cHasIcon);
			cIconId = acc.getIconRes();
			cArchived = acc.isArchived();
			switch (aType) {
				case REGULAR:
					// The available amount appears only when a limit is set and the surplus is
					// positive; a zero or negative surplus leaves cBalance2 null and hides it. The
					// leading space is part of the shown text.
					if (!isZero(acc.getLimit())) {
						// secondary = available amount, shown when a limit is set
						final Amount avail = acc.getSurplus();
						cBalance2 = !isPositive(avail) ? null : " " + CurrencyUtils.formatCodeAmount(tCur, avail, true);
					}
					break;

				case DEBT:
					// progress is shown when a limit is set, a settled debt is dimmed
					final RegularAccount debt = (RegularAccount) acc;
					cProgress = !isZero(debt.getLimit()) ? debt.getRemainingRatio() : null;
					if (isZero(debt.getBalance())) {
						cArchived = true;
					}
					break;

				case SAVINGS:
					// progress towards the target
					// secondary = amount still missing
					final RegularAccount savings = (RegularAccount) acc;
					cProgress = isZero(savings.getTarget()) ? null : savings.getProgress();
					// With target 1000 and balance 400, the secondary amount shows 600; a zero
					// target or a balance at or above the target shows none.
					cBalance2 = (isZero(acc.getTarget()) || acc.getTarget().compareTo(acc.getBalance()) <= 0) ? null : CurrencyUtils.formatCodeAmount(tCur, acc.getTarget().subtract(acc.getBalance()), true);
					break;

				default:
					break;
			}
			final Amount value = acc.getBalance();
			// Unlike the header, the balance here uses the account's own currency.
			cBalance = CurrencyUtils.formatCodeAmount(tCur, value, false);
			cBalanceColor = Palette.getAccountColor(value, true);
		}

		// The favorite mark appears only on the default account, and only when more than one
		// account is active.
		final boolean showMark = acc != null && CommonUtils.equalsItem(acc, AccountManager.getDefaultAccount()) && AccountManager.countActive() > 1;
		AccountIconLayout.update(icon, showBadge, showMark, cIconId, cIconColor, cHasIcon, acc == null, cArchived);

		titleView.setText(cTitle);
		titleView.setAlpha(cArchived ? 0.5f : 1);
		titleView.setTextColor(colorTitle);

		if (TextUtils.isEmpty(cComment) || hideDetails) {
			commentView.setVisibility(GONE);
		} else {
			commentView.setVisibility(VISIBLE);
			commentView.setAlpha(cArchived ? 0.5f : 1);
			commentView.setText(cComment);
			commentView.setTextColor(colorComment);
		}

		// cBalance is set only for a real account, so cCur is never null when getSymbol is reached
		// below.
		if (TextUtils.isEmpty(cBalance) || hideDetails) {
			balanceView.setVisibility(GONE);
			balance2View.setVisibility(GONE);
		} else {
			balanceView.setVisibility(VISIBLE);
			balanceView.setAlpha(cArchived ? 0.5f : 1);
			balanceView.setSplitText(cBalanceColor, cBalanceColor, cBalance, cCur.getSymbol());
			if (TextUtils.isEmpty(cBalance2)) {
				balance2View.setVisibility(GONE);
			} else {
				balance2View.setVisibility(VISIBLE);
				balance2View.setAlpha(cArchived ? 0.5f : 1);
				// A savings shortfall uses the comment color; an available amount on a regular
				// account uses the income color.
				int clr = aType == AccountType.SAVINGS ? colorComment : Palette.getTransactionColor(Transaction.TransactionType.INCOME, true);
				balance2View.setSplitText(clr, clr, cBalance2, cCur.getSymbol());
			}
		}

		// cProgress is non-null only for a debt with a limit or savings with a target.
		if (cProgress == null || hideDetails) {
			progressView.setVisibility(GONE);
		} else {
			progressView.setVisibility(VISIBLE);
			progressView.setAlpha(cArchived ? 0.5f : 1);
			progressView.setProgress(cProgress, false);
		}
	}

}
