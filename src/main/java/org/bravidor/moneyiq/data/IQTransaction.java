/*
 * Models one transaction whose split parts form a doubly linked chain, held both as cached object
 * references and as previousId/nextId link ids. Linked transactions are resolved lazily through
 * IQTransactions.findTransaction, and account and category through IQOverview.getDestinationById,
 * only when the cached object is null. Chain-wide operations start at this element and walk
 * forward with getNext, so the root is the natural starting point. Package-private mutators return
 * whether the state changed and clear the cached totals (totalAmount, sourceTotal) they
 * invalidate, so the getters recompute them on next use.
 */
package org.bravidor.moneyiq.data;

import android.text.TextUtils;
import android.util.Pair;

import java.util.HashSet;

import b.a.a.b_2;
import org.bravidor.moneyiq.helpers.Hashing;
import org.bravidor.moneyiq.helpers.TimeHelper;

/**
 * A single transaction. Split transactions are stored as a chain of
 * linked transactions; the first element of the chain is the root.
 */
public class IQTransaction {

    private Long         transactionId;

    /**
     * Used to resolve account lazily in getAccount; the setters fill it from the Destination's own
     * id when no explicit id is passed.
     */
    private Long         accountId;

    /**
     * Used to resolve category lazily in getCategory, filled the same way as accountId.
     */
    private Long         categoryId;

    private long         date;

    private Type         type;

    /**
     * Cache of the following chain element; nextId, not this field, decides whether a link exists.
     */
    private IQTransaction next;

    private IQTransaction previous;

    /**
     * A non-null value marks this element as linked forward, which isSplit and isRightChainValid
     * rely on.
     */
    private Long         nextId;

    private Long         previousId;

    private b_2          sourceAmount;

    private Destination  account;

    private Destination  category;

    private b_2          destinationAmount;

    /**
     * Read through getRootAmount from the root only; cleared whenever the type, the account or the
     * root's category changes.
     */
    private b_2          ownAmount;

    private String       note;

    private HashSet<Tag> labels;

    /**
     * Cached result of getAmountFor(null), cleared by every setter that changes a destination
     * amount or the chain.
     */
    private b_2          totalAmount;

    /**
     * Cached chain result of getSourceTotal, cleared by setSourceAmount, setType and
     * setAccountForChain.
     */
    private b_2          sourceTotal;

    public enum Type {
        EXPENSE,

        INCOME,

        TRANSFER,

        CHILD;
    }

    /* package */IQTransaction(Long transactionId,
                               Type type,
                               long date,
                               Long accountId,
                               Long categoryId) {
        // Links, amounts, note and labels stay null here and are filled later through the
        // package-private setters.
        this.transactionId = transactionId;
        this.type = type;
        this.date = date;
        this.accountId = accountId;
        this.categoryId = categoryId;
    }

    /* package */IQTransaction(IQTransaction recurrent, Long transactionId) {

        // Copy the fields and assign new transaction ID
        this.transactionId = transactionId;
        this.type = recurrent.type;
        this.date = recurrent.date;
        this.accountId = recurrent.accountId;
        this.account = recurrent.account;
        this.sourceAmount = recurrent.sourceAmount;
        this.categoryId = recurrent.categoryId;
        this.category = recurrent.category;
        this.destinationAmount = recurrent.destinationAmount;
        this.totalAmount = recurrent.totalAmount;
        this.sourceTotal = recurrent.sourceTotal;
        this.ownAmount = recurrent.ownAmount;
        this.note = recurrent.note;
        // Only the label set gets its own instance, so adding or removing labels on the copy
        // leaves the source unchanged; the other fields are assigned by reference.
        this.labels = recurrent.labels == null ? null : new HashSet<Tag>(recurrent.labels);

        // get next
        final IQTransaction rNext = recurrent.getNext();
        // Each following element is copied recursively with a fresh id from
        // Amounts.nextTransactionId, so a three-part chain yields three new transactions linked
        // both ways; setNext records the new child's id in nextId.
        if (rNext != null) {
            // create and link it
            // recursively copy data from recurrent next
            final IQTransaction next = new IQTransaction(rNext, Amounts.nextTransactionId());
            next.setPrevious(this);
            setNext(next);
        }

    }

