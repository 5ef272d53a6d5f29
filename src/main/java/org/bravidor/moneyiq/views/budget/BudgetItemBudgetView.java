/*
 * A grid tile that shows one budget destination (a category or an account) or a placeholder tile,
 * with a title, a balance row, a layered round icon whose coloured fill rises with a fraction, and
 * a remaining-amount row or an over-budget tag. bind() stores the type, destination and row order,
 * fills every child and sets their visibility and alpha. onMeasure then sums the heights of the
 * visible rows into contentHeight. onLayout reuses that value to centre the same stack vertically,
 * so bind must run before measuring, and measuring must run before layout. The tile size class
 * comes from device checks and selects the icon diameter and the three vertical gaps.
 */
package org.bravidor.moneyiq.views.budget;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.data.Amounts;
import org.bravidor.moneyiq.data.DM;
import org.bravidor.moneyiq.data.Destination;
import org.bravidor.moneyiq.data.IQ;
import org.bravidor.moneyiq.data.IQCurrencies;
import org.bravidor.moneyiq.data.IQCurrency;
import org.bravidor.moneyiq.data.IQIcons;
import org.bravidor.moneyiq.data.IQOverview;
import org.bravidor.moneyiq.helpers.BitHelper;
import org.bravidor.moneyiq.helpers.DeviceUtils;
import org.bravidor.moneyiq.helpers.H;
import org.bravidor.moneyiq.helpers.LayoutHelper;
import org.bravidor.moneyiq.helpers.ResourceHelper;
import org.bravidor.moneyiq.helpers.ViewUtils;
import org.bravidor.moneyiq.widgets.MoneyView;
import org.bravidor.moneyiq.widgets.TagMoneyView;

import money.core.amount.Amount;

public class BudgetItemBudgetView extends ViewGroup {

	public static final ClipData EMPTY_CLIP = ClipData.newPlainText("", "");
	/**
	 * Index into LayoutHelper.dimens for the offset between the account badge and the icon's
	 * top-right corner: 4 on low-density screens, otherwise 6.
	 */
	public static final int SPACING_INDEX = DeviceUtils.isLowDensity() ? 4 : 6;

	public enum Type {
		CATEGORY, CATEGORY_MORE, ACCOUNT, NEW_CATEGORY, NEW_ACCOUNT, COLLAPSE_OTHER
	}

	/**
	 * The two money rows swap their fonts and positions when swapRows is set, so their names do
	 * not always match what they show on screen.
	 */
	private MoneyView balanceView, budgetView;
	private TagMoneyView overBalanceView;
	private TextView titleView;
	private ImageView background, accountIcon;
	private View divider;
	private BackgroundLayers iconLayers;
	private float alpha;
	private Size size;
	private Type type;
	private Destination destination;
	private int contentHeight;
	private boolean swapRows;
	private boolean stacked;
	
	/**
	 * Draws the round icon as four stacked images, added in the order empty, fill, tune, icon so
	 * that the icon glyph is drawn on top of the background images.
	 */
	private class BackgroundLayers extends ViewGroup {

		private ImageView emptyLayer, fillLayer, iconLayer, tuneLayer;
		private int emptyRes;
		private int fillRes;
		private int tuneRes;
		private int iconRes;
		private int iconTint;
		private int fillTint;
		private float fillFraction;

