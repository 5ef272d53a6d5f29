/*
 * A bottom sheet of period options (today, week, month, year, all time, a single date and a date
 * range) laid out as a rounded grid of tiles. Each tile's text, icon and selected state are read
 * from BudgetCore's current period and page index when the sheet is built. A tap dismisses the
 * sheet and then posts the chosen action to the UI thread. That action either sets the period in
 * BudgetCore directly or opens a Material date or range picker, whose positive button writes the
 * picked dates back to BudgetCore. When shown, the sheet is tinted and opened fully expanded.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentManager;

import app.account.AppSettings.Palette;
import app.account.AppSettings.TextStyle;
import app.account.BudgetCore;
import app.account.CommonUtils;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.MaterialShapeDrawable;
import app.ui.AppUtils;
import app.ui.ColorScheme;
import app.ui.DateUtils;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;

import org.bravidor.moneyiq.R;

import static app.ui.LayoutHelper.dpToPx;

public class PeriodPickerDialog extends BasePeriodDialog {
	/**
	 * Installed as the show listener in onCreateDialog. The cast holds because that dialog comes
	 * from BottomSheetDialogFragment. Tinting waits for show so the sheet view exists.
	 */
	private static void tintBottomSheet(final DialogInterface dialog) {
		final FrameLayout sheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
		if (sheet != null) {
			sheet.setBackgroundTintList(ColorStateList.valueOf(Palette.statusBarTone));
		}
	}

	/**
	 * The sheet's content: it builds the tile rows, fills each tile from BudgetCore, and is the
	 * click listener for every tile.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private class PeriodContentView extends LinearLayout implements View.OnClickListener {
		/**
		 * Each tile stores one of these as its tag. Both bindOption and onClick switch on that tag
		 * to decide what the tile shows and does.
		 */
		enum PeriodOption {
			SELECT_DAY,
			DAY,
			WEEK,
			MONTH,
			YEAR,
			SELECT_RANGE,
			ALL
		}

		public PeriodContentView(final Context context) {
			super(context);
			setOrientation(VERTICAL);
			setPadding(dpToPx[12], dpToPx[16], dpToPx[12], dpToPx[12]);

			final TextView title = new TextView(getContext());
			LayoutHelper.applyTextAppearanceWithColor(title, Gravity.CENTER, TextStyle.HEADLINE_3, Palette.tertiaryDim);
			title.setMaxLines(1);
			title.setEllipsize(TextUtils.TruncateAt.END);
			title.setText(ResourceCache.getString2(R.string.prefs_time_period));
			final LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			titleParams.setMargins(0, dpToPx[0], 0, dpToPx[16]);
			addView(title, titleParams);

			// Rows stack top to bottom: range across the full width, then all time and pick date,
			// then week and today, then year and month. The corner flags round the range tile's
			// top corners, the year tile's bottom-left and the month tile's bottom-right, so the
			// grid reads as one rounded block.
			final FrameLayout row4 = new FrameLayout(getContext());
			final PeriodOptionView range = new PeriodOptionView(getContext(), true, true, false, false);
			range.setTag(PeriodOption.SELECT_RANGE);
			range.setOnClickListener(this);
			row4.addView(range, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			final LinearLayout.LayoutParams row4Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			row4Params.setMargins(0, 0, 0, dpToPx[2]);
			addView(row4, row4Params);

			final LinearLayout row3 = new LinearLayout(getContext());
			row3.setOrientation(HORIZONTAL);
			final PeriodOptionView all = new PeriodOptionView(getContext(), false, false, false, false);
			all.setTag(PeriodOption.ALL);
			all.setOnClickListener(this);
			final LinearLayout.LayoutParams allParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			allParams.setMarginEnd(dpToPx[2]);
			row3.addView(all, allParams);
			final PeriodOptionView selectDay = new PeriodOptionView(getContext(), false, false, false, false);
			selectDay.setTag(PeriodOption.SELECT_DAY);
			selectDay.setOnClickListener(this);
			// MATCH_PARENT height stretches this tile to the row height set by its wrap-content
			// sibling, so both tiles in the row line up.
			row3.addView(selectDay, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			final LinearLayout.LayoutParams row3Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			row3Params.setMargins(0, 0, 0, dpToPx[2]);
			addView(row3, row3Params);

			final LinearLayout row2 = new LinearLayout(getContext());
			row2.setOrientation(HORIZONTAL);
			final PeriodOptionView week = new PeriodOptionView(getContext(), false, false, false, false);
			week.setTag(PeriodOption.WEEK);
			week.setOnClickListener(this);
			final LinearLayout.LayoutParams weekParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			weekParams.setMarginEnd(dpToPx[2]);
			row2.addView(week, weekParams);
			final PeriodOptionView day = new PeriodOptionView(getContext(), false, false, false, false);
			day.setTag(PeriodOption.DAY);
			day.setOnClickListener(this);
			row2.addView(day, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			final LinearLayout.LayoutParams row2Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			row2Params.setMargins(0, 0, 0, dpToPx[2]);
			addView(row2, row2Params);

			final LinearLayout row1 = new LinearLayout(getContext());
			row1.setOrientation(HORIZONTAL);
			final PeriodOptionView year = new PeriodOptionView(getContext(), false, false, false, true);
			year.setTag(PeriodOption.YEAR);
			year.setOnClickListener(this);
			final LinearLayout.LayoutParams yearParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			yearParams.setMarginEnd(dpToPx[2]);
			row1.addView(year, yearParams);
			final PeriodOptionView month = new PeriodOptionView(getContext(), false, false, true, false);
			month.setTag(PeriodOption.MONTH);
			month.setOnClickListener(this);
			// Same stretching as in the middle row, keeping month level with year.
			row1.addView(month, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			addView(row1, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			// Binding happens after every tile exists. Each call reads BudgetCore on its own, so
			// the order of these calls does not change the result.
			bindOption(month);
			bindOption(year);
			bindOption(week);
			bindOption(range);
			bindOption(day);
			bindOption(selectDay);
			bindOption(all);
		}

		/**
		 * Fills one tile from the current budget state. The fixed-period tiles count as selected
		 * only when their period is active and the page index is 0, meaning the current period
		 * rather than one paged away from it.
		 */
		private void bindOption(final PeriodOptionView view) {
			if (view == null) {
				return;
			}
			final long now = BudgetCore.getNowMillis();
			final int offset = BudgetCore.getBudgetPageIndex();
			int icon = 0;
			boolean selected = false;
			String titleText = null;
			String valueText = null;

			switch ((PeriodOption) view.getTag()) {
				case DAY -> {
					titleText = AppUtils.getStringOrNull(R.string.time_today);
					valueText = DateUtils.formatDateNoYear(now, DateUtils.DateStyle.LONG);
					// The page index is compared as a boxed value through equalsNullSafe.
					selected = BudgetCore.getBudgetPeriod() == BudgetCore.Period.DAY && CommonUtils.equalsNullSafe(offset, 0);
					icon = selected ? R.drawable.toolbar_range_1_1 : R.drawable.toolbar_range_1;
				}
				case WEEK -> {
					titleText = AppUtils.getStringOrNull(R.string.period_week);
					valueText = BudgetCore.formatPeriodAt(BudgetCore.Period.WEEK, BudgetCore.getNowMillis(), 0, true);
					selected = BudgetCore.getBudgetPeriod() == BudgetCore.Period.WEEK && CommonUtils.equalsNullSafe(offset, 0);
					icon = selected ? R.drawable.toolbar_range_7_1 : R.drawable.toolbar_range_7;
				}
				case MONTH -> {
					titleText = AppUtils.getStringOrNull(R.string.period_month);
					valueText = BudgetCore.formatPeriodAt(BudgetCore.Period.MONTH, BudgetCore.getNowMillis(), 0, true);
					selected = (BudgetCore.getBudgetPeriod() == BudgetCore.Period.MONTH) && CommonUtils.equalsNullSafe(offset, 0);
					// Picks the icon from the current month's day count. 31, 29 and 28 have their
					// own icons; any other count falls to the 30-day icon. For example, a 30-day
					// month takes the default branch.
					switch (BudgetCore.getPageDays(BudgetCore.Period.MONTH, 0)) {
						default -> icon = selected ? R.drawable.toolbar_range_30_1 : R.drawable.toolbar_range_30;
						case 31 -> icon = selected ? R.drawable.toolbar_range_31_1 : R.drawable.toolbar_range_31;
						case 29 -> icon = selected ? R.drawable.toolbar_range_29_1 : R.drawable.toolbar_range_29;
						case 28 -> icon = selected ? R.drawable.toolbar_range_28_1 : R.drawable.toolbar_range_28;
					}
				}
				case YEAR -> {
					titleText = AppUtils.getStringOrNull(R.string.period_year);
					valueText = BudgetCore.formatPeriodAt(BudgetCore.Period.YEAR, BudgetCore.getNowMillis(), 0, true);
					selected = BudgetCore.getBudgetPeriod() == BudgetCore.Period.YEAR && CommonUtils.equalsNullSafe(offset, 0);
					// A 366-day year gets the leap icon; any other count gets the 365 icon.
					if (BudgetCore.getPageDays(BudgetCore.Period.YEAR, 0) == 366) {
						icon = selected ? R.drawable.toolbar_range_366_1 : R.drawable.toolbar_range_366;
					} else {
						icon = selected ? R.drawable.toolbar_range_365_1 : R.drawable.toolbar_range_365;
					}
				}
				case SELECT_RANGE -> {
					titleText = AppUtils.getStringOrNull(R.string.prefs_time_set_range);
					// The value text formats the active period at the current page index, so it
					// describes whatever range is on screen.
					valueText = BudgetCore.formatPeriodAt(BudgetCore.getBudgetPeriod(), BudgetCore.getNowMillis(), offset, true);
					// The range tile is selected for a custom range, or for any period viewed at a
					// nonzero page index. In the latter case the icon then shows that period's
					// length at that index. Custom range and all time keep the custom icon.
					selected = BudgetCore.getBudgetPeriod() == BudgetCore.Period.CUSTOM_RANGE || !CommonUtils.equalsNullSafe(offset, 0);
					icon = selected ? R.drawable.toolbar_range_custom_1 : R.drawable.toolbar_range_custom;
					if (selected) {
						switch (BudgetCore.getBudgetPeriod()) {
							case DAY -> icon = R.drawable.toolbar_range_1_1;
							case WEEK -> icon = R.drawable.toolbar_range_7_1;
							case MONTH ->
									icon = switch (BudgetCore.getPageDays(BudgetCore.Period.MONTH, offset)) {
										default -> R.drawable.toolbar_range_30_1;
										case 31 -> R.drawable.toolbar_range_31_1;
										case 29 -> R.drawable.toolbar_range_29_1;
										case 28 -> R.drawable.toolbar_range_28_1;
									};
							case YEAR ->
									icon = (BudgetCore.getPageDays(BudgetCore.Period.YEAR, offset) == 366) ? R.drawable.toolbar_range_366_1 : R.drawable.toolbar_range_365_1;
						}
					}
				}
				// All time ignores the page index and sets no value text, so bind hides the value
				// line.
				case ALL -> {
					titleText = AppUtils.getStringOrNull(R.string.period_all);
					selected = BudgetCore.getBudgetPeriod() == BudgetCore.Period.ALL_TIME;
					icon = selected ? R.drawable.toolbar_range_all_1 : R.drawable.toolbar_range_all;
				}
				// Pick date is never shown as selected and has no value line; it only opens the
				// picker.
				case SELECT_DAY -> {
					titleText = AppUtils.getStringOrNull(R.string.prefs_time_set_date);
					icon = R.drawable.toolbar_day;
				}
			}
			// Tiles are always bound as enabled.
			view.bind(titleText, valueText, icon, selected, true);
		}

		/**
		 * Receives the date picker's selection and makes the DAY period start at
		 * DateUtils.startOfDayUtc of it.
		 */
		static private void selectDay(final Long date) {
			BudgetCore.setPeriod(BudgetCore.Period.DAY, DateUtils.startOfDayUtc(date));
		}

		/**
		 * The picker opens on the start of the page at the given index, converted with toUtcDate,
		 * and uses the app's first day of the week. No other calendar bounds are set.
		 */
		private static void showDatePicker(final int offset, final FragmentManager _fm) {
			final MaterialDatePicker.Builder<Long> b = MaterialDatePicker.Builder.datePicker();
			b.setTitleText(AppUtils.getStringOrNull(R.string.prefs_time_set_date));
			b.setSelection(DateUtils.toUtcDate(BudgetCore.getPeriodStart(offset)));
			final CalendarConstraints.Builder bounds = new CalendarConstraints.Builder();
			bounds.setFirstDayOfWeek(DateUtils.firstDayOfWeek());
			b.setCalendarConstraints(bounds.build());

			final MaterialDatePicker<Long> dlg = b.build();
			dlg.show(_fm, "DATE_PICKER");
			dlg.addOnPositiveButtonClickListener(PeriodContentView::selectDay);
		}

		/**
		 * Handles the range picker's result. A range whose start and end are the same day becomes
		 * a DAY period. Otherwise the stored custom range runs from the first day's start to the
		 * start of the day after the last, so the end is exclusive. For example, picking the 3rd
		 * to the 5th stores [start of 3rd, start of 6th).
		 */
		static private void applyDateRange(final androidx.core.util.Pair<Long, Long> dates) {
			if (dates.second.equals(dates.first)) {
				BudgetCore.setPeriod(BudgetCore.Period.DAY, DateUtils.startOfDayUtc(dates.first));
			} else {
				BudgetCore.setCustomRange(new Pair<>(
						DateUtils.startOfDayUtc(dates.first),
						DateUtils.addDays(DateUtils.startOfDayUtc(dates.second), 1)));
				// The CUSTOM_RANGE period is set from the stored range's start, so setCustomRange
				// must come first.
				BudgetCore.setPeriod(BudgetCore.Period.CUSTOM_RANGE, (Long) BudgetCore.getCustomRange().first);
			}
		}

		static private void showRangePicker(final FragmentManager _fm) {
			// Preselects the range currently shown: the active period at the current page index.
			final Pair<Long, Long> range = BudgetCore.getPeriodRangeFor(BudgetCore.getBudgetPeriod(), BudgetCore.getBudgetPageIndex());
			final MaterialDatePicker.Builder<androidx.core.util.Pair<Long, Long>> b = MaterialDatePicker.Builder.dateRangePicker();
			b.setTitleText(AppUtils.getStringOrNull(R.string.prefs_time_set_range));
			// The period range's end is exclusive, so one day is subtracted to select the last
			// included day. For example, a month stored as [1st, 1st of next month) preselects the
			// 1st through the last day.
			b.setSelection(new androidx.core.util.Pair<>(DateUtils.toUtcDate(range.first), DateUtils.toUtcDate(DateUtils.addDays(range.second, -1))));
			final CalendarConstraints.Builder bounds = new CalendarConstraints.Builder();
			bounds.setFirstDayOfWeek(DateUtils.firstDayOfWeek());
			b.setCalendarConstraints(bounds.build());

			final MaterialDatePicker<androidx.core.util.Pair<Long, Long>> dlg = b.build();
			dlg.show(_fm, "DATE_PICKER");
			dlg.addOnPositiveButtonClickListener(PeriodContentView::applyDateRange);
		}

		/**
		 * Sets the period to the one containing now. When setPeriod returns false, the page index
		 * is set back to 0 instead. The sibling selectors below follow the same pattern for their
		 * own periods.
		 */
		static private void selectMonth() {
			if (!BudgetCore.setPeriod(BudgetCore.Period.MONTH, BudgetCore.getNowMillis())) {
				BudgetCore.setBudgetPageIndex(0, true);
			}
		}

		static private void selectYear() {
			if (!BudgetCore.setPeriod(BudgetCore.Period.YEAR, BudgetCore.getNowMillis())) {
				BudgetCore.setBudgetPageIndex(0, true);
			}
		}

		static private void selectAllTime() {
			if (!BudgetCore.setPeriod(BudgetCore.Period.ALL_TIME, BudgetCore.getNowMillis())) {
				BudgetCore.setBudgetPageIndex(0, true);
			}
		}

		static private void selectWeek() {
			if (!BudgetCore.setPeriod(BudgetCore.Period.WEEK, BudgetCore.getNowMillis())) {
				BudgetCore.setBudgetPageIndex(0, true);
			}
		}

		static private void selectToday() {
			if (!BudgetCore.setPeriod(BudgetCore.Period.DAY, BudgetCore.getNowMillis())) {
				BudgetCore.setBudgetPageIndex(0, true);
			}
		}

		@Override
		public void onClick(final View view) {
			// Every PeriodOption case assigns a runnable. The work is posted after dismiss() has
			// dismissed this sheet, so pickers open in a later UI pass rather than from inside the
			// closing dialog.
			Runnable runnable = null;
			// Read before the sheet is dismissed; only the pick-date branch uses it, to open the
			// picker on the page currently shown.
			final int offset = BudgetCore.getBudgetPageIndex();

			switch ((PeriodOption) ((PeriodOptionView) view).getTag()) {
				case DAY -> runnable = PeriodContentView::selectToday;
				case WEEK -> runnable = PeriodContentView::selectWeek;
				case MONTH -> runnable = PeriodContentView::selectMonth;
				case YEAR -> runnable = PeriodContentView::selectYear;
				case SELECT_RANGE -> {
					// The fragment manager is fetched here, before dismiss() closes the dialog, and
					// captured by the posted runnable.
					final FragmentManager _fm = PeriodPickerDialog.this.requireActivity().getSupportFragmentManager();
					runnable = () -> showRangePicker(_fm);
				}
				case ALL -> runnable = PeriodContentView::selectAllTime;
				case SELECT_DAY -> {
					final FragmentManager _fm = PeriodPickerDialog.this.requireActivity().getSupportFragmentManager();
					runnable = () -> showDatePicker(offset, _fm);
				}
			}

			// Dismissal comes before the post, so the posted action runs after this sheet has
			// started closing.
			PeriodPickerDialog.this.dismiss();
			AppUtils.postOnUiThread(runnable);
		}
	}

	/**
	 * A tile with an icon, a one-line title and a one-line value. Its background, icon tint and
	 * text colors come from color lists built by ColorScheme.selectedStates, so setSelected in
	 * bind switches their look.
	 */
	@SuppressLint("ViewConstructor")
	public static class PeriodOptionView extends LinearLayout {
		private final ImageView icon;
		private final TextView title;
		private final TextView value;

		/**
		 * lt, rt, lb and rb mark which corners get the large radius; every other corner gets the
		 * small one. In RTL layouts the left and right flags swap, so the rounded corners stay on
		 * the grid's outer edge.
		 */
		public PeriodOptionView(final Context context, final boolean lt, final boolean rt, final boolean lb, final boolean rb) {
			super(context);
			setOrientation(VERTICAL);
			setGravity(Gravity.CENTER_HORIZONTAL);
			setPadding(dpToPx[8], dpToPx[16], dpToPx[8], dpToPx[16]);
			setClipToPadding(false);

			// 16 dp for the grid's outer corners, 4 dp for the inner seams between tiles.
			final int r0 = dpToPx[16];
			final int r1 = dpToPx[4];
			// Control corner rounding according to RTL or LTR mode
			final ShapeAppearanceModel shape = new ShapeAppearanceModel().toBuilder()
					.setTopLeftCorner(0, AppUtils.isRtl() ? (rt ? r0 : r1) : (lt ? r0 : r1))
					.setTopRightCorner(0, AppUtils.isRtl() ? (lt ? r0 : r1) : (rt ? r0 : r1))
					.setBottomLeftCorner(0, AppUtils.isRtl() ? (rb ? r0 : r1) : (lb ? r0 : r1))
					.setBottomRightCorner(0, AppUtils.isRtl() ? (lb ? r0 : r1) : (rb ? r0 : r1))
					.build();

			final MaterialShapeDrawable bg = new MaterialShapeDrawable(shape);
			bg.setFillColor(ColorScheme.selectedStates(Palette.headerTintAlt, Palette.balanceColorDim));

			// A ripple in the divider color is layered over the shape fill for touch feedback.
			setBackground(ViewStyles.createRippleOverlay(bg, Palette.listDivider));

			icon = new ImageView(context);
			icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ImageViewCompat.setImageTintList(icon, ColorScheme.selectedStates(
					Palette.dialogTitleColor, Palette.balanceColorMute));
			// The icon box is twice as wide as it is tall: 52 dp by 26 dp.
			final LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(2 * dpToPx[26], dpToPx[26]);
			iconParams.setMargins(0, 0, 0, dpToPx[4]);
			addView(icon, iconParams);

			title = new TextView(context);
			LayoutHelper.applyTextAppearanceWithColorList(title, Gravity.TOP | Gravity.CENTER_HORIZONTAL, TextStyle.LIST_TITLE0,
					ColorScheme.selectedStates(Palette.headerSource, Palette.balanceColorMute));
			title.setEllipsize(TextUtils.TruncateAt.END);
			title.setMaxLines(1);
			addView(title, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			value = new TextView(context);
			LayoutHelper.applyTextAppearanceWithColorList(value, Gravity.TOP | Gravity.CENTER_HORIZONTAL, TextStyle.LIST_VALUE1,
					ColorScheme.selectedStates(Palette.headerTintFaint, Palette.accentDark));
			value.setEllipsize(TextUtils.TruncateAt.END);
			value.setMaxLines(1);
			addView(value, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		/**
		 * A null or empty title or value hides that line with GONE, so it takes no space; a
		 * non-empty one is shown and set. The icon is a drawable resource id resolved through
		 * ResourceCache.
		 */
		public void bind(final String title, final String value, final int icon,
					 final boolean selected, final boolean enabled) {
			if (TextUtils.isEmpty(title)) {
				this.title.setVisibility(View.GONE);
			} else {
				this.title.setVisibility(View.VISIBLE);
				this.title.setText(title);
			}
			if (TextUtils.isEmpty(value)) {
				this.value.setVisibility(View.GONE);
			} else {
				this.value.setVisibility(View.VISIBLE);
				this.value.setText(value);
			}
			this.icon.setImageDrawable(ResourceCache.getDrawable(icon));
			setEnabled(enabled);
			setSelected(selected);
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(final Bundle state) {
		// The cast relies on the superclass chain producing a BottomSheetDialog. The base class
		// has already applied the navigation bar appearance to this dialog.
		final BottomSheetDialog dlg = (BottomSheetDialog) super.onCreateDialog(state);
		dlg.setOnShowListener(PeriodPickerDialog::tintBottomSheet);

		// A new content view is built each time the dialog is created, so tile states reflect
		// BudgetCore at that moment.
		final View sheet = new PeriodContentView(getContext());
		dlg.setContentView(sheet);
		final FrameLayout bs = dlg.findViewById(R.id.design_bottom_sheet);
		if (bs != null) {
			// Open the sheet fully expanded
			BottomSheetBehavior.from(bs).setState(BottomSheetBehavior.STATE_EXPANDED);
		}
		return dlg;
	}

	@Override
	public void onCreate(@Nullable final Bundle state) {
		// Only defers to the superclass; this class keeps no state of its own across creation.
		super.onCreate(state);
	}
}
