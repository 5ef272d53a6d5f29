/*
 * Shows the account statistics list as its own page and keeps it in step with app events. The
 * fragment builds a StatisticPageView only once AppFlow reports the main flow ready. That view
 * owns a RecyclerView fed by an AccountListAdapter and registers a StatisticObserver with
 * TypefaceManager while it is attached to a window. The observer acts only on the accounts page:
 * it schedules a background-and-list refresh or a plain list diff, and handles the default-state
 * event by first scrolling to the top and then leaving the statistic section.
 */
package app.pages;

import app.account.AccountManager;
import app.account.AppFlow;
import app.account.AppSettings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.AppUtils;
import app.ui.LayoutHelper;
import app.ui.TypefaceManager;

import accounts.ui.AccountListAdapter;
import accounts.ui.ItemSpacingDecoration;

import java.util.Observable;
import java.util.Observer;

public class StatisticPageFragment extends Fragment {

    public static StatisticPageFragment createInstance() {
        return new StatisticPageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null leaves the fragment without a view until the main flow is ready.
        if (!AppFlow.isMainReady()) {
            return null;
        }
        return new StatisticPageView(getContext());
    }

    private static class StatisticPageView extends FrameLayout {

        private final RecyclerView recyclerView;
        private final AccountListAdapter adapter = new AccountListAdapter();
        private final StatisticObserver observer = new StatisticObserver();

        public StatisticPageView(final Context context) {
            super(context);
            recyclerView = new RecyclerView(context);
            // Top padding is 4 dp. Bottom padding is the main content inset plus 8 with no dp
            // conversion. Turning clipToPadding off lets rows scroll through the bottom padding
            // instead of being cut off at its edge.
            recyclerView.setPadding(0, LayoutHelper.dpToPx[4], 0, MainFragment.getContentInset() + 8);
            recyclerView.setClipToPadding(false);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new ItemSpacingDecoration());
            addView(recyclerView, -1, -1);

            // Loads the adapter's rows once at construction. Later changes reach the list only
            // through the diffs in updateStatistics.
            adapter.resetAndCount();
            applyBackgroundColor();
        }

        private boolean isStatisticMode() {
            return AccountManager.getSection() == AccountManager.AccountSection.STATISTIC;
        }

        private void updateStatistics() {
            adapter.dispatchDiff(recyclerView);
        }

        private void applyBackgroundColor() {
            int color = AppSettings.Palette.statusBarTone;
            setBackgroundColor(color);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Registration lasts only while the view is attached, paired with the removal in
            // onDetachedFromWindow, so a detached page receives no events.
            TypefaceManager.addObserver(observer);
        }

        @Override
        protected void onDetachedFromWindow() {
            TypefaceManager.removeObserver(observer);
            super.onDetachedFromWindow();
        }

        private class StatisticObserver implements Observer {

            private void refresh() {
                applyBackgroundColor();
                updateStatistics();
            }

            @Override
            public void update(Observable observable, Object o) {
                // Events are ignored unless the accounts page is current. The payload must be an
                // AppSettings.Event, since it is cast without a check.
                if (AppSettings.getCurrentPage() != AppSettings.Page.ACCOUNTS) {
                    return;
                }
                final boolean isStatisticMode = isStatisticMode();
                // While the statistic section is shown, work is scheduled with a null delay;
                // otherwise it is scheduled 700 ms later.
                final Long delay = isStatisticMode ? null : 700L;
                // Events not listed here fall through the switch without effect.
                switch ((AppSettings.Event) o) {
                    // Palette and application changes repaint the background as well as diffing
                    // the list; the data events below only diff.
                    case APPLICATION:
                    case PALETTE:
                        AppUtils.runOnUiThreadDelayed(() -> refresh(), delay);
                        break;
                    case LANGUAGE:
                    case SALE:
                    case LOCK_FEATURE:
                    case ACCOUNT_ADDED:
                    case ACCOUNT_DELETED:
                    case ACCOUNT_CHANGED:
                    case ACCOUNTS_ORDER:
                    case CURRENCIES_CHANGED:
                    case PARAMS_CURRENCY_FORMAT:
                    case ACCOUNTS_STATISTIC_EXPANDED:
                    case OVERVIEW_BUDGET:
                    case CATEGORY_ADDED:
                    case CATEGORY_CHANGED:
                    case CATEGORY_DELETED:
                    case TRANSACTION_ADDED_BY_USER:
                    case TRANSACTION_ADDED:
                    case TRANSACTION_DELETED:
                    case TRANSACTIONS_CHANGED:
                    case TRANSACTIONS_DELETED:
                        AppUtils.runOnUiThreadDelayed(() -> updateStatistics(), delay);
                        break;
                    case APPLICATION_DEFAULT_STATE:
                        // Runs at once rather than through runOnUiThreadDelayed. A scrolled list
                        // first jumps to the top. Only a list already at offset 0 switches back to
                        // the regular section and fires ACCOUNTS_PAGE, so leaving a scrolled
                        // statistic view takes two such events.
                        if (isStatisticMode) {
                            if (recyclerView.computeVerticalScrollOffset() != 0) {
                                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                                if (lm instanceof LinearLayoutManager) {
                                    LinearLayoutManager llm = (LinearLayoutManager) lm;
                                    llm.scrollToPositionWithOffset(0, 0);
                                }
                            } else {
                                AccountManager.setSection(AccountManager.AccountSection.REGULAR);
                                AppSettings.fireEvent(AppSettings.Event.ACCOUNTS_PAGE);
                            }
                        }
                        break;
                }
            }

        }
    }
}
