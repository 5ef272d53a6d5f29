/*
 * Shows one section of accounts as a list whose rows can be reordered by dragging. newInstance
 * stores the section's ordinal in the arguments, and onCreateView maps it back and builds an
 * AccountsView. That view wires a RecyclerView, a drag-drop manager and an AccountsAdapter. While
 * attached, it observes TypefaceManager's event bus and answers events by refreshing, scrolling or
 * switching section on the UI thread. Events are ignored unless the accounts page is current, and
 * work for any section other than AccountManager's current one is delayed by 700 ms.
 */
package app.pages;

import app.account.AccountManager;
import app.account.AppFlow;
import app.account.AppSettings;
import app.account.Account;
import app.account.Account2;
import app.ui.AppUtils;
import app.ui.LayoutHelper;
import app.ui.TypefaceManager;
import app.ui.ViewStyles;

import accounts.ui.AccountItemView2;
import accounts.ui.AccountsAdapter;
import accounts.ui.SpacingDecoration;

import android.content.Context;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.ActivityAccount;
import org.bravidor.moneyiq.R;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

public class AccountsFragment extends Fragment {

    /**
     * The section is stored by ordinal, so onCreateView must read it back with values()[ordinal];
     * reordering the enum constants would change which section a stored argument maps to.
     */
    public static AccountsFragment newInstance(final AccountManager.AccountSection type) {
        final Bundle b = new Bundle();
        b.putInt("type", type.ordinal());
        final AccountsFragment f = new AccountsFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No view is built until the main flow is ready, and in that case the arguments are never
        // read.
        if (!AppFlow.isMainReady()) {
            return null;
        }
        final Bundle args = getArguments();
        // This expects the fragment to have been built by newInstance, because the arguments
        // Bundle and its "type" key are read without a check.
        return new AccountsView(getContext(), AccountManager.AccountSection.values()[args.getInt("type")]);
    }

    /**
     * Owns the list for one section and reacts to bus events only while attached to a window.
     */
    private static class AccountsView extends FrameLayout implements Observer {

        private final RecyclerView list;
        private final AccountsAdapter controller = new AccountsAdapter();
        private final AccountManager.AccountSection type;

        public AccountsView(final Context context, final AccountManager.AccountSection type) {
            super(context);

            this.type = type;

            // Drags start on long press and not on plain moves, so ordinary swipes still scroll
            // the list; the shadow drawable is drawn around the row being dragged.
            final RecyclerViewDragDropManager s = new RecyclerViewDragDropManager();
            s.setDraggingItemShadowDrawable((NinePatchDrawable) androidx.core.content.ContextCompat.getDrawable(AppUtils.getContext(), R.drawable.material_shadow_z3));
            s.setInitiateOnLongPress(true);
            s.setInitiateOnMove(false);

            list = new RecyclerView(getContext());
            // The bottom padding of 8 dp plus MainFragment's content inset, with clipToPadding
            // off, lets the last row scroll above that inset while rows still draw inside the
            // padding.
            list.setPadding(0, 0, 0, LayoutHelper.dpToPx[8] + MainFragment.getContentInset());
            list.setClipToPadding(false);
            // The RecyclerView gets the drag manager's wrapper rather than the adapter itself;
            // attachRecyclerView runs only after the list has been fully configured and added.
            list.setAdapter(s.createWrappedAdapter(controller));
            list.setLayoutManager(new LinearLayoutManager(getContext()));
            list.addItemDecoration(new SpacingDecoration());
            final RecyclerView.ItemAnimator animation = list.getItemAnimator();
            // Turning off change animations stops changed rows from cross-fading when dispatchDiff
            // reports them.
            if (animation instanceof androidx.recyclerview.widget.SimpleItemAnimator) {
                ((androidx.recyclerview.widget.SimpleItemAnimator) animation).setSupportsChangeAnimations(false);
            }

            addView(list, -1, -1);

            s.attachRecyclerView(list);

            applyBackground();

            controller.setFilters(type, true, false, new AccountsAdapter.Listener() {
                @Override
                public void onAddClick(final Account.AccountType accountType) {
                    // A null or REGULAR type opens AccountTypeDialog with no preset; any other
                    // type goes straight to ActivityAccount for that type, with ACCOUNTS as the
                    // edit source.
                    if (accountType == null || accountType == Account.AccountType.REGULAR) {
                        AccountTypeDialog.newInstance(null).show(
                                ViewStyles.unwrapFragmentActivity(getContext()).getSupportFragmentManager(), null);
                    } else {
                        AppUtils.startActivitySafely(getContext(),
                                ActivityAccount.newIntentForType(getContext(), accountType,
                                        AccountManager.EditSource.ACCOUNTS));
                    }
                }

                @Override
                public void onItemClick(final Account2 item) {
                    if (item != null) {
                        // Item clicks are not handled here; they are broadcast as an
                        // ACCOUNT_ACTIONS event that carries the item.
                        AppSettings.notifyWithValue(AppSettings.Event.ACCOUNT_ACTIONS, item);
                    }
                }

                @Override
                public boolean isVisible(final Account2 item) {
                    // Every non-null item is shown, so this view adds no visibility filter of its
                    // own.
                    return item != null;
                }
            });
        }

