/*
 * Shows two stacked single-line texts in the toolbar colour, aligned to the leading edge: a title
 * above a balance. setTitles hides the title when it is empty and always sets the balance.
 */
package org.bravidor.moneyiq.views.account;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import org.bravidor.moneyiq.R;

import model.ListType.ThemeTextStyle;
import util.DimenHelper;
import util.IconUtils;
import util.Strings;

public class ToolBarTitleHeaderView extends LinearLayout {

    private TextView titleView;
    private TextView balanceView;

    public ToolBarTitleHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    private void setupViews(Context context) {
        setOrientation(VERTICAL);
        final int textColor = IconUtils.getColor(R.color.toolbar_content);
        DimenHelper.setupText(
                titleView = new AppCompatTextView(context),
                Gravity.TOP | (Strings.isRtl() ? Gravity.RIGHT : Gravity.LEFT),
                ThemeTextStyle.BALANCE_VIEW_TITLE,
                textColor);
        // Both texts are kept to one line, with an ellipsis at the end when they overflow.
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        DimenHelper.setupText(
                balanceView = new AppCompatTextView(context),
                Gravity.TOP | (!Strings.isRtl() ? Gravity.LEFT : Gravity.RIGHT),
                ThemeTextStyle.TOOLBAR_BALANCE_BIG,
                textColor);
        balanceView.setMaxLines(1);
        balanceView.setEllipsize(TextUtils.TruncateAt.END);
        addView(balanceView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setTitles(String title, String balance) {
        // A null or empty title is set to GONE, so it takes no space and the balance moves up. The
        // old text stays until a later non-empty title makes it visible again.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
        }
        balanceView.setText(balance);
    }

}
