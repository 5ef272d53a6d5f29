/*
 * Asks whether to restore a chosen backup by merging it into current data or by replacing current
 * data, and then runs the restore. The backup comes from newInstance into a plain field. Either
 * restore button dismisses this dialog, shows a ProgressDialogWrapper and, 300 ms later on the UI
 * thread, calls AppFlow.restoreEntry with the merge flag and success and failure callbacks. Both
 * callbacks close the progress dialog and show a toast; only success also fires SETTINGS_FINISH.
 */
package app.dialogs;

import app.account.AppFlow;
import app.account.AppSettings;
import app.account.BackupStore;
import app.ui.AppUtils;
import app.ui.DateUtils;
import app.ui.ResourceCache;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import org.bravidor.moneyiq.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class RestoreBackupDialog extends DialogFragment {

    /**
     * Set only by newInstance and not stored in the arguments. onCreateDialog reads createdAt from
     * it.
     */
    private BackupStore.BackupInfo backupType;

    public static RestoreBackupDialog newInstance (BackupStore.BackupInfo type) {
        RestoreBackupDialog fragment = new RestoreBackupDialog();
        fragment.backupType = type;
        return fragment;
    }

    /**
     * startRestore still calls requireActivity() after dismiss to host the progress dialog.
     */
    private void onMergeRestoreClicked (DialogInterface dialog, int which) {
        dismiss();
        startRestore(true);
    }

    private void onReplaceRestoreClicked (DialogInterface dialog, int which) {
        dismiss();
        startRestore(false);
    }

    private void onCancelClicked (DialogInterface dialog, int which) {
        dismiss();
    }

    /**
     * Static and takes the progress handle as a parameter, so it needs no fragment state once this
     * dialog is gone.
     */
    private static void onRestoreSuccess (ProgressDialogWrapper progress) {
        progress.dismiss();
        AppUtils.showToast(AppUtils.getStringOrNull(R.string.backup_restore_message_success), true);
        AppSettings.fireEvent(AppSettings.Event.SETTINGS_FINISH);
    }

    private static void onRestoreFailure (ProgressDialogWrapper progress) {
        progress.dismiss();
        AppUtils.showToast(AppUtils.getStringOrNull(R.string.backup_restore_message_failed), true);
    }

    /**
     * merge is true from the positive button and false from the negative one.
     */
    private void performRestore (boolean merge, ProgressDialogWrapper progress) {
        AppFlow.restoreEntry(backupType, merge,
                () -> onRestoreSuccess(progress),
                () -> onRestoreFailure(progress)
        );
    }

    /**
     * The progress dialog is shown first. The restore is then posted 300 ms later on the UI
     * thread, capturing that same progress handle for the callbacks.
     */
    private void startRestore (boolean merge) {
        ProgressDialogWrapper progress = ProgressDialogWrapper.show(requireActivity(), AppUtils.getStringOrNull(R.string.ui_process_initialization));
        AppUtils.runOnUiThreadDelayed(() -> performRestore(merge, progress), 300L);
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstance) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        builder.setIcon(R.drawable.nav_data)
                .setTitle(ResourceCache.getString2(R.string.prefs_personal_restore_ask))
                .setMessage(AppUtils.getHtmlText(
                        R.string.prefs_personal_restore_desc,
                        DateUtils.formatDateTime(backupType.createdAt, DateUtils.DateStyle.LONG, DateUtils.is24Hour()),
                        AppUtils.getStringOrNull(R.string.prefs_personal_restore_merge),
                        AppUtils.getStringOrNull(R.string.prefs_personal_restore_replace)))
                .setPositiveButton(AppUtils.getStringOrNull(R.string.prefs_personal_restore_merge), this::onMergeRestoreClicked)
                .setNegativeButton(AppUtils.getStringOrNull(R.string.prefs_personal_restore_replace), this::onReplaceRestoreClicked)
                .setNeutralButton(AppUtils.getStringOrNull(R.string.dlg_btn_cancel), this::onCancelClicked);
        return AppSettings.Palette.styleDialog(builder.create());
    }
}
