/*
 * Abstract base for account entities. It adds a name, a hidden flag and a credit flag to the
 * entity data passed to IQEntity, reports the account Type as the entity kind, and leaves the
 * balance, total, limit, initial balance and remaining amounts to subclasses. Its setters are
 * package-private and return true only when the stored value actually changed.
 */
package org.bravidor.moneyiq.data;

import android.text.TextUtils;

import lib.money.core.Amount;

public abstract class IQAccount extends IQEntity {

	private String name;
	private boolean hidden;
	private boolean creditFlag;

	public enum Type {
		REGULAR,
		CREDIT,
		SAVINGS,
		GROUP,
		ALL,
	}

	IQAccount(final Long id, final Type type, final Long parentId, final int sortOrder,
			final int groupIndex) {
		super(id, type, parentId, sortOrder, groupIndex, null, false);
	}

	/**
	 * Copies the three account fields after IQEntity copies its own.
	 */
	IQAccount(final IQAccount src) {
		super(src);
		this.name = src.name;
		this.hidden = src.hidden;
		this.creditFlag = src.creditFlag;
	}

	public Type getType() {
		// Casts IQEntity's kind to Type; getKind below returns this same value.
		return (Type) super.getKind();
	}

	boolean setName(final String name) {
		// TextUtils.equals treats two nulls as equal, so setting null over a null name reports no
		// change.
		if (!TextUtils.equals(name, this.name)) {
			this.name = name;
			return true;
		}
		return false;
	}

	boolean setHidden(final boolean hide) {
		if (hidden != hide) {
			hidden = hide;
			return true;
		}
		return false;
	}

	public boolean isHidden() {
		return hidden;
	}

	boolean setCreditFlag(final boolean credit) {
		if (credit != creditFlag) {
			creditFlag = credit;
			return true;
		}
		return false;
	}

	@Override
	public boolean isCredit() {
		// Both conditions must hold: a set credit flag on a REGULAR account still yields false.
		return getType() == Type.CREDIT && creditFlag;
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public boolean isExcluded() {
		return false;
	}

	public boolean isRealAccount() {
		// Only GROUP and ALL return false; every other type counts as a real account.
		switch (getType()) {
			case GROUP:
			case ALL:
				return false;
			default:
				return true;
		}
	}

	public String getName() {
		return name;
	}

	public abstract Amount getBalance();

	public abstract Amount getTotal();

	public abstract Amount getLimit();

	public abstract Amount getInitialBalance();

	public abstract Amount getRemaining();

	@Override
	public Enum getKind() {
		return getType();
	}

	@Override
	public String toString() {
		return "Account " + super.toString();
	}
}
