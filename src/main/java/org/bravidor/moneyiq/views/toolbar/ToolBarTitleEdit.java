/*
 * A toolbar view that holds a single-line Material text field for editing a name. Each text change
 * is pushed to whichever edit session is active, the category one first and then the account one.
 * setTitle loads the text, the colors and whether editing is allowed, and validate flags an empty
 * name. init runs from the constructor, and both public methods rely on the two fields it creates.
 */
package org.bravidor.moneyiq.views.toolbar;

import app.account.AccountManager;
import app.account.AppSettings;
import app.account.CategoryRegistry;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.ui.AppUtils;
import app.ui.KeyboardUtils;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.bravidor.moneyiq.R;

public class ToolBarTitleEdit extends LinearLayout {

    private TextInputEditText editText;
    private TextInputLayout inputLayout;

    private void init(@NonNull Context context) {
        setOrientation(LinearLayout.VERTICAL);
        // Left and right padding swap in right-to-left layouts, so the wider 64dp inset always
        // sits on the start side: left in LTR and right in RTL.
        setPadding(
            LayoutHelper.dpToPx[AppUtils.isRtl() ? 16 : 64],
            LayoutHelper.dpToPx[8],
            LayoutHelper.dpToPx[AppUtils.isRtl() ? 64 : 16],
            LayoutHelper.dpToPx[8]
        );

        // Create editbox
        inputLayout = new TextInputLayout(context);
        editText = new TextInputEditText(inputLayout.getContext());
        LayoutHelper.applyTextAppearance(editText, Gravity.START | Gravity.CENTER_VERTICAL, AppSettings.TextStyle.HEADLINE_1);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setPadding(0, LayoutHelper.dpToPx[4], 0, 0);
        inputLayout.setPadding(0, 0, 0, 0);
        LayoutHelper.styleTextInput(editText, inputLayout, 0, null, R.drawable.toolbar_error, null, 0, ResourceCache.getString2(R.string.account_prefs_name));
        // Hint animation starts off, and setTitle turns it back on only when the title is empty.
        inputLayout.setHintAnimationEnabled(false);
        // Enabling errors here reserves room for the message, so validate only needs to set the
        // error text and icon.
        inputLayout.setErrorEnabled(true);
        inputLayout.addView(editText, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        // Close keyboard and clear focus from editbox on 'done' clicked
        KeyboardUtils.setOnDoneListener(editText, this::clearFocusAndHideKeyboard);
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // If both registries report editing, only the category name is updated; if neither
                // does, typed text is not stored anywhere.
                if (CategoryRegistry.isEditing()) {
                    CategoryRegistry.setEditName(s.toString());
                } else if (AccountManager.isEditing()) {
                    AccountManager.setEditedName(s.toString());
                }
            }
        });
        addView(inputLayout, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Focus is cleared first so the field stops looking active, then the keyboard is dismissed for
     * the same view.
     */
    private void clearFocusAndHideKeyboard() {
        editText.clearFocus();
        KeyboardUtils.hideKeyboardFor(editText);
    }

    /**
     * Acts only when the text is null or zero-length: it shows the error message and icon and
     * reopens the keyboard so a name can be typed; non-empty text changes nothing here.
     */
    public void validate() {
        if (TextUtils.isEmpty(editText.getText())) {
            inputLayout.setError(AppUtils.getStringOrNull(R.string.account_prefs_name_error));
            inputLayout.setErrorIconDrawable(ResourceCache.getDrawable(R.drawable.toolbar_error));
            KeyboardUtils.focusAndShowKeyboard(editText);
        }
    }

    public void setTitle(String titleText, boolean enableEdit) {
        int colorText = AppSettings.Palette.headerSource;
        int colorHint = AppSettings.Palette.listValueColor;
        // setText fires the TextWatcher, so an active category or account edit session receives
        // titleText right away.
        editText.setText(titleText);
        editText.setTextColor(colorText);
        editText.setEnabled(enableEdit);
        // The keyboard opens on its own only for an editable, empty title, such as a new item that
        // has no name yet.
        if (enableEdit && TextUtils.isEmpty(titleText)) {
            KeyboardUtils.focusAndShowKeyboard(editText);
        }
        inputLayout.setHintAnimationEnabled(TextUtils.isEmpty(titleText));
        inputLayout.setDefaultHintTextColor(ColorStateList.valueOf(colorHint));
        inputLayout.setErrorTextColor(ColorStateList.valueOf(AppSettings.Palette.incomeColor));
        inputLayout.setErrorIconTintList(ColorStateList.valueOf(AppSettings.Palette.incomeColor));
    }

    public ToolBarTitleEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
}
