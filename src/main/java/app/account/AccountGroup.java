/*
 * Models an account whose amounts come from a set of member accounts. Balance and surplus add the
 * members that are neither archived nor excluded, each converted into the group's currency at the
 * current time, and round the total once. Limit and target add every non-archived member as
 * stored, without conversion or rounding. A group of type ALL takes its icon from the default
 * account when one exists and shows a fixed title.
 */
package app.account;

import app.ui.AppUtils;
import app.ui.DateUtils;

import app.account.Amount;

import java.util.Collection;
import java.util.HashSet;

import org.bravidor.moneyiq.R;

public class AccountGroup extends Account {
    private HashSet accounts = new HashSet<Account>();

    // returns sum of specified account balances converted into specified currency
    public static Amount sumBalances(Collection<Account> list, Currency2 currency) {
        // Every account in the list is counted, archived or excluded ones too, and the sum is
        // rounded once after all conversions.
        Amount res = CommonUtils.ZERO;
        for (Account a : list) {
            res = res.add(CurrencyUtils.convertAmount(a.getBalance(), a.getCurrency(), currency, DateUtils.now()));
        }
        return (res.round(currency.getRoundingDigits()));
    }

    @Override
    public Amount getSurplus() {
        Amount res = CommonUtils.ZERO;
        for (Object o : accounts) {
            Account a = (Account)o;
            if (a.isArchived()) continue;
            if (!a.isIncluded()) continue;
            res = res.add(CurrencyUtils.convertAmount(a.getSurplus(), a.getCurrency(), getCurrency(), DateUtils.now()));
        }
        return (res).round(getCurrency().getRoundingDigits());
    }

    @Override
    public Amount getLimit() {
        Amount res = CommonUtils.ZERO;
        for (Object o : accounts) {
            Account a = (Account)o;
            if (a.isArchived()) continue;
            res = res.add(a.getLimit());
        }
        return res;
    }

    @Override
    public Amount getTarget() {
        Amount res = CommonUtils.ZERO;
        for (Object o : accounts) {
            Account a = (Account)o;
            if (a.isArchived()) continue;
            res = res.add(a.getTarget());
        }
        return res;
    }

    boolean addAccount(Account a) {
        // Null, archived and container accounts are refused, so groups never nest; a member
        // already present is kept only once, but the call still returns true.
        if (a == null || a.isArchived() || !a.isLeaf()) {
            return false;
        }
        accounts.add(a); return true;
    }

    @SuppressWarnings("unchecked")
    public HashSet<Account> getAccounts() {
        // A new set is returned, so callers cannot change the membership through it.
        return new HashSet<>(accounts);
    }

    boolean removeAccount(Account2 a) {
        return accounts.remove(a);
    }

    void clearAccounts() {
        accounts.clear();
    }

    @Override
    public int getIconColor() {
        // Without a default account, or for any other group type, a fixed color constant is used.
        return getType() == AccountType.ALL && AccountManager.getDefaultAccount() != null ? AccountManager.getDefaultAccount().getIconColor() : -6381922;
    }
    @Override
    public int getIconIndex() {
        return getType() == AccountType.ALL && AccountManager.getDefaultAccount() != null ? AccountManager.getDefaultAccount().getIconIndex() : IconCatalog.defaultIconOrdinal;
    }
    @Override
    public String getTitle() {
        return getType() == AccountType.ALL ? AppUtils.getStringOrNull(R.string.account_type_all_accounts) : super.getTitle();
    }

    @Override
    public Amount getBalance() {
        Amount res = CommonUtils.ZERO;
        for (Object o : accounts) {
            Account a = (Account)o;
            if (a.isArchived()) continue;
            if (!a.isIncluded()) continue;
            // For example, included members holding 10 and 5 in the group's currency give 15; an
            // archived or excluded member adds nothing.
            res = res.add(CurrencyUtils.convertAmount(a.getBalance(), a.getCurrency(), getCurrency(), DateUtils.now()));
        }
        return res.round(getCurrency().getRoundingDigits());
    }

    @Override
    public Amount getInitialBalance() {
        // A group has no starting balance of its own.
        return CommonUtils.ZERO;
    }

    // ALL is the special account.
    @Override
    public boolean isSpecial() { return getType() == AccountType.ALL; }
    /**
     * A group reports children only once a member is added, yet it stays expandable when empty.
     */
    @Override
    public boolean hasChildren() { return !accounts.isEmpty(); }
    @Override
    public boolean isExpandable() { return true; }

    AccountGroup(Long id, AccountType type, Long idCurrency, int iconIndex, int iconColor) {
        super(id, type, idCurrency, iconIndex, iconColor);
    }
}
