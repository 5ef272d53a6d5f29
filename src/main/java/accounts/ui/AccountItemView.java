/*
 * A horizontal list row that pairs a one-line title with a money amount on the right. The title
 * takes all spare width and is cut with an ellipsis. The constructor builds the children and the
 * ripple background once, and bind fills them for each account value, so a recycled row only needs
 * rebinding.
 */
package accounts.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.account.AppSettings;
import app.account.Currency2;

import app.ui.ColorScheme;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

import org.bravidor.moneyiq.views.MoneyView;

public class AccountItemView extends LinearLayout {

    private final MoneyView balanceView;
    private final TextView titleView;

    public AccountItemView(Context context) {
        super(context);

        // Set item padding.
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(LayoutHelper.dpToPx[20], LayoutHelper.dpToPx[12], LayoutHelper.dpToPx[20], LayoutHelper.dpToPx[12]);
        setMinimumHeight(LayoutHelper.dpToPx[56]);

        titleView = new TextView(context);
        // Children copy the row's pressed and enabled state, so disabling the row also switches
        // the title to the disabled colour of the state list set in bind.
        titleView.setDuplicateParentStateEnabled(true);
        LayoutHelper.applyTextAppearance(titleView, Gravity.START | Gravity.TOP, AppSettings.TextStyle.LIST_TITLE1);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the title fill whatever the balance view leaves, so a long
        // title is ellipsized instead of pushing the amount off screen.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

        balanceView = new MoneyView(context, AppSettings.TextStyle.LIST_BALANCE1, AppSettings.TextStyle.LIST_BALANCE1_CURRENCY, true);
        balanceView.setDuplicateParentStateEnabled(true);
        addView(balanceView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        ViewCompat.setBackground(this, ViewStyles.createRippleDrawable(0, 0, 0, AppSettings.Palette.secondaryDim, 0.0F));
    }

    public void bind(String title, String value, Currency2 currency, int color) {
        titleView.setText(title);

        // The title uses one palette colour when enabled and a half-blended version of it when
        // disabled; the color argument only tints the amount.
        int dimmedColor = AppSettings.Palette.halfBlend(AppSettings.Palette.tertiaryDim);
        titleView.setTextColor(ColorScheme.enabledStates(AppSettings.Palette.tertiaryDim, dimmedColor));

        // The currency is dereferenced for its symbol, so it must not be null.
        balanceView.setText(color, value, currency.getSymbol());
    }
}
