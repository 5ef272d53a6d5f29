/*
 * Confirms and performs the deletion of one category, looked up by id. newInstance stores only the
 * id in the arguments, and onCreate resolves it through BudgetCore. onCreateDialog then builds a
 * title and a message whose wording depends on whether the category is top level. Pressing Delete
 * runs deleteCategory, which adds a backup, deletes through a CategoryRegistry edit session and
 * may reopen another item for editing.
 */
package app.dialogs;

import app.account.Account2;
import app.account.CommonUtils;
import app.account.AppFlow;
import app.account.AppSettings;
import app.account.BackupStore;
import app.account.CategoryRegistry;
import app.account.BudgetCore;
import app.account.TransactionEditor;
import app.ui.AppUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import org.bravidor.moneyiq.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class DeleteCategoryDialog extends DialogFragment {
    /**
     * Package-private and filled in onCreate from the id argument. It stays null until then.
     */
    Account2 category;

    public static DeleteCategoryDialog newInstance (Account2 category) {
        final DeleteCategoryDialog dialog = new DeleteCategoryDialog();
        Bundle args = new Bundle();
        // A null category is stored as id 0. onCreate then gets whatever findItemById returns for
        // 0 and dismisses if that is null.
        args.putLong("id", (category == null) ? 0 : category.getId());
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * A daily backup titled with the dialog title is added before the delete. startEdit returns an
     * item that is opened for editing again after the delete, unless
     * CommonUtils.equalsItem matches it to the deleted category.
     */
    private void deleteCategory (String title, DialogInterface dialog, int which) {
        AppFlow.addBackupEntry(BackupStore.BackupType.DAILY, title, 0);
        Account2 source = CategoryRegistry.startEdit(category, CategoryRegistry.EditSource.EDITOR, null);
        CategoryRegistry.finishEdit(CategoryRegistry.EditAction.DELETE);
        if (!CommonUtils.equalsItem(source, category)) {
            CategoryRegistry.startEdit(source, CategoryRegistry.EditSource.EDITOR, null);
        }
        dismiss();
    }

    private void onCancelClicked (DialogInterface dialog, int which) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog (Bundle savedState) {
        // The title includes the category name. The Delete lambda captures it, so the daily backup
        // carries the same text.
        final String title = AppUtils.getStringFormatted(R.string.category_account_delete_title, category.getTitle());
        // Top-level categories get a message with only the transaction count. Subcategories also
        // get the archive button label as a format argument.
        final CharSequence message = category.isTopLevel() ?
                                     AppUtils.getHtmlText(R.string.category_delete_content2, TransactionEditor.countForCategory(category)) :
                                     AppUtils.getHtmlText(R.string.category_delete_subcategory, TransactionEditor.countForCategory(category), AppUtils.getStringOrNull(R.string.dlg_btn_archive));
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        builder.setIcon(category.getIconRes()).setTitle(title).setMessage(message)
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_delete), (dialog, which) -> deleteCategory(title, dialog, which))
                .setNegativeButton(AppUtils.getStringOrNull(R.string.dlg_btn_cancel), this::onCancelClicked);
        return AppSettings.Palette.styleDialog(builder.create());
    }

    /**
     * onCreateDialog reads category without a null check. dismiss is called here whenever no arguments
     * exist or the id resolves to nothing.
     */
    @Override
    public void onCreate (Bundle savedInstance) {
        super.onCreate(savedInstance);
        if (getArguments() != null) {
            category = BudgetCore.findItemById(getArguments().getLong("id"));
        }
        if (category == null) {
            dismiss();
        }
    }
}
