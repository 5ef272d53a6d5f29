/*
 * Lays out a tile as a vertical stack: a title, an optional secondary line, an icon with an
 * indicator behind it and a badge at its corner, and a balance amount. The secondary line shows
 * either the remaining budget or an overspent badge, and the two share a baseline. bind turns the
 * amounts, budget and flags into visibilities, alphas, colors and an icon fill level. onMeasure
 * and onLayout then read those visibilities. onMeasure sums the child heights with gaps that
 * shrink when secondary info shows, and stores the sum in contentHeight. onLayout uses
 * contentHeight to center the stack vertically. CircleIconView draws the icon tile with an
 * optional dashed ring and a bottom-up progress fill.
 */
package app.ui.transaction;

import app.account.AppFlow;
import app.account.AppSettings;
import app.account.BudgetCore;
import app.account.CommonUtils;
import app.account.Currency2;
import app.account.CurrencyUtils;
import app.account.IconCatalog;
import app.account.Account2;
import app.keypad.BalanceBadgeView;
import app.ui.AppUtils;
import app.ui.ColorScheme;
import app.ui.ResourceCache;
import app.ui.ScreenUtils;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.MoneyView;

import app.account.Amount;

public class RowView extends ViewGroup {

	public enum RowType {
		ACCOUNT,
		ACCOUNT_NEW,
		CATEGORY,
		CATEGORY_NEW,
		CATEGORY_MORE,
		CATEGORY_MORE_COLLAPSE
	}

	/**
	 * Index into LayoutHelper.dpToPx: 2 on tall screens, 1 otherwise.
	 */
	private static final int sizeIndex = ScreenUtils.isTallScreen() ? 2 : 1;

	/**
	 * One ClipData instance, created once and shared by every row.
	 */
	public static final ClipData EMPTY_CLIP = ClipData.newPlainText("", "");

	static int titleGap(boolean extraInfo) {
		// The three gap helpers share one pattern. They take a base entry (1, 2 or 3) plus
		// dpToPx[0] when extra info shows, or dpToPx[1] when it does not.
		return LayoutHelper.dpToPx[1] + LayoutHelper.dpToPx[extraInfo ? 0 : 1];
	}

	static int overspentGap(boolean extraInfo) {
		return LayoutHelper.dpToPx[2] + LayoutHelper.dpToPx[extraInfo ? 0 : 1];
	}

	static int iconGap(boolean extraInfo) {
		return LayoutHelper.dpToPx[3] + LayoutHelper.dpToPx[extraInfo ? 0 : 1];
	}


	public static int totalWidth(boolean extraInfo) {
		// Sums the title and balance text heights and all three gaps. With extraInfo it also adds
		// the overspent text height plus twice the dpToPx[sizeIndex] that the BalanceBadgeView
		// gets. The icon size is not included.
		return LayoutHelper.getTextHeight(AppSettings.TextStyle.ICON_TITLE) +
				titleGap(extraInfo) +
				(extraInfo ? LayoutHelper.getTextHeight(AppSettings.TextStyle.ICON_OVERSPENT)+LayoutHelper.dpToPx[sizeIndex]*2 : 0) +
				overspentGap(extraInfo) +
				iconGap(extraInfo) +
				LayoutHelper.getTextHeight(AppSettings.TextStyle.ICON_BALANCE);
	}

	public RowView(Context context) {
		// The default icon side is dpToPx[4].
		this(context, LayoutHelper.dpToPx[4]);
	}

