/*
 * Shows one budget period per pager page, built in code rather than inflated. Each BudgetPageView
 * binds its own BudgetAdapter to its period and listens to events only while attached to a window.
 * update turns each event into a full reload, an animated diff or a scroll and period reset. It
 * runs that work on the UI thread, delayed for pages other than the current report page.
 */
package app.pages;

import app.account.AppFlow;
import app.account.AppSettings;
import app.account.BudgetCore;
import app.ui.AppUtils;
import app.ui.LayoutHelper;
import app.ui.TypefaceManager;
import app.ui.transaction.BudgetAdapter;

import android.content.Context;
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

/**
 * One period of the Budget tab: the budget sections of BudgetAdapter. "page" holds the report
 * period index relative to the present period.
 */
public class BudgetPageFragment extends Fragment {

	private static class BudgetPageView extends FrameLayout implements Observer {

		private final RecyclerView recyclerView;
		private final int page;
		private final BudgetAdapter adapter = new BudgetAdapter();

		public BudgetPageView(Context context, int page) {
			super(context);
			this.page = page;

			recyclerView = new RecyclerView(context);
			// The bottom padding keeps the last section clear of MainFragment's content inset plus
			// 8dp; with clipping off, rows still scroll through the padded area.
			recyclerView.setPadding(0, 0, 0, MainFragment.getContentInset() + LayoutHelper.dpToPx[8]);
			recyclerView.setClipToPadding(false);
			recyclerView.setLayoutManager(new LinearLayoutManager(context));
			recyclerView.setAdapter(adapter);
			addView(recyclerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			applyBackground();
			adapter.setPeriod(page);
		}
		private boolean isCurrentPage() {
			return page == BudgetCore.getReportPage();
		}
		private void applyBackground() {
			setBackgroundColor(AppSettings.Palette.statusBarTone);
		}
		/**
		 * Used for app-wide and palette changes: the list is redrawn without animation, the
		 * background is read again from the palette, and the period is set again.
		 */
		private void reload() {
			adapter.refreshWithoutAnimation(recyclerView);
			applyBackground();
			adapter.setPeriod(page);
		}
		private void refresh() {
			// Used for data changes: only the differences are dispatched to the list.
			adapter.dispatchDiff(recyclerView);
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
		public void update(Observable bus, Object data) {
			// Events that arrive while another tab is current are dropped, not queued.
			if (AppSettings.getCurrentPage() != AppSettings.Page.BUDGET) {
				return;
			}
			var isCurrentPage = isCurrentPage();
			// Off-screen pages wait 700 ms, so the visible page does its work first.
			var delay = isCurrentPage ? null : 700L;
			Runnable r = switch( (AppSettings.Event) data) {
				case APPLICATION, PALETTE -> this::reload;
				case APPLICATION_DEFAULT_STATE -> {
					if (isCurrentPage) {
						// At the top already, the page returns to the present period; otherwise
						// it scrolls back to the top.
						if (recyclerView.computeVerticalScrollOffset() == 0) {
							// Report page 0 is the present period.
							BudgetCore.setReportPage(0, false);
							yield null;
						}
						var lm = recyclerView.getLayoutManager();
						if (lm instanceof LinearLayoutManager) {
							( (LinearLayoutManager) lm ).scrollToPositionWithOffset(0, 0);
						}
					}
					// This case never returns a task, so any work it has is done right here
					// without delay.
					yield null;
				}
				case OVERVIEW_BUDGET,
					OVERVIEW_ORDER,
					BUDGET_DESTINATION_FINISH,
					FILTER_ACCOUNTS,
					ACCOUNT_ADDED,
					ACCOUNT_CHANGED,
					ACCOUNT_DELETED,
					CATEGORY_ADDED,
					CATEGORY_CHANGED,
					CATEGORY_DELETED,
					TRANSACTION_ADDED_BY_USER,
					TRANSACTION_ADDED,
					TRANSACTION_DELETED,
					TRANSACTIONS_CHANGED,
					TRANSACTIONS_DELETED,
					CURRENCIES_CHANGED,
					PARAMS_CURRENCY_FORMAT -> this::refresh;
				default -> null;
			};
			if (r != null) {
				AppUtils.runOnUiThreadDelayed(r, delay);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Until the main flow is ready no view is created and the page stays empty.
		if (!AppFlow.isMainReady()) {
			return null;
		}
		// The period index comes from the arguments set by newInstance; a fragment made any other
		// way has none.
		return new BudgetPageView(getContext(), getArguments().getInt("page"));
	}

	public static BudgetPageFragment newInstance(int periodIndex) {
		var args = new Bundle();
		args.putInt("page", periodIndex);
		var f = new BudgetPageFragment();
		f.setArguments(args);
		return f;
	}
}
