/*
 * Shows a modal, non-cancelable spinner dialog with an optional one-line message, and returns a
 * handle used only to close it later. show builds the layout in code, colours it from
 * AppSettings.Palette and displays it through StageRoutingActivity.showDialogSafely. Callers keep
 * the returned wrapper and call dismiss when their work ends.
 */
package app.dialogs;

import app.account.AppSettings;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.progressindicator.BaseProgressIndicator;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.StageRoutingActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ProgressDialogWrapper {
    /**
     * Set in show and never replaced; dismiss acts on this same instance.
     */
    private final AlertDialog dialog;

    private ProgressDialogWrapper (AlertDialog dialog) {
        this.dialog = dialog;
    }

    public static ProgressDialogWrapper show (Context context, String message) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.AppDialog);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        // Padding, spinner size and the text's top margin are read from LayoutHelper.dpToPx at the
        // indexes written.
        int px24 = LayoutHelper.dpToPx[24];
        int px20 = LayoutHelper.dpToPx[20];
        container.setPadding(px24, px20, px24, px20);

        BaseProgressIndicator spinner = new CircularProgressIndicator(context);
        spinner.setIndeterminate(true);
        spinner.setIndicatorColor(AppSettings.Palette.accentPrimary);
        spinner.setTrackColor(AppSettings.Palette.trackColor);
        int spinnerSize = LayoutHelper.dpToPx[64];
        container.addView(spinner, spinnerSize, spinnerSize);

        // A null or empty message adds no text view, leaving only the spinner.
        if (!TextUtils.isEmpty(message)) {
            TextView messageView = new TextView(context);
            messageView.setDuplicateParentStateEnabled(true);
            // The message is held to one line and cut with an ellipsis at its end.
            LayoutHelper.applyTextAppearanceSingleLine(messageView, Gravity.CENTER, AppSettings.TextStyle.LIST_TITLE0, 1, TextUtils.TruncateAt.END);
            messageView.setTextColor(AppSettings.Palette.tertiaryDim);
            messageView.setText(message);
            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textLp.topMargin = LayoutHelper.dpToPx[8];
            container.addView(messageView, textLp);
        }

        // Cancel is turned off on the builder and again on the created dialog, and outside touches
        // are ignored. Back and tapping outside therefore do not close it; only dismiss does.
        builder.setView(container).setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        StageRoutingActivity.showDialogSafely(null, dialog);
        return new ProgressDialogWrapper(dialog);
    }

    public void dismiss () {
        // Does nothing when the dialog is not showing, so a second dismiss call has no effect.
        if (dialog.isShowing()) {
            // Skip dismissing when the hosting activity is already destroyed
            final Activity activity = ViewStyles.unwrapFragmentActivity(dialog.getContext());
            if (activity == null || !activity.isDestroyed()) {
                dialog.dismiss();
            }
        }
    }
}
