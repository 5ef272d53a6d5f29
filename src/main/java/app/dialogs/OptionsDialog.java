/*
 * Builds a dialog whose custom view holds a rate button, a support button and a message field that
 * starts hidden. Each button gets an EditFieldClickListener carrying its option index and the
 * field it uses, and its taps arrive in the static onEditFieldClick. There the rate option opens
 * the store page and closes the dialog. The feedback option takes two taps: the first shows the
 * field and relabels the button, the second sends the typed text and closes. Cancel closes the
 * dialog and leaves the flag unchanged.
 */
package app.dialogs;

import app.account.AppSettings;
import app.ui.AppUtils;
import app.ui.LayoutHelper;
import app.ui.ResourceCache;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import org.bravidor.moneyiq.R;

import static settings.ui.SettingsAdapter.sendSupportEmail;

/**
 * The rate-app dialog, opened from the drawer's RATE row and from the transactions list's
 * RateAppPrompt. It offers two options: rate the app in the store, or write to support. The
 * second one first opens a message field, and its next tap mails the typed text. Either option
 * clears Flag.RATE_APP_DIALOG, so the app stops asking.
 */
public class OptionsDialog extends DialogFragment {

    /**
     * Option indexes handed to each button's listener and switched on in onEditFieldClick.
     */
    static final int OPTION_RATE = 0;
    static final int OPTION_FEEDBACK = 1;

    /**
     * DialogFragment needs a public no-argument constructor so the system can recreate the dialog,
     * for example after a configuration change.
     */
    public OptionsDialog() {
        super();
    }

    /**
     * Called by EditFieldClickListener for the option buttons in optionRoot. view is the message
     * field of the feedback option and null for the rate option; v is the clicked button.
     */
    static void onEditFieldClick(OptionsDialog owner, LinearLayout optionRoot, int optionIndex, Context wrapContext,
            TextInputEditText view, View v) {
        // Any other optionIndex does nothing.
        switch (optionIndex) {
            case OPTION_RATE: {
                // The flag is cleared before the launch, so the app stops asking even if no app
                // can open the store page.
                AppSettings.setFlag(AppSettings.Flag.RATE_APP_DIALOG, false);
                final String id = AppUtils.getAppPackageName();
                // Without a store app the store page opens in a browser.
                if (!AppUtils.startActivitySafely(wrapContext, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)))) {
                    AppUtils.startActivitySafely(wrapContext, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
                }
                // Closes the dialog whether the store app, the browser or neither opened the page;
                // the result of the second launch is not checked.
                owner.dismiss();
                break;
            }
            case OPTION_FEEDBACK: {
                // First tap: the field is still hidden, so it is shown, focused and the button is
                // relabelled; break keeps the dialog open and the flag set.
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                    view.requestFocus();
                    ((MaterialButton) v).setText(AppUtils.getStringOrNull(R.string.dlg_btn_send));
                    break;
                }
                // Second tap: the field is already visible, so the flag is cleared and the message
                // is sent.
                AppSettings.setFlag(AppSettings.Flag.RATE_APP_DIALOG, false);
                // Null text is sent as an empty string, so an empty message is sent as well.
                sendSupportEmail(wrapContext, AppSettings.getAppTitle(), view.getText() != null ? view.getText().toString() : "");
                owner.dismiss();
                break;
            }
        }
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.AppDialog);
        // Views built with the builder's themed context take the dialog's style.
        final Context wrapContext = builder.getContext();
        final int pad = LayoutHelper.dpToPx[24];

        final LinearLayout optionRoot = new LinearLayout(wrapContext);
        optionRoot.setOrientation(LinearLayout.VERTICAL);
        optionRoot.setPadding(pad, LayoutHelper.dpToPx[8], pad, 0);

        final MaterialButton rateButton = new MaterialButton(wrapContext);
        rateButton.setText(AppUtils.getStringOrNull(R.string.prefs_about_rate_us));
        // The rate option never reads the field, so it gets null.
        rateButton.setOnClickListener(new EditFieldClickListener(this, optionRoot, OPTION_RATE, wrapContext, null));
        // −1 and −2 are MATCH_PARENT width and WRAP_CONTENT height.
        optionRoot.addView(rateButton, -1, -2);

        final MaterialButton feedbackButton = new MaterialButton(wrapContext);
        feedbackButton.setText(AppUtils.getStringOrNull(R.string.prefs_about_support));
        optionRoot.addView(feedbackButton, -1, -2);

        // Hidden until the feedback option is tapped once.
        final TextInputEditText messageField = new TextInputEditText(wrapContext);
        messageField.setHint(AppUtils.getStringOrNull(R.string.prefs_dlg_rate_app_feedback_hint));
        messageField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The field grows to at most five lines.
        messageField.setMaxLines(5);
        messageField.setVisibility(View.GONE);
        // Added after the feedback button so that it appears under it.
        optionRoot.addView(messageField, -1, -2);
        // The listener is set only here because it needs the field, which must exist first.
        feedbackButton.setOnClickListener(new EditFieldClickListener(this, optionRoot, OPTION_FEEDBACK, wrapContext, messageField));

        builder.setIcon(ResourceCache.getDrawable(R.drawable.rate_app))
                .setTitle(ResourceCache.getFormattedString(R.string.prefs_dlg_rate_app, AppUtils.getStringOrNull(R.string.app_name)))
                .setMessage(ResourceCache.getString2(R.string.prefs_dlg_rate_app_desc))
                .setView(optionRoot)
                .setNegativeButton(AppUtils.getStringOrNull(R.string.dlg_btn_cancel), this::onCancelClicked);
        return AppSettings.Palette.styleDialog(builder.create());
    }
}
