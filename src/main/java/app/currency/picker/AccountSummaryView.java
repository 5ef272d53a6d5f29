/*
 * Shows one account at the top of a sheet by hosting a single AccountItemView2 inside a padded
 * FrameLayout. setAccount either binds the account into that row or hides it.
 */
package app.currency.picker;

import android.content.Context;
import android.widget.FrameLayout;

import accounts.ui.AccountItemView2;
import app.account.Account;
import app.ui.LayoutHelper;

/**
 * The account header of the destination sheet: the account's icon, title, balance, secondary
 * amount and progress, drawn by the same row view the accounts list uses.
 */
public class AccountSummaryView extends FrameLayout {

    private final AccountItemView2 itemView;

    public AccountSummaryView(Context context) {
        super(context);
        setPadding(0, LayoutHelper.dpToPx[8], 0, LayoutHelper.dpToPx[8]);
        itemView = new AccountItemView2(context);
        // The header only shows the account: the row takes no clicks, and without the list's row
        // background the sheet's own colour shows through.
        itemView.setBackground(null);
        itemView.setClickable(false);
        itemView.setFocusable(false);
        addView(itemView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * A null account clears the header.
     */
    public void setAccount(Account account) {
        if (account == null) {
            // GONE rather than INVISIBLE, so with no account the header shrinks to its 8dp top and
            // bottom padding, 16dp in all.
            itemView.setVisibility(GONE);
            return;
        }
        // Made visible again because an earlier null call may have hidden the row.
        itemView.setVisibility(VISIBLE);
        // Shown active, without the session badge, and with its comment, balances and progress.
        itemView.bind(account, account.getType(), true, false, false);
    }
}
