/*
 * Asks whether to throw away the account edit in progress. The title uses the new-account wording
 * when isEditedDetached is true and the changes wording otherwise. The positive button keeps
 * editing and only closes; the negative button performs the DISCARD edit.
 */
package app.dialogs;

import app.account.AccountManager;
import app.account.AppSettings;
import app.ui.AppUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.bravidor.moneyiq.R;

public class DiscardAccountDialog extends DialogFragment {

    private void onKeepEditing(DialogInterface dialog, int which) {
        dismiss();
    }

    private static void onDiscardConfirmed(DialogInterface dialog, int which) {
        // There is no dismiss call, because the alert dialog closes itself after any button click.
        AccountManager.performEdit(AccountManager.EditAction.DISCARD);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        // Reads the edited account directly, so an account edit must be in progress when this
        // dialog is created.
        builder.setIcon(AccountManager.getEditedAccount().getIconRes())
                .setTitle(AppUtils.getStringOrNull(AccountManager.isEditedDetached()
                        ? R.string.account_discard_new_account
                        : R.string.account_discard_changes))
                .setPositiveButton(AppUtils.getStringOrNull(R.string.account_btn_keep_editing), this::onKeepEditing)
                .setNegativeButton(AppUtils.getStringOrNull(R.string.account_btn_discard_changes), DiscardAccountDialog::onDiscardConfirmed);
        return AppSettings.Palette.styleDialog(builder.create()
        );
    }
}
