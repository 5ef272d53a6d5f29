/*
 * Receives the picker's result for the merge-with-subcategory action from onMenuClick and opens a
 * MergeCategoryDialog for the chosen pair, also passing the category being edited. The transfer
 * and select-all callbacks do nothing.
 */
package org.bravidor.moneyiq.views.app.categories;

import app.account.Account;
import app.account.CategoryRegistry;
import app.account.Account2;

import androidx.fragment.app.FragmentActivity;

import app.dialogs.MergeCategoryDialog;

import app.currency.picker.CategoryPickerView;

// Handles merge actions triggered from CategoryListAdapter context menu.
class CategoryMergeListener implements CategoryPickerView.SelectionListener {
    /**
     * Used only to reach the fragment manager that shows the dialog.
     */
    private final FragmentActivity activity;

    CategoryMergeListener(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMove(CategoryPickerView.TransferMode m,
                        Account2 node,
                        Account2 targetNode) {
        // The edit session is read when the selection arrives, not when the listener is made.
        new MergeCategoryDialog(node, targetNode, CategoryRegistry.getEditingCustom())
                .show(activity.getSupportFragmentManager(), null);
    }

    @Override
    public void onTransfer(CategoryPickerView.TransferMode m,
                            Account2 node,
                            Account account) {
    }

    @Override
    public void onSelectAll(CategoryPickerView.TransferMode m, boolean asSubItem) {
    }
}
