package app.pages;

import androidx.fragment.app.Fragment;

import java.util.Observable;

import app.account.AppSettings;
import app.account.BudgetCore;
import app.ui.TypefaceManager;

/**
 * The Transactions tab: one TransactionsPageFragment per period, centred on the current one.
 */
public class TransactionsPagerAdapter extends PagerFragment {

	public static TransactionsPagerAdapter newInstance() {
		return new TransactionsPagerAdapter();
	}

	@Override
	public int getCurrentPage() {
		return getCenterPage(BudgetCore.getBudgetPeriod()) + BudgetCore.getBudgetPageIndex();
	}

	/**
	 * Inverse of getCurrentPage: position 48 with centre 50 gives period index -2.
	 */
	private int toPeriodIndex(int position) {
		return position - getCenterPage(BudgetCore.getBudgetPeriod());
	}

	@Override
	public Fragment createPage(int position) {
		return TransactionsPageFragment.createForPage(toPeriodIndex(position));
	}

	@Override
	public int getTabIconRes(int position) {
		return 0;
	}

	@Override
	public String getPageTitle(int position) {
		return BudgetCore.getPeriodTitle(toPeriodIndex(position), true);
	}

	@Override
	public int getPageTotal() {
		return getPageCountFor(BudgetCore.getBudgetPeriod());
	}

	@Override
	public boolean isOverview() {
		return AppSettings.getCurrentPage() == AppSettings.Page.TRANSACTIONS;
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
		// A period change rebuilds the pages even while another tab is shown.
		switch (event) {
			case REPORT_PERIOD -> refreshPages();
		}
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
		BudgetCore.setBudgetPageIndex(toPeriodIndex(position), true);
	}
}
