/*
 * Confirms deleting the transactions currently selected in TransactionEditor. onCreate closes the
 * dialog when the selection count is zero. The message states how many transactions are selected;
 * delete calls deleteSelected, and cancel only closes.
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

public class DeleteTransactionsDialog extends DialogFragment {

    // delete confirm
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        // Deletes the selection as a whole through TransactionEditor rather than item by item
        // here.
        TransactionEditor.deleteSelected();
        dismiss();
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        builder.setIcon(R.drawable.toolbar_delete)
                .setTitle(ResourceCache.getString2(R.string.transaction_delete_title))
                .setMessage(String.format(AppUtils.getPluralString(R.plurals.delete_transactions, TransactionEditor.getSelectedCount(), TransactionEditor.getSelectedCount())))
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_delete), (dialog, which) -> onDeleteConfirmed(dialog, which))
                .setNegativeButton(AppUtils.getStringOrNull(R.string.dlg_btn_cancel), (dialog, which) -> onCancelClicked(dialog, which)
                );
        return AppSettings.Palette.styleDialog(builder.create()
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A zero count closes the dialog before the message and buttons are built.
        if (TransactionEditor.getSelectedCount() == 0) {
            dismiss();
        }
    }
}
