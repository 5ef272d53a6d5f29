/*
 * Renders one account type as a wrapping grid of toggle chips, two per row, and edits an
 * AccountFilter from them. populate rebuilds all children from AccountManager's accounts of that
 * type, plus any managed accounts the filter already holds, and binds each AccountChip with its
 * checked state. A tap adds or removes the account and fires FILTER_CHANGED. A long press goes
 * through toggleFilter, which fires events only when the filter reports a change. Every chip's
 * listener edits the same filter object passed to populate.
 */
package accounts.ui;

import static app.account.AppSettings.TextStyle.LIST_BALANCE3M;
import static app.account.AppSettings.TextStyle.LIST_BALANCE3M_CURRENCY;
import static app.account.AppSettings.TextStyle.TOOLBAR_TABS;
import static app.ui.LayoutHelper.applyTextAppearance;
import static app.ui.LayoutHelper.dpToPx;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.account.Account;
import app.account.AccountFilter;
import app.account.AccountManager;
import app.account.AppSettings;
import app.account.AppSettings.Palette;
import app.account.CurrencyUtils;
import app.account.Account2;
import app.ui.LayoutHelper;
import app.ui.ResourceCache;
import app.ui.ViewStyles;

import com.google.android.flexbox.AlignContent;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.ArrayList;

import org.bravidor.moneyiq.views.MoneyView;

public class AccountFilterView extends FlexboxLayout {

    public AccountFilterView(Context context) {
        super(context, null);

        // Set up the view layout as a flexible container row
        setPadding(dpToPx[16], dpToPx[4], dpToPx[16], dpToPx[4]);
        setFlexDirection(FlexDirection.ROW);
        setFlexWrap(FlexWrap.WRAP);
        setJustifyContent(JustifyContent.CENTER);
        // STRETCH gives both chips of a row the height of the taller one, and FLEX_START packs the
        // rows at the top.
        setAlignItems(AlignItems.STRETCH);
        setAlignContent(AlignContent.FLEX_START);
    }

    /**
     * Long-press path: fires FILTER_CHANGED and then FILTER_ACCOUNTS_APPLY only when setAccount
     * returns true. It returns that result, so the long click counts as handled only in that case.
     */
    private static boolean toggleFilter(final AccountFilter filterState, Account account, View v) {
        if (filterState.setAccount(account)) {
            AppSettings.fireEvent(AppSettings.Event.FILTER_CHANGED);
            AppSettings.fireEvent(AppSettings.Event.FILTER_ACCOUNTS_APPLY);
            return true;
        }
        return false;
    }

