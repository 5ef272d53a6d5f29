/*
 * Lets the user choose the page the app opens on, from the five pages in startupScreens. Row
 * labels come from AppSettings.getPageTitle, and the session's current startup page is
 * preselected. A tap stores the new page on AppFlow.getSession() and closes; OK only closes.
 */
package app.dialogs;

import app.account.AppFlow;
import app.account.AppSettings;
import app.ui.AppUtils;
import app.ui.ResourceCache;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.bravidor.moneyiq.R;

public class StartupScreenDialog extends DialogFragment {

    /**
     * The order here is the row order, and the tapped index in onScreenSelected reads straight
     * from this array.
     */
    private static final AppSettings.Page[] startupScreens = new AppSettings.Page[] {
            AppSettings.Page.ACCOUNTS,
            AppSettings.Page.CATEGORIES,
            AppSettings.Page.TRANSACTIONS,
            AppSettings.Page.BUDGET,
            AppSettings.Page.OVERVIEW
    };

    // select menu
    private void onScreenSelected(DialogInterface dialog, int which) {
        // The choice is saved on the session object returned by AppFlow.getSession.
        AppFlow.getSession().setStartupPage(startupScreens[which]);
        dismiss();
    }

    // close menu
    private void onCancelClicked(DialogInterface dialog, int which) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stays -1 when the stored startup page is not among startupScreens, which leaves no row
        // checked.
        int checked = -1;
        final ArrayList list = new ArrayList();
        for (AppSettings.Page page : startupScreens) {
            // For example, a stored BUDGET page matches at index 3, so checked becomes 3.
            if (page == AppFlow.getSession().getStartupPage()) {
                checked = list.size();
            }
            list.add(AppSettings.getPageTitle(page));
        }
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        builder.setIcon(ResourceCache.getDrawable(R.drawable.toolbar_launch))
                .setTitle(ResourceCache.getString2(R.string.prefs_general_startup_screen))
                .setSingleChoiceItems((CharSequence[]) list.toArray(new CharSequence[0]),
                        checked,
                        (dialog, which) -> onScreenSelected(dialog, which)
                )
                .setPositiveButton(AppUtils.getStringOrNull(R.string.dlg_btn_ok), (dialog, which) -> onCancelClicked(dialog, which));
        return AppSettings.Palette.styleDialog(builder.create());
    }
}
