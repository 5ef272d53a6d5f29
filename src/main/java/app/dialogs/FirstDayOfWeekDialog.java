/*
 * Fills days with the seven Calendar weekdays, starting from the locale's first day, and shows
 * them by name with the stored day checked. A tap saves the chosen day and fires PARAMS only when
 * it changed, then closes; OK only closes. days is filled in onCreateDialog and read by
 * onDaySelected, so a click index always refers to the rows as they were built.
 */
package app.dialogs;

import app.account.AppSettings;
import app.account.CommonUtils;
import app.account.PeriodSettings;
import app.ui.AppUtils;
import app.ui.DateUtils;
import app.ui.ResourceCache;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.bravidor.moneyiq.R;

/**
 * Picks the day a week starts on (Calendar.SUNDAY..SATURDAY), opened from the settings row
 * FIRST_DAY_OF_WEEK. The day is kept by PeriodSettings, which the settings row and the week
 * periods read, and PARAMS makes BudgetCore rebuild its periods.
 */
public class FirstDayOfWeekDialog extends DialogFragment {

    /**
     * Rows run over the seven days, starting from the locale's first day of the week. which from
     * the click handler is an index into this array.
     */
    private final int[] days = new int[7];

    private void onDaySelected(DialogInterface dialog, int which) {
        // Picking the day already stored saves nothing and fires no event; the dialog still
        // closes.
        if (days[which] != PeriodSettings.getDayOfWeek()) {
            PeriodSettings.setDayOfWeek(days[which]);
            AppSettings.fireEvent(AppSettings.Event.PARAMS);
        }
        dismiss();
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int first = DateUtils.firstDayOfWeek();
        // Stays −1 if the stored day matches none of the seven, leaving no row checked.
        int checked = -1;
        final ArrayList<CharSequence> list = new ArrayList<>();
        for (int i = 0; i < days.length; i++) {
            // Calendar days run 1..7, so the day i places after the first one wraps past SATURDAY.
            days[i] = (first - 1 + i) % 7 + 1;
            if (days[i] == PeriodSettings.getDayOfWeek()) {
                checked = i;
            }
            list.add(CommonUtils.weekdayName(days[i]));
        }
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        builder.setIcon(ResourceCache.getDrawable(R.drawable.toolbar_range_7))
                .setTitle(ResourceCache.getString2(R.string.prefs_general_first_day_of_week))
                .setSingleChoiceItems(list.toArray(new CharSequence[0]), checked, this::onDaySelected)
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_ok), this::onOkClicked);
        return AppSettings.Palette.styleDialog(builder.create());
    }
}
