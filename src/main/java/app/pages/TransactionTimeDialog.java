/*
 * Sets the date of the transaction, or selection of transactions, being edited in
 * TransactionEditor. For a single transaction it also offers recurrence and reminder.
 * TimeSelectorView lays out option views tagged with TimeOption. bindOption reads the current
 * state from TransactionEditor to fill in each option and mark it selected. Yesterday, today and a
 * picked date dismiss the sheet and post applyDateTime, which writes the new time to the single
 * transaction or to the whole selection. Recurrence and reminder open their own dialogs. The view
 * is registered with TypefaceManager in onCreateDialog, removed in onDestroyView, and rebinds all
 * options on TRANSACTION_DATE events.
 */
package app.pages;

import static app.ui.AppUtils.getStringOrNull;
import static app.ui.AppUtils.postOnUiThread;
import static app.ui.DateUtils.addDays;
import static app.ui.DateUtils.dayOfMonth;
import static app.ui.DateUtils.firstDayOfWeek;
import static app.ui.DateUtils.formatDateNoYear;
import static app.ui.DateUtils.monthOf;
import static app.ui.DateUtils.now;
import static app.ui.DateUtils.startOfDayLocal;
import static app.ui.DateUtils.startOfDayUtc;
import static app.ui.DateUtils.yearOf;
import static app.ui.LayoutHelper.applyTextAppearanceWithColor;
import static app.ui.LayoutHelper.dpToPx;

import app.account.AppSettings;
import app.account.AppSettings.Palette;
import app.account.Transaction;
import app.account.TransactionEditor;
import app.pages.PeriodPickerDialog.PeriodOptionView;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.dialogs.RecurrenceDialog;
import app.dialogs.ReminderTimeDialog;

import app.ui.DateUtils;
import app.ui.ResourceCache;
import app.ui.TypefaceManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.R;

public class TransactionTimeDialog extends BasePeriodDialog {

    /**
     * Held so onDestroyView can unregister the same instance that onCreateDialog registered.
     */
    private TimeSelectorView contentView;

    public static TransactionTimeDialog newInstance() {
        return new TransactionTimeDialog();
    }

    private static void tintBottomSheet(DialogInterface dialog) {
        FrameLayout sheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (sheet != null) {
            sheet.setBackgroundTintList(ColorStateList.valueOf(Palette.statusBarTone));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(TransactionTimeDialog::tintBottomSheet);
        dialog.setContentView(contentView = new TimeSelectorView(getContext()));

        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            // Opens fully expanded so every option row is visible at once.
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        // Paired with removeObserver in onDestroyView. Without that call, the manager keeps a reference to
        // the view after the dialog is gone.
        TypefaceManager.addObserver(contentView);
        return dialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Must be removed before the field is nulled, or the removal would be passed null.
        TypefaceManager.removeObserver(contentView);
        contentView = null;
        super.onDestroyView();
    }

    private class TimeSelectorView extends LinearLayout implements View.OnClickListener, Observer {

        private final PeriodOptionView yesterdayView;
        private final PeriodOptionView todayView;
        private final PeriodOptionView dateView;
        private final PeriodOptionView recurrenceView;
        private final PeriodOptionView reminderView;

        public TimeSelectorView(Context context) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
            setPadding(dpToPx[12], dpToPx[16], dpToPx[12], dpToPx[12]);
            // True when no single transaction is selected but the selection count is non-zero,
            // meaning several transactions share this edit. In that case only the date options are
            // built.
            boolean mergedTransaction = (TransactionEditor.getSelected() == null && TransactionEditor.getSelectedCount() != 0);

            addView(new TextView(getContext()) {{
                applyTextAppearanceWithColor(this, Gravity.CENTER, AppSettings.TextStyle.HEADLINE_3, Palette.tertiaryDim);
                setMaxLines(1);
                setEllipsize(TextUtils.TruncateAt.END);
                setText(ResourceCache.getString2(R.string.transaction_time));
            }}, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) {{
                setMargins(0, dpToPx[0], 0, dpToPx[16]);
            }});

            dateView = new PeriodOptionView(getContext(), true, true, false, false);
            // The tag is the only thing onClick and bindOption use to tell the option views apart.
            dateView.setTag(TimeOption.DATE);
            dateView.setOnClickListener(this);
            addView(new FrameLayout(getContext()) {{
                addView(dateView, -1, -2);
            }}, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) {{
                setMargins(0, 0, 0, dpToPx[2]);
            }});

