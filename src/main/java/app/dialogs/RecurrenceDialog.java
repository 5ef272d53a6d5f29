/*
 * Lists the recurrences a user may pick as a single-choice dialog and applies a pick at once.
 * onCreateDialog builds the labels from options in array order and checks the row of the selected
 * transaction's current recurrence. The tap handler maps the row index back through the same array
 * to TransactionEditor.setRepeat and closes the dialog. OK only closes, so leaving with OK keeps
 * whatever was already set.
 */
package app.dialogs;

import app.account.AppSettings;
import app.account.Transaction;
import app.account.TransactionEditor;
import app.ui.AppUtils;
import app.ui.ResourceCache;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.bravidor.moneyiq.R;

/**
 * Sets how the selected transaction repeats, opened from TransactionTimeDialog's RECURRENCE row.
 * TransactionEditor.setRepeat fires TRANSACTION_DATE, which refreshes that row.
 */
public class RecurrenceDialog extends DialogFragment {

    /**
     * The array order is the row order, and which from the click handler indexes it. The
     * reserved entries and COUNTER are not for the user to pick.
     */
    private static final Transaction.Recurrence[] options = new Transaction.Recurrence[] {
            Transaction.Recurrence.NONE,
            Transaction.Recurrence.DAY_1,
            Transaction.Recurrence.DAY_2,
            Transaction.Recurrence.DAY_WEEKDAYS,
            Transaction.Recurrence.DAY_WEEKENDS,
            Transaction.Recurrence.WEEK_1,
            Transaction.Recurrence.WEEK_2,
            Transaction.Recurrence.WEEK_4,
            Transaction.Recurrence.MONTH_1,
            Transaction.Recurrence.MONTH_2,
            Transaction.Recurrence.MONTH_3,
            Transaction.Recurrence.MONTH_6,
            Transaction.Recurrence.YEAR_1
    };

    /**
     * Runs on the tap itself, so a pick takes effect with no confirmation step. The value which is
     * the row index, and it is valid for options because the labels were added in the same order.
     */
    private void onRecurrenceSelected(DialogInterface dialog, int which) {
        TransactionEditor.setRepeat(options[which]);
        dismiss();
    }

    /**
     * Nothing is applied here, because any pick was already stored by onRecurrenceSelected.
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The selected transaction's recurrence decides which row starts checked; COUNTER matches
        // no row. Without a selected transaction NONE is checked and a pick changes nothing.
        final Transaction selected = TransactionEditor.getSelected();
        final Transaction.Recurrence current = selected != null ? selected.getRecurrenceType() : Transaction.Recurrence.NONE;
        // Stays -1 when no option matches, which the single-choice list takes as no row checked.
        int checked = -1;
        final ArrayList<CharSequence> list = new ArrayList<>();
        for (Transaction.Recurrence recurrence : options) {
            if (recurrence == current) {
                // Read before the add, so it is this option's index: MONTH_1, the ninth entry,
                // gives 8.
                checked = list.size();
            }
            list.add(Transaction.recurrenceLabel(recurrence));
        }
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        builder.setIcon(ResourceCache.getDrawable(R.drawable.toolbar_recurrence))
                .setTitle(ResourceCache.getString2(R.string.prefs_time_recurrence))
                .setSingleChoiceItems(list.toArray(new CharSequence[0]), checked, this::onRecurrenceSelected)
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_ok), this::onOkClicked);
        return AppSettings.Palette.styleDialog(builder.create());
    }
}
