/*
 * Lets the user choose the PassCodeLock timeout from four fixed values. The shown list and the
 * lookup on selection both use TIMEOUTS. A selection stores the timeout and closes the dialog at
 * once, without waiting for OK.
 */
package app.dialogs;

import app.account.AppSettings;
import app.account.PassCodeLock;
import app.ui.AppUtils;
import app.ui.ResourceCache;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import org.bravidor.moneyiq.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class PassCodeTimeoutDialog extends DialogFragment {

    /**
     * Order matters. The list index passed to onTimeoutSelected indexes this array directly, so
     * entry 0 maps to NONE and entry 3 to LONG.
     */
    private static final PassCodeLock.PassCodeTimeout[] TIMEOUTS = {
            PassCodeLock.PassCodeTimeout.NONE,
            PassCodeLock.PassCodeTimeout.SHORT,
            PassCodeLock.PassCodeTimeout.MEDIUM,
            PassCodeLock.PassCodeTimeout.LONG
    };

    private void onTimeoutSelected (DialogInterface dialog, int which) {
        PassCodeLock.setTimeout(TIMEOUTS[which]);
        dismiss();
    }

    private void onOkClicked (DialogInterface dialog, int which) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstance) {
        final ArrayList<CharSequence> entryList = new ArrayList<>();
        // Remains -1 when the stored timeout is not among the four, so no row starts checked.
        int entryIndex = -1;
        for (PassCodeLock.PassCodeTimeout t : TIMEOUTS) {
            if (t == PassCodeLock.getTimeout()) {
                entryIndex = entryList.size();
            }
            entryList.add(PassCodeLock.getTimeoutLabel(t));
        }
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        builder.setIcon(ResourceCache.getDrawable(R.drawable.toolbar_touchid))
                .setTitle(ResourceCache.getString2(R.string.prefs_personal_pass_code_timeout))
                .setSingleChoiceItems(entryList.toArray(new CharSequence[0]), entryIndex, this::onTimeoutSelected)
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_ok), this::onOkClicked);
        return AppSettings.Palette.styleDialog(builder.create());
    }
}
