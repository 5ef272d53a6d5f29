/*
 * Lets the user pick the reminder for the transaction selected in TransactionEditor from the fixed
 * options in dayOptions. onCreate closes the dialog when nothing is selected, so onCreateDialog
 * can read the current reminder to preselect its row. A tap stores the option with setReminder and
 * closes; OK only closes.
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

public class ReminderTimeDialog extends DialogFragment {

    /**
     * The array order is the row order, and a tapped row index maps straight back into this array.
     * Adding an entry here therefore adds a row in the same position.
     */
    private static final Transaction.Reminder[] dayOptions = new Transaction.Reminder[] {
            Transaction.Reminder.NONE,
            Transaction.Reminder.DAY_0,
            Transaction.Reminder.DAY_1,
            Transaction.Reminder.DAY_2,
            Transaction.Reminder.DAY_3,
            Transaction.Reminder.DAY_4,
            Transaction.Reminder.DAY_5,
            Transaction.Reminder.DAY_6,
            Transaction.Reminder.DAY_7
    };

    // option selecetd function

    private void onTimeSelected(DialogInterface dialog, int which) {
        // which ranges from 0 to 8, matching the nine entries of dayOptions.
        TransactionEditor.setReminder(dayOptions[which]);
        dismiss();
    }
    // close function

    private void onCancelClicked(DialogInterface dialog, int which) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Transaction.Reminder val = TransactionEditor.getSelected().getReminder();
        // Stays -1 when the current reminder is not one of the options, so no row starts checked.
        int checked = -1;
        final ArrayList list = new ArrayList();
        for (Transaction.Reminder reminder : dayOptions) {
            // For example, a DAY_2 reminder sits at index 3, after NONE and DAY_0 and DAY_1, so
            // checked becomes 3.
            if (reminder == val) {
                checked = list.size();
            }
            // Each label comes from formatReminder with the flag false, converted to a plain
            // String.
            list.add(Transaction.formatReminder(reminder, false).toString());
        }
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        builder.setIcon(ResourceCache.getDrawable(R.drawable.toolbar_reminder))
                .setTitle(ResourceCache.getString2(R.string.prefs_time_reminder))
                .setSingleChoiceItems((CharSequence[]) list.toArray(new CharSequence[0]),
                        checked,
                        (dialog, which) -> onTimeSelected(dialog, which)
                )
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_ok), (dialog, which) -> onCancelClicked(dialog, which));
        return AppSettings.Palette.styleDialog(builder.create());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TransactionEditor.getSelected() == null) {
            dismiss();
        }
    }
}