    /**
     * Returns true at the root; otherwise every previousId up to the root must resolve to a
     * transaction, so one unresolvable link id makes the whole left side invalid.
     */
    private boolean isLeftChainValid() {
        if (previousId == null)
            return true;
        final IQTransaction p = getPrevious();
        return p != null && p.isLeftChainValid();
    }

    /**
     * Mirror of isLeftChainValid towards the tail: every nextId must resolve through getNext until
     * an element without a forward link is reached.
     */
    private boolean isRightChainValid() {
        if (nextId == null)
            return true;
        IQTransaction n = getNext();
        return n != null && n.isRightChainValid();
    }

    /**
     * Example: id null with an account whose getId is 7 gives accountId 7; id null with a null
     * account gives null; a non-null id always wins.
     */
    private void setAccountAndId(Long id, Destination account) {
        // without an explicit id the account's own id is taken
        accountId = id == null && account != null ? account.getId() : id;
        this.account = account;
    }

    /**
     * Keeps nextId in step with the object; passing null ends the chain at this element.
     */
    private void setNext(IQTransaction next) {
        nextId = next == null ? null : next.getTransactionId();
        this.next = next;
    }

    private void setCategoryAndId(Long id, Destination category) {
        // without an explicit id the category's own id is taken
        categoryId = id == null && category != null ? category.getId() : id;
        this.category = category;
    }

    private void setPrevious(IQTransaction previous) {
        previousId = previous == null ? null : previous.getTransactionId();
        this.previous = previous;
    }

    /**
     * Check if transaction direction is valid i.e. its account
     * and category are set, its chain is complete and its amounts are positive
     * 
     * @return true if transaction is expected to be valid
     */
    /* package */boolean isDirectionValid() {
        // Missing account or category, or any unresolvable link on either side, rejects the
        // transaction before amounts are looked at.
        boolean invalid = getCategory() == null
                || getAccount() == null
                || !isLeftChainValid()
                || !isRightChainValid();
        if (invalid)
            return false;

        // With one currency only destination amounts matter: each element from this one forward,
        // and then from the first element, needs a non-null destination whose c against
        // Amounts.ZERO is above zero.
        if (IQTransactions.isCurrencySame(this)) {
            // every destination in the chain
            // has to be positive
            IQTransaction t = this;
            do {
                if (t.destinationAmount == null)
                    return false;
                if (t.destinationAmount.c(Amounts.ZERO) <= 0)
                    return false;
                t = t.getNext();
            } while (t != null);
            t = getFirst();
            // check the chain again starting from its first element
            do {
                if (t.destinationAmount == null)
                    return false;
                if (t.destinationAmount.c(Amounts.ZERO) <= 0)
                    return false;
                t = t.getNext();
            } while (t != null);
            return true;
        }

        // For a split in differing currencies each destination from this element forward must pass
        // the same check, and this element's source amount must not be set.
        if (isSplit()) {
            IQTransaction t = this;
            // every destination of a split has to be positive
            do {
                if (t.destinationAmount == null)
                    return false;
                if (t.destinationAmount.c(Amounts.ZERO) <= 0)
                    return false;
                t = t.getNext();
            } while (t != null);
            // and the source amount must not be set
            return !Amounts.isSet(sourceAmount);
        }

        // without a source amount only the destination is checked
        if (Amounts.isNull(sourceAmount))
            return destinationAmount != null && destinationAmount.c(Amounts.ZERO) > 0;
        // without a destination amount only the source is checked
        if (Amounts.isNull(destinationAmount))
            return sourceAmount != null && sourceAmount.c(Amounts.ZERO) > 0;
        // for regular case both amounts are set and
        // must be positive
        return sourceAmount.c(Amounts.ZERO) > 0 && destinationAmount.c(Amounts.ZERO) > 0;
    }

