/*
 * Shows one page of the transaction history as a list, with a centered empty-state preview when
 * the page has no rows. Each fragment is created with a page index, and its TransactionsPageView
 * loads that page with the current transaction filter, scrolls to the position the adapter
 * reports, and registers a TransactionsObserver while attached. The observer ignores events unless
 * the transactions page is current. For the page matching BudgetCore's page index it schedules
 * work with no delay, and for other pages 1400 ms later. Every scheduled update goes through
 * refresh(smooth, scroll), which reapplies the filter, fixes padding, reloads or diffs the rows
 * and optionally scrolls.
 */
package app.pages;

import app.account.AppFlow;
import app.account.AppSettings;
import app.account.BudgetCore;
import app.account.CommonUtils;
import app.account.TransactionEditor;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.AppUtils;
import app.ui.ResourceCache;
import app.ui.ScreenUtils;
import app.ui.LayoutHelper;
import app.ui.TypefaceManager;

import app.ui.filters.EmptyPreviewView;
import app.ui.filters.ListSpacingDecoration;
import app.ui.filters.TransactionListAdapter;

import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.app.transactions.TransactionsFilterView;

public class TransactionsPageFragment extends Fragment {

    /**
     * The page index is stored under "page", the key onCreateView reads. getArguments() is used
     * there without a null check, so instances must come from this factory.
     */
    public static TransactionsPageFragment createForPage(int page) {
        Bundle args = new Bundle();
        args.putInt("page", page);

        TransactionsPageFragment fragment = new TransactionsPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!AppFlow.isMainReady()) {
            return null;
        }
        int page = getArguments().getInt("page");
        return new TransactionsPageView(getContext(), page);
    }

    private static class TransactionsPageView extends FrameLayout {

        private final RecyclerView recyclerView;
        private final EmptyPreviewView filterView;
        private final TransactionListAdapter adapter = new TransactionListAdapter();
        private final TransactionsObserver observer = new TransactionsObserver();
        private final int page;

        public TransactionsPageView(final Context context, int page) {
            super(context);
            this.page = page;

            recyclerView = new RecyclerView(context);
            recyclerView.setContentDescription(ResourceCache.getString2(R.string.ui_page_history));
            recyclerView.setClipToPadding(false);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new ListSpacingDecoration());

            // With change animations off, rows rebound by a diff update in place instead of
            // cross-fading.
            RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            if (animator instanceof androidx.recyclerview.widget.SimpleItemAnimator) {
                ((androidx.recyclerview.widget.SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }
            addView(recyclerView, -1, -1);

            filterView = new EmptyPreviewView(context);
            filterView.showPreview(EmptyPreviewView.PreviewType.TRANSACTIONS, page);
            // The preview is centered in the page, held 52 dp below the top and above the main
            // content inset at the bottom.
            LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            p.topMargin = LayoutHelper.dpToPx[52];
            p.bottomMargin = MainFragment.getContentInset();
            addView(filterView, p);

            applyBackgroundColor();
            updatePadding(false);

            // setPeriodAndFilter returns a starting position, or -1, which maps to row 0. The
            // preview's visibility is decided only after the rows are loaded.
            int pos = adapter.setPeriodAndFilter(page, BudgetCore.getTransactionFilter());
            scrollToPage(pos != -1 ? pos : 0);
            updateFilterVisibility();
        }

        /**
         * This is true for the page whose index matches BudgetCore's budget page. It decides
         * between an immediate and a delayed refresh, and whether diffs animate.
         */
        private boolean isCurrentPage() {
            return BudgetCore.getBudgetPageIndex() == page;
        }

        /**
         * Offset 0 aligns the item with the start of the list. Callers may pass -1 directly, since
         * it maps to the first row.
         */
        private void scrollToPage(int pos) {
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                ((LinearLayoutManager) lm).scrollToPositionWithOffset(pos == -1 ? 0 : pos, 0);
            }
        }

        /**
         * scroll has three values. TRUE jumps to the position the reload returns. FALSE scrolls up
         * to that position's header, but only when the header is at or above the first visible
         * row. null leaves scrolling alone. smooth chooses an animated dispatchDiffFull over a
         * full resetAndCount. Example: TRANSACTION_ADDED_BY_USER on the current page calls
         * refresh(true, FALSE), which diffs the rows and then returns the list to the header of
         * the returned position.
         */
        private void refresh(boolean smooth, Boolean scroll) {
            adapter.setFilter(BudgetCore.getTransactionFilter());
            updatePadding(smooth);
            boolean scrollToHead = CommonUtils.equalsBoolean(Boolean.TRUE, scroll);
            int firstVisiblePos = smooth ? adapter.dispatchDiffFull(recyclerView, scrollToHead) : adapter.resetAndCount();
            if (scrollToHead) {
                scrollToPage(firstVisiblePos);
            } else if (CommonUtils.equalsBoolean(Boolean.FALSE, scroll)) {
                int headPos = adapter.findHeaderPosition(firstVisiblePos);
                if (headPos != -1) {
                    RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                    if (lm instanceof LinearLayoutManager) {
                        LinearLayoutManager llm = (LinearLayoutManager) lm;
                        if (headPos <= llm.findFirstVisibleItemPosition()) {
                            AppUtils.runOnUiThreadDelayed(() -> scrollToPage(headPos), null);
                        }
                    }
                }
            }

            updateFilterVisibility();
        }

        /**
         * Top padding equals TransactionsFilterView.getChipWidth() while a transaction filter is
         * active, and 0 otherwise. In smooth mode with no selection, a changed top padding first
         * triggers smoothScrollBy(0, -h). The method then calls itself with smooth false to apply
         * the padding, so the recursion is one level deep. Example: turning a filter on with a top
         * padding of 0 scrolls the content by -h before the padding becomes h.
         */
        private void updatePadding(boolean smooth) {
            int h = BudgetCore.hasTransactionFilter() ? TransactionsFilterView.getChipWidth() : 0;
            if (smooth && !TransactionEditor.hasSelection()) {
                if (h != recyclerView.getPaddingTop()) {
                    recyclerView.smoothScrollBy(0, -h);
                }
                updatePadding(false);
            } else {
                // The bottom padding clears the content inset, the FAB size and 8 dp, so the last
                // rows can scroll above them.
                recyclerView.setPadding(0, h, 0, MainFragment.getContentInset() +
                        ScreenUtils.getFabSize(true) + LayoutHelper.dpToPx[8]);
            }
        }

        private void applyBackgroundColor() {
            int color = AppSettings.Palette.statusBarTone;
            setBackgroundColor(color);
        }

        private void updateFilterVisibility() {
            // Show the transaction preview whenever the loaded page has no rows.
            filterView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            TypefaceManager.addObserver(observer);
        }

        @Override
        protected void onDetachedFromWindow() {
            TypefaceManager.removeObserver(observer);
            super.onDetachedFromWindow();
        }

        private class TransactionsObserver implements Observer {

            /**
             * A theme or application change rebinds every row without animation and repaints the
             * background. It then does a full reset that jumps to the adapter's position.
             */
            private void reloadTransactions() {
                adapter.refreshWithoutAnimation(recyclerView);
                applyBackgroundColor();
                refresh(false, Boolean.TRUE);
            }

            /**
             * Animates only on the current page, and only when the event payload asks for it. It
             * never scrolls.
             */
            private void refreshFiltered(boolean isCurrentPage, boolean applyDiff) {
                refresh(isCurrentPage && applyDiff, null);
            }

            /**
             * FILTER_TRANSACTIONS always does a full reset and jumps to the adapter's position.
             * TRANSACTION_ADDED_BY_USER with diffing scrolls back to the header. Any other event
             * reloads or diffs without scrolling. applyDiff arrives as isCurrentTab, so pages that
             * are not current never animate.
             */
            private void handleEvent(AppSettings.Event evt, boolean applyDiff) {
                if (evt == AppSettings.Event.FILTER_TRANSACTIONS) {
                    applyDiff = false;
                }
                refresh(applyDiff, evt == AppSettings.Event.FILTER_TRANSACTIONS ? Boolean.TRUE :
                        ((evt == AppSettings.Event.TRANSACTION_ADDED_BY_USER) && applyDiff ? Boolean.FALSE : null));
            }

            /**
             * Account, category and tag changes reset the list fully and jump to the adapter's
             * position.
             */
            private void refreshAll() {
                refresh(false, Boolean.TRUE);
            }

            @Override
            public void update(Observable observable, Object o) {
                // The observable must be a TypefaceManager.EventBus and the payload an
                // AppSettings.Event, since both are cast without checks. getLastData supplies the
                // extra data that some cases read.
                if (AppSettings.getCurrentPage() != AppSettings.Page.TRANSACTIONS) {
                    return;
                }
                final boolean isCurrentTab = isCurrentPage();
                // Pages other than BudgetCore's current page wait 1400 ms; the current page passes
                // a null delay.
                final Long delay = isCurrentTab ? null : 1400L;
                TypefaceManager.EventBus ed = (TypefaceManager.EventBus) observable;
                AppSettings.Event evt = (AppSettings.Event) o;
                switch (evt) {
                    case PALETTE:
                    case APPLICATION:
                        AppUtils.runOnUiThreadDelayed(() -> reloadTransactions(), delay);
                        break;
                    case FILTER_TRANSACTIONS:
                    case TRANSACTION_ADDED_BY_USER:
                    case TRANSACTION_ADDED:
                    case TRANSACTION_DELETED:
                    case TRANSACTIONS_CHANGED:
                    case TRANSACTIONS_DELETED:
                    case CURRENCIES_CHANGED:
                    case PARAMS_CURRENCY_FORMAT:
                        // A TRANSACTIONS_DELETED event whose bus data is
                        // TRANSACTION_SELECTION_MODE is skipped entirely.
                        if (evt == AppSettings.Event.TRANSACTIONS_DELETED &&
                                ed.getLastData() == AppSettings.Event.TRANSACTION_SELECTION_MODE) {
                            break;
                        }
                        if (evt == AppSettings.Event.FILTER_TRANSACTIONS) {
                            ((Boolean) ed.getLastData()).booleanValue();
                        }
                        AppUtils.runOnUiThreadDelayed(() -> handleEvent(evt, isCurrentTab), delay);
                        break;
                    case TRANSACTION_SELECTION:
                    case TRANSACTION_SELECTION_MODE:
                        // The Boolean payload is unboxed now, before scheduling, so the delayed
                        // task uses this event's value rather than whatever the bus holds later. A
                        // null payload throws here.
                        boolean applyDiff = (Boolean) ed.getLastData();
                        AppUtils.runOnUiThreadDelayed(() -> refreshFiltered(isCurrentTab, applyDiff), delay);
                        break;

                    case CATEGORY_DELETED:
                    case ACCOUNT_DELETED:
                    case ACCOUNT_CHANGED:
                    case ACCOUNT_DEFAULT:
                    case FILTER_ACCOUNTS:
                    case TAGS_ORDER:
                    case TAG_DELETED:
                    case TAG_CHANGED:
                        AppUtils.runOnUiThreadDelayed(() -> refreshAll(), delay);
                        break;

                    case APPLICATION_DEFAULT_STATE:
                        // On the current page, a list that is not already at selectedAt with zero
                        // scroll offset, and holds more items than are visible, scrolls to
                        // selectedAt. Otherwise the report offset resets to 0. Pages that are not
                        // current do nothing.
                        int selectedAt = adapter.computeSelectedPosition();
                        if (isCurrentTab) {
                            final RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                            if (lm instanceof LinearLayoutManager) {
                                final LinearLayoutManager mgr = (LinearLayoutManager) lm;
                                int firstVisibleItem = mgr.findFirstVisibleItemPosition();
                                int lastVisibleItem = mgr.findLastVisibleItemPosition();
                                // Example: with rows 3 through 10 visible, 8 rows fit, so the list
                                // scrolls only when the adapter holds more than 8 items.
                                if ((firstVisibleItem != selectedAt || recyclerView.computeVerticalScrollOffset() != 0) &&
                                        adapter.getItemCount() > lastVisibleItem - firstVisibleItem + 1) {
                                    recyclerView.stopScroll();
                                    scrollToPage(selectedAt);
                                    // Breaking here skips the page index reset below.
                                    break;
                                }
                                BudgetCore.setBudgetPageIndex(0, false);
                            }
                        }
                        break;
                }
            }

        }
    }
}
