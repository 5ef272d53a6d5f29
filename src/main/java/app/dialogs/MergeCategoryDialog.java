/*
 * Confirms merging one category into another and then performs the merge. The source, the target
 * and the category to reopen afterwards come through the constructor and are kept only in fields.
 * onCreateDialog counts the source's transactions and picks category or subcategory wording by
 * whether the source is top level. Merge then calls onMergeConfirmed, which moves the children and
 * transactions to the target and deletes the source through CategoryRegistry edit sessions.
 */
package app.dialogs;

import app.account.Account2;
import app.account.CommonUtils;
import app.account.AppFlow;
import app.account.AppSettings;
import app.account.BackupStore;
import app.account.CategoryRegistry;
import app.account.AccountFilter;
import app.account.TransactionEditor;
import app.ui.AppUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import org.bravidor.moneyiq.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class MergeCategoryDialog extends DialogFragment {

    private final Account2 sourceCategory;
    private final Account2 targetCategory;
    /**
     * Edited again after the merge unless it equals the source, which the merge deletes.
     */
    private final Account2 otherCategory;

    public MergeCategoryDialog (Account2 source, Account2 target, Account2 current) {
        super();
        sourceCategory = source;
        targetCategory = target;
        otherCategory = current;
    }

    /**
     * The backup comes first. Each child gets its own start/reparent/APPLY session, so every child
     * is under target before source is deleted. The transactions move while the source edit is
     * open, before DELETE. Editing then reopens on otherCategory, unless equalsItem matches
     * it to source.
     */
    private void onMergeConfirmed (String title, DialogInterface dialog, int which) {
        AppFlow.addBackupEntry(BackupStore.BackupType.DAILY, title, 0);
        // Children are read at confirmation time, so the list reflects the registry as it is when
        // Merge is pressed.
        ArrayList<Account2> children = CategoryRegistry.getChildren(sourceCategory, true);
        for (Account2 a : children) {
            CategoryRegistry.startEdit(a, CategoryRegistry.EditSource.EDITOR, null);
            CategoryRegistry.setEditParent(targetCategory);
            CategoryRegistry.finishEdit(CategoryRegistry.EditAction.APPLY);
        }
        CategoryRegistry.startEdit(sourceCategory, CategoryRegistry.EditSource.EDITOR, null);
        TransactionEditor.moveSelectedToCategory(sourceCategory, targetCategory);
        CategoryRegistry.finishEdit(CategoryRegistry.EditAction.DELETE);
        if (!CommonUtils.equalsItem(sourceCategory, otherCategory)) {
            CategoryRegistry.startEdit(otherCategory, CategoryRegistry.EditSource.EDITOR, null);
        }
        dismiss();
    }

    private void onCancelClicked (DialogInterface dialog, int which) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstance) {
        // A top-level source counts as a group. Its message lists the children's names as well as
        // the transaction count.
        final boolean group = sourceCategory.isTopLevel();
        ArrayList transactions = new ArrayList<>();
        // collectMatching fills the raw list with items matching a filter built from the source.
        // Only the list's size is used, as the count in the message.
        TransactionEditor.collectMatching(AccountFilter.ofItem(sourceCategory), transactions, false);
        int count = transactions.size();
        // The title chosen here also labels the backup entry in onMergeConfirmed.
        String title = AppUtils.getStringOrNull(group ? R.string.category_merge_with_category : R.string.category_merge_with_subcategory);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        builder.setTitle(title)
                .setMessage(group ?
                            AppUtils.getHtmlText(R.string.category_merge_with_category_desc, sourceCategory.getTitle(), targetCategory.getTitle(), CategoryRegistry.childNames(sourceCategory, true), count)
                            :
                            AppUtils.getHtmlText(R.string.category_merge_with_subcategory_desc, sourceCategory.getTitle(), targetCategory.getTitle(), count))
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_merge), (d, w) -> onMergeConfirmed(title, d, w))
                .setNegativeButton(AppUtils.getStringOrNull(R.string.dlg_btn_cancel), this::onCancelClicked);
        return AppSettings.Palette.styleDialog(builder.create());
    }
}
