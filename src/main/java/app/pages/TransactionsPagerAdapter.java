/*
 * Supplies the overview pager's pages as period offsets, and reports itself current while the
 * Transactions tab is shown.
 */
package app.pages;

import androidx.fragment.app.Fragment;

import app.account.AppSettings;
import app.account.BudgetCore;

/**
 * The Transactions tab: the overview's pager over periods, with one TransactionsPageFragment per period.
 */
public class TransactionsPagerAdapter extends OverviewPagerFragment {

	public static TransactionsPagerAdapter newInstance() {
		return new TransactionsPagerAdapter();
	}

	@Override
	public Fragment createPage(int position) {
		// Positions count from the centre page of the budget period, so centre+2 asks for offset 2
		// and centre-1 asks for -1.
		return TransactionsPageFragment.createForPage(position - getCenterPage(BudgetCore.getBudgetPeriod()));
	}

	@Override
	public boolean isOverview() {
		return AppSettings.getCurrentPage() == AppSettings.Page.TRANSACTIONS;
	}
}
