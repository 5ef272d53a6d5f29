/*
 * Shows the entries of AppSettings.getLanguages as a single-choice list and applies a tap at once.
 * Each entry is a pair: the first value is the key given to TypefaceManager.setFontName and
 * compared with getCurrentFont, and the second is the string resource for the row label. A tap
 * stores the key and fires SETTINGS_FINISH; OK only closes.
 */
package app.dialogs;

import app.account.AppSettings;
import app.ui.AppUtils;
import app.ui.ResourceCache;
import app.ui.TypefaceManager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.bravidor.moneyiq.R;

public class LanguageDialog extends DialogFragment {

    // selected
    private static void onLanguageSelected(ArrayList languages, DialogInterface dialog, int which) {
        // which indexes languages directly, because list holds one label per entry in the same
        // order.
        TypefaceManager.setFontName((String) ((Pair) languages.get(which)).first);
        AppSettings.fireEvent(AppSettings.Event.SETTINGS_FINISH);
    }

    // close function
    private void onCancelClicked(DialogInterface dialog, int which) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList languages = AppSettings.getLanguages();
        // Stays -1 when no entry matches the current key, which leaves no row checked.
        int selected = -1;
        final ArrayList list = new ArrayList();
        for (Pair<String, Integer> lang : (ArrayList<Pair<String, Integer>>) languages) {
            // TextUtils.equals treats two nulls as equal. If several entries match, the last one
            // wins, because selected is overwritten.
            if (TextUtils.equals(lang.first, TypefaceManager.getCurrentFont())) {
                // list.size() before the add below is this entry's row index.
                selected = list.size();
            }
            list.add(AppUtils.getStringOrNull(lang.second));
        }
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        builder.setIcon(ResourceCache.getDrawable(R.drawable.toolbar_language))
                .setTitle(ResourceCache.getString2(R.string.prefs_general_language))
                .setSingleChoiceItems((CharSequence[]) list.toArray(new CharSequence[0]),
                        selected,
                        (dialog, which) -> onLanguageSelected(languages, dialog, which)
                )
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_ok), (dialog, which) -> onCancelClicked(dialog, which));
        return AppSettings.Palette.styleDialog(builder.create());
    }
}