    public void populate(Account.AccountType type, final AccountFilter filter) {
        // Children are rebuilt from scratch on each call, so the row-position math below starts
        // again from index 0.
        removeAllViews();

        // Also show the filter's managed accounts of this type that are missing from the list
        final ArrayList<Account2> items = new ArrayList<>();
        AccountManager.addAccounts(items, type, true);
        // Adds accounts the filter already holds that are managed, of this type and not yet
        // listed, so they also get a chip; the contains check keeps an account from appearing
        // twice.
        for (Account account : (Iterable<Account>) filter.getAccounts()) {
            if (AccountManager.isManaged(account) && account.getType() == type && !items.contains(account))
                items.add(account);
        }

        for (Account2 item : items) {
            final Account account = AccountManager.asRegular(item);
            AccountChip accountView = new AccountChip(getContext());
            // A chip starts checked when the filter's account collection contains its account.
            accountView.bind(account, filter.getAccounts().contains(account));
            accountView.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    // A tap toggles membership: when removeAccount reports that nothing was
                    // removed, the account is added instead. FILTER_CHANGED fires either way.
                    if (filter.removeAccount(account) == false) {
                        filter.addAccount(account);
                    }
                    AppSettings.fireEvent(AppSettings.Event.FILTER_CHANGED);
                }
            });
            // The long-click result is toggleFilter's, so a press that leaves the filter unchanged
            // is not consumed.
            accountView.setOnLongClickListener(v -> toggleFilter(filter, account, v));

            // Zero width with grow 1 makes the chips of a row split its width equally.
            LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setFlexGrow(1);
            // Index math for two chips per row: even indexes after 0 start a new row, odd indexes
            // get an 8dp start gap from their neighbour, and indexes 2 and up get an 8dp top gap.
            // Example: the third chip is added at child count 2, so it wraps, has no start margin
            // and has an 8dp top margin.
            params.setWrapBefore(getChildCount() != 0 && Math.floorMod(getChildCount() + 1, 2) == 1);
            params.setMarginStart(Math.floorMod(getChildCount(), 2) == 1 ? dpToPx[8] : 0);
            params.topMargin = getChildCount() >= 2 ? dpToPx[8] : 0;
            addView(accountView, params);
        }

        // Even out the bottom row with a dummy filler item
        if (Math.floorMod(getChildCount(), 2) != 0) {
            // With an odd count the blank view takes the empty second slot of the last row, so the
            // last chip keeps half the width instead of growing across the row. Example: three
            // chips give a blank at index 3 with 8dp start and top margins; it needs no wrap flag
            // because its index is odd.
            LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setFlexGrow(1);
            params.setMarginStart(Math.floorMod(getChildCount(), 2) == 1 ? dpToPx[8] : 0);
            params.topMargin = getChildCount() >= 2 ? dpToPx[8] : 0;
            addView(new View(getContext()), params);
        }
    }

    /**
     * Chip layout: a 22dp tinted icon, a 12dp gap, then a column with a single-line,
     * end-ellipsized title over the balance; the column has weight 1, so it takes the remaining
     * width.
     */
    private static class AccountChip extends LinearLayout {

        private final ImageView icon;
        private final TextView title;
        private final MoneyView balance;

        @SuppressWarnings("all")
        public AccountChip(Context context) {
            super(context, null, 0);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dpToPx[12], dpToPx[6], dpToPx[12], dpToPx[6]);

            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LayoutParams params = new LayoutParams(dpToPx[22], dpToPx[22]);
            params.setMarginEnd(dpToPx[12]);
            addView(icon, params);

            LinearLayout labels = new LinearLayout(context);
            labels.setOrientation(VERTICAL);

            title = new TextView(context);
            applyTextAppearance(title, Gravity.START | Gravity.TOP, TOOLBAR_TABS);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(title, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            balance = new MoneyView(context, LIST_BALANCE3M, LIST_BALANCE3M_CURRENCY);
            labels.addView(balance, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }

        public void bind(Account account, boolean checked) {
            // Checked chips are filled with the account's adjusted tone and drawn in colorNone.
            // Unchecked chips are filled with statusBarTone and drawn in the tone. Icon, title and
            // balance always share one content color.
            int tone = Palette.adjustTone(account.getIconColor(), false);
            int contentColor = checked ? Palette.colorNone : tone;
            int chipFillColor = checked ? tone : Palette.statusBarTone;

            icon.setImageDrawable(ResourceCache.getDrawable(account.getIconRes()));
            icon.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
            title.setText(account.getTitle());
            title.setTextColor(contentColor);
            balance.setText(contentColor, CurrencyUtils.formatCodeAmount(account.getCurrency(), account.getBalance(), true),
                    account.getCurrency().getIso());

            ShapeAppearanceModel shape = new ShapeAppearanceModel().toBuilder().setAllCorners(CornerFamily.ROUNDED, dpToPx[8]).build();
            MaterialShapeDrawable background = new MaterialShapeDrawable(shape);
            background.setFillColor(ColorStateList.valueOf(chipFillColor));
            // Only unchecked chips get a 1dp tone outline around the 8dp rounded shape. The
            // ripple's pressed color is derived from the content color.
            background.setStroke(checked ? 0 : dpToPx[1], tone);

            setBackground(ViewStyles.createRippleOverlay(background, Palette.getPressedColor(contentColor)));
        }

    }

}
