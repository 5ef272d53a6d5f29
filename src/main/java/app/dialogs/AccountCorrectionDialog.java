/*
 * Offers to bring an edited account's balance in line with its history before the account edit is
 * applied. Both buttons end the edit with the APPLY action. Create also calls
 * syncBalanceWithHistory first, while skip applies without it. Neither button runs its work
 * directly: each hands a callback, together with the edited account and the USE_ACCOUNT feature,
 * to PremiumGate.checkFeature.
 */
package app.dialogs;

import app.account.AccountManager;
import app.account.AppSettings;
import app.account.CategoryRegistry;
import app.account.CommonUtils;
import app.account.IconCatalog;
import app.account.PremiumGate;
import app.ui.AppUtils;
import app.ui.ResourceCache;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.bravidor.moneyiq.R;

public class AccountCorrectionDialog extends DialogFragment {


    // create function

    private static void applyCorrection() {
        // The sync runs before APPLY, so it takes effect within the same edit; the skip path calls
        // APPLY alone.
        AccountManager.syncBalanceWithHistory();
        AccountManager.performEdit(AccountManager.EditAction.APPLY);
    }

    private void onCreateClicked(DialogInterface dialog, int which) {
        // applyCorrection is passed as a method reference rather than called, so whether and when
        // it runs is left to PremiumGate.checkFeature.
        PremiumGate.checkFeature(getContext(), PremiumGate.Feature.USE_ACCOUNT, AccountManager.getEditedAccount(), AccountCorrectionDialog::applyCorrection);
    }

    // skip function
    private static void applyAccount() {
        AccountManager.performEdit(AccountManager.EditAction.APPLY);
    }

    private void onSkipClicked(DialogInterface dialog, int which) {
        // Same gate and arguments as the create button, but the callback only applies the edit.
        PremiumGate.checkFeature(getContext(), PremiumGate.Feature.USE_ACCOUNT, AccountManager.getEditedAccount(), AccountCorrectionDialog::applyAccount);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        // The message names the default expense category when the edited difference is negative
        // and the default income category otherwise. For example, a difference of -50 shows the
        // expense title and 50 shows the income title.
        builder.setIcon(IconCatalog.getIconRes(IconCatalog.defaultIconOrdinal))
                .setTitle(ResourceCache.getString2(R.string.account_correction_title))
                .setMessage(AppUtils.getHtmlText(R.string.account_correction_content,
                        CommonUtils.isNegative(AccountManager.getEditedDifference())
                                ? CategoryRegistry.getDefaultExpense().getTitle()
                                : CategoryRegistry.getDefaultIncome().getTitle()))
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_create), this::onCreateClicked)
                .setNegativeButton(AppUtils.getStringOrNull(R.string.dlg_btn_skip), this::onSkipClicked);
        return AppSettings.Palette.styleDialog(builder.create()
        );
    }
}
