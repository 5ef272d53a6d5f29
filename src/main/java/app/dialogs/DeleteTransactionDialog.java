/*
 * Confirms deletion of the transaction selected in TransactionEditor. onCreate closes the dialog
 * when nothing is selected, so it is only shown with a selection. Delete ends the current edit
 * with the DELETE action, and cancel only closes. The title and message are fixed
 * single-transaction strings.
 */
package app.dialogs;

import app.account.AppSettings;
import app.account.TransactionEditor;
import app.ui.AppUtils;
import app.ui.ResourceCache;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.bravidor.moneyiq.R;

public class DeleteTransactionDialog extends DialogFragment {


    // delete confirmation
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        // Deletion goes through finishEdit with DELETE, which ends the edit of the selected
        // transaction rather than removing a transaction by id.
        TransactionEditor.finishEdit(TransactionEditor.EditAction.DELETE);
        dismiss();
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        builder.setIcon(R.drawable.toolbar_delete)
                .setTitle(ResourceCache.getString2(R.string.transaction_delete_title_single))
                .setMessage(AppUtils.getText(R.string.transaction_delete_content_single))
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_delete), (dialog, which) -> onDeleteConfirmed(dialog, which))
                .setNegativeButton(AppUtils.getStringOrNull(R.string.dlg_btn_cancel), (dialog, which) -> onCancelClicked(dialog, which));
        return AppSettings.Palette.styleDialog(builder.create()
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check runs in onCreate, before onCreateDialog builds any of the dialog.
        if (TransactionEditor.getSelected() == null) {
            dismiss();
        }
    }
}
