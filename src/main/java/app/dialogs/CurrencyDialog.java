/*
 * Lets the user pick among the currency symbols that share a given currency's ISO code, and
 * reports the choice through a listener. newInstance keeps the listener on the instance and puts
 * the currency id in the arguments. onCreateDialog loads the currency again by that id and lists
 * the symbol of each currency returned by CurrencyUtils.getCurrenciesByCode for its ISO. Tapping a
 * symbol reports that currency and closes the dialog; OK reports the currency the dialog was
 * opened with.
 */
package app.dialogs;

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
 * Currency dialog. Contains symbol list of all currencies using seletced ISO.
 */
public class CurrencyDialog extends DialogFragment {

    public interface CurrencyListener {
        void onSelected(Currency2 currency);
    }

    /**
     * This is kept only on the instance and not in the arguments Bundle. An instance created any
     * way other than newInstance has no listener, which is why onCreate checks for null.
     */
    private CurrencyListener listener;

    // create function
    public static CurrencyDialog newInstance(Currency2 currency, CurrencyListener listener) {
        final CurrencyDialog fragment = new CurrencyDialog();
        fragment.listener = listener;
        final Bundle args = new Bundle();
        // The id is stored under "idCurrency", the same key onCreateDialog reads back with
        // getLong.
        args.putLong("idCurrency", currency.getId());
        fragment.setArguments(args);
        return fragment;
    }

    // selected function
    private void onCurrencySelected(ArrayList currencies, DialogInterface dialog, int which) {
        // which is the tapped row. Rows come from symbols, which was built in the same order as
        // currencies, so the same index picks the matching currency.
        listener.onSelected((Currency2) currencies.get(which));
        dismiss();
    }

    // ok clicked function
    private void onOkClicked(Currency2 currency, DialogInterface dialog, int which) {
        // OK can only be reached when no row was tapped, since a tap already reports and
        // dismisses. It therefore reports the currency the dialog was opened with.
        listener.onSelected(currency);
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Currency2 currency = CurrencyUtils.getCurrencyById(getArguments().getLong("idCurrency"));
        if (currency == null) {
            dismiss();
        }
        final ArrayList currencies = CurrencyUtils.getCurrenciesByCode(currency.getIso());
        // symbols is filled one entry per currency, in list order, keeping it index-aligned with
        // currencies.
        final ArrayList symbols = new ArrayList<>();
        for (Currency2 item : (ArrayList<Currency2>) currencies) {
            symbols.add(item.getSymbol());
        }
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        builder.setIcon(ResourceCache.getDrawable(R.drawable.toolbar_currency))
                .setTitle(ResourceCache.getString2(R.string.currency_symbol))
                .setSingleChoiceItems((CharSequence[]) symbols.toArray(new CharSequence[0]),
                        currencies.indexOf(currency),
                        (dialog, which) -> onCurrencySelected(currencies, dialog, which)
                )
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_ok), (dialog, which) -> onOkClicked(currency, dialog, which));
        return AppSettings.Palette.styleDialog(builder.create());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener == null) {
            dismiss();
        }
    }
}