    /**
     * Walks i steps along the chain and pairs that element's category with its destination amount.
     * Example: a two-part chain with i = 2, or any negative i, never matches the counter and
     * returns null.
     */
    public Pair<Destination, b_2> getAccountAndAmount(int i) {
        IQTransaction t = this;
        int c = 0;
        do {
            if (i == c)
                return Pair.create(t.getCategory(), t.destinationAmount);
            c++;
            t = t.getNext();
        } while (t != null);
        return null;
    }

    public Long getTransactionId() {
        return transactionId;
    }

    /* package */void setOwnAmount(b_2 ownAmount) {
        this.ownAmount = ownAmount;
    }

    /* package */void setLinkIds(Long previousId, Long nextId) {
        this.previousId = previousId;
        this.nextId = nextId;
    }

    /* package */void addLabel(Tag tag) {
        // The label set is created on the first add, so labels stays null for a transaction that
        // never had one.
        if (labels == null)
            labels = new HashSet<Tag>();
        labels.add(tag);
    }

    /* package */boolean setAccountAt(int idx, Destination acc) {
        // Replaces the category of the element at idx, taking its id from acc. Returns false for a
        // null acc, an idx outside the chain, or a category equal under Amounts.isEqual.
        if (acc != null) {
            IQTransaction t = this;
            int i = 0;
            do {
                if (idx == i) {
                    if (Amounts.isEqual(acc, t.getCategory()))
                        return false;
                    t.setCategoryAndId(null, acc);
                    return true;
                }
                i++;
                t = t.getNext();
            } while (t != null);
        }
        return false;
    }

    /* package */boolean setDate(long date) {
        IQTransaction t = this;
        // Only the root accepts a new date, which is then written to every element after it so all
        // parts share one date; a non-root element or an unchanged date returns false.
        if (t.isRoot() && date != t.date) {
            // we need to apply the same date
            // to the entire chain
            do {
                t.date = date;
                t = t.getNext();
            } while (t != null);
            return true;
        }
        return false;
    }

    /* package */boolean remapIds(android.support.v4.util.LongSparseArray<Long> lut) {
        boolean applied = false;
        Long prevId = getPreviousId();
        Long remapped = prevId == null ? null : lut.get(prevId);
        // A found value is stored with a null Destination, so the cached object is dropped and the
        // next getAccount or getCategory resolves it again by id.
        if (remapped != null) {
            setAccountAndId(remapped, null);
            applied = true;
        }
        Long nextId = getNextId();
        remapped = nextId == null ? null : lut.get(nextId);
        if (remapped != null) {
            setCategoryAndId(remapped, null);
            applied = true;
        }
        return applied;
    }

    /* package */boolean setDestinationAmount(b_2 amount, IQCurrency current) {
        // With a currency the amount is first replaced by its a with the currency's fraction
        // digits. Only this element's totalAmount is cleared, which is why setAmountForAccount
        // clears the caller's own as well.
        if (current != null && amount != null)
            amount = amount.a(current.getFractionDigits());
        if (!Amounts.isEqual(amount, destinationAmount)) {
            destinationAmount = amount;
            totalAmount = null;
            return true;
        }
        return false;
    }

    /* package */boolean setNote(String note) {
        // Null and empty notes count as equal, so switching between them reports no change.
        if (TextUtils.isEmpty(this.note) && TextUtils.isEmpty(note))
            return false;
        if (TextUtils.equals(this.note, note))
            return false;
        this.note = note;
        return true;
    }

    /* package */boolean setLabels(HashSet<Tag> labels) {
        // A null or empty argument clears the labels. Otherwise retainAll then addAll makes the
        // contents equal to the argument in this object's own set. Example: {a, b} set to {b, c}
        // drops a and adds c, so the result is true.
        if (labels == null || labels.isEmpty()) {
            if (this.labels != null) {
                this.labels = null;
                return true;
            }
            return false;
        }
        boolean applied = false;
        if (this.labels == null)
            this.labels = new HashSet<Tag>();
        applied |= this.labels.retainAll(labels);
        applied |= this.labels.addAll(labels);
        return applied;
    }

