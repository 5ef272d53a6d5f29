/*
 * Supplies the pages of a tabbed pager over account sections, one page per section. The statistic
 * section gets a statistic page and every other section gets an account list. The section list is
 * read once into cachedGroups and dropped only by refreshPages, so index lookups, titles, icons
 * and the page count all use the same snapshot between refreshes. The selected section is stored
 * in AccountManager: onPageSelected writes it, getCurrentPage maps it back to an index, and state
 * events decide when the snapshot is stale.
 */
package app.pages;

import app.account.Account;
import app.account.AccountManager;
import app.account.AccountManager.AccountSection;
import app.account.AppSettings;
import app.ui.TypefaceManager;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;

public class AccountsPagerAdapter extends PagerFragment {

    /**
     * Snapshot of AccountManager.getSections(). It is null until getGroups first runs and again
     * after refreshPages clears it.
     */
    private ArrayList cachedGroups;

    public static AccountsPagerAdapter newInstance() {
        return new AccountsPagerAdapter();
    }

    //region Utils
    private AccountSection groupAt(int index) {
        ArrayList groups = getGroups();
        // An index past the end of the snapshot falls back to ALL_ACCOUNTS instead of throwing.
        // For example, index 4 with three sections yields ALL_ACCOUNTS.
        return index >= groups.size() ? AccountSection.ALL_ACCOUNTS : (AccountSection) groups.get(index);
    }

    private int indexOfGroup(AccountSection group) {
        // Looks the section up in the cached snapshot, not the live list, and gives -1 when it is
        // absent.
        return getGroups().indexOf(group);
    }

    private ArrayList getGroups() {
        if (cachedGroups == null)
            cachedGroups = AccountManager.getSections();
        return cachedGroups;
    }
    //endregion

    @Override
    public int getCurrentPage() {
        int position = indexOfGroup(AccountManager.getSection());
        // A stored section missing from the snapshot, such as one emptied by a filter, gives -1.
        // The selection is then reset to ALL_ACCOUNTS and looked up again.
        if (position == -1) {
            AccountManager.setSection(AccountSection.ALL_ACCOUNTS);
            position = indexOfGroup(AccountManager.getSection());
        }
        return position;
    }

    @Override
    public Fragment createPage(int index) {
        AccountSection section = groupAt(index);
        if (section == AccountSection.STATISTIC)
            return StatisticPageFragment.createInstance();
        return AccountsFragment.newInstance(section);
    }

    @Override
    public int getTabIconRes(int index) {
        return AccountManager.getSectionIcon(groupAt(index));
    }

    @Override
    public String getPageTitle(int index) {
        return AccountManager.getSectionTitle(groupAt(index));
    }

    @Override
    public int getPageTotal() {
        return getGroups().size();
    }

    @Override
    public void refreshPages() {
        // The cache must be cleared before super.refreshPages, so that rebuilt pages count and map
        // sections from a fresh list.
        cachedGroups = null;
        super.refreshPages();
    }

    @Override
    public boolean isOverview() {
        return AppSettings.getCurrentPage() == AppSettings.Page.ACCOUNTS;
    }

    @Override
    public boolean hasTabs() {
        return true;
    }

    @Override
    public boolean isSwipeLocked() {
        return false;
    }

    @Override
    public boolean onStateChanged(Observable observable, AppSettings.Event event) {
        switch (event) {

            case ACCOUNT_ADDED: {
                // The added account is read from the event bus's last data. If it is not archived,
                // the selected section switches to the one matching its type. Other account types
                // leave the selection unchanged.
                final Account account = (Account) ((TypefaceManager.EventBus) observable).getLastData();
                if (!account.isArchived())
                    switch (account.getType()) {
                        case REGULAR:
                            AccountManager.setSection(AccountSection.REGULAR);
                            break;
                        case DEBT:
                            AccountManager.setSection(AccountSection.DEBTS);
                            break;
                    }
                // no break;
            }
            // ACCOUNT_ADDED falls through to here, so a new account also triggers the staleness
            // check below.
            case ACCOUNT_DELETED:
            case ACCOUNT_CHANGED:
            case FILTER_ACCOUNTS:
                // Pages are rebuilt only when the live section list differs element by element
                // from the snapshot. Edits that keep the same sections therefore do not recreate
                // fragments.
                if (!Arrays.equals(
                        AccountManager.getSections().toArray(),
                        getGroups().toArray()))
                    refreshPages();
                break;
            case ACCOUNTS_PAGE:
                refreshPages();
                break;
        }
        // Whatever the event, the result reports whether the accounts page is the one currently
        // shown.
        return isOverview();
    }


    @Override
    public void onPageSelected(int position) {
        // Stores the section at the swiped-to position, which getCurrentPage later maps back to
        // this index.
        AccountManager.setSection(groupAt(position));
    }
}
