/*
 * Stacks a single-line title over a subtitle that starts hidden, in a vertical LinearLayout.
 * bindTitle sends both lines through bindLine, which sets the colour and then either hides an
 * empty line or shows the text, fading it in when it is new. Each line is handled on its own, so
 * one can fade in while the other is hidden.
 */
package app.content;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.account.AppSettings.TextStyle;
import app.ui.AnimationUtils;
import app.ui.ColorScheme;
import app.ui.LayoutHelper;

/**
 * The toolbar's title block for screens without a balance view: a single-line title and an
 * optional subtitle below it, vertically centred at the reading start.
 */
public class ContentPlaceholderView extends LinearLayout {

    private final TextView titleView;
    private final TextView subTitleView;

    public ContentPlaceholderView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        setPadding(LayoutHelper.dpToPx[12], 0, LayoutHelper.dpToPx[12], 0);

        titleView = new TextView(context);
        // The 1 caps the title at one line, cut with an ellipsis at the end.
        LayoutHelper.applyTextAppearanceSingleLine(titleView, Gravity.START | Gravity.CENTER_VERTICAL, TextStyle.TOOLBAR_TITLE, 1, TextUtils.TruncateAt.END);
        addView(titleView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        subTitleView = new TextView(context);
        LayoutHelper.applyTextAppearanceSingleLine(subTitleView, Gravity.START | Gravity.CENTER_VERTICAL, TextStyle.TOOLBAR_SUBTITLE, 1, TextUtils.TruncateAt.END);
        // Starts GONE, so a screen that binds only a title gives no space to the subtitle.
        subTitleView.setVisibility(GONE);
        addView(subTitleView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * A null or empty title or subtitle hides its line. The subtitle is drawn in the title colour
     * at 70% opacity. With animated set, a changed text fades in.
     */
    public void bindTitle(int color, String title, String subTitle, boolean animated) {
        bindLine(titleView, title, color, animated);
        bindLine(subTitleView, subTitle, ColorScheme.withAlphaFraction(color, 0.7f), animated);
    }

    private static void bindLine(TextView view, String text, int color, boolean animated) {
        // The colour is applied on every call, before the empty check, so even a line about to be
        // hidden takes the new colour.
        view.setTextColor(color);
        if (TextUtils.isEmpty(text)) {
            // Stops a running fade first, because a fade that starts later would make the line
            // visible again after it was hidden.
            view.animate().cancel();
            view.setText(null);
            view.setVisibility(GONE);
            return;
        }
        // A hidden line counts as changed even if its text is the same. For example, a subtitle
        // hidden by an empty bind and then bound to its old text again still fades in.
        boolean changed = view.getVisibility() != VISIBLE || !TextUtils.equals(view.getText(), text);
        view.setText(text);
        if (animated && changed) {
            // fadeIn starts from transparent and shows the view once the animation starts.
            view.setVisibility(INVISIBLE);
            AnimationUtils.fadeIn(view, AnimationUtils.DEFAULT_DURATION);
        } else {
            // Without a fade, any fade still running is stopped and alpha is forced to 1, so a
            // line never stays half transparent.
            view.animate().cancel();
            view.setAlpha(1f);
            view.setVisibility(VISIBLE);
        }
    }
}
