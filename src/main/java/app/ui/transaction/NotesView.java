/*
 * Provides an outlined, rounded notes field for a transaction, built from a Material text input
 * inside a frame. Each text edit is reported through the Listener. Gaining focus is reported too,
 * and pressing Done clears focus and hides the soft keyboard. set fills the field from a
 * transaction's memo and writes only when the text differs, so repeated binds do not retrigger
 * change reports.
 */
package app.ui.transaction;

import app.account.AppSettings;
import app.account.Transaction;
import app.ui.AppUtils;
import app.ui.ScreenUtils;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.bravidor.moneyiq.R;

public class NotesView extends FrameLayout implements TextView.OnEditorActionListener, TextWatcher, View.OnFocusChangeListener {

    /**
     * Both callbacks are invoked without a null check, so the constructor expects a non-null
     * listener.
     */
    interface Listener {
        void onNoteFocused();
        void onNoteChanged(String text);
    }
    /**
     * This is an index into LayoutHelper.dpToPx for the edit text's minimum height, which is
     * smaller on small screens.
     */
    private final static int minHeightIndex = ScreenUtils.isSmallScreen() ? 52 : 56;

    private final Listener listener;
    private final TextInputEditText editText;

    public NotesView(Context context, Listener l) {
        super(context);
        listener = l;
        // The frame itself can take focus ahead of the edit text, so focus can rest on the
        // container instead of opening the keyboard.
        this.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        this.setFocusableInTouchMode(true);
        final int radius = LayoutHelper.dpToPx[12];
        ShapeAppearanceModel.Builder shapeBuilder = new ShapeAppearanceModel()
                .toBuilder()
                .setTopLeftCorner(0, radius)
                .setTopRightCorner(0, radius)
                .setBottomRightCorner(0, radius)
                .setBottomLeftCorner(0, radius);
        // The clip outline is inset by the frame's padding and rounded with the same radius as the
        // stroked background.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(NotesView.this.getPaddingLeft(), getPaddingTop(),
                        view.getWidth() - getPaddingRight(),view.getHeight() - getPaddingBottom(),
                        radius);
            }
        });
        this.setClipToOutline(true);

        // The background is transparent with only a thin stroke, so the border is drawn by the
        // shape and the fill shows whatever is behind it.
        MaterialShapeDrawable background = new MaterialShapeDrawable(shapeBuilder.build());
        background.setFillColor(ColorStateList.valueOf(Color.TRANSPARENT));
        background.setStroke(LayoutHelper.dpToPx[1], AppSettings.Palette.primaryFaint);
        this.setBackground(background);

        TextInputLayout til = new TextInputLayout(context);
        editText = new TextInputEditText(til.getContext());
        editText.setMaxLines(4);
        editText.setEllipsize(TextUtils.TruncateAt.END);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        LayoutHelper.applyTextAppearanceWithColor(editText, Gravity.CENTER, AppSettings.TextStyle.LIST_COMMENT0, AppSettings.Palette.headerTone);
        editText.setSelectAllOnFocus(false);
        editText.setOnFocusChangeListener(this);
        editText.addTextChangedListener(this);
        editText.setOnEditorActionListener(this);
        editText.setPadding(LayoutHelper.dpToPx[12], LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[12], LayoutHelper.dpToPx[8]);
        // The length filter caps a note at 328 characters, whether typed or set.
        ViewStyles.addMaxLengthFilter(editText, 328);
        til.setPadding(0, 0, 0, 0);
        // Input layout
        LayoutHelper.styleTextInput(editText, til, 0, null, null, null, 0, null);
        editText.setHint(AppUtils.getStringOrNull(R.string.transaction_notes_hint));
        editText.setHintTextColor(AppSettings.Palette.headerTintDim);
        editText.setMinimumHeight(LayoutHelper.dpToPx[minHeightIndex]);
        til.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.addView(til, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,Gravity.CENTER));
    }

    /**
     * Does nothing unless the field holds focus, so calling it repeatedly is harmless.
     */
    private void clearFocusAndHideKeyboard() {
        if (editText.hasFocus()) {
            editText.clearFocus();
            AppUtils.hideSoftInput(editText);
        }
    }

    /**
     * Fires for typing and for programmatic setText alike, always passing the full current text.
     */
    @Override
    public void afterTextChanged(Editable text) {
        listener.onNoteChanged(text.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void requestClearFocus() {
        AppUtils.runOnUiThread(this::clearFocusAndHideKeyboard);
    }

    /**
     * Returning false leaves the Done key's default handling in place after focus is cleared.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            requestClearFocus();
        }
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if (b) {
            listener.onNoteFocused();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * A null memo is treated as empty. Comparing first avoids a setText that would move the cursor
     * and send a redundant onNoteChanged.
     */
    public void set(Transaction transaction) {
        String text = transaction.getMemo();
        text = text == null ? "" : text;
        Editable et = editText.getText();
        if (et != null && !TextUtils.equals(et.toString(), text)) {
            editText.setText(text);
        }
    }
}
