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

import app.widget.AlertDialogBuilder;

public class PalettePickerDialog extends DialogFragment {
    public PalettePickerDialog () {
        super();
    }

    /**
     * which indexes ThemeMode.values() directly. This only holds because onCreateDialog lists
     * exactly one entry per mode, in the same order.
     */
    private void applyPalette (int which) {
        M1();
        AppSettings.applyTheme(AppSettings.ThemeMode.values()[which]);
    }

    /**
     * Nothing happens when k() returns null. The theme is applied only through PremiumGate's allow
     * path. M1 is the fallback.
     */
    private void onPaletteSelected (DialogInterface dialog, int which) {
        final FragmentActivity activity = k();
        if (activity == null) {
            return;
        }
        PremiumGate.checkFeatureWithFallback(activity, PremiumGate.Feature.SETTINGS, null, () -> applyPalette(which), this::M1);
    }

    private void onOkClicked (DialogInterface dialog, int which) {
        M1();
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstance) {
        // entryIndex stays -1 when no mode equals the current theme, which leaves no row checked.
        final ArrayList<CharSequence> entryList = new ArrayList<>();
        int entryIndex = -1;
        for (final AppSettings.ThemeMode mode : AppSettings.ThemeMode.values()) {
            if (mode == AppSettings.getTheme()) {
                entryIndex = entryList.size();
            }
            entryList.add(AppSettings.getThemeName(mode));
        }
        final AlertDialogBuilder builder = new AlertDialogBuilder(o1(), R.style.AppDialog);
        builder.setIcon(ResourceCache.getDrawable(R.drawable.toolbar_palette))
                .setTitle(ResourceCache.getString2(R.string.prefs_general_palette))
                .setSingleChoiceItems(entryList.toArray(new CharSequence[0]), entryIndex, this::onPaletteSelected)
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_ok), this::onOkClicked);
        return AppSettings.Palette.applyDialogStyle(builder.create());
    }
}