    /* package */boolean setType(Type newType) {
        // A new type invalidates everything that depended on the old one: amounts and totals are
        // cleared, the forward link is cut and the category is reset, so callers must set category
        // and amounts again.
        if (type == newType)
            return false;
        type = newType;
        ownAmount = null;
        sourceAmount = null;
        sourceTotal = null;
        setNext(null);
        setCategoryAndId(null, null);
        destinationAmount = null;
        totalAmount = null;
        return true;
    }

    /* package */boolean setAccountForChain(Destination account) {
        // Every element from this one forward receives the account, with its id taken from the
        // Destination; the source amount, source total and own amount are cleared only on this
        // element.
        if (!Amounts.isEqual(account, getAccount())) {
            IQTransaction t = this;
            do {
                t.setAccountAndId(null, account);
                t = t.getNext();
            } while (t != null);
            sourceAmount = null;
            sourceTotal = null;
            ownAmount = null;
            return true;
        }
        return false;
    }

    /**
     * Sets the destination amount of the chain element with the given account.
     * 
     * @param account
     * @param amount
     *            - amount for the given account
     * @param current
     *            - currency to use
     * @return true if operation caused transaction state to be changed
     */
    /* package */boolean setAmountForAccount(Destination account,
                                             b_2 amount,
                                             IQCurrency current) {
        // A null account never matches and leaves the transaction unchanged.
        if (account == null)
            return false;
        // The first element whose category equals the account is updated; the total cached on this
        // element is cleared too, since the chain total changed.
        if (isSplit()) {
            // look for the split part with the given account
            IQTransaction t = this;
            do {
                if (Amounts.isEqual(account, t.getCategory())) {
                    if (t.setDestinationAmount(amount, current)) {
                        totalAmount = null;
                        return true;
                    }
                    return false;
                }
                t = t.getNext();
            } while (t != null);
            return false;
        }
        // for regular (not split) transactions
        // operation could be applied only if account
        // is equal to destination one
        if (Amounts.isEqual(account, getCategory()))
            return setDestinationAmount(amount, current);
        return false;
    }

    /**
     * Returns the category of the i-th element counting from this one, or null when i is negative
     * or past the end.
     */
    public Destination getCategoryAt(int i) {
        IQTransaction t = this;
        int c = 0;
        do {
            if (i == c)
                return t.getCategory();
            c++;
            t = t.getNext();
        } while (t != null);
        return null;
    }

    /* package */boolean setSourceAmount(b_2 amount, IQCurrency current) {
        // When the amount is kept, sourceTotal is cleared so that getSourceTotal recomputes it.
        b_2 rounded = amount;
        if (current != null && amount != null)
            rounded = amount.a(current.getFractionDigits());
        if (rounded == null ? sourceAmount == null : sourceAmount != null
                && amount.c(sourceAmount) == 0)
            return false;
        sourceAmount = rounded;
        sourceTotal = null;
        return true;
    }

    /* package */boolean setCategoryForChain(Destination category) {
        // Whether a forward link existed is captured before it may be cut. A split element drops
        // everything after it, so the result is true when a link was cut even if the category
        // stays the same.
        final boolean cut = nextId != null;
        // a split chain is cut off
        if (isSplit())
            setNext(null);
        if (Amounts.isEqual(category, getCategory()))
            return cut;
        ownAmount = null;
        totalAmount = null;
        setCategoryAndId(null, category);
        return true;
    }

    /* package */boolean removeLabel(Tag tag) {
        return labels != null && labels.remove(tag);
    }

    /**
     * Goes through the whole chain and returns the destination amount
     * of the element with the given account, or the sum of all
     * destination amounts if the account is null or not found.
     * 
     * @param account
     * @return
     */
    /* package */b_2 getAmountFor(Destination account) {
        // Example: for destinations 10 and 5, an account matching the second part returns 5 at
        // once. A null or unmatched account combines the non-null amounts through a, starting from
        // the first one, and returns null when every amount is null.
        IQTransaction t = this;
        b_2 sum = null;
        do {
            if (account != null && Amounts.isEqual(account, t.getCategory()))
                return t.destinationAmount;
            if (t.destinationAmount != null)
                sum = sum == null ? t.destinationAmount : sum.a(t.destinationAmount);
            t = t.getNext();
        } while (t != null);
        return sum;
    }

