/*
 * Base for fragments that host a ViewPager of child page fragments; subclasses supply the page
 * count, titles, icons, current position and reactions to bus events. The lifecycle sets things up
 * in order: onCreate makes the adapter, onCreateView builds the pager, onViewCreated subscribes to
 * TypefaceManager and jumps to the current page, and onStart binds the activity's tab layout.
 * onStop undoes the tab binding and onDestroyView drops the subscription. Page selections flow
 * back to the subclass through onPageSelected.
 */
package app.pages;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.ActivityApplicationIQ;
import org.bravidor.moneyiq.R;

import app.account.AppSettings;
import app.account.BudgetCore;
import app.ui.TypefaceManager;

public abstract class PagerFragment extends Fragment {

	private class StateObserver implements Observer {
		@Override
		public void update(Observable bus, Object data) {
			var event = (AppSettings.Event) data;
			// A subclass returns false to stop the event here; otherwise an APPLICATION event on
			// the overview rebinds the tabs and reselects the current page without animation.
			if (!onStateChanged(bus, event)) {
				return;
			}
			if (event == AppSettings.Event.APPLICATION && isOverview()) {
				setupTabs(true);
				selectCurrentPage(false);
			}
		}
	}
	private final StateObserver stateObserver = new StateObserver();

	public abstract int getCurrentPage();

	public abstract Fragment createPage(int position);

	public abstract int getTabIconRes(int position);

	public abstract String getPageTitle(int position);

	public abstract int getPageTotal();

	public abstract boolean isOverview();

	public abstract boolean hasTabs();

	public abstract boolean isSwipeLocked();

	public abstract boolean onStateChanged(Observable bus, AppSettings.Event event);

	public abstract void onPageSelected(int position);

	private class PageAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

		public PageAdapter( @NonNull FragmentManager fm ) {
			super( fm );
		}

		@Override
		public int getCount() {
			return getPageTotal();
		}

		@Override
		public int getItemPosition(@NonNull Object object) {
			// POSITION_NONE makes every existing page be recreated on notifyDataSetChanged, so the
			// pages reflect a new period or page count.
			return POSITION_NONE;
		}

		@NonNull
		@Override
		public CharSequence getPageTitle(int position) {
			return PagerFragment.this.getPageTitle(position);
		}

		@NonNull
		@Override
		public Fragment getItem(int position) {
			return createPage(position);
		}

		public int getTabIcon(int position) {
			return getTabIconRes(position);
		}
	}
	private PageAdapter pagerAdapter;

	private static class SwipeLockPager extends ViewPager {
		private boolean swipeLocked;

		public SwipeLockPager(@NonNull Context context) {
			super(context);
		}
		public void setSwipeLocked(boolean locked) {
			swipeLocked = locked;
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// While locked, the touch, key and horizontal-scroll checks all report false, so the
			// user cannot change pages; setCurrentItem is not overridden and still works.
			return !swipeLocked && super.onInterceptTouchEvent(ev);
		}
		@Override
		public boolean canScrollHorizontally(int direction) {
			return !swipeLocked && super.canScrollHorizontally(direction);
		}
		@Override
		public boolean executeKeyEvent(@NonNull KeyEvent event) {
			return !swipeLocked && super.executeKeyEvent(event);
		}
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			return !swipeLocked && super.onTouchEvent(ev);
		}
	}
	private SwipeLockPager viewPager;

	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		@Override
		public void onPageScrollStateChanged(int state) {}
		@Override
		public void onPageSelected(int position) {
			PagerFragment.this.onPageSelected(position);
		}
	}
	private PageChangeListener pageListener;

	private TabLayout tabLayout;

	private void setupTabs(boolean all) {
		if (tabLayout == null || !isOverview()) {
			return;
		}
		if (all && hasTabs()) {
			tabLayout.setupWithViewPager(viewPager);
			tabLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
			// Icons are set for every tab, walking from the last index down to 0; null tabs are
			// skipped.
			for (int i = tabLayout.getTabCount(); --i >= 0; ) {
				var t = tabLayout.getTabAt(i);
				if (t != null) {
					t.setIcon(pagerAdapter.getTabIcon(i));
				}
			}
		}
		else {
			// Without tabs, or during teardown, the tab layout is unbound from the pager.
			tabLayout.setupWithViewPager(null);
		}
	}

	@Override
	public void onStart( ) {
		super.onStart();
		var a = getActivity();
		// Tabs exist only when the host is ActivityApplicationIQ; any other activity leaves
		// tabLayout null, and setupTabs then does nothing.
		tabLayout = ( a instanceof ActivityApplicationIQ ) ? ( (ActivityApplicationIQ) a ).getTabLayout() : null;
		setupTabs(true);
	}
	@Override
	public void onStop( ) {
		setupTabs(false);
		tabLayout = null;
		super.onStop();
	}
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TypefaceManager.addObserver(stateObserver);
		selectCurrentPage(false);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pagerAdapter = new PageAdapter( getChildFragmentManager() );
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		viewPager = new SwipeLockPager( getActivity() );
		viewPager.setId(R.id.pagerId);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(pageListener =new PageChangeListener());
		viewPager.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ));
		return viewPager;
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		TypefaceManager.removeObserver(stateObserver);
		viewPager = null;
	}

	public int getCenterPage(BudgetCore.Period period) {
		return getPageCountFor(period) >> 1;
	}
	public int getPageCountFor(BudgetCore.Period period) {
		// ALL_TIME has a single page; other periods get 20000 / days pages, but at least 100. E.g.
		// 7 days gives 2857 pages with center 1428, while 365 days gives 54, which is raised to
		// 100 with center 50.
		return period == BudgetCore.Period.ALL_TIME ? 1 : Math.max(100, 20000 / BudgetCore.getPeriodDays( period ) );
	}

	public void refreshPages() {
		// The page listener is detached while the adapter refreshes
		setupTabs(false);
		// Any selection the pager makes while it repopulates would otherwise reach onPageSelected
		// and overwrite the stored index before selectCurrentPage reads it.
		viewPager.removeOnPageChangeListener(pageListener);
		pagerAdapter.notifyDataSetChanged();
		viewPager.addOnPageChangeListener(pageListener);
		setupTabs(true);
		selectCurrentPage(false);
	}

	public void selectCurrentPage(boolean isDataChanged) {
		// The lock is refreshed on every call. A negative position, or the position already shown,
		// causes no move, and isDataChanged decides whether the move is animated.
		viewPager.setSwipeLocked( isSwipeLocked() );
		var p = getCurrentPage();
		if (p < 0 || p == viewPager.getCurrentItem()) {
			return;
		}
		viewPager.setCurrentItem(p, isDataChanged);
	}
}