            LinearLayout dayRow = new LinearLayout(getContext());
            dayRow.setOrientation(LinearLayout.HORIZONTAL);
            yesterdayView = new PeriodOptionView(getContext(), false, false, false, mergedTransaction);
            yesterdayView.setTag(TimeOption.YESTERDAY);
            yesterdayView.setOnClickListener(this);
            // The two day options split the row by equal weight. Yesterday wraps its height while
            // today matches the row's height.
            dayRow.addView(yesterdayView, new LinearLayout.LayoutParams(0, -2, 1) {{
                setMarginEnd(dpToPx[2]);
            }});
            todayView = new PeriodOptionView(getContext(), false, false, mergedTransaction, false);
            todayView.setTag(TimeOption.TODAY);
            todayView.setOnClickListener(this);
            dayRow.addView(todayView, new LinearLayout.LayoutParams(0, -1, 1));
            addView(dayRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) {{
                setMargins(0, 0, 0, dpToPx[2]);
            }});

            // The final fields must still be assigned, so they become null here. bindOption
            // returns early for null views.
            if (mergedTransaction) {
                recurrenceView = null;
                reminderView = null;
            } else {
                LinearLayout repeatRow = new LinearLayout(getContext());
                repeatRow.setOrientation(LinearLayout.HORIZONTAL);
                recurrenceView = new PeriodOptionView(getContext(), false, false, false, true);
                recurrenceView.setTag(TimeOption.RECURRENCE);
                recurrenceView.setOnClickListener(this);

                repeatRow.addView(recurrenceView, new LinearLayout.LayoutParams(0, -2, 1) {{
                    setMarginEnd(dpToPx[2]);
                }});
                reminderView = new PeriodOptionView(getContext(), false, false, true, false);
                reminderView.setTag(TimeOption.REMINDER);
                reminderView.setOnClickListener(this);
                repeatRow.addView(reminderView, new LinearLayout.LayoutParams(0, -1, 1));
                addView(repeatRow, -1, -2);
            }
            refreshOptions();
        }

        // On the same day the old time is kept; otherwise today takes the current time,
        // a later day its start and an earlier day its last minute.
        private static void applyDateTime(long old, long newDate) {
            // Example: if the old time is 14:30 on the 10th and the 10th is chosen again, 14:30 is
            // kept. Choosing today instead takes the current clock time.
            if (!isSameDay(old, newDate)) {
                if (isSameDay(newDate, now())) {
                    old = now();
                } else {
                    Calendar c = Calendar.getInstance();
                    // clear() zeroes every Calendar field, milliseconds included, so only the six
                    // fields set below count.
                    c.clear();
                    long today = now();
                    // A day after today gets 00:00:01 and a day before today gets 23:59:00. For
                    // example, the day before yesterday becomes 23:59:00 on that day.
                    c.set(yearOf(newDate), monthOf(newDate), dayOfMonth(newDate),
                            newDate > today ? 0 : 23, newDate > today ? 0 : 59, newDate > today ? 1 : 0);
                    old = c.getTimeInMillis();
                }
            }
            // With one selected transaction only its date changes. Otherwise the time is applied
            // to every transaction in the selection.
            if (TransactionEditor.getSelected() != null) {
                TransactionEditor.setDate(old);
            } else {
                TransactionEditor.applyDateToSelection(old);
            }
        }

        /**
         * The single transaction's own date when there is one, else the selection's shared time
         * from TransactionEditor.
         */
        private long getSelectedTime() {
            return TransactionEditor.getSelected() != null ? TransactionEditor.getSelected().getDate() : TransactionEditor.getSelectedTime();
        }

        /**
         * Early returns cover views missing in the merged layout or untagged. Recurrence and
         * reminder also return when there is no single transaction, leaving those views unbound.
         */
        private void bindOption(PeriodOptionView v) {
            if (v == null || v.getTag() == null) {
                return;
            }
            // Today and yesterday are local start-of-day values, and every check below compares
            // whole days.
            long today = startOfDayLocal(now());
            long yesterday = addDays(today, -1);
            long check = getSelectedTime();
            boolean selected = false;
            String title = null;
            String subtitle = null;
            int iconRes = 0;
            switch ((TimeOption) v.getTag()) {
                case DATE:
                    // Today and yesterday have their own options, so for those days check is
                    // cleared and the date option stays unselected. For example, a transaction
                    // dated three days ago selects the date option, shows its long date as the
                    // subtitle, and uses the filled icon.
                    if (isSameDay(check, today) || isSameDay(check, yesterday)) {
                        check = 0;
                    }
                    selected = check != 0;
                    subtitle = selected ? DateUtils.formatDate(check, DateUtils.DateStyle.LONG) : null;
                    iconRes = selected ? R.drawable.toolbar_day_1 : R.drawable.toolbar_day;
                    title = getStringOrNull(R.string.prefs_time_set_date);
                    break;
                case TODAY:
                    selected = isSameDay(today, check);
                    iconRes = selected ? R.drawable.toolbar_date_today_1 : R.drawable.toolbar_date_today;
                    title = getStringOrNull(R.string.time_today);
                    subtitle = formatDateNoYear(today, DateUtils.DateStyle.LONG);
                    break;
                case YESTERDAY:
                    selected = isSameDay(yesterday, check);
                    iconRes = selected ? R.drawable.toolbar_date_yesterday_1 : R.drawable.toolbar_date_yesterday;
                    title = getStringOrNull(R.string.time_yesterday);
                    subtitle = formatDateNoYear(yesterday, DateUtils.DateStyle.LONG);
                    break;
                case RECURRENCE:
                    if (TransactionEditor.getSelected() == null) {
                        return;
                    }
                    // The recurrence and reminder options count as selected whenever their value
                    // is anything other than NONE.
                    selected = (TransactionEditor.getSelected().getRecurrenceType() != Transaction.Recurrence.NONE);
                    iconRes = selected ? R.drawable.toolbar_recurrence_1 : R.drawable.toolbar_recurrence;
                    title = getStringOrNull(R.string.prefs_time_recurrence);
                    subtitle = Transaction.recurrenceLabel(TransactionEditor.getSelected().getRecurrenceType());
                    break;
                case REMINDER:
                    if (TransactionEditor.getSelected() == null) {
                        return;
                    }
                    selected = (TransactionEditor.getSelected().getReminder() != Transaction.Reminder.NONE);
                    iconRes = selected ? R.drawable.toolbar_reminder_1 : R.drawable.toolbar_reminder;
                    title = getStringOrNull(R.string.prefs_time_reminder);
                    subtitle = Transaction.formatReminder(TransactionEditor.getSelected().getReminder(), false);
                    break;
            }
            v.bind(title, subtitle, iconRes, selected, true);
        }

        private void refreshOptions() {
            // All five options are rebound. The null recurrence and reminder views of a merged
            // selection are skipped inside bindOption.
            bindOption(yesterdayView);
            bindOption(recurrenceView);
            bindOption(todayView);
            bindOption(dateView);
            bindOption(reminderView);
        }

        /**
         * Two times match when day of month, month and year all agree under the DateUtils helpers.
         * The time of day is ignored.
         */
        private static boolean isSameDay(long a, long b) {
            return dayOfMonth(a) == dayOfMonth(b)
                    && monthOf(a) == monthOf(b)
                    && yearOf(a) == yearOf(b);
        }

        private static void setDateFromPicker(long old, Long date) {
            // The picker's selection is a UTC millisecond value. It passes through startOfDayUtc
            // before applyDateTime compares days.
            applyDateTime(old, startOfDayUtc(date));
        }

        private void showDatePicker(FragmentManager fm) {
            // The old time is captured when the picker opens and reused when its positive button
            // is pressed. This keeps the original time of day for a same-day pick.
            long old = getSelectedTime();
            MaterialDatePicker.Builder<Long> d = MaterialDatePicker.Builder.datePicker();
            d.setTitleText(getStringOrNull(R.string.prefs_time_set_date));
            // Converts the stored time into the UTC form the picker expects, so the current date
            // is preselected.
            d.setSelection(DateUtils.toUtcDate(old));
            CalendarConstraints.Builder constraints = new CalendarConstraints.Builder();
            constraints.setFirstDayOfWeek(firstDayOfWeek());
            d.setCalendarConstraints(constraints.build());
            MaterialDatePicker<Long> picker = d.build();
            picker.show(fm, "DATE_PICKER");
            // The listener takes effect only when the user confirms. Closing the picker without
            // confirming changes nothing.
            picker.addOnPositiveButtonClickListener(date -> setDateFromPicker(old, date));
        }

        private void setToday(long today) {
            applyDateTime(getSelectedTime(), today);
        }

        private void setYesterday(long yesterday) {
            applyDateTime(getSelectedTime(), yesterday);
        }

        @Override
        public void onClick(View v) {
            TransactionTimeDialog d = TransactionTimeDialog.this;
            Runnable action = null;
            // The fragment manager and both day values are captured at click time. The posted
            // actions then still have them after this sheet is dismissed.
            FragmentManager fm = d.getActivity().getSupportFragmentManager();
            long today = startOfDayLocal(now());
            long yesterday = addDays(today, -1);
            DialogFragment dialog = null;
            switch ((TimeOption) ((PeriodOptionView) v).getTag()) {
                case DATE:
                    action = () -> showDatePicker(fm);
                    break;
                case TODAY:
                    action = () -> setToday(today);
                    break;
                case YESTERDAY:
                    action = () -> setYesterday(yesterday);
                    break;
                case RECURRENCE:
                    dialog = new RecurrenceDialog();
                    break;
                case REMINDER:
                    dialog = new ReminderTimeDialog();
                    break;
            }
            // Date choices call dismiss and post their action. Recurrence and reminder open their own
            // dialogs instead.
            if (action != null) {
                // The sheet is dismissed first and the action is posted, so the change or the date
                // picker runs after the dismissal. Recurrence and reminder dialogs open over this
                // sheet without closing it.
                d.dismiss();
                postOnUiThread(action);
            } else if (dialog != null) {
                dialog.show(fm, null);
            }
        }

        @Override
        public void update(Observable o, Object arg) {
            // Only TRANSACTION_DATE events rebind the options. Any other event argument is
            // ignored.
            if (arg == AppSettings.Event.TRANSACTION_DATE) {
                refreshOptions();
            }
        }

        /**
         * Tag values for the option views. Their order here is not used by the code.
         */
        enum TimeOption {
            YESTERDAY,
            TODAY,
            DATE,
            RECURRENCE,
            REMINDER
        }
    }
}
