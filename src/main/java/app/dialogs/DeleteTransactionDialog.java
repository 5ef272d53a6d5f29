package app.dialogs;

import app.account.AppSettings;
import app.account.TransactionEditor;
import app.ui.AppUtils;
import app.ui.ResourceCache;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import dialog.AlertDialogBuilder;

import org.bravidor.moneyiq.R;

/**
 * Confirms deleting the single transaction currently selected in TransactionEditor.
 */
public class DeleteTransactionDialog extends DialogFragment {


    // delete confirmation
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        // Deletion goes through finishEdit with DELETE, which ends the edit in the same step.
        TransactionEditor.finishEdit(TransactionEditor.EditAction.DELETE);
        M1();
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        M1();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialogBuilder builder = new AlertDialogBuilder(o1(), R.style.AppDialog);
        builder.setIcon(R.drawable.toolbar_delete)
                .setTitle(ResourceCache.getString(R.string.transaction_delete_title_single))
                .setMessage(AppUtils.getText(R.string.transaction_delete_content_single))
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_delete), (dialog, which) -> onDeleteConfirmed(dialog, which))
                .setNegativeButton(AppUtils.getStringOrNull(R.string.dlg_btn_cancel), (dialog, which) -> onCancelClicked(dialog, which));
        return AppSettings.Palette.applyDialogStyle(builder.create()
        );
    }

    @Override
    public void o0(Bundle savedInstanceState) {
        super.o0(savedInstanceState);
        // The delete action applies to the selected transaction, so one must exist.
        if (TransactionEditor.getSelected() == null) {
            M1();
        }
    }
}
