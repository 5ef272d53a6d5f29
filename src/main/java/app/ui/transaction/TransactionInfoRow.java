package app.ui.transaction;

import static app.ui.AppUtils.getStringFormatted;
import static app.ui.DateUtils.formatDate;
import static app.ui.DateUtils.formatDateNoYear;
import static app.ui.DateUtils.isSameYear;
import static app.ui.DateUtils.relativeDay;
import static app.ui.LayoutHelper.applyTextAppearanceSingleLine;
import static app.ui.LayoutHelper.dpToPx;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.account.AppSettings.Palette;
import app.account.AppSettings.TextStyle;
import app.account.CommonUtils;
import app.account.Transaction;
import app.ui.DateUtils;
import app.ui.ResourceCache;

import com.google.android.flexbox.FlexboxLayout;

import org.bravidor.moneyiq.R;

/**
 * Shows a centred, non-wrapping row of up to three icon-and-text chips for a transaction: its
 * date, and its recurrence and reminder when these are set. bind() hides the chips that are not
 * needed and gives every visible chip one shared color. The date chip is formatted one way when
 * the transaction has neither recurrence nor reminder, and another way when it has either.
 */
public class TransactionInfoRow extends FlexboxLayout {
	public TransactionInfoRow(Context context) {
		super(context);
		setFlexDirection(0); // row
		setFlexWrap(0); // no wrap
		setJustifyContent(2); // center
		setPadding(0, dpToPx[8], 0, dpToPx[8]);

		dateRow = new IconTextView(context);
		addView(dateRow, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

		recurrenceRow = new IconTextView(context);
		final FlexboxLayout.LayoutParams p = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The recurrence and reminder chips share these params, so both get a 12dp gap from the
		// chip before them.
		p.setMarginStart(dpToPx[12]);
		addView(recurrenceRow, p);

		reminderRow = new IconTextView(context);
		addView(reminderRow, p);
	}

	private final IconTextView dateRow;
	private final IconTextView recurrenceRow;
	private final IconTextView reminderRow;

	private static class IconTextView extends LinearLayout {
		public IconTextView(Context context) {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER);
			iconView = new ImageView(context);
			iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			addView(iconView, dpToPx[16], dpToPx[16]);

			textView = new TextView(context);
			applyTextAppearanceSingleLine(textView, Gravity.CENTER, TextStyle.TOOLBAR_TABS, 1, TextUtils.TruncateAt.END);
			final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			// Integer division rounds down, so a 3px dp unit gives a 1px margin.
			p.bottomMargin = dpToPx[1] / 2;
			p.setMarginStart(dpToPx[6]);
			addView(textView, p);
		}

		public void setContent(int color, int res, String text) {
			// A resource id of 0 hides the icon, which leaves only the text.
			if (res == 0) {
				iconView.setVisibility(GONE);
			} else {
				iconView.setVisibility(VISIBLE);
				iconView.setImageDrawable(ResourceCache.getDrawable(res));
				// Icon and text use the same color, so a chip reads as one unit.
				iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
			textView.setText(text);
			textView.setTextColor(color);
		}

		private final ImageView iconView;
		private final TextView textView;
	}

	public void bind(Transaction transaction, boolean withTime) {
		long time = transaction.getDate();
		// The highlight color is used only when time display is requested and the date is not
		// today; otherwise the chips use the header tint.
		final int color = withTime && !DateUtils.isToday(time) ? Palette.incomeColor : Palette.headerTint;

		if (transaction.getRecurrenceType() == Transaction.Recurrence.NONE) recurrenceRow.setVisibility(GONE);
		else {
			recurrenceRow.setVisibility(VISIBLE);
			recurrenceRow.setContent(color, R.drawable.toolbar_recurrence, Transaction.recurrenceLabel(transaction.getRecurrenceType()));
		}

		if (transaction.getReminder() == Transaction.Reminder.NONE) reminderRow.setVisibility(GONE);
		else {
			reminderRow.setVisibility(VISIBLE);
			reminderRow.setContent(color, R.drawable.toolbar_reminder, Transaction.formatReminder(transaction.getReminder(), true));
		}

		int res = 0;
		String title;
		// With neither recurrence nor reminder, the date chip shows one formatted sentence built
		// from the day label and the medium date, with no icon.
		if (transaction.getReminder() == Transaction.Reminder.NONE &&
				transaction.getRecurrenceType() == Transaction.Recurrence.NONE) {
			title = getStringFormatted(R.string.transaction_date, CommonUtils.dateLabel(time), formatDate(time, DateUtils.DateStyle.MEDIUM));
		} else {
			DateUtils.RelativeDay rd = relativeDay(time);
			// When the chip has an icon, today and yesterday use the short day label, other dates
			// in the current year drop the year, and older dates show the medium format with the
			// year.
			if (rd == DateUtils.RelativeDay.TODAY || rd == DateUtils.RelativeDay.YESTERDAY) {
				title = CommonUtils.dateLabel(time);
				res = R.drawable.toolbar_calendar;
			} else if (isSameYear(DateUtils.now(), time)) {
				title = formatDateNoYear(time, DateUtils.DateStyle.LONG);
				res = R.drawable.toolbar_calendar;
			} else {
				title = formatDate(time, DateUtils.DateStyle.MEDIUM);
				res = R.drawable.toolbar_calendar;
			}
		}
		dateRow.setContent(color, res, title);
	}
}
