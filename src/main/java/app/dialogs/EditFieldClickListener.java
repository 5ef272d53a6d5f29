/*
 * Holds one edit field's option row, its index, the wrapping context and the text field in final
 * fields. On each click it passes them, together with the clicked view, to the static
 * OptionsDialog.onEditFieldClick, so the listener itself keeps no logic.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputEditText;

/** Forwards clicks on an edit field to the options dialog. */
public final class EditFieldClickListener implements View.OnClickListener {
    public final OptionsDialog owner;
    public final LinearLayout optionRoot;
    public final int optionIndex;
    public final Context wrapContext;
    public final TextInputEditText view;

    public EditFieldClickListener (OptionsDialog owner, LinearLayout optionRoot, int optionIndex, Context wrapContext,
            TextInputEditText view) {
        this.owner = owner;
        this.optionRoot = optionRoot;
        this.optionIndex = optionIndex;
        this.wrapContext = wrapContext;
        this.view = view;
    }

    @Override
    public final void onClick (View v) {
        // The clicked view v is passed alongside the stored view, so the handler receives both the
        // field and the actual click source.
        OptionsDialog.onEditFieldClick(owner, optionRoot, optionIndex, wrapContext, view, v);
    }
}
