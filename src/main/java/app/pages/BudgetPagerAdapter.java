/*
 * Presents budget report periods as a swipeable pager whose pages are offsets from a center page.
 * The report period type sets both the center and the page count through the PagerFragment
 * helpers. Selecting a page writes its offset to BudgetCore, and getCurrentPage adds the stored
 * offset back onto the center.
 */
package app.pages;

import app.account.AppSettings;
import app.account.BudgetCore;
import app.ui.TypefaceManager;

import androidx.fragment.app.Fragment;

import java.util.Observable;

public class BudgetPagerAdapter extends PagerFragment {

    private int periodAt(int index) {
        // Converts a page index into a period offset relative to the center. For example, center
        // 50 and index 48 give -2, and the center itself gives 0.
        return index - getCenterPage(BudgetCore.getReportPeriod());
    }

    public static BudgetPagerAdapter newInstance() {
        return new BudgetPagerAdapter();
    }

    @Override
    public int getCurrentPage() {
        // This is the inverse of periodAt. With center 50 and a stored report page of -2, the
        // pager opens at index 48.
        return getCenterPage(BudgetCore.getReportPeriod()) + BudgetCore.getReportPage();
    }

    @Override
    public Fragment createPage(int index) {
        return BudgetPageFragment.newInstance(periodAt(index));
    }

    @Override
    public int getPageTotal() {
        return getPageCountFor(BudgetCore.getReportPeriod());
    }

    @Override
    public int getTabIconRes(int index) {
        return 0;
    }

    @Override
    public String getPageTitle(int index) {
        return BudgetCore.getPeriodTitle(periodAt(index), true);
    }

    @Override
    public boolean isOverview() {
        return AppSettings.getCurrentPage() == AppSettings.Page.BUDGET;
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
    public boolean onStateChanged(Observable observable, AppSettings.Event event) {
        switch (event) {
            case REPORT_PAGE:
                // The pager jumps only while the budget page is showing. The bus's last data must
                // be a Boolean, which is passed on to selectCurrentPage.
                if (isOverview())
                    selectCurrentPage((Boolean) ((TypefaceManager.EventBus) observable).getLastData());
                break;
            case BUDGET_PAGES:
            case BUDGET_PERIOD:
                // Either event can change the page count and the center, so every index would map
                // to a different period until the pages are rebuilt.
                refreshPages();
                break;
        }
        return isOverview();
    }

    @Override
    public void onPageSelected(int position) {
        BudgetCore.setReportPage(periodAt(position), true);
    }

}