    /**
     * The type alone is not enough: the category must also exist and report itself as an expense
     * category.
     */
    public boolean isExpense() {
        final Destination dst = getCategory();
        return getType() == IQTransaction.Type.EXPENSE && dst != null && dst.isExpenseCategory();
    }

    public boolean isIncome() {
        final Destination dst = getCategory();
        return getType() == IQTransaction.Type.INCOME && dst != null && dst.isIncomeCategory();
    }

    /* package */boolean removeAt(int idx) {
        // Cases for the element at idx: a middle element is unlinked between its neighbours; the
        // last element is cut off its predecessor; an element with no predecessor takes over its
        // successor's category and amount and links to the one after, keeping its own id; a lone
        // element cannot be removed and returns false.
        IQTransaction t = this;
        int i = 0;
        do {
            if (i == idx) {
                totalAmount = null;
                if (t.getPrevious() != null) {
                    if (t.getNext() != null) {
                        // element is in the middle of the chain
                        // - link its neighbours
                        t.getPrevious().setNext(t.getNext());
                        t.getNext().setPrevious(t.getPrevious());
                    } else {
                        // last split
                        t.getPrevious().setNext(null);
                    }
                    return true;
                }
                // Example: removing index 0 from chain R, A, B leaves R carrying A's category and
                // amount, linked directly to B.
                if (t.getNext() != null) {
                    // removing the root: take over the category and amount
                    // of the next element and link to the one after it
                    t.categoryId = t.getNext().categoryId;
                    t.category = t.getNext().category;
                    t.destinationAmount = t.getNext().destinationAmount;
                    IQTransaction second = t.getNext().getNext();
                    t.setNext(second);
                    if (second != null)
                        second.setPrevious(t);
                    return true;
                }
                return false;
            }
            i++;
            t = t.getNext();
        } while (t != null);
        return false;
    }

    public boolean hasLabel(Tag lbl) {
        return labels != null && labels.contains(lbl);
    }

    /**
     * look for the given account through the
     * destinations chain. Returns -1 if the account
     * is null or not found.
     * 
     * @param account
     * @return
     */
    public int indexOfAccount(Destination account) {
        // Index is counted from this element, not from the root; the first matching category wins.
        IQTransaction t = this;
        int i = 0;
        if (account != null) {
            do {
                if (Amounts.isEqual(account, t.getCategory()))
                    return i;
                i++;
                t = t.getNext();
            } while (t != null);
        }
        return -1;
    }

    public Type getType() {
        return type;
    }

    public HashSet<Tag> getLabels() {
        return labels;
    }

    /* package */void appendSplit(Destination account) {
        // Walks to the tail, so the new part is always appended after the current last element,
        // whatever element this method is called on.
        IQTransaction last = this;
        for (IQTransaction s = last.getNext(); s != null; s = last.getNext())
            last = s;

        // the new part gets the type of this transaction
        // and the date and account of the last part
        IQTransaction st = IQTransactions.createTransaction(null, type,
                                                            last.getDate(),
                                                            last.getAccount(),
                                                            account,
                                                            null,
                                                            Amounts.ZERO);
        // Both links are set so the new part is reachable forward from the tail and backward to
        // it; the ids recorded are whatever the created transaction reports.
        st.setPrevious(last);
        last.setNext(st);
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the transaction id alone, so a copy made by the copy constructor never
        // equals its source, since it gets a new id.
        if (o == this)
            return true;
        if (o instanceof IQTransaction)
            return Amounts.isEqual(transactionId, ((IQTransaction)o).transactionId);
        return false;
    }

    public long getDate() {
        return date;
    }

    public String getNote() {
        return note;
    }

    /* package */b_2 getRootAmount() {
        // Climbs previous links recursively until the root and returns the root's ownAmount.
        return isRoot() ? ownAmount : getPrevious().getRootAmount();
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since only the transaction id is hashed; the id is unboxed here,
        // so it must be set before the object is hashed.
        return Hashing.hash(transactionId.longValue());
    }

