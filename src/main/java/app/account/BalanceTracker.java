/*
 * Keeps one non-negative amount per account plus two cached totals: one over expense accounts and
 * one over income accounts, each converted to the selected currency and rounded. putAmount and
 * removeAmount change the map and clear only the cached total for that account's kind, and only
 * when the stored value really changes. The getCachedBalance methods rebuild a cleared total on
 * their next read. isSettled checks both totals against zero.
 */
package app.account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.account.Amount;

// internal class for capturing balance
class BalanceTracker {
    /**
     * Values are never negative because putAmount flips the sign, and never null because a null
     * amount is routed to removal; getAmount with subs false also inserts ZERO for an unseen
     * account.
     */
    private final HashMap<Account2, Amount> amountsByKey;
    /**
     * Null means stale; the matching getter recomputes and stores it on the next read.
     */
    private Amount cachedBalanceLong;
    private Amount cachedBalanceShort;

    BalanceTracker(){
        amountsByKey = new HashMap<>();
    }

    /**
     * true sums accounts where isExpense holds and false sums income ones, using each account's
     * own amount without children; each amount is converted from the account's currency and the
     * total is rounded to the selected currency's digits.
     */
    private Amount recomputeBalance(boolean income){
        Currency2 currency = CurrencyUtils.getSelectedCurrency();
        Amount amount = CommonUtils.ZERO;
        for (Map.Entry<Account2, Amount> pair : amountsByKey.entrySet()){
            Account2 node = pair.getKey();
            if (income ? node.isExpense() : node.isIncome()){
                // Only keys already in the map reach this call, so getAmount never inserts into
                // the map during this iteration.
                Amount amountInCurrency = getAmount(node, false); // without subcategories
                amount = amount.add(CurrencyUtils.convertAmount(amountInCurrency, node.getCurrency(), currency, 0L));
            }
        }
        return amount.round(currency.getRoundingDigits());
    }

    /**
     * With subs on a top-level account, returns its own amount plus each child's stored amount,
     * counting absent ones as zero, without storing the sum; e.g. own 10 and children 4 and absent
     * gives 14.
     */
    public Amount getAmount(Account2 acc, boolean subs){
        if (subs && acc.isTopLevel()) {
            Amount amount = amountsByKey.get(acc);
            if (amount == null) {
                amount = CommonUtils.ZERO;
            }
            ArrayList<Account2> list = CategoryRegistry.getChildren(acc,false);
            for (Account2 a : list) {
                Amount a2 = amountsByKey.get(a);
                if (a2 != null){
                    amount = amount.add(a2);
                }
            }
            return amount;
        }
        Amount ret = amountsByKey.get(acc);
        if (ret != null) {
            return ret;
        }
        amountsByKey.put(acc, CommonUtils.ZERO);
        return CommonUtils.ZERO;
    }

    Amount getCachedBalanceLong(){
        final Amount balance = cachedBalanceLong;
        // The field is read once into a local; a null total is recomputed and stored for later
        // calls.
        return (balance != null ? balance : (cachedBalanceLong = recomputeBalance(true)));
    }

    Amount getCachedBalanceShort(){
        final Amount balance = cachedBalanceShort;
        return (balance != null ? balance : (cachedBalanceShort = recomputeBalance(false)));
    }

    boolean isSettled(){
        return CommonUtils.isZero(getCachedBalanceLong()) && CommonUtils.isZero(getCachedBalanceShort());
    }

    /**
     * A missing key or a stored zero counts as zero here, so nothing is invalidated and false is
     * returned.
     */
    boolean removeAmount(Account2 acc){
        if (!CommonUtils.isZero(amountsByKey.remove(acc))) {
            if (acc.isExpense()) {
                cachedBalanceLong = null;
            } else
            if (acc.isIncome()) {
                cachedBalanceShort = null;
            }
            return true;
        }
        return false;
    }

    /**
     * A null amount means removal; e.g. -5 is stored as 5, and storing 5 over an equal 5 returns
     * false and keeps both caches.
     */
    boolean putAmount(Account2 acc, Amount amount){
        if (amount == null){
            return removeAmount(acc);
        }
        if (CommonUtils.isNegative(amount)){
            amount = amount.negate();
        }
        if (!CommonUtils.equalsAmount(amount, amountsByKey.put(acc, amount))) {
            if (acc.isExpense()) {
                cachedBalanceLong = null;
            } else
            if (acc.isIncome()) {
                cachedBalanceShort = null;
            }
            return true;
        }
        return false;
    }
}
