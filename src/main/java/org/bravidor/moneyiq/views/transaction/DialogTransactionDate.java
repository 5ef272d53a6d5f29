/*
 * Dialog fragment for picking a transaction's date through three quick buttons: a "set date"
 * button above a row holding yesterday and today. It reads the starting date from the edited
 * transaction if there is one, otherwise from the pending new-transaction date. It marks the
 * button whose day matches as selected. A tap on yesterday or today goes straight to applyDate. A
 * tap on the date button opens a date picker whose onDateSet callback also ends in applyDate.
 * applyDate normalises the time of day and writes the result back to IQTransactions.
 */
package org.bravidor.moneyiq.views.transaction;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Calendar;

import org.bravidor.moneyiq.ActivityTransaction;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.data.DataManager;
import org.bravidor.moneyiq.data.IQTransactions;
import org.bravidor.moneyiq.helpers.BitHelper;
import org.bravidor.moneyiq.helpers.LayoutHelper;
import org.bravidor.moneyiq.helpers.ResourceHelper;
import org.bravidor.moneyiq.helpers.Strings;
import org.bravidor.moneyiq.helpers.TimeHelper;
import org.bravidor.moneyiq.helpers.ViewUtils;

public class DialogTransactionDate extends DialogFragment implements
        DatePickerDialog.OnDateSetListener,
        android.view.View.OnClickListener {

    /**
     * Date in milliseconds captured when the dialog is built, used both to mark the selected
     * button and as the "current" date that applyDate compares against.
     */
    private long selectedDate;

    public static DialogTransactionDate newInstance() {
        final DialogTransactionDate dialog = new DialogTransactionDate();
        dialog.g(new Bundle());
        return dialog;
    }

    /**
     * Compares calendar day, month and year as reported by TimeHelper, so two times on the same
     * date match whatever their clock time.
     */
    private static boolean isSameDay(long time1, long time2) {
        return
                TimeHelper.getDay(time1) == TimeHelper.getDay(time2) &&
                        TimeHelper.getMonth(time1) == TimeHelper.getMonth(time2) &&
                        TimeHelper.getYear(time1) == TimeHelper.getYear(time2);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // root view
        int w = ViewGroup.LayoutParams.WRAP_CONTENT;
        LinearLayout v = new LinearLayout(l());
        v.setLayoutParams(new ViewGroup.LayoutParams(w, w));
        v.setOrientation(LinearLayout.VERTICAL);

        // The edited transaction takes precedence over the new-transaction date; this must mirror
        // the same choice made in applyDate.
        selectedDate = IQTransactions.getEdited() != null ?
                IQTransactions.getEdited().getDate() :
                IQTransactions.getNewDate();
        long todayDate = TimeHelper.now();
        // Yesterday is taken as exactly 24 hours (86,400,000 ms) before now.
        long yesterdayDate = todayDate - 86400000L;
        Calendar selectedCal = Calendar.getInstance();
        selectedCal.setTimeInMillis(selectedDate);
        // not today and yesterday
        FastDateButton button = new FastDateButton(l());
        // The date button shows the selected date only when it is neither today nor yesterday.
        // Otherwise it is bound to 0, which hides its date line in bind.
        button.bind(FastDateButton.Type.DATE, isSameDay(selectedDate, todayDate) ||
                isSameDay(selectedDate, yesterdayDate) ?
                0 :
                selectedDate);
        // A nonzero date means the selection falls on another day, so this button is highlighted
        // instead of yesterday or today.
        if (button.getDate() != 0) {
            button.setSelected(true);
        }
        button.setPadding(LayoutHelper.dp[4], LayoutHelper.dp[16],
                LayoutHelper.dp[4], LayoutHelper.dp[16]);
        button.setOnClickListener(this);
        v.addView(button, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // horizontal separator
        ImageView sep = new ImageView(l());
        sep.setScaleType(ImageView.ScaleType.FIT_XY);
        sep.setImageDrawable(ResourceHelper.getDrawable(R.drawable.list_separator));
        v.addView(sep, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // add 2 buttons to horizontal layout
        LinearLayout ll = new LinearLayout(l());
        ll.setOrientation(LinearLayout.HORIZONTAL);
        // yesterday button
        button = new FastDateButton(l());
        button.bind(FastDateButton.Type.YESTERDAY, yesterdayDate);
        button.setPadding(LayoutHelper.dp[4], LayoutHelper.dp[16],
                LayoutHelper.dp[4], LayoutHelper.dp[16]);
        button.setOnClickListener(this);
        // At most one of the three buttons ends up selected, since the date button was bound to 0
        // for today and yesterday.
        if (isSameDay(selectedDate, button.getDate())) {
            button.setSelected(true);
        }
        // Zero width with weight 1 splits the row equally between yesterday and today, with the
        // vertical separator taking only its own width.
        ll.addView(button, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        // vertical separator
        sep = new ImageView(l());
        sep.setScaleType(ImageView.ScaleType.FIT_XY);
        sep.setImageDrawable(ResourceHelper.getDrawable(R.drawable.list_separator_v));
        ll.addView(sep, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // today button
        button = new FastDateButton(l());
        button.bind(FastDateButton.Type.TODAY, todayDate);
        button.setPadding(LayoutHelper.dp[4], LayoutHelper.dp[16],
                LayoutHelper.dp[4], LayoutHelper.dp[16]);
        button.setOnClickListener(this);
        if (isSameDay(selectedDate, button.getDate())) {
            button.setSelected(true);
        }
        ll.addView(button, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        //
        v.addView(ll, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // bottom separator
        sep = new ImageView(l());
        sep.setScaleType(ImageView.ScaleType.FIT_XY);
        sep.setImageDrawable(ResourceHelper.getDrawable(R.drawable.list_separator));
        v.addView(sep, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //
        MaterialDialog.Builder builder = new MaterialDialog.Builder(m());
        builder.customView(v, false);
        return builder.b();
    }

    @Override
    public void onClick(View v) {
        FastDateButton button = (FastDateButton) v;
        // Every view wired to this listener is a FastDateButton, so the cast holds.
        switch (button.getType()) {
            case DATE:
                DatePickerHelper.showDatePicker(m(),
                        selectedDate,
                        ActivityTransaction.getInstance(), this);
                break;
            case YESTERDAY:
            case TODAY:
                // The button's stored date is passed as the new date; applyDate then replaces it
                // with the exact current time for today.
                applyDate(selectedDate, button.getDate());
                break;
        }
        b();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // set(year, month, day) leaves the hour, minute and second of the current moment in place.
        // applyDate normalises them unless the picked day equals the current selection.
        Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        applyDate(selectedDate, c.getTimeInMillis());
    }

    /**
     * Leaves newDate as is when it is on the same day as currentDate. Uses the exact current time
     * when it is today. Otherwise it moves a future day to 00:00:01 and a past day to 23:59:00.
     * Example: picking the day after tomorrow stores that day at 00:00:01.
     */
    private static void applyDate(long currentDate, long newDate) {
        if (isSameDay(currentDate, newDate)) {
            // do nothing
        } else if (isSameDay(newDate, TimeHelper.now())) {
            // apply today's date
            newDate = TimeHelper.now();
        } else {
            // future date = begin of day, past date = end of day
            boolean isFutureDate = newDate > TimeHelper.now();
            // clear() zeroes every field, including milliseconds, which the six-argument set below
            // would otherwise keep from the current time.
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(TimeHelper.getYear(newDate),
                    TimeHelper.getMonth(newDate),
                    TimeHelper.getDay(newDate),
                    isFutureDate ? 0 : 23, isFutureDate ? 0 : 59, isFutureDate ? 1 : 0);
            newDate = c.getTimeInMillis();
        }
        // Writes to the same target that onCreateDialog read from: the edited transaction if
        // present, else the new-transaction date.
        if (IQTransactions.getEdited() != null) {
            IQTransactions.setEditedDate(newDate);
        } else {
            IQTransactions.setNewDate(newDate);
        }
    }

    /**
     * Tile with an icon, a title and an optional date line, stacked and horizontally centred. Its
     * Type and date are set by bind and read back by the dialog's click handler.
     */
    private static class FastDateButton extends ViewGroup {
        private Type type;
        private long date;
        // views
        private ImageView iconView;
        private TextView titleView;
        private TextView descView;

        public FastDateButton(Context context) {
            super(context);
            ViewUtils.setSelectorBackground(this, 0, DataManager.getStyle().selectorColor, BitHelper.resolve(ActivityTransaction.getInstance(), 32), DataManager.getStyle().rippleColor);
            titleView = new AppCompatTextView(context);
            LayoutHelper.setupText(titleView, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    DataManager.Font.LIST_TITLE, ResourceHelper.getArray(R.array.list_title));
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setMaxLines(1);
            addView(titleView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            descView = new AppCompatTextView(context);
            LayoutHelper.setupText(descView, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    DataManager.Font.LIST_DESC_AS_BALANCE, ResourceHelper.getArray(R.array.list_value));
            descView.setEllipsize(TextUtils.TruncateAt.END);
            descView.setMaxLines(1);
            addView(descView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            iconView = new ImageView(context);
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            iconView.setImageDrawable(ResourceHelper.getDrawable(R.mipmap.ic_cat_background_new));
            addView(iconView, LayoutHelper.dp[36], LayoutHelper.dp[36]);
        }

        public Type getType() {
            return type;
        }

        /**
         * Must be called before the button is shown or clicked, since the click handler switches
         * on the type set here.
         */
        public void bind(Type type, long date) {
            this.type = type;
            this.date = date;
            int icon = 0;
            String title = null;
            String desc;
            switch (this.type) {
                case YESTERDAY:
                    icon = R.drawable.ic_date_yesterday;
                    title = Strings.get(R.string.time_yesterday);
                    desc = TimeHelper.format(this.date, TimeHelper.DateLength.LONG);
                    break;
                case TODAY:
                    icon = R.drawable.ic_date_today;
                    title = Strings.get(R.string.time_today);
                    desc = TimeHelper.format(this.date, TimeHelper.DateLength.LONG);
                    break;
                case DATE:
                    icon = R.drawable.ic_date_event;
                    title = Strings.get(R.string.prefs_time_set_date);
                    // A zero date for DATE gives a null description, which hides the date line
                    // below with GONE.
                    desc = date != 0 ? TimeHelper.format(this.date, TimeHelper.DateLength.LONG) : null;
                    break;
                default:
                    desc = null;
                    break;
            }
            // set icon & text
            titleView.setText(title);
            if (TextUtils.isEmpty(desc)) {
                descView.setVisibility(GONE);
            } else {
                descView.setVisibility(VISIBLE);
                descView.setText(desc);
            }
            // The icon is tinted with the style's icon colour after each bind.
            iconView.setImageDrawable(ResourceHelper.getDrawable(icon));
            iconView.setColorFilter(DataManager.getStyle().iconColor, PorterDuff.Mode.SRC_IN);
        }

        public long getDate() {
            return date;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Children are stacked from the top padding down, each anchored at the horizontal
            // midpoint: icon, an 8dp gap, title, then the date line if visible.
            int pt = getPaddingTop();
            LayoutHelper.layoutView(iconView, (r - l) / 2, pt, 4);
            pt += iconView.getMeasuredHeight() + LayoutHelper.dp[8];
            LayoutHelper.layoutView(titleView, (r - l) / 2, pt, 4);
            pt += titleView.getMeasuredHeight();
            if (descView.getVisibility() == VISIBLE) {
                LayoutHelper.layoutView(descView, (r - l) / 2, pt, 4);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = MeasureSpec.getSize(heightMeasureSpec);
            measureChild(titleView, widthMeasureSpec, heightMeasureSpec);
            measureChild(descView, widthMeasureSpec, heightMeasureSpec);
            measureChild(iconView, widthMeasureSpec, heightMeasureSpec);
            // Width is taken from the spec size. Height sums padding, icon, title, the 8dp gap and
            // the visible date line. Example: 16 + 16 + 36 + 20 + 8 + 16 = 112.
            setMeasuredDimension(w, getPaddingTop() + getPaddingBottom() +
                    iconView.getMeasuredHeight() +
                    titleView.getMeasuredHeight() + LayoutHelper.dp[8] +
                    (descView.getVisibility() == VISIBLE ? descView.getMeasuredHeight() : 0));
        }

        /**
         * YESTERDAY and TODAY apply their stored date directly; DATE opens the date picker.
         */
        enum Type {
            YESTERDAY,
            TODAY,
            DATE
        }

    }

}