		public BackgroundLayers(Context context) {
			super(context);

			emptyLayer = new ImageView(context);
			emptyLayer.setScaleType(ScaleType.FIT_XY);
			emptyLayer.setImageDrawable(ResourceHelper.getDrawable(R.mipmap.ic_cat_background_empty));
			addView(emptyLayer, -1, -1);

			fillLayer = new AppCompatImageView(context) {
				@Override
				protected void onDraw(Canvas canvas) {
					// Only the band from fillFraction times the height down to the bottom is
					// drawn, so fillFraction is the unfilled share measured from the top; with a
					// stored 0.25 and a 100 px height, rows 25 to 100 are painted and the fill
					// looks 75% full.
					canvas.clipRect(0, Math.round(getMeasuredHeight() * fillFraction), getMeasuredWidth(),
							getMeasuredHeight());
					super.onDraw(canvas);
				}
			};
			fillLayer.setScaleType(ScaleType.FIT_XY);
			fillLayer.setImageDrawable(ResourceHelper.getDrawable(R.mipmap.ic_cat_background_fill));
			addView(fillLayer, -1, -1);

			tuneLayer = new ImageView(context);
			tuneLayer.setScaleType(ScaleType.FIT_XY);
			tuneLayer.setImageDrawable(ResourceHelper.getDrawable(R.mipmap.ic_cat_background_tune));
			addView(tuneLayer, -1, -1);

			iconLayer = new ImageView(context);
			iconLayer.setScaleType(ScaleType.FIT_XY);
			addView(iconLayer, -1, -1);
		}

		/**
		 * A resource id of 0 hides its layer with INVISIBLE rather than GONE, so the layer keeps
		 * its measured size. The icon glyph is tinted with fillTint, and the fill image with
		 * iconTint unless there is no icon or no tint, in which case the theme primary colour is
		 * used.
		 */
		public void setLayers(int emptyRes, int fillRes, int tuneRes, int iconRes, int iconTint, int fillTint) {

			if(iconRes == 0) {
				iconLayer.setVisibility(View.INVISIBLE);
			} else {
				iconLayer.setVisibility(View.VISIBLE);
				iconLayer.setImageDrawable(ResourceHelper.getDrawable(iconRes));
				iconLayer.setColorFilter(fillTint, PorterDuff.Mode.SRC_IN);
			}

			if(fillRes == 0) {
				fillLayer.setVisibility(View.INVISIBLE);
			} else {
				fillLayer.setVisibility(View.VISIBLE);
				fillLayer.setImageDrawable(ResourceHelper.getDrawable(fillRes));

				if(iconTint == 0 || iconRes == 0) {
					fillLayer.setColorFilter(DM.getTheme().primaryColor, PorterDuff.Mode.SRC_IN);
				} else {
					fillLayer.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				}
			}

			if(emptyRes == 0) {
				emptyLayer.setVisibility(View.INVISIBLE);
			} else {
				emptyLayer.setVisibility(View.VISIBLE);
				emptyLayer.setImageDrawable(ResourceHelper.getDrawable(emptyRes));

				if(iconTint == 0 || iconRes == 0) {
					fillLayer.clearColorFilter();
				} else {
					emptyLayer.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				}
			}

			if(tuneRes == 0) {
				tuneLayer.setVisibility(View.INVISIBLE);
			} else {
				tuneLayer.setVisibility(View.VISIBLE);
				tuneLayer.setImageDrawable(ResourceHelper.getDrawable(tuneRes));
			}
		}

		/**
		 * Clamps the incoming fraction to 0..1 and stores its complement for the fill clip. For
		 * example, 1.5 becomes 1 and is stored as 0, so the fill is drawn in full, while -0.2
		 * becomes 0 and is stored as 1, so no fill is drawn.
		 */
		public void setState(int emptyRes, int fillRes, int tuneRes, int iconRes, int iconTint, int fillTint,
				float fillFraction) {
			this.fillFraction = 1 - Math.min(1f, Math.max(0f, fillFraction));
			this.emptyRes = emptyRes;
			this.fillRes = fillRes;
			this.tuneRes = tuneRes;
			this.iconRes = iconRes;
			this.iconTint = iconTint;
			this.fillTint = fillTint;
			setLayers(this.emptyRes, this.fillRes, this.tuneRes, this.iconRes, this.iconTint, this.fillTint);
		}

		/**
		 * All four layers are placed with the same call and anchor at the centre of this view, so
		 * they overlap exactly.
		 */
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

			final int width = right - left;
			final int height = bottom - top;

			final int centerX = width / 2;
			final int centerY = height / 2;

			LayoutHelper.place(iconLayer, centerX, centerY, 12);
			LayoutHelper.place(emptyLayer, centerX, centerY, 12);
			LayoutHelper.place(fillLayer, centerX, centerY, 12);
			LayoutHelper.place(tuneLayer, centerX, centerY, 12);
		}

