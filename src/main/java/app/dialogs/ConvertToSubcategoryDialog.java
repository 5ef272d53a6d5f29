/*
 * Asks the user to confirm turning one category into a subcategory of another. On OK it adds a
 * daily backup entry and then runs edit sessions through CategoryRegistry that set sourceCategory
 * as the parent. Both categories come in through the constructor and are kept only in fields, not
 * in the fragment arguments. onCreateDialog reads the target's children and the title once, and
 * the OK lambda hands both to onConvertConfirmed, so the backup is labelled with the dialog title.
 */
package app.dialogs;

import app.account.Account2;
import app.account.AppFlow;
import app.account.AppSettings;
import app.account.BackupStore;
import app.account.CategoryRegistry;
import app.ui.AppUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import org.bravidor.moneyiq.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ConvertToSubcategoryDialog extends DialogFragment {
    private final Account2 sourceCategory;
    private final Account2 targetCategory;

    public ConvertToSubcategoryDialog (Account2 source, Account2 target) {
        super();
        sourceCategory = source;
        targetCategory = target;
    }

    private void onConvertConfirmed (String title, ArrayList<Account2> children, DialogInterface dialog, int which) {
        AppFlow.addBackupEntry(BackupStore.BackupType.DAILY, title, 0);
        for (Account2 a : children) {
            CategoryRegistry.startEdit(a, CategoryRegistry.EditSource.EDITOR, null);
            CategoryRegistry.setEditParent(sourceCategory);
            CategoryRegistry.startEdit(targetCategory, CategoryRegistry.EditSource.EDITOR, null);
        }
        // The last setEditParent and APPLY act on whatever edit the last startEdit opened. When
        // children is empty, no startEdit runs in this method before them.
        CategoryRegistry.setEditParent(sourceCategory);
        CategoryRegistry.finishEdit(CategoryRegistry.EditAction.APPLY);
        dismiss();
    }

    private void onCancelClicked (DialogInterface dialog, int which) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstance) {
        // Children are read once, when the dialog is built. A change to the target's children
        // after that is not seen by the OK handler.
        ArrayList<Account2> children = CategoryRegistry.getChildren(targetCategory, true);
        String title = AppUtils.getStringOrNull(R.string.category_transform_to_subcategory);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        builder.setTitle(title)
                .setMessage(AppUtils.getHtmlText(R.string.category_convert_to_subcategory_desc, targetCategory.getTitle(), sourceCategory.getTitle(), CategoryRegistry.childNames(targetCategory, true)))
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_ok), (d, w) -> onConvertConfirmed(title, children, d, w))
                .setNegativeButton(AppUtils.getStringOrNull(R.string.dlg_btn_cancel), this::onCancelClicked);
        return AppSettings.Palette.styleDialog(builder.create());
    }
}
