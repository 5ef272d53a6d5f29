/*
 * Lists days 1 to 31 as single-choice rows with the stored day checked. A tap needs an activity
 * and goes through PremiumGate, which is given one action that applies the picked day and another
 * that only closes the dialog. applyDay closes the dialog, then saves the day and fires PARAMS
 * only when it differs from the stored one. OK only closes.
 */
package app.dialogs;

import app.account.AppSettings;
import app.account.CommonUtils;
import app.account.PeriodSettings;
import app.account.PremiumGate;
import app.ui.AppUtils;
import app.ui.ResourceCache;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.bravidor.moneyiq.R;

/**
 * Picks the day of the month a monthly period starts on (1..31), opened from the settings row
 * FIRST_DAY_OF_MONTH. BudgetCore clamps the day to each month's length, so 31 starts February's
 * period on its last day. The row is premium, so the day is saved only through PremiumGate.
 */
public class FirstDayOfMonthDialog extends DialogFragment {

    private static final int DAYS = 31;

    private void applyDay(int day) {
        // Closes first. Picking the day already stored saves nothing and fires no event.
        dismiss();
        if (day != PeriodSettings.getDayOfMonth()) {
            PeriodSettings.setDayOfMonth(day);
            AppSettings.fireEvent(AppSettings.Event.PARAMS);
        }
    }

    /**
     * Row which holds day which + 1. Without an activity nothing happens.
     */
    private void onDaySelected(DialogInterface dialog, int which) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Rows are zero-based, so row 0 applies day 1 and row 30 applies day 31.
        PremiumGate.checkFeatureWithFallback(activity, PremiumGate.Feature.SETTINGS, null, () -> applyDay(which + 1), this::dismiss);
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<CharSequence> list = new ArrayList<>();
        for (int day = 1; day <= DAYS; day++) {
            // Row i shows day i + 1, so the rows run 0..30 for days 1..31.
            list.add(CommonUtils.intToString(day));
        }
        // A stored day outside 1..31 leaves no row checked.
        final int day = PeriodSettings.getDayOfMonth();
        // A stored 15 checks row 14; a stored 0 or 32 gives −1.
        final int checked = (day >= 1 && day <= DAYS) ? day - 1 : -1;
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        builder.setIcon(ResourceCache.getDrawable(R.drawable.toolbar_range_31))
                .setTitle(ResourceCache.getString2(R.string.prefs_general_first_day_of_month))
                .setSingleChoiceItems(list.toArray(new CharSequence[0]), checked, this::onDaySelected)
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_ok), this::onOkClicked);
        return AppSettings.Palette.styleDialog(builder.create());
    }
}
