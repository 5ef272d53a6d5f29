/*
 * RecyclerView showing account preference rows through an AccountPrefsAdapter, padded at the
 * bottom by the screen's bottom inset and tinted with the palette's status-bar tone. While
 * attached to a window it is registered with TypefaceManager as an Observer, and update asks the
 * adapter to dispatch a diff to this list for the account icon, type, calculator and edit-change
 * events, ignoring all others. set hands an Account to the adapter.
 */
package org.bravidor.moneyiq.views.app.accounts;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import accounts.ui.AccountPrefsAdapter;
import accounts.ui.AccountPrefsItemDecoration;
import app.account.Account;
import app.account.AppSettings;
import app.ui.ScreenUtils;
import app.ui.TypefaceManager;

import java.util.Observable;
import java.util.Observer;

// RecyclerView listing accounts.
public class AccountLayout extends RecyclerView implements Observer {

    private final AccountPrefsAdapter accountAdapter = new AccountPrefsAdapter();

    public AccountLayout(Context ctx, AttributeSet attributeSet) {
        this(ctx, attributeSet, 0);
    }

    public AccountLayout(Context ctx, AttributeSet attributeSet, int defStyle) {
        super(ctx, attributeSet, defStyle);

        setLayoutManager(new LinearLayoutManager(ctx));
        setAdapter(accountAdapter);
        addItemDecoration( new AccountPrefsItemDecoration() );
        setPadding( 0,0,0,ScreenUtils.getBottomInset() );
        // Clipping off lets rows scroll into the bottom padding instead of stopping above it.
        setClipToPadding(false);
        RecyclerView.ItemAnimator itemAnimator = getItemAnimator();
        // Disabling change animations keeps rows from cross-fading when a diff rebinds them.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        addOnLayoutChangeListener((v, l, t, r, b, oL, oT, oR, oB) -> {
            // When the bottom edge moves up, say from 1800 to 1200, the content scrolls by 600 px
            // so the rows that sat at the bottom stay in view.
            if ( b < oB ) {
                scrollBy(0, oB - b);
            }
        });
        applyBackground();
    }

    private void applyBackground() {
        final int color = AppSettings.Palette.statusBarTone;
        setBackgroundColor(color);
    }

    private void refreshAdapterBinding() {
        accountAdapter.dispatchDiff( this );
    }

    public void set(Account user) {
        accountAdapter.setAccount(user);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Observation is tied to window attachment, so a detached list receives no refresh calls.
        TypefaceManager.addObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        TypefaceManager.removeObserver(this);
        super.onDetachedFromWindow();
    }
    @Override
    public void update(Observable observable, Object data) {
        // data is cast without a check: anything other than an AppSettings.Event throws
        // ClassCastException, and null fails in the switch.
        final AppSettings.Event event = (AppSettings.Event) data;
        switch ( event ) {
            case ACCOUNT_ICON:
            case ACCOUNT_TYPE:
            case ACCOUNT_CALCULATOR:
            case ACCOUNT_EDIT_CHANGED:
                refreshAdapterBinding();
                break;
        }
    }
}
