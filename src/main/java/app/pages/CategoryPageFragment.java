/*
 * Shows one page of budget categories: a page index in normal mode, or the view for a given flow
 * type when a mode is set. The fragment passes the page and the optional mode through its
 * arguments to a CategoryPageView. That view puts a PieChartLayout inside a DragDropScrollView and
 * links the two through a RowListenerHub. While attached, it listens to TypefaceManager's bus and
 * maps each event to a rebind, reload, data refresh or scroll on the UI thread. Views with a mode
 * act only in edit mode and views without one only outside it; hidden pages get their work
 * delayed.
 */
package app.pages;

import app.account.AppFlow;
import app.account.AppSettings;
import app.account.BudgetCore;
import app.account.Transaction;
import app.ui.AnimationUtils;
import app.ui.AppUtils;
import app.ui.TypefaceManager;
import app.ui.transaction.DragDropScrollView;
import app.ui.transaction.PieChartLayout;
import app.ui.transaction.RowListenerHub;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.R;

import app.ui.ViewStyles;

public class CategoryPageFragment extends Fragment {
    /**
     * The mode is optional: it is stored only when non-null, and onCreateView checks whether the
     * key is present in order to restore null.
     */
    public static CategoryPageFragment newInstance(final int page, final BudgetCore.FlowType mode) {
        final Bundle b = new Bundle();
        b.putInt("page", page);
        if (mode != null) {
            b.putInt("mode", mode.ordinal());
        }
        final CategoryPageFragment f = new CategoryPageFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No view is built until the main flow is ready.
        if (!AppFlow.isMainReady()) {
            return null;
        }
        final Context context = getContext();
        final Bundle args = getArguments();
        return new CategoryPageView(context,
                args.getInt("page"),
                args.get("mode") != null ? BudgetCore.FlowType.values()[args.getInt("mode")] : null);
    }

    private static class CategoryPageView extends FrameLayout implements Observer {

        private final PieChartLayout adapter;
        private final DragDropScrollView scrollView;
        private final int page;
        private final BudgetCore.FlowType mode;

        public CategoryPageView(final Context context, final int page, final BudgetCore.FlowType mode) {
            super(context);

            this.page = page;
            this.mode = mode;

            final RowListenerHub rowListenerHub = new RowListenerHub();

            adapter = new PieChartLayout(getContext(), rowListenerHub);
            // The child is measured with the parent's specs unchanged, while the scroll view takes
            // exactly the spec sizes, so its own size never follows its content; widthMeasureSpec
            // is reused to hold the plain width.
            scrollView = new DragDropScrollView(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, final int heightMeasureSpec) {
                    if (getChildCount() != 0) {
                        getChildAt(0).measure(widthMeasureSpec, heightMeasureSpec);
                    }
                    widthMeasureSpec = MeasureSpec.getSize(widthMeasureSpec);
                    setMeasuredDimension(widthMeasureSpec, MeasureSpec.getSize(heightMeasureSpec));
                }

                @Override
                public boolean canScrollMore() {
                    // Further scrolling is allowed only when the chart has more items and the
                    // "more" section is expanded for the active flow type.
                    return adapter.hasMoreItems() && BudgetCore.isMoreExpanded(BudgetCore.getBudgetFlowType());
                }
            };
            scrollView.setDragDropController(rowListenerHub);
            scrollView.setDragShadowOverlay((ImageView)
                    ViewStyles.unwrapFragmentActivity(context).findViewById(R.id.drag_and_drop_shadow));
            // The chart fills the width and wraps its height (-1, -2), so content taller than the
            // page scrolls inside scrollView.
            scrollView.addView(adapter, -1, -2);
            scrollView.setPadding(0, 0, 0, 0);
            scrollView.setClipToPadding(false);

            addView(scrollView, -1, -1);

            // The hub receives the chart both as row provider and as listener, which is how drag
            // events from scrollView reach the chart.
            rowListenerHub.setRowProvider(adapter);
            rowListenerHub.addListener(adapter);

            applyBackground();

            // The page number is passed as the account id; the constructor's first bind is never
            // animated.
            adapter.setAccountId(page);
            updateState(false);
        }

        private boolean hasMode() {
            return mode != null;
        }

        /**
         * A mode view is current when its flow type is the active one, and a page view when its
         * index is the active page index; update uses this for visibility and delay.
         */
        private boolean isCurrent() {
            return hasMode() ? mode == BudgetCore.getBudgetFlowType() :
                    page == BudgetCore.getBudgetPageIndex();
        }

        /**
         * Scroll is reset to the top before rebinding, and requestLayout follows because the bound
         * content can change height.
         */
        private void reload(final boolean animated) {
            applyBackground();
            scrollView.setScrollY(0);
            updateState(animated);
            requestLayout();
        }

        /**
         * If "more" is now collapsed, the target is 0; otherwise it is the current scroll plus the
         * expanded content height, so scrollY 200 plus 300 gives 500. The current page animates
         * there over 500 ms and other pages jump.
         */
        private void expandMore() {
            adapter.animateIfVisible(true);
            final int toY = !BudgetCore.isMoreExpanded(BudgetCore.getBudgetFlowType()) ? 0 :
                    scrollView.getScrollY() + adapter.getMoreExpandContentHeight();
            if (isCurrent()) {
                final ObjectAnimator a = ObjectAnimator.ofInt(scrollView, "scrollY", toY).setDuration(500);
                a.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
                a.start();
            } else {
                scrollView.setScrollY(toY);
            }
        }

