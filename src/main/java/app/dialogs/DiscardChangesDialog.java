/*
 * Asks whether to drop the category edit that CategoryRegistry currently holds. The icon comes
 * from the category being edited, and the title differs for a new category versus changes to an
 * existing one. Keep editing only closes the dialog, while Discard ends the edit with DISCARD.
 */
package app.dialogs;

import app.account.AppSettings;
import app.account.CategoryRegistry;
import app.ui.AppUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import org.bravidor.moneyiq.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class DiscardChangesDialog extends DialogFragment {
    public DiscardChangesDialog () {
        super();
    }

    private void onKeepEditingClicked (DialogInterface dialog, int which) {
        dismiss();
    }

    /**
     * Static because it touches only CategoryRegistry. The button click itself closes the alert
     * dialog.
     */
    private static void onDiscardClicked (DialogInterface dialog, int which) {
        CategoryRegistry.finishEdit(CategoryRegistry.EditAction.DISCARD);
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstance) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        // Expects an open edit, because the result of getEditingCustom() is dereferenced directly.
        builder.setIcon(CategoryRegistry.getEditingCustom().getIconRes())
                .setTitle(AppUtils.getStringOrNull(CategoryRegistry.isEditingNew() ? R.string.category_discard_new_category : R.string.category_discard_changes))
                .setPositiveButton(AppUtils.getStringOrNull(R.string.account_btn_keep_editing), this::onKeepEditingClicked)
                .setNegativeButton(AppUtils.getStringOrNull(R.string.account_btn_discard_changes), DiscardChangesDialog::onDiscardClicked);
        return AppSettings.Palette.styleDialog(builder.create());
    }
}
