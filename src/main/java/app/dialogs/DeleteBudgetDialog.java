/*
 * Confirms clearing the budget for the period on BudgetCore's current report page. Delete builds a
 * zero amount for each category from two category lists and hands the whole map to
 * BudgetCore.applyBudgetAmounts in a single call; cancel only closes.
 */
package app.dialogs;

import app.account.Account2;
import app.account.Amount;
import app.account.AppSettings;
import app.account.BudgetCore;
import app.account.CommonUtils;
import app.ui.AppUtils;
import app.ui.ResourceCache;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.HashMap;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.bravidor.moneyiq.R;

public class DeleteBudgetDialog extends DialogFragment {

    // Sets every category's budget of the shown period to zero, as the sheet's clearBudget does for one.
    private static void onDeleteConfirmed(DialogInterface dialog, int which) {
        HashMap<Account2, Amount> amounts = new HashMap<>();
        // The two lists differ in the first flag, true here and false on the next line. Because
        // categories are HashMap keys, one that appears in both lists ends up once, still mapped
        // to ZERO.
        for (Account2 node : BudgetCore.getCategoryList(true, false, true)) amounts.put(node, CommonUtils.ZERO);
        for (Account2 node : BudgetCore.getCategoryList(false, false, true)) amounts.put(node, CommonUtils.ZERO);
        // All zeros go in one applyBudgetAmounts call for the report page. There is no dismiss
        // here, because the alert dialog closes itself after a button click.
        BudgetCore.applyBudgetAmounts(BudgetCore.getReportPage(), amounts, true);
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        builder.setIcon(R.drawable.toolbar_delete)
                .setTitle(ResourceCache.getString2(R.string.budget_delete_title))
                .setMessage(AppUtils.getText(R.string.budget_delete_content))
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_delete), (dialog, which) -> onDeleteConfirmed(dialog, which))
                .setNegativeButton(AppUtils.getStringOrNull(R.string.dlg_btn_cancel), (dialog, which) -> onCancelClicked(dialog, which));
        return AppSettings.Palette.styleDialog(builder.create()
        );
    }
}
