/*
 * Lets the user pick the app theme from a single-choice list of every AppSettings.ThemeMode. The
 * list is built in values() order with the current theme pre-checked, so a click's which is a
 * valid index back into values(). Each choice passes through PremiumGate for the SETTINGS feature
 * before applyPalette can run.
 */
package app.dialogs;

import app.account.AppSettings;
import app.account.PremiumGate;
import app.ui.AppUtils;
import app.ui.ResourceCache;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import org.bravidor.moneyiq.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class PalettePickerDialog extends DialogFragment {
    public PalettePickerDialog () {
        super();
    }

    /**
     * Closes the dialog first, then maps which back to the mode at that position; for example,
     * which 2 becomes values()[2].
     */
    private void applyPalette (int which) {
        dismiss();
        AppSettings.applyTheme(AppSettings.ThemeMode.values()[which]);
    }

    /**
     * Nothing happens when getActivity() returns null. The theme is applied only through PremiumGate's allow
     * path. dismiss is the fallback.
     */
    private void onPaletteSelected (DialogInterface dialog, int which) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        PremiumGate.checkFeatureWithFallback(activity, PremiumGate.Feature.SETTINGS, null, () -> applyPalette(which), this::dismiss);
    }

    private void onOkClicked (DialogInterface dialog, int which) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstance) {
        final ArrayList<CharSequence> entryList = new ArrayList<>();
        // Stays -1 if no mode equals the current theme, which leaves no item checked.
        int entryIndex = -1;
        for (final AppSettings.ThemeMode mode : AppSettings.ThemeMode.values()) {
            if (mode == AppSettings.getTheme()) {
                entryIndex = entryList.size();
            }
            entryList.add(AppSettings.getThemeName(mode));
        }
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        builder.setIcon(ResourceCache.getDrawable(R.drawable.toolbar_palette))
                .setTitle(ResourceCache.getString2(R.string.prefs_general_palette))
                .setSingleChoiceItems(entryList.toArray(new CharSequence[0]), entryIndex, this::onPaletteSelected)
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_ok), this::onOkClicked);
        return AppSettings.Palette.styleDialog(builder.create());
    }
}
