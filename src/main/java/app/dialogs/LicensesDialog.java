/*
 * Shows open-source license notices as HTML in a WebView inside a dialog. The notices are read
 * from the raw resource notices. LicenseType.DEFAULT is added to the model, and LicenseBuilder
 * renders the result without details. OK only closes.
 */
package app.dialogs;

import app.account.AppSettings;
import app.ui.AppUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import licenses.LicenseBuilder;
import licenses.LicenseLoader;
import licenses.LicenseType;
import licensedata.LicenseModel;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.bravidor.moneyiq.R;

public class LicensesDialog extends DialogFragment {

    /**
     * The handler is empty because the alert dialog dismisses itself when a button is clicked.
     */
    private static void onOkClicked(DialogInterface dialog, int which) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Starts as an empty string so the WebView still gets content if loading or building
        // throws, since every exception is caught and ignored.
        String licenses = "";
        try {
            final LicenseModel model = LicenseLoader.load(AppUtils.getAppResources().openRawResource(R.raw.notices));
            model.getLicenses().add(LicenseType.DEFAULT);
            licenses = LicenseBuilder.from(getActivity()).setModel(model).setShowDetails(false).build();
        } catch (Exception e) {
            // ignore
        }
        final WebView view = new WebView(getContext());
        // Loads the HTML with a null base URL and a null history URL, as text/html in UTF-8.
        view.loadDataWithBaseURL(null, licenses, "text/html", "utf-8", null);
        // The ARGB value 0x00000000 is fully transparent, so the dialog's own background shows
        // behind the text.
        view.setBackgroundColor(0x00000000);
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        builder.setView(view)
                .setIcon(R.drawable.toolbar_copyright)
                .setTitle(AppUtils.getStringOrNull(R.string.prefs_info_open_source_licenses))
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_ok), (dialog, which) -> onOkClicked(dialog, which));
        return AppSettings.Palette.styleDialog(builder.create()
        );
    }
}
