/*
 * Confirms deletion of the account that AccountManager is currently editing. onCreate closes the
 * dialog when no edit is in progress, so onCreateDialog can read the edited account for the icon,
 * the formatted title and a message that counts its transactions. Delete records a DAILY backup
 * entry and then performs the DELETE edit; cancel only closes.
 */
package app.dialogs;

import app.account.AccountManager;
import app.account.AppFlow;
import app.account.AppSettings;
import app.account.BackupStore;
import app.account.RegularAccount;
import app.account.TransactionEditor;
import app.ui.AppUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.bravidor.moneyiq.R;

public class DeleteAccountDialog extends DialogFragment {

    private void onDeleteConfirmed(String title, DialogInterface dialog, int which) {

        // The backup entry is added before performEdit(DELETE) and is labelled with the same
        // formatted title the dialog shows.
        AppFlow.addBackupEntry(BackupStore.BackupType.DAILY, title, 0);

        AccountManager.performEdit(AccountManager.EditAction.DELETE);
        dismiss();
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final RegularAccount account = AccountManager.getEditedAccount();
        // Built once here and captured by the delete lambda, so the backup label matches the title
        // the user saw.
        final String title = AppUtils.getStringFormatted(R.string.category_account_delete_title, account.getTitle());
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        builder.setIcon(account.getIconRes())
                .setTitle(title)
                .setMessage(AppUtils.getHtmlText(R.string.account_delete_content, TransactionEditor.countForAccount(account)))
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_delete), (dialog, which) -> onDeleteConfirmed(title, dialog, which))
                .setNegativeButton(AppUtils.getStringOrNull(R.string.dlg_btn_cancel), (dialog, which) -> onCancelClicked(dialog, which));
        return AppSettings.Palette.styleDialog(builder.create()
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This check runs before onCreateDialog, which relies on getEditedAccount returning the
        // account under edit.
        if (!AccountManager.isEditing()) {
            dismiss();
        }
    }
}
