/*
 * Supplies the overview pager with one page per budget period. It maps each pager position to a
 * period index measured from a center position. The current position is read from BudgetCore, and
 * each user selection is written back to it. A REPORT_PERIOD event rebuilds the pages to fit the
 * new period's page count.
 */
package app.pages;

import androidx.fragment.app.Fragment;

import java.util.Observable;

import app.account.AppSettings;
import app.account.BudgetCore;
import app.ui.TypefaceManager;

public class OverviewPagerFragment extends PagerFragment {

	public static OverviewPagerFragment newInstance() {
		return new OverviewPagerFragment();
	}

	@Override
	public int getCurrentPage() {
		// The position is the center plus the stored period index; e.g. with 100 pages the center
		// is 50, so index -2 selects position 48.
		return getCenterPage(BudgetCore.getBudgetPeriod()) + BudgetCore.getBudgetPageIndex();
	}

	private int toPeriodIndex(int position) {
		return position - getCenterPage(BudgetCore.getBudgetPeriod());
	}
	@Override
	public Fragment createPage(int position) {
		return PageFragment.newInstance(toPeriodIndex(position));
	}

	@Override
	public int getTabIconRes(int position) {
		return 0;
	}

	@Override
	public String getPageTitle(int position) {
		return BudgetCore.getPeriodTitle(toPeriodIndex(position), true );
	}

	@Override
	public int getPageTotal() {
		return getPageCountFor(BudgetCore.getBudgetPeriod());
	}

	@Override
	public boolean isOverview() {
		return AppSettings.getCurrentPage() == AppSettings.Page.OVERVIEW;
	}

	@Override
	public boolean hasTabs() {
		return false;
	}

	@Override
	public boolean isSwipeLocked() {
		return false;
	}

	@Override
	public boolean onStateChanged(Observable bus, AppSettings.Event event) {
		switch (event) {
			case REPORT_PERIOD -> refreshPages();
		}
		// REPORT_PERIOD is handled before this check, so page counts stay correct even off the
		// overview; returning false also makes the base observer skip its APPLICATION handling.
		if (!isOverview()) {
			return false;
		}
		switch (event) {
			case REPORT_PAGE -> selectCurrentPage( (Boolean) ( (TypefaceManager.EventBus) bus ).getLastData());
		}
		return true;
	}

	@Override
	public void onPageSelected(int position) {
		BudgetCore.setBudgetPageIndex( toPeriodIndex(position), true);
	}
}
