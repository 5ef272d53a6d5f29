/*
 * Shows a strip containing a separator and a centered row of up to three icon-and-text cells: the
 * transaction date, its recurrence and its reminder. setData decides which cells are visible and
 * what each one says, and DateInfoCell hides its icon when given a zero resource.
 */
package org.bravidor.moneyiq.views.transaction;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import bc.CurrencyUtils;
import bc.ListType;
import bc.Transaction;

import fc.DateUtils;
import fc.DimenHelper;
import fc.IconUtils;
import fc.Strings;

import org.bravidor.moneyiq.R;

public class ToolbarTransactionDateView extends FrameLayout {

	private DateInfoCell dateCell;
	private DateInfoCell reminderCell;
	private DateInfoCell recurrenceCell;
	private ImageView separatorView;

	public ToolbarTransactionDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	/**
	 * The row is a fixed dp[32] tall and centers its cells, which appear in the order date,
	 * recurrence, reminder.
	 */
	private void initViews() {
		separatorView = new ImageView(getContext());
		separatorView.setScaleType(ImageView.ScaleType.FIT_XY);
		separatorView.setImageDrawable(IconUtils.drawable(R.drawable.list_separator));
		separatorView.setPadding(0, 0, 0, 0);
		addView(separatorView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(DimenHelper.dp[4], 0, DimenHelper.dp[4], 0);

		dateCell = new DateInfoCell(getContext());
		dateCell.setPadding(DimenHelper.dp[4], 0, DimenHelper.dp[4], 0);
		layout.addView(dateCell, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

		recurrenceCell = new DateInfoCell(getContext());
		recurrenceCell.setPadding(DimenHelper.dp[4], 0, DimenHelper.dp[4], 0);
		layout.addView(recurrenceCell, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

		reminderCell = new DateInfoCell(getContext());
		reminderCell.setPadding(DimenHelper.dp[4], 0, DimenHelper.dp[4], 0);
		layout.addView(reminderCell, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

		addView(layout, LayoutParams.MATCH_PARENT, DimenHelper.dp[32]);
	}

	/**
	 * The recurrence and reminder cells are GONE when their value is NONE; otherwise each shows
	 * its icon and upper-cased text.
	 */
	public void setData(Transaction transaction) {
		long date = transaction.date();
		setBackgroundColor(IconUtils.color(R.color.calculator_icon_back));

		int icon = 0;
		String text = null;

		if (transaction.recurrence() == Transaction.Recurrence.NONE) {
			recurrenceCell.setVisibility(GONE);
		} else {
			recurrenceCell.setVisibility(VISIBLE);
			recurrenceCell.setIconAndText(R.drawable.ic_date_recurrence, Transaction.recurrenceText(transaction.recurrence()).toUpperCase());
		}

		if (transaction.reminder() == Transaction.Reminder.NONE) {
			reminderCell.setVisibility(GONE);
		} else {
			reminderCell.setVisibility(VISIBLE);
			reminderCell.setIconAndText(R.drawable.ic_date_reminder, Transaction.reminderText(transaction.reminder(), true).toUpperCase());
		}

		// Нет ни напоминания, ни повтора
		if (transaction.reminder() == Transaction.Reminder.NONE && transaction.recurrence() == Transaction.Recurrence.NONE) {
			// With neither a reminder nor a recurrence, the date cell has no icon and gets the
			// full resource string built from the relative date and the medium date format.
			icon = 0;
			text = Strings.formatString(R.string.transaction_date,
                    CurrencyUtils.relativeDate(date), DateUtils.format(date, DateUtils.Format.MEDIUM));
		// Есть напоминание или повтор
		} else {
			// Otherwise the date cell gets an event icon and a shorter label: the relative word
			// for today or yesterday, the long format for other dates in the current year, and the
			// medium format for any other year.
			DateUtils.Relative relative = DateUtils.relativeOf(date);
			icon = R.drawable.ic_date_event;
			text = relative == DateUtils.Relative.TODAY
					|| relative == DateUtils.Relative.YESTERDAY
					? CurrencyUtils.relativeDate(date)      // Сегодня/Вчера
					: DateUtils.isSameYear(DateUtils.now(), date)
						? DateUtils.formatLong(date, DateUtils.Format.LONG)          // В этом году
					    : DateUtils.format(date, DateUtils.Format.MEDIUM);           // Просто любая дата
		}
		// Both branches assign text, so it is non-null here; every date label is upper-cased.
		dateCell.setIconAndText(icon, text.toUpperCase());
	}

	/**
	 * One icon followed by a single-line, ellipsized text, both centered.
	 */
	private class DateInfoCell extends LinearLayout {
		private ImageView iconView;
		private TextView textView;

		public DateInfoCell(Context context) {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER);

			iconView = new ImageView(context);
			iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Placeholder drawable until setIconAndText supplies a real icon; the SRC_IN filter
			// paints the icon in the theme text color.
			iconView.setImageDrawable(IconUtils.drawable(R.mipmap.ic_cat_background_new));
			iconView.setColorFilter(ListType.theme().textColor, PorterDuff.Mode.SRC_IN);
			addView(iconView, DimenHelper.dp[16], DimenHelper.dp[16]);

			textView = new AppCompatTextView(context);
			DimenHelper.applyTextStyleWithColor(textView, Gravity.CENTER, ListType.ThemeTextStyle.HISTORY_LIST_DATE_MONTH, ListType.theme().secondaryTextColor);
			textView.setMaxLines(1);
			textView.setEllipsize(TextUtils.TruncateAt.END);
			textView.setPadding(DimenHelper.dp[4], 0, DimenHelper.dp[4], 0);
			addView(textView, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}

		public void setIconAndText(int icon, String text) {

			// An icon resource of 0 means no icon, so the view is hidden instead of loading a
			// drawable.
			if (icon == 0) {
				iconView.setVisibility(GONE);
			} else {
				iconView.setVisibility(VISIBLE);
				iconView.setImageDrawable(IconUtils.drawable(icon));
			}
			textView.setText(text);
		}
	}
}
