/*
 * A toolbar control with previous and next arrows around a period label, used to step through
 * budget or report periods. An arrow click moves the page index held in BudgetCore by one, and a
 * long press on any of the three views jumps back to page 0. Tapping the label opens a period
 * picker, except on the budget page. The click handlers only change BudgetCore; the views are
 * redrawn by updateRange, which reads the period and page back from it.
 */
package org.bravidor.moneyiq.views.toolbar;

import app.account.AppSettings;
import app.account.AppSettings.Palette;
import app.account.BudgetCore;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import app.pages.PeriodPickerDialog;

import app.ui.ResourceCache;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

import com.google.android.flexbox.FlexboxLayout;

import widgets.RangeLabelView;

import org.bravidor.moneyiq.R;

import static app.account.AppSettings.Palette.getPressedColor;
import static app.ui.LayoutHelper.dpToPx;
import static app.ui.ViewStyles.createRippleDrawable;

public class ToolBarDateRangeView extends FlexboxLayout implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * The last colors passed to updateRange. Comparing new colors with them decides whether the
	 * arrow backgrounds are rebuilt.
	 */
	private int rangeStart;
	private int rangeEnd;
	private ImageView previousButton;
	private ImageView nextButton;
	private RangeLabelView rangeLabel;

	private void initViews(Context context) {
		setFlexDirection(0);
		setFlexWrap(0);
		setJustifyContent(3);
		setAlignItems(4);
		setAlignContent(2);
		setClipChildren(false);
		setClipToPadding(false);

		previousButton = new ImageView(context);
		previousButton.setContentDescription("Previous");
		previousButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		previousButton.setImageDrawable(ResourceCache.getDrawable(R.drawable.toolbar_left));
		previousButton.setOnClickListener(this);
		previousButton.setOnLongClickListener(this);
		// The arrows are fixed 48dp squares that don't grow. The label between them has flex grow
		// 1 and takes the remaining width.
		FlexboxLayout.LayoutParams lp = new FlexboxLayout.LayoutParams(LayoutHelper.dpToPx[48], LayoutHelper.dpToPx[48]);
		lp.setFlexGrow(0);
		lp.setMarginStart(dpToPx[4]);
		lp.setMarginEnd(dpToPx[4]);
		addView(previousButton, lp);

		rangeLabel = new RangeLabelView(context);
		rangeLabel.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				// On the budget page the picker is not opened, so the label click does nothing
				// there.
				if (AppSettings.getCurrentPage() != AppSettings.Page.BUDGET) {
					new PeriodPickerDialog().show(ViewStyles.unwrapFragmentActivity(getContext()).getSupportFragmentManager(), null);
				}
			}
		});
		rangeLabel.setOnLongClickListener(this);
		lp = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, LayoutHelper.dpToPx[48]);
		lp.setFlexGrow(1);
		addView(rangeLabel, lp);

		nextButton = new ImageView(context);
		nextButton.setContentDescription("Next");
		nextButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		nextButton.setImageDrawable(ResourceCache.getDrawable(R.drawable.toolbar_right));
		nextButton.setOnClickListener(this);
		nextButton.setOnLongClickListener(this);
		lp = new FlexboxLayout.LayoutParams(LayoutHelper.dpToPx[48], LayoutHelper.dpToPx[48]);
		lp.setFlexGrow(0);
		lp.setMarginStart(dpToPx[4]);
		lp.setMarginEnd(dpToPx[4]);
		addView(nextButton, lp);
	}

	/**
	 * Returns the drawable for a period, or 0 for any period not listed. MONTH and YEAR look up
	 * the day count of the budget page at the current budget index. Months of 28, 29 and 31 days
	 * get their own icons and any other count gets the 30-day one, while a 366-day year swaps in
	 * the 366 icon.
	 */
	private static int iconForRange(BudgetCore.Period range) {
		int iconId = 0;
		switch (range) {
			case ALL_TIME:
				iconId = R.drawable.toolbar_range_all;
				break;
			case CUSTOM_RANGE:
				iconId = R.drawable.toolbar_range_custom;
				break;
			case DAY:
				iconId = R.drawable.toolbar_range_1;
				break;
			case WEEK:
				iconId = R.drawable.toolbar_range_7;
				break;
			case MONTH:
				int days = BudgetCore.getPageDays(BudgetCore.Period.MONTH, BudgetCore.getBudgetPageIndex());
				switch (days) {
					case 28:
						iconId = R.drawable.toolbar_range_28;
						break;
					case 29:
						iconId = R.drawable.toolbar_range_29;
						break;
					case 31:
						iconId = R.drawable.toolbar_range_31;
						break;
					case 30:
					default:
						iconId = R.drawable.toolbar_range_30;
						break;
				}
				break;
			case YEAR:
				iconId = R.drawable.toolbar_range_365;
				int totalDays = BudgetCore.getPageDays(BudgetCore.Period.YEAR, BudgetCore.getBudgetPageIndex());
				if (totalDays == 366) {
					iconId = R.drawable.toolbar_range_366;
				}
				break;
		}
		return iconId;
	}

	public ToolBarDateRangeView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ToolBarDateRangeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	public void updateRange(int startColor, int endColor) {
		// Compared before the fields are overwritten, so changed is true only when either color
		// differs from the previous call.
		boolean changed = !(rangeStart == startColor && rangeEnd == endColor);

		rangeStart = startColor;
		rangeEnd = endColor;

		// On the budget page the report period and report page drive the display. On every other
		// page the budget period and budget page index do.
		boolean budgetMode = AppSettings.getCurrentPage() == AppSettings.Page.BUDGET;
		int offset;

		BudgetCore.Period range;
		if (budgetMode) {
			range = BudgetCore.getReportPeriod();
			offset = BudgetCore.getReportPage();
		}
		else {
			range = BudgetCore.getBudgetPeriod();
			offset = BudgetCore.getBudgetPageIndex();
		}

		// Any page other than page 0 is drawn in income colors instead of the passed colors.
		startColor = offset != 0 ? Palette.incomeColorDim: rangeStart;
		endColor = offset != 0 ? Palette.incomeColor: rangeEnd;
		int pressedColorEnd = getPressedColor(endColor);
		int icon = iconForRange(range);

		// ALL_TIME takes the period title. Other periods format the range at the current time,
		// shifted by offset pages.
		String label = range == BudgetCore.Period.ALL_TIME ?
				BudgetCore.getPeriodTitle(offset, budgetMode) :
				BudgetCore.formatPeriodAt(range, BudgetCore.getNowMillis(), offset, false);

		rangeLabel.bind(endColor, icon, label, !budgetMode);
		// The ripple is inset 8dp at the bottom and the text is padded 8dp at the bottom, so both
		// sit above the same bottom strip.
		rangeLabel.setBackground(new InsetDrawable(createRippleDrawable(startColor, startColor, startColor, pressedColorEnd, dpToPx[48]/2f), 0, 0, 0, dpToPx[8]));
		rangeLabel.setPadding(dpToPx[16], 0, dpToPx[16], dpToPx[8]);

		// Example: an offset of -2 makes isNegative true, so next, which steps back toward page 0,
		// is tinted in the income color and previous in the list value color. An offset of 3 does
		// the reverse.
		boolean isPositive = offset > 0;
		boolean isNegative = offset < 0;

		// Arrow backgrounds are rebuilt only when the colors changed, but the tint and enabled
		// state below are set on every call.
		if (changed) {
			previousButton.setBackground(new InsetDrawable(createRippleDrawable(
					Color.TRANSPARENT,
					Color.TRANSPARENT,
					Color.TRANSPARENT, getPressedColor(rangeEnd),
					dpToPx[48] / 2f), dpToPx[4], 0, dpToPx[4], dpToPx[4]*2));
			previousButton.setPadding(dpToPx[12], dpToPx[8], dpToPx[12], dpToPx[16]);
		}
		previousButton.setColorFilter(isPositive ? Palette.incomeColor : Palette.listValueColor, PorterDuff.Mode.SRC_IN);

		if (changed) {
			nextButton.setBackground(new InsetDrawable(createRippleDrawable(
					Color.TRANSPARENT,
					Color.TRANSPARENT,
					Color.TRANSPARENT, getPressedColor(rangeEnd),
					dpToPx[48] / 2f), dpToPx[4], 0, dpToPx[4], dpToPx[4]*2));
			nextButton.setPadding(dpToPx[12], dpToPx[8], dpToPx[12], dpToPx[16]);
		}
		nextButton.setColorFilter(isNegative ? Palette.incomeColor : Palette.listValueColor, PorterDuff.Mode.SRC_IN);

		// With ALL_TIME both arrows are disabled and drawn at half alpha. Any other period enables
		// them again at full alpha.
		if (range == BudgetCore.Period.ALL_TIME) {
			nextButton.setEnabled(false);
			previousButton.setEnabled(false);
			nextButton.setAlpha(0.5f);
			previousButton.setAlpha(0.5f);
		}
		else {
			nextButton.setEnabled(true);
			previousButton.setEnabled(true);
			nextButton.setAlpha(1f);
			previousButton.setAlpha(1f);
		}
	}

	@Override
	public void onClick(View v) {
		// Any view other than previousButton counts as next. The label has its own click listener,
		// so only the two arrows reach this method.
		int step = previousButton == v ? -1 : 1;
		if (AppSettings.getCurrentPage() == AppSettings.Page.BUDGET) {
			BudgetCore.setReportPage(BudgetCore.getReportPage()+ step, false);
		}
		else BudgetCore.setBudgetPageIndex(BudgetCore.getBudgetPageIndex() + step, false);
	}

	@Override
	public boolean onLongClick(View v) {
		// Resets the page for the current mode to 0 and returns the setter's result as whether the
		// long press was handled.
		return AppSettings.getCurrentPage() == AppSettings.Page.BUDGET ? BudgetCore.setReportPage(0, false) : BudgetCore.setBudgetPageIndex(0, false);

	}
}
