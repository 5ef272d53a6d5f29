/*
 * Builds each overview page as a scrolling list bound to one period index, which is passed through
 * the fragment arguments under "page". The page view listens to the TypefaceManager bus only while
 * attached to a window, and acts only on the overview screen. Palette and application events
 * rebuild the data and background, data-editing events rebind the list, and a default-state event
 * scrolls the selected page to the top or resets the period. Work for pages other than the
 * selected one is deferred.
 */
package app.pages;

import app.account.AppFlow;
import app.account.AppSettings;
import app.account.BudgetCore;
import app.adapters.ItemAdapter;
import app.ui.AppUtils;
import app.ui.LayoutHelper;
import app.ui.TypefaceManager;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.Observable;
import java.util.Observer;

public class PageFragment extends Fragment {

	private static class PageView extends FrameLayout implements Observer {

		private final RecyclerView recyclerView;
		private final int pageIndex;
		private final ItemAdapter adapter = new ItemAdapter();

		public PageView(Context context, int index) {
			super(context);
			pageIndex = index;

			recyclerView = new RecyclerView(context);
			// The bottom padding clears the content inset plus an extra dpToPx[8]; clipToPadding
			// false lets rows scroll into that padded area instead of being cut off above it.
			recyclerView.setPadding(0, 0, 0, MainFragment.getContentInset() + LayoutHelper.dpToPx[8]);
			recyclerView.setClipToPadding(false);
			recyclerView.setLayoutManager(new LinearLayoutManager(context));
			recyclerView.setAdapter(adapter);
			recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
				@Override
				public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
													@NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
					super.getItemOffsets(outRect, view, parent, state);
					var position = parent.getChildAdapterPosition(view);
					if (position == RecyclerView.NO_POSITION) {
						return;
					}
					// Rows of view type 1 get an extra dpToPx[4] above them; views not yet bound
					// to an adapter position are left unchanged.
					if (adapter.getItemViewType(position) == 1) {
						outRect.top += LayoutHelper.dpToPx[4];
					}
				}
			});
			var itemAnimator = recyclerView.getItemAnimator();
			// Disabling change animations stops the default cross-fade when bound rows are
			// notified as changed.
			if (itemAnimator instanceof SimpleItemAnimator) {
				( (SimpleItemAnimator) itemAnimator ).setSupportsChangeAnimations( false );
			}
			addView(recyclerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			applyBackground();
			adapter.setPageIndex(pageIndex);
		}
		private boolean isCurrentPage() {
			return pageIndex == BudgetCore.getBudgetPageIndex();
		}
		/**
		 * Reattaches the adapter, repaints the background and forces a data refresh before
		 * rebinding, unlike scheduleReload, which only rebinds.
		 */
		private void onDataChanged() {
			adapter.attach(recyclerView);
			applyBackground();
			reload(true);
		}
		private void scheduleReload() {
			reload(false);
		}
		private void applyBackground() {
			setBackgroundColor(AppSettings.Palette.statusBarTone);
		}

		public void reload(boolean isDataChanged) {
			if (isDataChanged) adapter.notifyDataChanged();
			adapter.bind(recyclerView);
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
			if (AppSettings.getCurrentPage() != AppSettings.Page.OVERVIEW) {
				return;
			}
			var isCurrentPage = isCurrentPage();
			// The selected page acts with a null delay, while every other page passes 700 to
			// runOnUiThreadDelayed.
			var delay = isCurrentPage ? null : 700L;
			Runnable r = switch( (AppSettings.Event) data) {
				case APPLICATION, PALETTE -> this::onDataChanged;
				case APPLICATION_DEFAULT_STATE -> {
					// On the selected page, the first default-state event scrolls the list to the
					// top; a second one, arriving when the offset is already 0, resets the stored
					// period index to 0. Other pages ignore the event.
					if (isCurrentPage) {
						if (recyclerView.computeVerticalScrollOffset() == 0) {
							BudgetCore.setBudgetPageIndex(0, false);
							yield null;
						}
						var lm = recyclerView.getLayoutManager();
						if (lm instanceof LinearLayoutManager) {
							( (LinearLayoutManager) lm ).scrollToPositionWithOffset(0, 0);
						}
					}
					yield null;
				}
				case FILTER_ACCOUNTS,
					REPORT_PERIOD,
					BUDGET_DESTINATION_FINISH,
					ACCOUNT_ADDED,
					ACCOUNT_CHANGED,
					ACCOUNT_DELETED,
					ACCOUNT_DEFAULT,
					CATEGORY_ADDED,
					CATEGORY_CHANGED,
					CATEGORY_DELETED,
					TRANSACTION_ADDED_BY_USER,
					TRANSACTION_ADDED,
					TRANSACTION_DELETED,
					TRANSACTIONS_CHANGED,
					TRANSACTIONS_DELETED,
					CURRENCIES_CHANGED,
					PARAMS_CURRENCY_FORMAT -> this::scheduleReload;
				default -> null;
			};
			if (r != null) {
				AppUtils.runOnUiThreadDelayed(r, delay);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Before the main flow is ready no view is created, so the fragment shows nothing.
		if (!AppFlow.isMainReady()) {
			return null;
		}
		return new PageView( getContext(), getArguments().getInt("page") );
	}

	public static PageFragment newInstance(int periodIndex) {
		var args = new Bundle();
		args.putInt("page", periodIndex);
		var f = new PageFragment();
		f.setArguments(args);
		return f;
	}
}