	public RowView(Context context, int iconSize) {
		super(context);

		// Lets children that extend into the padding, such as the badge placed above and beside
		// the icon, draw without being clipped.
		setClipToPadding(false);

		// Added first, so it draws beneath the icon. onMeasure sizes it exactly to the icon.
		indicator = new View(context);
		ViewStyles.setSelectableBackground(indicator);
		addView(indicator);

		icon = new CircleIconView(context);
		// The icon gets fixed iconSize layout params, so measureChild later gives it that exact
		// size. setSize can change it.
		addView(icon, iconSize, iconSize);

		titleView = new TextView(context);
		LayoutHelper.applyTextAppearance(titleView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, AppSettings.TextStyle.ICON_TITLE);
		titleView.setPadding(LayoutHelper.dpToPx[4], 0, LayoutHelper.dpToPx[4], 0);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setMaxLines(1);
		addView(titleView);

		// Balance views
		balanceView = new MoneyView(context, AppSettings.TextStyle.ICON_BALANCE, AppSettings.TextStyle.ICON_BALANCE_CURRENCY);
		balanceView.setPadding(LayoutHelper.dpToPx[4], 0, LayoutHelper.dpToPx[4], 0);
		addView(balanceView);

		secondaryMoneyView = new MoneyView(context, AppSettings.TextStyle.ICON_BALANCE, AppSettings.TextStyle.ICON_BALANCE_CURRENCY);
		secondaryMoneyView.setPadding(LayoutHelper.dpToPx[4], 0, LayoutHelper.dpToPx[4], 0);
		addView(secondaryMoneyView);

		overspentView = new BalanceBadgeView(context, AppSettings.TextStyle.ICON_OVERSPENT, AppSettings.TextStyle.ICON_OVERSPENT_CURRENCY, LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[sizeIndex]);
		overspentView.setPadding(LayoutHelper.dpToPx[4], 0, LayoutHelper.dpToPx[4], 0);
		addView(overspentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Badge next to the icon
		badge = new ImageView(context);
		badge.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(badge, LayoutHelper.dpToPx[24], LayoutHelper.dpToPx[24]);


	}

	private final View indicator;

	private final CircleIconView icon;
	private final MoneyView balanceView;
	private final MoneyView secondaryMoneyView;
	private final BalanceBadgeView overspentView;
	private final ImageView badge;
	private final TextView titleView;

	private RowType type;
	private Account2 destination;

	/**
	 * The stacked height of the last measure, without padding. onLayout needs it to center the
	 * content.
	 */
	private int contentHeight;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final boolean hasBalance = balanceView.getVisibility() == VISIBLE;
		final boolean hasSecondaryInfo = secondaryMoneyView.getVisibility() == VISIBLE || overspentView.getVisibility() == VISIBLE;

		final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();

		// The children are measured before any sizes are read. The indicator comes after the icon
		// because its exact size copies the icon's measured size.
		measureChild(balanceView, widthMeasureSpec, heightMeasureSpec);
		measureChild(overspentView, widthMeasureSpec, heightMeasureSpec);
		measureChild(secondaryMoneyView, widthMeasureSpec, heightMeasureSpec);
		measureChild(titleView, widthMeasureSpec, heightMeasureSpec);
		measureChild(icon, widthMeasureSpec, heightMeasureSpec);
		measureChild(indicator, MeasureSpec.makeMeasureSpec(icon.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(icon.getMeasuredHeight(), MeasureSpec.EXACTLY));
		measureChild(badge, widthMeasureSpec, heightMeasureSpec);

		int height = 0;
		int contentWidth = 0;

		height += titleView.getMeasuredHeight();
		contentWidth = Math.max(contentWidth, titleView.getMeasuredWidth());
		height += titleGap(hasSecondaryInfo);

		// The secondary line's height counts only when the balance also shows, which matches
		// onLayout. overspentView's height stands for the whole line because both secondary views
		// sit on it.
		if (hasSecondaryInfo) {
			if (hasBalance) height += overspentView.getMeasuredHeight();
			contentWidth = Math.max(contentWidth, Math.max(secondaryMoneyView.getMeasuredWidth(), overspentView.getMeasuredWidth()));
		}
		height += overspentGap(hasSecondaryInfo);
		height += icon.getMeasuredHeight();
		height += iconGap(hasSecondaryInfo);
		contentWidth = Math.max(contentWidth, icon.getMeasuredWidth());
		if (hasBalance) {
			height += balanceView.getMeasuredHeight();
		}

		contentHeight = height;

		// The balance width counts even when that view is hidden. The badge is not part of the
		// width.
		contentWidth = Math.max(contentWidth, balanceView.getMeasuredWidth());

		contentWidth += horizontalPadding;

		height += verticalPadding;

		setMeasuredDimension(
				resolveSize(contentWidth, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec)
		);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int topPosition;
		final int w = r - l;
		final int h = b - t;
		final int centerX = w / 2;
		final boolean hasBalance = balanceView.getVisibility() == VISIBLE;
		final boolean hasSecondaryInfo = secondaryMoneyView.getVisibility() == VISIBLE || overspentView.getVisibility() == VISIBLE;
		// Centers the content in the space inside the padding, never above the top padding.
		// Example: h 200, padding 10 and 10, contentHeight 120 gives y = 10 + 30 = 40.
		int y = getPaddingTop() + Math.max(0, (h - getPaddingTop() - getPaddingBottom() - contentHeight) / 2);

		// Title
		LayoutHelper.layoutView(titleView, centerX, y, 66);
		y += titleView.getMeasuredHeight();
		y += titleGap(hasSecondaryInfo);

		// Amount
		if (hasSecondaryInfo && hasBalance) {
			LayoutHelper.layoutView(overspentView, centerX, y, 66);
			// Shifts secondaryMoneyView by the baseline difference so that its text lines up with
			// overspentView's text on the same line.
			LayoutHelper.layoutView(secondaryMoneyView, centerX, y + overspentView.getBaseline() - secondaryMoneyView.getBaseline(), 66);
			y += overspentView.getMeasuredHeight();
		}

		// Icon
		y += overspentGap(hasSecondaryInfo);
		LayoutHelper.layoutView(icon, centerX, y, 66);
		// Must follow the icon's layout, because the indicator is placed at the icon's laid-out
		// center.
		final int indicatorCenterX = (icon.getRight() + icon.getLeft()) / 2;
		final int indicatorCenterY = (icon.getBottom() + icon.getTop()) / 2;
		LayoutHelper.layoutView(indicator, indicatorCenterX, indicatorCenterY, 192);
		y += icon.getMeasuredHeight();
		y += iconGap(hasSecondaryInfo);

		// Balance view
		final ViewGroup primaryMoney;
		if (hasBalance) {
			primaryMoney = balanceView;
			topPosition = y;
			LayoutHelper.layoutView(primaryMoney, centerX, topPosition, 66);
		} else if (hasSecondaryInfo) {
			primaryMoney = overspentView;
			topPosition = y;
			LayoutHelper.layoutView(primaryMoney, centerX, topPosition, 66);
		}

		// Puts the badge dpToPx[4] to the right of the icon's right edge and dpToPx[4] above its
		// top.
		LayoutHelper.layoutView(badge, icon.getRight() + LayoutHelper.dpToPx[4], icon.getTop() - LayoutHelper.dpToPx[4], 18);
	}

	public void bind(boolean selected, boolean showBalance, RowType type, Account2 category, Amount amount, Amount budget, Amount overspent, Amount progressAmount, Currency2 currency, boolean budgetFits, boolean transferToBudget) {
		this.type = type;
		this.destination = category;
		// Only affects the zero-amount alpha below.
		boolean showTotal = BudgetCore.isBudgetDisplayed() && !AppFlow.isWizard();
		if (!budgetFits) {
			badge.setVisibility(GONE);
		} else {
			badge.setVisibility(VISIBLE);
			badge.setImageDrawable(AppFlow.getSessionStatus().getBadgeIcon());
		}
		// A missing budget counts as zero. The overspent value is then derived when missing.
		// Example: budget 100 and amount 130 give 30. Budget 0, or an amount at or under the
		// budget, gives 0.
		if (budget == null) budget = CommonUtils.ZERO;
		if (overspent == null) overspent = amount != null && !CommonUtils.isZero(budget) && budget.compareTo(amount) < 0 ? amount.subtract(budget) : CommonUtils.ZERO;
		// Without an explicit progress amount, the fill level follows the amount itself.
		if (progressAmount == null) progressAmount = amount != null ? amount : CommonUtils.ZERO;
		// An unknown destination keeps the remaining-budget line hidden.
		final boolean excluded = destination != null && destination.isUnknown();
		String title = " ";
		final String description;
		final Integer iconRes;
		final boolean circular;
		int iconColor = 0xff9e9e9e;

		// Picks the title, icon, accessibility description and shape for each type. Categories are
		// circular and accounts use a rounded rectangle. A null category gets the "more" text with
		// the expand icon. The collapse and "new" rows force a zero amount and keep the blank
		// title.
		switch (type) {
			case CATEGORY:
			case CATEGORY_MORE:
				if (category != null) {
					title = category.getTitle();
					iconColor = category.getIconColor();
					iconRes = category.getIconRes();
				} else {
					title = AppUtils.getStringOrNull(R.string.category_default_more);
					iconRes = IconCatalog.getIconRes(IconCatalog.systemExpandOrdinal);
				}
				description = title;
				circular = true;
				break;
			case ACCOUNT:
				if (category != null) {
					title = category.getTitle();
					iconColor = category.getIconColor();
					iconRes = category.getIconRes();
				} else {
					title = AppUtils.getStringOrNull(R.string.category_default_more);
					iconRes = IconCatalog.getIconRes(IconCatalog.systemExpandOrdinal);
				}
				description = title;
				circular = false;
				break;
			case CATEGORY_MORE_COLLAPSE:
				iconRes = IconCatalog.getIconRes(IconCatalog.systemCollapseOrdinal);
				amount = CommonUtils.ZERO;
				description = "Collapse";
				circular = true;
				break;
			case CATEGORY_NEW:
				iconRes = IconCatalog.getIconRes(IconCatalog.systemAddOrdinal);
				amount = CommonUtils.ZERO;
				description = ResourceCache.getString2(R.string.category_new_category);
				circular = true;
				break;
			case ACCOUNT_NEW:
				iconRes = IconCatalog.getIconRes(IconCatalog.systemAddOrdinal);
				amount = CommonUtils.ZERO;
				description = ResourceCache.getString2(R.string.account_new_account);
				circular = false;
				break;
			default:
				title = "";
				description = null;
				iconRes = null;
				iconColor = 0;
				circular = false;
				break;
		}
		final String symbol = currency != null ? currency.getSymbol() : "";

		double budgetValue = budget.doubleValue();
		double progressValue = progressAmount.doubleValue();

		boolean overspentZero = CommonUtils.isZero(overspent);
		boolean amountZero = CommonUtils.isZero(amount);
		boolean budgetZero = CommonUtils.isZero(budget);
		boolean showOverspent = selected && !overspentZero;
		boolean progressZero = CommonUtils.isZero(progressAmount);
		final Amount remaining;
		// The remaining amount is the budget minus the amount, or zero when there is no budget. It
		// is null when the amount is null, which keeps the secondary line hidden. A negative
		// remaining amount is shown as zero below.
		if (amount != null) {
			remaining = budgetZero ? CommonUtils.ZERO : budget.subtract(amount);
		} else {
			remaining = null;
		}
		float amountAlpha;
		// && binds tighter than ||. A zero amount gets 0.6 alpha when the row is selected and
		// either its budget is non-zero or both its progress is zero and no total shows. Otherwise
		// a zero amount gets 0.5. A null or non-zero amount stays fully opaque.
		if (amount != null && amountZero) {
			if (selected && progressZero && !showTotal || !budgetZero && selected) {
				amountAlpha = 0.6f;
			} else {
				amountAlpha = 0.5f;
			}
		} else {
			amountAlpha = 1f;
		}

		// Without a currency the balance is transparent, yet it is left VISIBLE below, so it still
		// reserves its space.
		balanceView.setAlpha(currency == null ? 0f : 1f);
		// Uses the smaller of amountAlpha and a cap. The cap is 0.5 with no budget, half of
		// amountAlpha when progress equals the budget, and amountAlpha otherwise. Example:
		// amountAlpha 1, budget 50, progress 50 give 0.5.
		secondaryMoneyView.setAlpha(Math.min(amountAlpha, budgetZero ? 0.5f : budgetValue == progressValue ? amountAlpha/2 : amountAlpha));
		overspentView.setAlpha(amountAlpha);

		if (amount == null && budgetZero && overspentZero) {
			// Dims only rows with nothing to show (no amount, zero budget and zero overspent) that
			// have a currency and are not activated.
			icon.setAlpha(currency != null && !isActivated() ? 0.5f : 1f);
			titleView.setAlpha(currency != null && !isActivated() ? 0.5f : 1f);
		} else {
			icon.setAlpha(1f);
			titleView.setAlpha(1f);
		}

		// Fill level of the icon
		Float progress = selected && budgetValue != 0.0 ? Float.valueOf((float) (progressValue/budgetValue)) : null;

		// Icon color
		final boolean isNew = type == RowType.ACCOUNT_NEW || type == RowType.CATEGORY_NEW;
		final int actualColor = AppSettings.Palette.adjustTone(iconColor, !selected || !amountZero);
		// New rows get a faint fill. With no progress level, the fill is faint for a zero amount
		// and opaque otherwise. With a progress level it is 0.375, and the ring gradient paints
		// the filled part over it.
		final int spinnerFillColor = ColorScheme.withAlphaFraction(actualColor, isNew ? 0.075f : progress == null ? (amountZero ? 0.125f : 1.0f) : 0.375f);
		// The glyph takes the tile color only for a zero amount without progress. Otherwise it is
		// tinted colorNone against the stronger fill.
		final int spinnerIconColor = amountZero && progress == null ? actualColor : AppSettings.Palette.colorNone;
		final int spinnerRingColor = ColorScheme.withAlphaFraction(actualColor, isNew ? 0.5f : amountZero ? 0.75f : 1f);

		// isNew is passed as the ring flag, so only the "new" rows get a dashed ring. A null
		// offset and a null cutout radius mean no cutout is drawn.
		icon.bind(
				circular,
				iconRes,
				spinnerFillColor,
				spinnerIconColor,
				spinnerRingColor,
				progress,
				isNew,
				null,
				null,
				LayoutHelper.dpToPx[6]);

		icon.setContentDescription(description);
		titleView.setText(title);
		titleView.setTextColor(AppSettings.Palette.tertiaryDim);

		// Texts change only when the needed values exist. Otherwise each view keeps its earlier
		// text.
		if (amount != null && currency != null) {
			balanceView.setText(
					amountZero ? AppSettings.Palette.headerTint : AppSettings.Palette.adjustTone(actualColor, false),
					CurrencyUtils.formatCodeAmount(currency, amount, true),
					symbol);
		}
		if (remaining != null && currency != null) {
			secondaryMoneyView.setText(AppSettings.Palette.headerTint, CurrencyUtils.formatSymbolAmount(currency, CommonUtils.isNegative(remaining) ? CommonUtils.ZERO : remaining, true), symbol);
		}
		// The overspent badge replaces the remaining amount only on selected, overspent rows
		// outside a budget transfer. A budget transfer hides both the balance and the remaining
		// amount. INVISIBLE rather than GONE keeps their space.
		if (showOverspent && !transferToBudget) {
			balanceView.setVisibility(showBalance ? VISIBLE : INVISIBLE);
			secondaryMoneyView.setVisibility(INVISIBLE);
			overspentView.setVisibility(VISIBLE);
			if (currency != null) {
				overspentView.setValues(CurrencyUtils.formatSymbolAmount(currency, overspent, true), symbol, AppSettings.Palette.adjustTone(actualColor, true), AppSettings.Palette.colorNone);
			}
		} else {
			// Without a currency the balance stays VISIBLE, but its alpha is 0.
			balanceView.setVisibility(!transferToBudget && (amount != null || currency == null) ? VISIBLE : INVISIBLE);
			secondaryMoneyView.setVisibility(!transferToBudget && remaining != null && showBalance && !excluded ? VISIBLE : INVISIBLE);
			overspentView.setVisibility(INVISIBLE);
			if (secondaryMoneyView.getVisibility() == VISIBLE && currency != null) {
				// overspentView stays INVISIBLE here. It still gets values, using the plain tile
				// color, whenever the remaining amount shows, and onMeasure uses its height for
				// the shared line.
				overspentView.setValues(CurrencyUtils.formatSymbolAmount(currency, overspent, true), symbol, actualColor, AppSettings.Palette.colorNone);
			}
		}

		// The ripple uses the tile color at alpha 0x80.
		ViewStyles.setRippleColor(indicator, ColorScheme.setAlpha(actualColor, 0x80));
	}

	public void setSize(int size) {
		ViewGroup.LayoutParams lp = icon.getLayoutParams();
		// Compares only the width, because width and height are always set together. forceLayout
		// marks this view for a new measure but does not schedule a layout pass.
		if (lp.width != size) {
			lp.width = size;
			lp.height = size;
			icon.setLayoutParams(lp);
			forceLayout();
		}
	}

	public RowType getType() {
		return type;
	}

	public Account2 getDestination() {
		return destination;
	}

	/** Icon tile with an optional ring and progress fill
	 */
	public static class CircleIconView extends ViewGroup {
		public CircleIconView(Context context) {
			super(context);
			setWillNotDraw(false);
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			fillPath = new Path();
			ringPath = new Path();
			cutoutPath = new Path();
			iconView = new ImageView(context);
			iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			addView(iconView);
		}
		/**
		 * Used only when cutoutRadius is non-null. onDraw then reads it without a null check.
		 */
		private PointF offset;
		private Float cutoutRadius;
		private boolean circular;
		private boolean ringed;
		private int color;
		private int ringColor;

		private DashPathEffect dashEffect;
		private int cornerRadius;

		private final Paint paint;
		private final Path fillPath;
		private final Path ringPath;
		private final Path cutoutPath;
		private LinearGradient fillShader;
		private LinearGradient ringShader;
		private final ImageView iconView;

		private Float progress;

		/**
		 * Stores the drawing state, clamps progress to [0, 1], tints the glyph, builds the dash
		 * effect for ringed tiles and rebuilds the gradients. Example: 1.4 becomes 1 and -0.2
		 * becomes 0. A null icon resource hides the glyph but keeps its space.
		 */
		public void bind(boolean isCircular, Integer iconResId, int color, Integer iconColor, int ringColor, Float progress, boolean isRinged, PointF offset, Float offsetCutoutRadius, int cornerRadius) {
			this.offset = offset;
			cutoutRadius = offsetCutoutRadius;
			circular = isCircular;
			ringed = isRinged;
			this.color = color;
			this.ringColor = ringColor;
			this.cornerRadius = cornerRadius;
			this.progress = progress != null ? Math.max(0f, Math.min(1f, progress)) : null;

			if (iconResId != null) {
				iconView.setVisibility(VISIBLE);
				iconView.setImageDrawable(ResourceCache.getDrawable(iconResId));
				iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			} else {
				iconView.setVisibility(INVISIBLE);
			}

			if (isRinged) {
				// A dash of dpToPx[8] followed by a gap of dpToPx[5]. It is built only for ringed
				// tiles, and onDraw applies it only then.
				dashEffect = new DashPathEffect(new float[] { LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[5]}, 0);
			}

			// Uses the current size. Before the first layout that size may be zero, and
			// onSizeChanged rebuilds the gradients with the real size.
			buildGradients();

			invalidate();
		}

		private void buildGradients() {
			final float h = Math.min(getWidth(), getHeight());
			int c0, c1, c2;
			// Only opaque fill colors get the three-tone gradient. A translucent fill stays flat.
			// The ring is always shaded. Both overlay alphas are 15, since 255/16 and 0xf0/16 both
			// equal 15 in integer division.
			if (Color.alpha(color) != 255) {
				c0 = color;
			} else {
				c0 = ViewStyles.overlayColors(color, 0xffffff | ((255/16) << 24));
			}
			c1 = color;
			if (Color.alpha(color) != 255) {
				c2 = color;
			} else {
				c2 = ViewStyles.overlayColors(color, 0x000000 | ((0xf0/16) << 24));
			}
			// A vertical gradient over the square's side h, with the base color placed at 38% of
			// the height.
			fillShader = new LinearGradient(0, 0, 0, h, new int[]{c0, c1, c2}, new float[] {0, 0.38f, 1}, Shader.TileMode.REPEAT);
			ringShader = new LinearGradient(0, 0, 0, h, new int[] { ViewStyles.overlayColors(ringColor, 0xffffff | ((255/16) << 24)), ringColor, ViewStyles.overlayColors(ringColor, 0x000000 | ((0xf0/16) << 24))}, new float[] {0, 0.38f, 1f}, Shader.TileMode.REPEAT);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			final float w = getWidth();
			final float h = getHeight();
			final float R = Math.min(w, h);
			// The ring stroke is dpToPx[2]/2 for dashed rings and dpToPx[3]/2 otherwise.
			final float ringStroke = LayoutHelper.dpToPx[ringed ? 2 : 3]/2f;
			// The corner radius scales with the height relative to dpToPx[54] but never drops
			// below half of cornerRadius. Example: a height of half dpToPx[54] gives 0.5 times
			// cornerRadius.
			final float corner = (float) (cornerRadius * Math.max(0.5, h/ LayoutHelper.dpToPx[54]));
			canvas.save();

			// Build cutout
			if (cutoutRadius != null) {
				cutoutPath.reset();
				// The cutout circle is centered at (offset.x + w, offset.y + h), or at (-offset.x,
				// offset.y + h) in right-to-left layouts.
				cutoutPath.addCircle(AppUtils.isRtl() ? -offset.x : offset.x + w, offset.y + h, cutoutRadius, Path.Direction.CW);
			}

			// Build fill background
			fillPath.reset();
			if (circular) {
				fillPath.addCircle(w / 2f, h / 2f, R / 2f, Path.Direction.CW);
			} else {
				// A rectangular tile spans the full square width and 90% of its height, centered.
				final float ch = R*0.9f/2, cw = R/2;
				fillPath.addRoundRect(w / 2f - cw, h / 2f - ch, w / 2f + cw, h / 2f + ch, corner, corner, Path.Direction.CW);
			}
			// Remove cutout from fill
			if (cutoutRadius != null) {
				fillPath.op(cutoutPath, Path.Op.DIFFERENCE);
			}

			// A full progress level skips the base fill, because the clipped gradient fill below
			// covers the whole shape.
			if (progress == null || progress != 1f) {
				paint.setStyle(Paint.Style.FILL);
				paint.setShader(fillShader);

				canvas.drawPath(fillPath, paint);
			}

			if (ringed || progress != null) {
				ringPath.reset();
				if (circular) {
					// Insetting by half the stroke keeps the stroke's outer edge at R/2, inside
					// the view. Example: a radius of (R - s)/2 plus s/2 equals R/2.
					ringPath.addCircle(w / 2f, h / 2f, (R - ringStroke) / 2f, Path.Direction.CW);
				} else {
					final float ch = (R*0.9f-ringStroke)/2, cw = (R-ringStroke) /2;
					ringPath.addRoundRect(w / 2f - cw, h / 2f - ch, w / 2f + cw, h / 2f + ch, corner, corner, Path.Direction.CW);
				}

				if (cutoutRadius != null) {
					ringPath.op(cutoutPath, Path.Op.DIFFERENCE);
				}

				paint.setShader(ringShader);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(ringStroke);
				paint.setPathEffect(ringed ? dashEffect : null);
				canvas.drawPath(ringPath, paint);

				if (progress != null) {
					// Clips away the top (1 - progress) of the square, so the gradient fills from
					// the bottom up. Example: progress 0.25 with R 100 clips the top 75 px and
					// fills the lowest 25. restore() removes the clip.
					int y = Math.round((1f - progress) * R);
					canvas.clipRect(0, h / 2f - R / 2 + y, w, h / 2f + R / 2);
					paint.setStyle(Paint.Style.FILL);
					paint.setShader(ringShader);
					canvas.drawPath(fillPath, paint);
				}
			}
			canvas.restore();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			buildGradients();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
			int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
			iconView.measure(MeasureSpec.makeMeasureSpec(maxWidth/2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(maxHeight/2, MeasureSpec.EXACTLY));
			// Takes the full spec sizes whatever their mode. The glyph is measured at exactly half
			// of each side.
			setMeasuredDimension(maxWidth, maxHeight);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// Places the glyph at the tile's center.
			LayoutHelper.layoutView(iconView, (r - l) / 2, (b - t)/2, 192);
		}
	}

}
