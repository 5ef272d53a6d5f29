/*
 * Defines the shared state of user accounts on top of Account2: a name, an inclusion flag and a
 * debt-active flag. Each is set through a package-private setter that returns true only when the
 * value actually changes. Balance, initial balance, surplus, limit and target are left abstract
 * for subclasses. The type from getType is narrowed to AccountType, whose value also decides
 * whether an account is a leaf or a container and which header text it shows.
 */
package app.account;

import android.text.TextUtils;

import app.ui.AppUtils;

import app.account.Amount;

import org.bravidor.moneyiq.R;

public abstract class Account extends Account2 {

    private String name;
    // Specifies whether this account should be included in balance calculation.
    private boolean included;
    // Specifies whether a debt-type account is treated as an active debt.
    private boolean debtActive;

    public String getName() {
        return name;
    }

    @Override
    public AccountType getType() {
        // The cast holds because the constructors here only pass an AccountType up to Account2.
        return (AccountType) super.getType();
    }

    public boolean isIncluded() {
        return included;
    }

    /**
     * GROUP and ALL are containers and every other type is a leaf, which AccountGroup.addAccount
     * requires of its members.
     */
    public boolean isLeaf() {
        return switch (getType()) {
            case GROUP, ALL -> false;
            default -> true;
        };
    }

    // Setters for account options.
    boolean setName(String str) {
        // TextUtils.equals treats two nulls as equal, so setting a null name on an unnamed account
        // reports no change.
        if (TextUtils.equals(str, name)) {
            return false;
        }
        name = str;
        return true;
    }
    boolean setIncluded(boolean value) {
        if (included == value) {
            return false;
        }
        included = value;
        return true;
    }
    boolean setDebtActive(boolean value) {
        if (debtActive == value) {
            return false;
        }
        debtActive = value;
        return true;
    }

    @Override
    public boolean isDebtActive() {
        // The stored flag only counts for DEBT accounts; any other type reports false whatever the
        // flag holds.
        return getType() == AccountType.DEBT && debtActive;
    }

    @Override
    public boolean isSystem() {
        return false;
    }

    @Override
    public boolean isSavings() {
        return getType() == AccountType.SAVINGS;
    }

    @Override
    boolean isSameAs(Account2 b) {
        // Identity is by id alone, so two copies of the same account compare as the same.
        return CommonUtils.equalsLong(getId(), b.getId());
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public String toString() {
        return "Account " + super.toString();
    }

    public abstract Amount getBalance();

    public abstract Amount getInitialBalance();

    public abstract Amount getSurplus();

    public abstract Amount getLimit();

    public abstract Amount getTarget();

    Account(Long id, AccountType type, Long idCurrency, int iconIndex, int iconColor) {
        super(id, null, type, idCurrency, iconIndex, iconColor, null, false);
        // New accounts start counted in balances and, if they are debts, active; the name stays
        // null until setName.
        included = true;
        debtActive = true;
    }

    Account(Account other) {
        super(other);
        name = other.name;
        included = other.included;
        debtActive = other.debtActive;
    }

    //---------------------------------------------------------------------------------------------------------------
    public enum AccountType {
        REGULAR,
        DEBT,
        SAVINGS,
        GROUP,
        ALL;

        @Override
        public String toString() {
            // Each constant maps to its own string resource, which AppUtils.getStringOrNull
            // resolves.
            return AppUtils.getStringOrNull(switch (this) {
                case REGULAR -> R.string.account_header_regular;
                case DEBT -> R.string.account_header_debts;
                case SAVINGS -> R.string.account_header_savings;
                case GROUP -> R.string.account_groups;
                case ALL -> R.string.account_type_all_accounts;
            });
        }
    } // enum AccountType
    //---------------------------------------------------------------------------------------------------------------

} // class Account