		/**
		 * The three background images get this view's own specs, while the icon glyph is forced to
		 * exactly half the width and height; a 46 px marker gets a 23 × 23 px glyph.
		 */
		@Override
		protected void onMeasure(int widthSpec, int heightSpec) {

			final int width = MeasureSpec.getSize(widthSpec);
			final int height = MeasureSpec.getSize(heightSpec);

			measureChild(emptyLayer, widthSpec, heightSpec);
			measureChild(fillLayer, widthSpec, heightSpec);
			measureChild(tuneLayer, widthSpec, heightSpec);

			iconLayer.measure(MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height / 2, MeasureSpec.EXACTLY));

			setMeasuredDimension(width, height);
		}
	}

	/**
	 * Picks the tile size class from the current device through getSize().
	 */
	public BudgetItemBudgetView(Context context) {
		this(context, getSize());
	}

	/**
	 * The order of addView calls sets the drawing order: the selector background sits at the
	 * bottom and the account badge on top. The divider and the icon layers share the marker size,
	 * so the divider sits directly behind the icon.
	 */
	public BudgetItemBudgetView(Context context, Size size) {
		super(context);

		this.size = size;
		final int markerSize = getItemSize(this.size);
		// With clipping to padding turned off, children such as the account badge may draw into
		// the padding area.
		setClipToPadding(false);

		background = new ImageView(context);
		background.setScaleType(ScaleType.FIT_XY);
		background.setImageDrawable(ResourceHelper.getDrawable(R.drawable.ic_selector_rounded));
		addView(background, -1, -1);

		divider = new View(context);
		if(H.isRtl()) {
			// The divider gets a ripple background only in right-to-left layouts; otherwise it
			// only receives the plain colour set in bind.
			ViewUtils.setRippleBackground(divider);
		}
		addView(divider, markerSize, markerSize);

		iconLayers = new BackgroundLayers(context);
		addView(iconLayers, markerSize, markerSize);

		titleView = new TextView(context);
		LayoutHelper.applyStyle(titleView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, DM.Font.GRID_TITLE,
				ResourceHelper.getTextStyle(R.array.list_title).text);
		titleView.setPadding(LayoutHelper.dimens[4], 0, LayoutHelper.dimens[4], 0);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setMaxLines(1);
		addView(titleView, -2, -2);

		balanceView = new MoneyView(context, DM.Font.GRID_BALANCE, DM.Font.GRID_BALANCE_CURRENCY);
		balanceView.setPadding(LayoutHelper.dimens[4], 0, LayoutHelper.dimens[4], 0);
		addView(balanceView, -2, -2);

		budgetView =
				new MoneyView(context, DM.Font.GRID_BUDGET, DM.Font.GRID_BUDGET_CURRENCY);
		budgetView.setPadding(LayoutHelper.dimens[4], 0, LayoutHelper.dimens[4], 0);
		addView(budgetView, -2, -2);

		overBalanceView = new TagMoneyView(context, DM.Font.GRID_BALANCE_OVER);
		overBalanceView.setPadding(LayoutHelper.dimens[4], 0, LayoutHelper.dimens[4], 0);
		LayoutHelper.applyStyle(overBalanceView, Gravity.LEFT | Gravity.TOP, DM.Font.GRID_BALANCE_OVER_CURRENCY,
				ResourceHelper.getTextStyle(R.array.grid_over).text);
		overBalanceView.setMaxLines(1);
		overBalanceView.setTagsPaddingHorizontal(LayoutHelper.dimens[6]);
		overBalanceView.setTagsPaddingVertical(LayoutHelper.dimens[3]);
		addView(overBalanceView, -2, -2);

		accountIcon = new ImageView(context);
		accountIcon.setScaleType(ScaleType.FIT_XY);
		addView(accountIcon, -1, -1);
	}

	/**
	 * Maps each size class to a dimens index for the icon diameter, which grows from SMALL (40) to
	 * TABLET (56); every enum value has its own case.
	 */
	static int getItemSize(Size size) {
		switch(size) {
			case SMALL:
				return LayoutHelper.dimens[40];
			case NORMAL:
				return LayoutHelper.dimens[46];
			case LARGE:
				return LayoutHelper.dimens[48];
			case EXTRA:
				return LayoutHelper.dimens[52];
			case TABLET:
				return LayoutHelper.dimens[56];
			default:
				return LayoutHelper.dimens[20];
		}
	}

	/**
	 * The top, middle and bottom gaps are added in both onMeasure and onLayout, so any change here
	 * affects both passes in the same way.
	 */
	static int getTopSpacing(Size size) {
		switch(size) {
			case SMALL:
				return LayoutHelper.dimens[0];
			case NORMAL:
				return LayoutHelper.dimens[1];
			case LARGE:
				return LayoutHelper.dimens[1];
			case EXTRA:
				return LayoutHelper.dimens[1];
			case TABLET:
				return LayoutHelper.dimens[1];
			default:
				return LayoutHelper.dimens[1];
		}
	}

	static int getMiddleSpacing(Size size) {
		switch(size) {
			case SMALL:
				return LayoutHelper.dimens[2];
			case NORMAL:
				return LayoutHelper.dimens[3];
			case LARGE:
				return LayoutHelper.dimens[5];
			case EXTRA:
				return LayoutHelper.dimens[5];
			case TABLET:
				return LayoutHelper.dimens[5];
			default:
				return LayoutHelper.dimens[1];
		}
	}

	static int getBottomSpacing(Size size) {
		switch(size) {
			case SMALL:
				return LayoutHelper.dimens[3];
			case NORMAL:
				return LayoutHelper.dimens[4];
			case LARGE:
				return LayoutHelper.dimens[5];
			case EXTRA:
				return LayoutHelper.dimens[5];
			case TABLET:
				return LayoutHelper.dimens[6];
			default:
				return LayoutHelper.dimens[1];
		}
	}

	enum Size {
		SMALL, NORMAL, LARGE, EXTRA, TABLET
	}

	/**
	 * The checks run in a fixed order: a tablet always gets TABLET even if it also reports a small
	 * screen, and an extra-large screen is only tested once the screen is known to be large.
	 */
	public static Size getSize() {
		// @formatter:off
		if (DeviceUtils.isTablet()) return Size.TABLET;
		if (DeviceUtils.isSmallScreen()) return Size.SMALL;
		if(DeviceUtils.isLargeScreen()) {
			if (DeviceUtils.isExtraLargeScreen()) return Size.EXTRA;
			return Size.LARGE;
		}
		// @formatter:on
		return Size.NORMAL;
	}

	/**
	 * Null amounts are replaced before any use. The type switch below can force a zero balance and
	 * hide the icon. Several booleans derived from the amounts then decide the alpha, the colours
	 * and whether the remaining row or the over tag is visible.
	 */
	public void bind(boolean actuals, boolean budgetVisible, boolean swapRows, Type type, Destination destination,
			Amount balance, Amount actualBalance, Amount budget,
			Amount futureBalance, IQCurrency currency, boolean showAccount, boolean dragMode) {

		this.type = type;
		this.destination = destination;
		this.swapRows = swapRows;

		// Passes into the alpha choice below: a dimmed tile gets 0.4 instead of 0.25 only when
		// over mode is off, it shows actuals and its future balance is zero.
		final boolean overMode = IQOverview.hasAnyBudget() && !IQ.isBasicMode();

		if(!showAccount) {
			accountIcon.setVisibility(View.INVISIBLE);
		} else {
			accountIcon.setVisibility(View.VISIBLE);
			accountIcon.setImageDrawable(IQ.getAccountBadge().getDrawable());
		}

		if(actualBalance == null) {
			actualBalance = Amounts.ZERO;
		}

		// A missing budget is derived only when a balance exists and a non-zero actual is below
		// it. For example, balance 100 and actual 80 give a budget of 20; every other case gives
		// 0.
		if(budget == null) {
			if(balance != null && !Amounts.isZero(actualBalance) && (actualBalance.compareTo(balance) < 0)) {
				budget = balance.subtract(actualBalance);
			} else {
				budget = Amounts.ZERO;
			}
		}

		// A missing future balance falls back to the balance, or to zero when the balance is also
		// null; the fill fraction below reads it.
		if(futureBalance == null) {
			if(balance != null) {
				futureBalance = balance;
			} else {
				futureBalance = Amounts.ZERO;
			}
		}

		// the row shown on top takes the balance fonts, the other one the budget fonts
		final MoneyView budgetFontView;
		if(this.swapRows) {
			budgetView.setFonts(DM.Font.GRID_BALANCE, DM.Font.GRID_BALANCE_CURRENCY);
			budgetFontView = this.balanceView;
		} else {
			balanceView.setFonts(DM.Font.GRID_BALANCE, DM.Font.GRID_BALANCE_CURRENCY);
			budgetFontView = this.budgetView;
		}
		budgetFontView.setFonts(DM.Font.GRID_BUDGET, DM.Font.GRID_BUDGET_CURRENCY);

		// Without a destination, the tile shows the default "more" title, the default icon and a
		// fixed grey tint.
		String title = this.destination != null ? this.destination.getName() : H.getString(R.string.category_default_more);
		int iconRes = this.destination != null ? this.destination.getIcon() : IQIcons.getResource(IQIcons.DEFAULT_ICON);
		int fillTint = this.destination != null ? this.destination.getColor() : 0xFF9E9E9E;
		int iconTint = ResourceHelper.getColor(R.color.category_icon);

		// Excluded destinations never show the over tag, hide the remaining row and may have their
		// balance row removed.
		final boolean excluded = this.destination != null && this.destination.isExcluded();

		int bgEmptyRes = 0, bgFillRes = 0, bgTuneRes = 0;

		// placeholder tiles use the theme color and show neither icon nor balance
		switch(type) {
			case CATEGORY_MORE:
			case CATEGORY:
				bgEmptyRes = R.mipmap.ic_cat_background_empty;
				bgFillRes = R.mipmap.ic_cat_background_fill;
				bgTuneRes = R.mipmap.ic_cat_background_tune;
				break;
			case ACCOUNT:
				bgEmptyRes = R.mipmap.ic_acc_background_empty;
				bgFillRes = R.mipmap.ic_acc_background_fill;
				bgTuneRes = R.mipmap.ic_acc_background_tune;
				break;
			case NEW_CATEGORY:
				title = "";
				bgFillRes = R.mipmap.ic_cat_background_new;
				fillTint = DM.getTheme().primaryColor;
				balance = Amounts.ZERO;
				iconRes = 0;
				break;
			case NEW_ACCOUNT:
				title = "";
				bgFillRes = R.mipmap.ic_acc_background_new;
				fillTint = DM.getTheme().primaryColor;
				balance = Amounts.ZERO;
				iconRes = 0;
				break;
			case COLLAPSE_OTHER:
				title = "";
				bgFillRes = R.mipmap.ic_cat_collapse_other;
				fillTint = DM.getTheme().primaryColor;
				balance = Amounts.ZERO;
				iconRes = 0;
				break;
		}

		final String currencyStr = currency != null ? currency.getSymbol() : "";

		final double actual = actualBalance.doubleValue();
		final double future = futureBalance.doubleValue();

		final boolean zeroBudget = Amounts.isZero(budget);
		final boolean zeroBalance = Amounts.isZero(balance);
		final boolean zeroActual = Amounts.isZero(actualBalance);
		final boolean zeroAll = Amounts.isZero(actualBalance) && zeroBalance;
		final boolean showOverBalance = actuals && excluded == false && zeroBudget == false;
		final boolean zeroFuture = Amounts.isZero(futureBalance);
		// The second row shows the remaining amount, actual minus balance, rather than the budget.
		// With actual 80 and balance 100 it shows -20; with a null balance it shows the actual
		// itself.
		final Amount remain = balance != null ? actualBalance.subtract(balance) : actualBalance;

		// Outside drag mode, a tile with a balance is dimmed when the row it shows on top is
		// empty, when swapped rows have no actual and no over tag, or when it is excluded.
		if(!dragMode && balance != null
				&& ((this.swapRows && zeroAll) || (!this.swapRows && zeroBalance)
						|| (this.swapRows && zeroActual && !showOverBalance)
						|| (excluded && (this.swapRows || zeroBalance)))) {
			// Dimmed tiles get 0.4 when they show actuals and either have a non-zero actual or
			// have a zero future balance outside over mode; all other dimmed tiles get 0.25.
			alpha = (actuals && zeroFuture && !overMode) || (!zeroActual && actuals) ? .4f : .25f;
		} else {
			alpha = 1f;
		}

		// Alpha 0 hides the balance row without a currency but keeps its space in the layout.
		balanceView.setAlpha(currency == null ? 0 : this.alpha);
		// In drag mode the row is fixed at 0.6. Otherwise a zero actual hides it, and in unswapped
		// order an actual equal to the future halves it; with alpha 1, actual 50 and future 50 the
		// row gets 0.5.
		budgetView.setAlpha(dragMode ? .6f : Math.min(this.alpha,
				zeroActual ? 0 : ((this.swapRows == false && actual == future) ? this.alpha / 2 : this.alpha)));
		overBalanceView.setAlpha(this.alpha);

		// Tiles without a balance dim their icon and title to 0.25 only when a currency is set and
		// the tile is not activated.
		if(balance == null) {
			iconLayers.setAlpha(currency != null && isActivated() == false ? 0.25f : 1f);
			titleView.setAlpha(currency != null && isActivated() == false ? 0.25f : 1f);
		} else {
			iconLayers.setAlpha(currency == null ? 1f : this.alpha);
			titleView.setAlpha(currency != null ? this.alpha : 1f);
		}

		BitHelper.withAlpha(fillTint, Math.round(this.alpha * 0xFF));

		// The fill level is future divided by actual when actuals are shown; with future 30 and
		// actual 120, the bottom quarter of the icon is filled. A zero actual or actuals turned
		// off gives a full icon.
		final float innerFast = actuals && actual != 0
				? (float) (future / actual)
				: 1f;
		// The two tints are passed crosswise: normally the background images take the destination
		// colour and the glyph takes the category icon colour, and in drag mode the colours are
		// swapped. The tune layer is dropped while dragging.
		iconLayers.setState(bgEmptyRes, bgFillRes, dragMode ? 0 : bgTuneRes, iconRes,
				dragMode ? iconTint : fillTint, dragMode ? fillTint : iconTint, innerFast);

		titleView.setText(title);
		titleView.setTextColor(dragMode ? iconTint : DM.getTheme().primaryColor);

		// The balance row is coloured only when both a balance and a currency exist, so with
		// either missing it keeps its previous text.
		if(balance != null && currency != null) {
			int balanceColor;
			if(dragMode) {
				balanceColor = iconTint;
			} else {
				// Swapped rows and zero balances use the secondary theme colour, so only an
				// unswapped non-zero balance shows the destination colour.
				if(this.swapRows || zeroBalance) {
					balanceColor = DM.getTheme().secondaryColor;
				} else {
					balanceColor = fillTint;
				}
			}

			balanceView.setAmount(balanceColor, IQCurrencies.formatCurrency(currency, balance, true), currencyStr);
		}

		if(currency != null) {
			int budgetColor;
			if(dragMode) {
				budgetColor = iconTint;
			} else {
				// The remaining row takes the destination colour only when it sits on top, in
				// swapped order, and has a non-zero actual.
				if(zeroActual == false && this.swapRows) {
					budgetColor = fillTint;
				} else {
					budgetColor = DM.getTheme().secondaryColor;
				}
			}

			budgetView
					.setAmount(budgetColor, IQCurrencies.formatCurrency(currency, remain, true), currencyStr);
		}

		// The over tag replaces the remaining row when actuals are shown, the budget is non-zero,
		// the destination is not excluded and the actual is non-zero; it shows the budget amount,
		// not the remaining amount.
		if(showOverBalance && !zeroActual) {

			// INVISIBLE rather than GONE, so the row is still measured and the tag can reuse its
			// height in layout. The balance row's visibility is not changed on this path and keeps
			// the value set by an earlier bind.
			budgetView.setVisibility(View.INVISIBLE);

			overBalanceView.setVisibility(View.VISIBLE);
			// The tag background uses the expense colour when there is no destination or the
			// destination is an expense, and the income colour otherwise; in drag mode it always
			// uses the list expense icon colour.
			overBalanceView.setTagsBackground(ResourceHelper.getColor(dragMode
					? (R.color.list_icon_expense)
					: (((destination == null || destination.isExpense()) ? R.color.transaction_expense
							: R.color.transaction_income))));
			overBalanceView.setTextColor(dragMode ? fillTint : iconTint);
			overBalanceView.setAmount(IQCurrencies.formatCurrency(currency, budget, true), currencyStr);

		} else {

			overBalanceView.setVisibility(View.GONE);

			if(budgetVisible && !excluded) {
				budgetView.setVisibility(View.VISIBLE);
			} else {
				budgetView.setVisibility(View.INVISIBLE);
			}

			// Because && binds tighter than ||, the row is removed either when the balance is null
			// and a currency is set, or when the destination is excluded, the rows are swapped and
			// the balance is zero.
			if((balance == null && currency != null) || (excluded && this.swapRows)
					&& Amounts.isZero(balance)) {
				balanceView.setVisibility(View.GONE);
			} else {
				balanceView.setVisibility(View.VISIBLE);
			}

		}

		// The rounded selector is shown only while dragging, tinted with the destination colour;
		// the divider always gets a colour at alpha 0x80, about half opacity.
		if(dragMode) {
			background.setVisibility(View.VISIBLE);
			background.setColorFilter(fillTint, PorterDuff.Mode.SRC_IN);
			ViewUtils.setBackgroundColor(divider, BitHelper.withAlpha(iconTint, 0x80));
		} else {
			background.setVisibility(View.INVISIBLE);
			ViewUtils.setBackgroundColor(divider, BitHelper.withAlpha(fillTint, 0x80));
		}
	}

	public Destination getDestination() {
		return destination;
	}

	public Type getType() {
		return type;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		final int width = right - left;
		final int height = bottom - top;
		// size is the inner height, so the content block can be centred within the padding.
		final int size = height - getPaddingTop() - getPaddingBottom();

		final int centerX = width / 2;

		final boolean showBalance = balanceView.getVisibility() == View.VISIBLE;
		final boolean showOver = overBalanceView.getVisibility() == View.VISIBLE;
		final boolean showBudget = budgetView.getVisibility() == View.VISIBLE;

		LayoutHelper.placeRect(background, 0, 0, width, height, 0);

		// Centres the block measured in onMeasure. With height 200, padding 10 at top and bottom
		// and contentHeight 120, size is 180 and y starts at 10 + 30 = 40; content taller than the
		// inner height starts at the top padding.
		int y = getPaddingTop() + Math.max(0, (size - contentHeight) / 2);

		LayoutHelper.place(titleView, centerX, y, 4);
		y += titleView.getMeasuredHeight();

		// The stacked path puts the title, the icon and then a single balance or over row, and
		// returns before the account badge is placed.
		if(this.stacked) {
			y += getTopSpacing(this.size);
			y += getMiddleSpacing(this.size);

			LayoutHelper.place(divider, centerX, y, 4);
			LayoutHelper.place(iconLayers, centerX, y, 4);
			y += iconLayers.getMeasuredHeight();

			y += getBottomSpacing(this.size);

			if(showOver) {
				LayoutHelper.place(overBalanceView, centerX, y + balanceView.getMeasuredHeight()
						+ LayoutHelper.dimens[1], 6);
			} else if(showBalance) {
				LayoutHelper.place(balanceView, centerX, y, 4);
			}

			y += balanceView.getMeasuredHeight();
			return;
		}

		y += getTopSpacing(this.size);

		// In swapped order the top slot is sized by the budget row's height, and the balance is
		// anchored at its vertical middle; this matches onMeasure, which adds the budget height
		// for this slot.
		if(this.swapRows) {
			if(showOver) {
				LayoutHelper.place(overBalanceView, centerX, y + budgetView.getMeasuredHeight()
						+ LayoutHelper.dimens[1], 6);
				y += budgetView.getMeasuredHeight();
			} else {
				if(showBalance) {
					LayoutHelper.place(balanceView, centerX, y + budgetView.getMeasuredHeight() / 2,
							12);
					y += budgetView.getMeasuredHeight();
				}
			}
		} else {
			if(showBalance) {
				LayoutHelper.place(balanceView, centerX, y, 4);
				y += balanceView.getMeasuredHeight();
			}
		}

		y += getMiddleSpacing(this.size);

		// The divider and the icon are placed at the same point, so the divider, which has the
		// same size, stays hidden behind the icon.
		LayoutHelper.place(divider, centerX, y, 4);
		LayoutHelper.place(iconLayers, centerX, y, 4);
		y += iconLayers.getMeasuredHeight();

		y += getBottomSpacing(this.size);

		// In swapped order the budget row is anchored half a balance-row height below y, which
		// matches the half heights that onMeasure adds for this slot.
		if(showBudget || showOver) {
			if(this.swapRows) {
				LayoutHelper.place(budgetView, centerX, y + balanceView.getMeasuredHeight() / 2,
						12);
			} else {
				LayoutHelper.place((showOver ? overBalanceView : budgetView), centerX, y,
						4);
			}
		}

		// The account badge is placed from the icon's right and top edges, so it must come after
		// the icon has been placed.
		LayoutHelper.place(accountIcon, iconLayers.getRight() + LayoutHelper.dimens[SPACING_INDEX],
				iconLayers.getTop() - LayoutHelper.dimens[SPACING_INDEX], 1);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// All children are measured first because the height sum below reads their measured
		// heights.
		measureChildren(widthSpec, heightSpec);

		final boolean showBalance = balanceView.getVisibility() == View.VISIBLE;
		final boolean showBudget = budgetView.getVisibility() == View.VISIBLE;
		final boolean showOver = overBalanceView.getVisibility() == View.VISIBLE;

		// contentHeight is kept for onLayout and must add the same parts in the same order as
		// onLayout places them.
		contentHeight = 0;
		contentHeight += titleView.getMeasuredHeight();
		contentHeight += getTopSpacing(this.size);

		if(showBalance) {
			if(this.swapRows) {
				contentHeight += budgetView.getMeasuredHeight();
			} else {
				contentHeight += balanceView.getMeasuredHeight();
			}
		}

		contentHeight += getMiddleSpacing(this.size);

		contentHeight += iconLayers.getMeasuredHeight();

		contentHeight += getBottomSpacing(this.size);

		if(showBudget || showOver) {
			if(this.swapRows) {
				contentHeight += budgetView.getMeasuredHeight() / 2 + balanceView.getMeasuredHeight() / 2;
			} else {
				contentHeight += budgetView.getMeasuredHeight();
			}
		}

		final int totalHeight = getPaddingTop() + getPaddingBottom() + contentHeight;

		final int height = MeasureSpec.getSize(heightSpec);
		final int mode = MeasureSpec.getMode(heightSpec);
		// AT_MOST caps the summed height at the spec size, EXACTLY takes the spec size, and
		// UNSPECIFIED uses the summed height; the width always takes the spec size.
		final int finalHeight = mode == MeasureSpec.AT_MOST ? (totalHeight > height ? height : totalHeight)
				: (mode == MeasureSpec.EXACTLY ? height : totalHeight);

		// Measured again after measureChildren so the badge is exactly half the icon's width and
		// height, replacing the match-parent size given when it was added.
		accountIcon.measure(
				MeasureSpec.makeMeasureSpec(iconLayers.getMeasuredWidth() / 2, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(iconLayers.getMeasuredHeight() / 2, MeasureSpec.EXACTLY));

		setMeasuredDimension(MeasureSpec.getSize(widthSpec), finalHeight);
	}
}
