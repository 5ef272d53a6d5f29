/*
 * Provides a single-line text field that edits the text held by an AccountFilter. set shows the
 * filter's current text and installs a focus listener. The text is committed only when the field
 * loses focus: it is written to the filter, the keyboard is hidden, and FILTER_CHANGED fires.
 * Pressing Done clears focus, which leads into that same path, so typing alone never changes the
 * filter.
 */
package app.ui.filters;

import app.account.AppSettings;
import app.account.AccountFilter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.ui.AppUtils;
import app.ui.KeyboardUtils;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.bravidor.moneyiq.R;

public class NotesFilterField extends FrameLayout {

    final TextInputEditText notesInput;

    /**
     * Gaining focus does nothing. When focus is lost and the Editable is null, nothing is
     * committed.
     */
    private void onNotesFocusChanged(final AccountFilter filter, final View v, final boolean gotFocus) {
        if (!gotFocus && notesInput.getText() != null) {
            filter.setText(notesInput.getText().toString());
            AppUtils.hideSoftInput(notesInput);
            AppSettings.fireEvent(AppSettings.Event.FILTER_CHANGED);
        }
    }

    public NotesFilterField(Context context) {
        super(context, null);
        setPadding(LayoutHelper.dpToPx[16], LayoutHelper.dpToPx[4], LayoutHelper.dpToPx[16], LayoutHelper.dpToPx[4]);

        final TextInputLayout layout = new TextInputLayout(context);

        notesInput = new TextInputEditText(layout.getContext());
        LayoutHelper.applyTextAppearanceWithColor(notesInput, Gravity.START | Gravity.CENTER_VERTICAL,
                AppSettings.TextStyle.LIST_TITLE1, AppSettings.Palette.dialogTitleColor);
        notesInput.setSingleLine(true);
        notesInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        final int padding = LayoutHelper.dpToPx[12];
        notesInput.setPadding(padding, padding, padding, padding);

        LayoutHelper.styleTextInput(notesInput, layout, 2, R.drawable.toolbar_notes, null, null, 0, null);

        layout.addView(notesInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setPlaceholderText(ResourceCache.getString2(R.string.transaction_notes_hint));
        addView(layout, -1, -2);
        // Done clears focus, and the focus listener installed by set then commits the text.
        KeyboardUtils.setOnDoneListener(notesInput, notesInput::clearFocus);
    }

    /**
     * Each call replaces the focus listener, so later commits go to the filter from the latest
     * call. Calling setText here does not commit, because only focus changes are observed.
     */
    public void set(final AccountFilter filter) {
        // Initial UI state
        notesInput.setText(filter.getText());

        // Detect changes
        notesInput.setOnFocusChangeListener((v, hasFocus) -> onNotesFocusChanged(filter, v, hasFocus));
    }
}
