/*
 * Provides the editable name field in the toolbar: a single-line edit text inside a
 * TextInputLayout with a hint. Every text change is written to CategoryStore if it reports that it
 * is editing, and otherwise to AccountRepository if that one is editing. setTitle fills the field
 * and, when the name is empty, focuses it and opens the keyboard. showNameError shows an error
 * only while the field is empty.
 */
package org.bravidor.moneyiq.views.account;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.ViewCompat;

import com.google.android.material.textfield.TextInputLayout;

import org.bravidor.moneyiq.R;

import model.AccountRepository;
import model.CategoryStore;
import model.ListType.ThemeTextStyle;
import util.DimenHelper;
import util.Drawing;
import util.IconUtils;
import util.Strings;

public class ToolBarAccountHeaderView extends LinearLayout {

    private AppCompatEditText editText;
    private TextInputLayout inputLayout;

    public ToolBarAccountHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    private void setupViews(Context context) {
        setOrientation(VERTICAL);

        // The left and right indices swap for right-to-left layouts, so the sizes[72] inset stays
        // on the leading side and sizes[16] on the trailing side.
        setPadding(
                DimenHelper.sizes[Strings.isRtl() ? 16 : 72],
                DimenHelper.sizes[0],
                DimenHelper.sizes[Strings.isRtl() ? 72 : 16],
                DimenHelper.sizes[24]);
        final int textColor = IconUtils.getColor(R.color.toolbar_content);
        DimenHelper.setupText(
                editText = new DimenHelper.TitleEditText(context),
                Gravity.TOP | (Strings.isRtl() ? Gravity.RIGHT : Gravity.LEFT),
                ThemeTextStyle.TOOLBAR_BALANCE,
                textColor);
        // Makes the edit text's background tint transparent.
        ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(Color.TRANSPARENT));
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setSingleLine(true);
        // Together with single-line input, the keyboard shows a Done action, which
        // DimenHelper.EditorActionListener handles.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener(new DimenHelper.EditorActionListener());
        inputLayout = new TextInputLayout(context);
        inputLayout.setHint(Strings.getString(R.string.account_prefs_name));
        // The hint animation is off during setup and is turned on at the end of setTitle, so
        // filling in the first name does not animate the hint.
        inputLayout.setHintAnimationEnabled(false);
        Drawing.setHintColor(inputLayout, textColor);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The category is checked first. If neither store is editing, the text is not
                // stored anywhere. setText in setTitle also triggers this watcher.
                if (CategoryStore.isEditing()) {
                    CategoryStore.setName(s.toString());
                } else if (AccountRepository.isEditing()) {
                    AccountRepository.setName(s.toString());
                }
            }
        });
        LinearLayout.LayoutParams prms = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Negative margins of sizes[4] pull the edit text outward on both sides inside the input
        // layout.
        prms.setMargins(-DimenHelper.sizes[4], 0, -DimenHelper.sizes[4], 0);
        inputLayout.addView(editText, prms);
        addView(inputLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void showNameError() {
        // If the field holds text, nothing changes.
        if (TextUtils.isEmpty(editText.getText())) {
            inputLayout.setErrorEnabled(true);
            Drawing.setErrorColor(inputLayout, IconUtils.getColor(R.color.toolbar_content));
            inputLayout.setError(Strings.getString(R.string.account_prefs_name_error));
        }
    }

    public void setTitle(String name) {
        editText.setText(name);
        // A null or empty name focuses the field and opens the keyboard through a post delayed by
        // 200 ms.
        if (TextUtils.isEmpty(name)) {
            editText.requestFocus();
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Strings.showKeyboard(editText);
                }
            }, 200);
        }
        // Turned on only after the first text is set, so later changes animate the hint.
        inputLayout.setHintAnimationEnabled(true);

    }

}