    public Destination getAccount() {
        // Resolved once from accountId and then cached; setAccountAndId with a null Destination
        // forces a new lookup.
        if (account == null)
            account = IQOverview.getDestinationById(accountId);
        return account;
    }

    /* package */Long getPreviousId() {
        return accountId;
    }

    /* package */Long getNextId() {
        return categoryId;
    }

    /**
     * Resolved once from categoryId and then cached, the same way as getAccount.
     */
    public Destination getCategory() {
        if (category == null)
            category = IQOverview.getDestinationById(categoryId);
        return category;
    }

    /* package */b_2 getSourceAmount() {
        return sourceAmount;
    }

    /* package */b_2 getSourceTotal() {
        // Computed on first use by combining the non-null source amounts from this element forward
        // through a, then cached until a setter clears it.
        if (sourceTotal == null) {
            IQTransaction t = this;
            do {
                if (t.sourceAmount != null)
                    sourceTotal = sourceTotal == null ? t.sourceAmount : sourceTotal.a(t.sourceAmount);
                t = t.getNext();
            } while (t != null);
        }
        return sourceTotal;
    }

    /* package */b_2 getDestinationAmount() {
        return destinationAmount;
    }

    /* package */b_2 getTotalAmount() {
        // Cached sum from getAmountFor(null), computed from this element forward.
        if (totalAmount == null)
            totalAmount = getAmountFor(null);
        return totalAmount;
    }

    public IQTransaction getNext() {
        // A cleared nextId hides any cached next object, so the id field is what decides whether
        // the chain continues.
        if (nextId == null)
            return null;
        if (next == null)
            next = IQTransactions.findTransaction(nextId);
        return next;
    }

    /* package */boolean isRoot() {
        return previousId == null;
    }

    public IQTransaction getPrevious() {
        if (previousId == null)
            return null;
        if (previous == null)
            previous = IQTransactions.findTransaction(previousId);
        return previous;
    }

    /**
     * Follows previous links to the element with no predecessor, which is the root checked by
     * isRoot.
     */
    public IQTransaction getFirst() {
        IQTransaction t = this;
        IQTransaction p = t.getPrevious();
        while (p != null) {
            t = p;
            p = t.getPrevious();
        }
        return t;
    }

    @Override
    public String toString() {
        // The split count comes from countSplits and so covers only this element and those after
        // it.
        return new StringBuilder("Transaction [")
                .append("id=").append(transactionId).append(", ")
                .append("type=").append(type.toString()).append(", ")
                .append("date=").append(TimeHelper.formatDate(date, TimeHelper.DateLength.SHORT)).append(", ")
                .append("mAcc=").append(Amounts.toText(sourceAmount)).append(", ")
                .append("mDst=").append(Amounts.toText(destinationAmount)).append(", ")
                .append("split=").append(countSplits())
                .append("]").toString();
    }

    /* package */Long getPreviousIdValue() {
        // Returns the raw backward link id field, the one isRoot and isSplit test.
        return previousId;
    }

    /* package */Long getNextIdValue() {
        return nextId;
    }

    /* package */boolean isCategoryMatchingType() {
        // True when the category equals the default destination that IQTransactions gives for this
        // transaction's type.
        return Amounts.isEqual(getCategory(), IQTransactions.getDefaultForType(getType()));
    }

    /**
     * True for any chain member, the root included, as soon as either link id is set.
     */
    public boolean isSplit() {
        return nextId != null || previousId != null;
    }

    public int countSplits() {
        // Counts this element and those after it only. Example: called on the middle of a
        // three-part chain it returns 2.
        int counter = 1;
        IQTransaction t = this;
        while ((t = t.getNext()) != null)
            counter++;
        return counter;
    }

    /* package */boolean isIncomplete() {
        // Both ends must resolve to a Destination; an id that getDestinationById cannot resolve
        // also counts as incomplete.
        return getAccount() == null || getCategory() == null;
    }
}
