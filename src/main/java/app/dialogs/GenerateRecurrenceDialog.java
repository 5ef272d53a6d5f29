/*
 * Asks before creating recurring transactions. The number from TransactionEditor.countRepeats sets
 * the plural message. Create hands off to DestinationSheetFragment.finishEditing and closes;
 * cancel only closes.
 */
package app.dialogs;

import app.account.AppSettings;
import app.account.TransactionEditor;
import app.pages.DestinationSheetFragment;
import app.ui.AppUtils;
import app.ui.ResourceCache;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.bravidor.moneyiq.R;

/**
 * prompt for recurrence tranasctions to be generated
 */
public class GenerateRecurrenceDialog extends DialogFragment {


    // create function
    private void onGenerateConfirmed(DialogInterface dialog, int which) {
        // No transactions are generated in this class; confirming only triggers finishEditing on
        // the destination sheet.
        DestinationSheetFragment.finishEditing();
        dismiss();
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once when the dialog is built. It is used both to pick the plural form and as the
        // number in the HTML text; for example, 4 repeats selects the form for 4 and shows 4.
        final int count = TransactionEditor.countRepeats();
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        builder.setIcon(ResourceCache.getDrawable(R.drawable.menu_transactions))
                .setTitle(R.string.transaction_recurrence_generate_title)
                .setMessage(AppUtils.getHtmlPluralText(R.plurals.transaction_recurrence_generate_desc, count, count))
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_create), (dialog, which) -> onGenerateConfirmed(dialog, which))
                .setNegativeButton(AppUtils.getStringOrNull(R.string.dlg_btn_cancel), (dialog, which) -> onCancelClicked(dialog, which));
        return AppSettings.Palette.styleDialog(builder.create()
        );
    }
}