        /**
         * Compared against AccountManager's current section; update uses the result to choose
         * immediate or delayed work.
         */
        private boolean isDefaultType() {
            return type == AccountManager.getSection();
        }

        /**
         * refreshAll rebinds the adapter without animation before reapplying the background and
         * the diff; refresh skips the rebind.
         */
        private void refreshAll() {
            controller.refreshWithoutAnimation(list);
            applyBackground();
            applyAdapterState();
        }

        private void refresh() {
            applyBackground();
            applyAdapterState();
        }

        /**
         * Scrolls down one item height per archived account, capped at five: 8 archived accounts
         * give min(5, 8) = 5 heights, and 2 give 2.
         */
        private void scrollToStart() {
            final int max = 5;
            final int val = Math.min(max, AccountManager.countArchived());
            list.smoothScrollBy(0, LayoutHelper.dpToPx[AccountItemView2.ITEM_HEIGHT] * val);
        }

        private void applyAdapterState() {
            controller.dispatchDiff(list);
        }

        private void applyBackground() {
            setBackgroundColor(AppSettings.Palette.statusBarTone);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Observes the bus only while attached; removeObserver runs before
            // super.onDetachedFromWindow.
            TypefaceManager.addObserver(this);
        }

        @Override
        protected void onDetachedFromWindow() {
            TypefaceManager.removeObserver(this);
            super.onDetachedFromWindow();
        }

        @Override
        public void update(final Observable o, final Object arg) {
            if (AppSettings.getCurrentPage() != AppSettings.Page.ACCOUNTS) {
                return;
            }
            final Runnable r;
            // Both casts assume the observable is the bus and the argument an AppSettings.Event;
            // anything else throws ClassCastException.
            final TypefaceManager.EventBus eb = (TypefaceManager.EventBus) o;
            final AppSettings.Event e = (AppSettings.Event) arg;
            final boolean isDefaultType = isDefaultType();
            // The current section passes a null delay and every other section passes 700 ms. For
            // example, a PALETTE event refreshes the current section with no delay and the others
            // after 700 ms.
            final Long delay = isDefaultType ? null : 700L;
            switch (e) {
                case APPLICATION_DEFAULT_STATE:
                    if (!isDefaultType) {
                        return;
                    }
                    // If the list is already at the top, it switches back to the REGULAR section
                    // and fires ACCOUNTS_PAGE. Otherwise it only jumps to the first row, so a
                    // repeated event then finds offset 0 and switches.
                    if (list.computeVerticalScrollOffset() == 0) {
                        AccountManager.setSection(AccountManager.AccountSection.REGULAR);
                        AppSettings.fireEvent(AppSettings.Event.ACCOUNTS_PAGE);
                    } else {
                        final RecyclerView.LayoutManager list_lm = list.getLayoutManager();
                        if (list_lm instanceof LinearLayoutManager) {
                            ((LinearLayoutManager) list_lm).scrollToPositionWithOffset(0, 0);
                        }
                    }
                    return;
                case APPLICATION:
                case PALETTE:
                    r = () -> refreshAll();
                    break;
                case ACCOUNTS_ARCHIVE_EXPANDED:
                    applyAdapterState();
                    // The scroll happens only when the bus data is true and the archive is now
                    // expanded, and it is posted after dispatchDiff has been called. A null bus
                    // value would throw when unboxed.
                    if ((Boolean) eb.getLastData() && AccountManager.isArchiveExpanded()) {
                        AppUtils.postOnUiThread(() -> scrollToStart());
                    }
                    return;
                case CATEGORY_ADDED:
                case CATEGORY_CHANGED:
                case CATEGORY_DELETED:
                case TRANSACTION_ADDED:
                case TRANSACTION_ADDED_BY_USER:
                case TRANSACTION_DELETED:
                case TRANSACTIONS_CHANGED:
                case TRANSACTIONS_DELETED:
                case OVERVIEW_BUDGET:
                case ACCOUNT_ADDED:
                case ACCOUNT_CHANGED:
                case ACCOUNT_DELETED:
                case ACCOUNTS_ORDER:
                case LANGUAGE:
                case CURRENCIES_CHANGED:
                case SALE:
                case LOCK_FEATURE:
                case PARAMS_CURRENCY_FORMAT:
                case ACCOUNTS_STATISTIC_EXPANDED:
                    // These data and settings events reapply the background and the diff without
                    // the rebind that refreshAll does.
                    r = () -> refresh();
                    break;
                // Every other event is ignored, including the ACCOUNT_ACTIONS event that this view
                // fires itself.
                default:
                    return;
            }
            // Only APPLICATION, PALETTE and the refresh group reach this line, using the delay
            // chosen above.
            AppUtils.runOnUiThreadDelayed(r, delay);
        }
    }
}
