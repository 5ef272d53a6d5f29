/*
 * Offers two destructive paths from one three-button dialog: deleting all data or deleting only
 * transactions. Each choice closes that dialog and opens a second confirmation built on the
 * activity read just before. Confirming there shows a non-cancelable ProgressDialogWrapper and
 * schedules the work on the UI thread 300 ms later. Both work paths add a daily backup entry
 * first, dismiss the progress dialog and end with a success toast and SETTINGS_FINISH. On the
 * all-data path, the toast and event run only when AppFlow.whenReady invokes its callback.
 */
package app.dialogs;

import app.account.AppFlow;
import app.account.AppSettings;
import app.account.BackupStore;
import app.account.TransactionEditor;
import app.ui.AppUtils;
import app.ui.ResourceCache;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.StageRoutingActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class DeleteDataDialog extends DialogFragment {
    public DeleteDataDialog () {
        super();
    }

    /**
     * Passed to AppFlow.whenReady by deleteAllData, which has already dismissed the progress
     * dialog by the time this runs.
     */
    private static void onDeleteAllDone () {
        AppUtils.showToast(AppUtils.getStringOrNull(R.string.ui_process_successful), true);
        AppSettings.fireEvent(AppSettings.Event.SETTINGS_FINISH);
    }

    private static void deleteAllData (ProgressDialogWrapper progress) {
        AppFlow.addBackupEntry(BackupStore.BackupType.DAILY, AppUtils.getStringOrNull(R.string.prefs_personal_delete_all_data), 0);
        progress.dismiss();
        AppFlow.whenReady(DeleteDataDialog::onDeleteAllDone);
    }

    /**
     * Static and given the activity captured in onDeleteAllClicked. It uses no fragment state, and
     * the fragment's own dialog is already dismissed when this runs.
     */
    private static void onDeleteAllConfirmed (final FragmentActivity activity, final DialogInterface dialog, int which) {
        dialog.dismiss();
        final ProgressDialogWrapper progress = ProgressDialogWrapper.show(activity, AppUtils.getStringOrNull(R.string.ui_process_initialization));
        AppUtils.runOnUiThreadDelayed(() -> deleteAllData(progress), 300L);
    }

    private static void dismissDialog (DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onDeleteAllClicked (DialogInterface dialog, int which) {
        // The activity is read before dialog.dismiss(), while the fragment is still attached,
        // since requireActivity throws once it is not.
        final FragmentActivity context = requireActivity();
        dialog.dismiss();
        final MaterialAlertDialogBuilder View = new MaterialAlertDialogBuilder(context, R.style.AppDialog);
        View.setIcon(R.drawable.toolbar_delete)
                .setTitle(ResourceCache.getString2(R.string.prefs_personal_delete_all_data))
                .setMessage(R.string.prefs_delete_all_data)
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_delete), (d, w) -> onDeleteAllConfirmed(context, d, w))
                .setNegativeButton(AppUtils.getStringOrNull(R.string.dlg_btn_cancel), DeleteDataDialog::dismissDialog);
        // The confirmation is a plain AlertDialog, not a fragment. It is shown through
        // StageRoutingActivity.showDialogSafely with a null first argument.
        StageRoutingActivity.showDialogSafely(null, View.create());
    }

    private static void deleteTransactionsData (ProgressDialogWrapper progress) {
        AppFlow.addBackupEntry(BackupStore.BackupType.DAILY, AppUtils.getStringOrNull(R.string.prefs_delete_data_transactions), 0);
        TransactionEditor.deleteAll();
        progress.dismiss();
        AppUtils.showToast(AppUtils.getStringOrNull(R.string.ui_process_successful), true);
        AppSettings.fireEvent(AppSettings.Event.SETTINGS_FINISH);
        AppSettings.fireEvent(AppSettings.Event.SETTINGS_FINISH);
    }

    /**
     * Same flow as onDeleteAllConfirmed: close the confirmation, show the progress dialog, then
     * run the work 300 ms later on the UI thread.
     */
    private static void onDeleteTransactionsConfirmed (final FragmentActivity activity, final DialogInterface dialog, int which) {
        dialog.dismiss();
        final ProgressDialogWrapper progress = ProgressDialogWrapper.show(activity, AppUtils.getStringOrNull(R.string.ui_process_initialization));
        AppUtils.runOnUiThreadDelayed(() -> deleteTransactionsData(progress), 300L);
    }

    private void onTransactionsCancelClicked (DialogInterface dialog, int which) {
        dismiss();
    }

    private void onDeleteTransactionsClicked (DialogInterface dialog, int which) {
        final FragmentActivity context = requireActivity();
        dialog.dismiss();
        final MaterialAlertDialogBuilder View = new MaterialAlertDialogBuilder(context, R.style.AppDialog);
        View.setIcon(R.drawable.toolbar_delete)
                .setTitle(ResourceCache.getString2(R.string.prefs_delete_data_transactions))
                .setMessage(String.format(AppUtils.getPluralString(R.plurals.delete_transactions, TransactionEditor.getCount(), TransactionEditor.getCount())))
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_delete), (d, w) -> onDeleteTransactionsConfirmed(context, d, w))
                .setNegativeButton(AppUtils.getStringOrNull(R.string.dlg_btn_cancel), this::onTransactionsCancelClicked);
        StageRoutingActivity.showDialogSafely(null, View.create());
    }

    private void onMainCancelClicked (DialogInterface dialog, int which) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstance) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        // Positive, negative and neutral buttons serve as Delete all, Delete transactions and
        // Cancel. The message is formatted with the two delete labels, so its text names the
        // buttons.
        builder.setIcon(R.drawable.toolbar_delete)
                .setTitle(ResourceCache.getString2(R.string.welcome_btn_sign_in_data_delete_from_device))
                .setMessage(AppUtils.getHtmlText(
                        R.string.prefs_delete_data,
                        AppUtils.getStringOrNull(R.string.prefs_personal_delete_all_data),
                        AppUtils.getStringOrNull(R.string.prefs_delete_data_transactions)
                        ))
                .setPositiveButton(AppUtils.getStringOrNull(R.string.prefs_personal_delete_all_data), this::onDeleteAllClicked)
                .setNegativeButton(AppUtils.getStringOrNull(R.string.prefs_delete_data_transactions), this::onDeleteTransactionsClicked)
                .setNeutralButton(AppUtils.getStringOrNull(R.string.dlg_btn_cancel), this::onMainCancelClicked);
        return AppSettings.Palette.styleDialog(builder.create());
    }
}
