package app.account;

import app.account.Amount;

public class RegularAccount extends Account {

    // Account balance is initially equal to initial balance.
    private Amount balance;

    // Initial amount that was specified when creating an account.
    private Amount initialBalance;
    // Allowed limit; for debt-type accounts it is raised to the current debt.
    private Amount limit;
    // Target accumulation.
    private Amount target;

    public float getRemainingRatio() {
        if (CommonUtils.isZero(limit)) return 1;
        // The ratio is |balance| to limit, clamped to [0, 1]. For example, balance -300 with limit
        // 1000 gives 0.3, so 0.7 remains. A zero limit reports 1.
        float ratio = (float)Math.max(0, Math.min(1, balance.doubleValue() / limit.doubleValue() * (CommonUtils.isPositive(balance) ? 1 : -1)));
        return (1 - ratio);
    }
    public float getProgress() {
        // For example, balance 250 with target 1000 gives 0.25. A zero target reports full
        // progress.
        return CommonUtils.isZero(target) ? 1 : (float)Math.max(0, Math.min(1, balance.doubleValue() / target.doubleValue()));
    }
    @Override
    public Amount getSurplus() {
        // Positive only while balance exceeds -limit. For example, with limit 500, balance -200
        // gives a surplus of 300, and balance -600 gives 0.
        return limit.negate().compareTo(balance) < 0 ? balance.add(limit) : CommonUtils.ZERO;
    }

    @Override
    public Amount getLimit() { return limit; }
    @Override
    public Amount getTarget() { return target; }
    @Override
    public Amount getBalance() { return balance; }
    @Override
    public Amount getInitialBalance() { return initialBalance; }

    // Adjust account balance
    void withdraw(Amount amount) {
        if (amount != null) {
            balance = balance.subtract(amount);
        }
    }
    // Adjust account balance
    void deposit(Amount amount) {
        if (amount != null) {
            balance = balance.add(amount);
        }
    }

    // Set initial balance for account and adjust account balance.
    boolean setInitialBalance(Amount amount) {
        if (CommonUtils.equalsAmount(amount, initialBalance)) {
            return false;
        }
        // Null is treated as zero only after the equality check.
        if (amount == null) amount = CommonUtils.ZERO;
        // The balance shifts by the difference. For example, initial 100 and balance 150 set to
        // 200 leaves the balance at 250.
        Amount v = amount.subtract(initialBalance);
        initialBalance = amount;
        deposit(v);
        return true;
    }

    boolean setLimit(Amount a) {
        if (CommonUtils.equalsAmount(a, limit)) return false;
        if (a != null) {
            // A new limit takes the sign of the current one, so a negative limit stays negative.
            // Null becomes zero.
            if (CommonUtils.isNegative(limit)) a = a.negate();
        } else {
            a = CommonUtils.ZERO;
        }
        limit = a; return true;
    }

    boolean setTarget(Amount a) {
        if (CommonUtils.equalsAmount(a, target)) return false;
        target = a != null ? a : CommonUtils.ZERO;
        return true;
    }

    // The typed balance is applied at once (AccountManager's calculator callback), so no input is pending.
    void clearBalanceInput() {
    }

    // adjust limit to current debt for debt-type accounts
    boolean adjustLimitToDebt() {
        if (getType() == AccountType.DEBT) {
            // Debt is the absolute balance; the limit is only ever raised, never lowered.
            Amount debt = CommonUtils.isNegative(balance) ? balance.negate() : balance;
            if (debt.compareTo(limit) > 0) {
                limit = debt;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSpecial() { return false; }
    @Override
    public boolean hasChildren() { return false; }
    @Override
    public boolean isExpandable() { return false; }

    RegularAccount(RegularAccount o) {
        super(o);
        balance = o.balance;
        initialBalance = o.initialBalance;
        limit = o.limit;
        target = o.target;
    }

    RegularAccount(long id, AccountType type, Long idCurrency, int iconIndex, int iconColor, Amount amount) {
        super(id, type, idCurrency, iconIndex, iconColor);
        if (amount == null) amount = CommonUtils.ZERO;
        // The balance starts equal to the initial amount; limit and target start at zero.
        initialBalance = amount; balance = initialBalance;
        target = limit = CommonUtils.ZERO;
    }
}
