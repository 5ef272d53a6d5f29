/*
 * Offers one single-choice row for each CurrencyPattern, each formatting the same sample amount in
 * the selected currency, with the session's current pattern checked. Tapping a row stores that
 * pattern only if it differs, fires the format event and closes the dialog; OK just closes it.
 * patterns is shared by row building and the click handler, so row indexes and pattern indexes
 * stay the same.
 */
package app.dialogs;

import app.account.Amount;
import app.account.AppFlow;
import app.account.AppSettings;
import app.account.Currency2;
import app.account.CurrencyUtils;
import app.ui.AppUtils;
import app.ui.ResourceCache;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.bravidor.moneyiq.R;

/**
 * Picks how amounts are written (symbol position, grouping and decimal separators), opened from
 * the settings row CURRENCY_FORMAT. Each row previews one CurrencyPattern with the sample the
 * settings row shows. The pattern is kept by the session, and PARAMS_CURRENCY_FORMAT makes
 * CurrencyUtils drop its cached formats and the pages reload.
 */
public class CurrencyFormatDialog extends DialogFragment {

    /**
     * The row order is the enum order, so which from the click handler indexes values().
     */
    private static final CurrencyUtils.CurrencyPattern[] patterns = CurrencyUtils.CurrencyPattern.values();

    private void onFormatSelected(DialogInterface dialog, int which) {
        // Picking the pattern already in use stores nothing and fires no event; the dialog still
        // closes.
        if (patterns[which] != AppFlow.getSession().getCurrencyPattern()) {
            AppFlow.getSession().setCurrencyPattern(patterns[which]);
            AppSettings.fireEvent(AppSettings.Event.PARAMS_CURRENCY_FORMAT);
        }
        dismiss();
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Currency2 currency = CurrencyUtils.getSelectedCurrency();
        // A negative seven-digit sample with many decimals gives every row a sign, group
        // separators and a decimal part to show.
        final Amount sample = Amount.parse("-1234567.8976543");
        // Stays −1 when no pattern equals the session's pattern, for example when it is null, so
        // no row is checked.
        int checked = -1;
        final ArrayList<CharSequence> list = new ArrayList<>();
        for (CurrencyUtils.CurrencyPattern pattern : patterns) {
            if (pattern == AppFlow.getSession().getCurrencyPattern()) {
                // Read before the add, so it equals the index of the row being added, which is
                // also its index in patterns.
                checked = list.size();
            }
            list.add(CurrencyUtils.formatWithPattern(pattern, currency, sample, false));
        }
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        builder.setIcon(ResourceCache.getDrawable(R.drawable.toolbar_format))
                .setTitle(ResourceCache.getString2(R.string.prefs_general_currency_format))
                .setSingleChoiceItems(list.toArray(new CharSequence[0]), checked, this::onFormatSelected)
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_ok), this::onOkClicked);
        return AppSettings.Palette.styleDialog(builder.create());
    }
}
