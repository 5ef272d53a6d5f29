/*
 * A padded horizontal row that holds one title TextView in the list-header style: a single line,
 * ellipsized at the end. set replaces the title. The text colour is a state list built from the
 * primary accent and its half blend. Duplicate parent state makes the text follow the row's
 * enabled and pressed state.
 */
package app.keypad;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.account.AppSettings;
import app.ui.ColorScheme;
import app.ui.LayoutHelper;

public class ListHeaderView extends LinearLayout {
    private final TextView textView;

    public void set(CharSequence title) {
        textView.setText(title);
    }

    public ListHeaderView(Context context) {
        // Delegates with no attributes and a default style of 0.
        this(context, null, 0);
    }

    public ListHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setPadding(LayoutHelper.dpToPx[16], LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[16], LayoutHelper.dpToPx[8]);
        textView = new TextView(context);
        // The text takes its state from the row, so the colour state list below reacts to the
        // row's state.
        textView.setDuplicateParentStateEnabled(true);
        LayoutHelper.applyTextAppearanceSingleLine(textView, Gravity.START | Gravity.TOP,
                AppSettings.TextStyle.LIST_HEADER0, 1, TextUtils.TruncateAt.END);
        int baseColor = AppSettings.Palette.accentPrimary;
        int halfColor = AppSettings.Palette.halfBlend(baseColor);
        textView.setTextColor(ColorScheme.enabledStates(baseColor, halfColor));
        addView(textView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
}
