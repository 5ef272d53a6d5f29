/*
 * Drives the category pager in one of two modes, chosen by BudgetCore.isEditMode. In edit mode
 * there are two tabbed pages, expenses and incomes. Otherwise the pages are budget periods, held
 * as offsets from a center page. Both mappings are mirrored in right-to-left layouts so page order
 * follows reading direction. Page selection writes either the flow type or the period offset back
 * to BudgetCore, and getCurrentPage reverses the same mapping.
 */
package app.pages;

import app.account.AppSettings;
import app.account.BudgetCore;
import app.account.BudgetCore.FlowType;
import app.ui.AppUtils;
import app.ui.TypefaceManager;
import app.ui.ViewStyles;

import androidx.fragment.app.Fragment;

import java.util.Observable;

import org.bravidor.moneyiq.R;

public class CategoryTypePagerAdapter extends PagerFragment {

    /**
     * Left-to-right tab order. typeAt reverses it for right-to-left layouts.
     */
    private final static FlowType[] types = {FlowType.EXPENSES, FlowType.INCOMES};

    private FlowType typeAt(int index) {
        // In a right-to-left layout, index 0 maps to types[2-1-0] = INCOMES and index 1 maps to
        // EXPENSES.
        return types[AppUtils.isRtl() ? types.length - 1 - index : index];
    }

    private int indexOfPosition(int position) {
        // The center comes from the budget period, not the report period. In a right-to-left
        // layout the offset is negated: with center 50, position 52 gives offset 2, which is
        // returned as -2.
        final int offset = position - getCenterPage(BudgetCore.getBudgetPeriod());
        return AppUtils.isRtl() ? -offset : offset;
    }

    public static CategoryTypePagerAdapter newInstance() {
        return new CategoryTypePagerAdapter();
    }

    @Override
    public int getCurrentPage() {
        if (BudgetCore.isEditMode()) {
            // In edit mode the page is the stored flow type's slot in types, mirrored exactly as
            // typeAt does, so the two stay inverse.
            int position = ViewStyles.indexOfEnum(types, BudgetCore.getBudgetFlowType());
            return AppUtils.isRtl() ? types.length - 1 - position : position;
        }
        // Outside edit mode the page is the center plus the stored page index. The index is
        // negated in right-to-left layouts to match indexOfPosition.
        return getCenterPage(BudgetCore.getBudgetPeriod()) + (AppUtils.isRtl() ? -BudgetCore.getBudgetPageIndex() : BudgetCore.getBudgetPageIndex());
    }

    @Override
    public Fragment createPage(int index) {
        // In edit mode every page gets the same stored budget page index plus its flow type.
        // Outside edit mode each page gets its own offset and a null type.
        return CategoryPageFragment.newInstance(BudgetCore.isEditMode() ? BudgetCore.getBudgetPageIndex() : indexOfPosition(index), BudgetCore.isEditMode() ? typeAt(index) : null);
    }

    @Override
    public int getTabIconRes(int index) {
        // Outside edit mode no icon is given (0), in line with hasTabs returning false.
        return BudgetCore.isEditMode() ? (typeAt(index) == FlowType.EXPENSES ? R.drawable.toolbar_expense : R.drawable.toolbar_income) : 0;
    }

    @Override
    public String getPageTitle(int index) {
        return BudgetCore.isEditMode() ? BudgetCore.getFlowTitle(typeAt(index)) : BudgetCore.getPeriodTitle(indexOfPosition(index), true);
    }

    @Override
    public int getPageTotal() {
        return BudgetCore.isEditMode() ? types.length : getPageCountFor(BudgetCore.getBudgetPeriod());
    }

    @Override
    public boolean isOverview() {
        return AppSettings.getCurrentPage() == AppSettings.Page.CATEGORIES;
    }

    @Override
    public boolean hasTabs() {
        return BudgetCore.isEditMode();
    }

    @Override
    public boolean isSwipeLocked() {
        return false;
    }

    @Override
    public boolean onStateChanged(Observable observable, AppSettings.Event event) {
        switch (event) {
            case REPORT_PERIOD:
                // REPORT_PERIOD rebuilds pages even when this pager is hidden. The events below
                // act only while the categories page is showing.
                refreshPages();
                break;
        }
        if (isOverview())
            switch (event) {
                case DESTINATIONS_EDIT_MODE:
                    // Toggling edit mode changes both the page count and what each index means, so
                    // the pages must be rebuilt.
                    refreshPages();
                    break;
                case CATEGORIES_MODE:
                case REPORT_PAGE:
                    // The bus's last data must be a Boolean for both events. It is passed straight
                    // to selectCurrentPage.
                    selectCurrentPage((Boolean) ((TypefaceManager.EventBus) observable).getLastData());
                    break;
            }
        return isOverview();
    }

    @Override
    public void onPageSelected(int position) {
        // Page selection follows the same mode split as the rest of the class: a flow type in edit
        // mode, a period offset otherwise.
        if (BudgetCore.isEditMode())
            BudgetCore.setBudgetFlowType(typeAt(position), false);
        else
            BudgetCore.setBudgetPageIndex(indexOfPosition(position), true);
    }

}