        /**
         * Does nothing while "more" is collapsed. Otherwise it refreshes the chart data, then
         * scrolls by the archive content height only if the archive is expanded, animating only on
         * the current page.
         */
        private void expandArchive() {
            if (!BudgetCore.isMoreExpanded(BudgetCore.getBudgetFlowType())) {
                return;
            }
            adapter.onDataChanged(true);
            if (!BudgetCore.isArchiveExpanded(BudgetCore.getBudgetFlowType())) {
                return;
            }
            final int toY = scrollView.getScrollY() + adapter.getArchiveExpandContentHeight();
            if (isCurrent()) {
                final ObjectAnimator a = ObjectAnimator.ofInt(scrollView, "scrollY", toY).setDuration(500);
                a.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
                a.start();
            } else {
                scrollView.setScrollY(toY);
            }
        }

        /**
         * Always rebinds without animation. A transaction added by the user is also passed to the
         * chart, but only when the page was visible as the event fired; the cast expects a
         * Transaction as the bus value.
         */
        private void onDataChanged(final boolean isVisible, final AppSettings.Event event,
                                   final TypefaceManager.EventBus eb) {
            updateState(false);
            if (isVisible && event == AppSettings.Event.TRANSACTION_ADDED_BY_USER) {
                adapter.onTransactionChanged((Transaction) eb.getLastData());
            }
        }

        private void updateExpanded(final boolean animated) {
            updateState(animated);
        }

        private void resetScroll() {
            updateState(false);
        }

        /**
         * Mode views bind their own flow type and other views bind the active one. The second flag
         * is true only for EXPENSES, and animation needs both the request and a current page.
         */
        private void updateState(final boolean animated) {
            final BudgetCore.FlowType eff = hasMode() ? mode : BudgetCore.getBudgetFlowType();
            adapter.bind(hasMode(), eff == BudgetCore.FlowType.EXPENSES, animated && isCurrent());
        }

        private void applyBackground() {
            setBackgroundColor(AppSettings.Palette.statusBarTone);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            TypefaceManager.addObserver(this);
        }

        @Override
        protected void onDetachedFromWindow() {
            TypefaceManager.removeObserver(this);
            super.onDetachedFromWindow();
        }

        @Override
        public void update(final Observable o, final Object arg) {
            // Events off the categories page are dropped, as are events whose edit-mode state does
            // not match whether this view has a mode.
            if (AppSettings.getCurrentPage() != AppSettings.Page.CATEGORIES || BudgetCore.isEditMode() != hasMode()) {
                return;
            }
            final Runnable r;
            final boolean isVisible = isCurrent();
            final TypefaceManager.EventBus eb = (TypefaceManager.EventBus) o;
            final AppSettings.Event e = (AppSettings.Event) arg;
            // Visible pages pass a null delay and hidden pages default to 700 ms; delay stays
            // mutable so that some cases below can lengthen it.
            Long delay = isVisible ? null : 700L;
            // Page views animate only when visible, and mode views never animate these rebinds.
            final boolean animated = isVisible && !hasMode();
            switch (e) {
                // Only the visible view resets the active page index to 0; hidden views do
                // nothing.
                case APPLICATION_DEFAULT_STATE:
                    if (isVisible) {
                        BudgetCore.setBudgetPageIndex(0, false);
                    }
                    return;
                case APPLICATION:
                case PALETTE: {
                    // The reload animates only when visible and the bus value is true, and the
                    // short-circuit means hidden pages never unbox it. Hidden pages wait 1100 ms.
                    final boolean animatedReload = isVisible && (Boolean) eb.getLastData();
                    r = () -> reload(animatedReload);
                    if (!isVisible) {
                        delay = 1100L;
                    }
                    break;
                }
                case ACCOUNT_ADDED:
                case ACCOUNT_CHANGED:
                case ACCOUNT_DELETED:
                case CATEGORY_ADDED:
                case CATEGORY_CHANGED:
                case CATEGORY_DELETED:
                case LOCK_FEATURE:
                case FILTER_ACCOUNTS:
                    r = () -> updateExpanded(animated);
                    if (!isVisible) {
                        // Hidden pages wait the default animation duration plus 700 ms.
                        delay = AnimationUtils.DEFAULT_DURATION + 700L;
                    }
                    break;
                case SALE:
                case HINT_STAGE_COMPLETED:
                case FLAGS:
                    r = () -> resetScroll();
                    break;
                case OVERVIEW_ORDER:
                case CURRENCIES_CHANGED:
                case PARAMS_CURRENCY_FORMAT:
                case OVERVIEW_BUDGET:
                case TRANSACTION_ADDED_BY_USER:
                case TRANSACTION_ADDED:
                case TRANSACTION_DELETED:
                case TRANSACTIONS_CHANGED:
                case TRANSACTIONS_DELETED:
                    // Visibility and the event are captured now, but the bus's last data is read
                    // only when the posted task runs.
                    AppUtils.runOnUiThreadDelayed(() -> onDataChanged(isVisible, e, eb), delay);
                    return;
                case OVERVIEW_ARCHIVE_EXPAND:
                    r = () -> expandArchive();
                    break;
                case OVERVIEW_MORE_EXPAND:
                    r = () -> expandMore();
                    break;
                case CATEGORIES_MODE:
                    // Mode views ignore CATEGORIES_MODE; only page views rebind for it.
                    if (hasMode()) {
                        return;
                    }
                    r = () -> updateExpanded(animated);
                    if (!isVisible) {
                        delay = AnimationUtils.DEFAULT_DURATION + 700L;
                    }
                    break;
                case FILTER_HIGHLIGHT:
                    // A highlight change reloads the whole chart, using the delay chosen above.
                    AppUtils.runOnUiThreadDelayed(() -> adapter.reloadAll(), delay);
                    return;
                default:
                    return;
            }
            AppUtils.runOnUiThreadDelayed(r, delay);
        }
    }
}
