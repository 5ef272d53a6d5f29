/*
 * Category form of Destination with an income or expense type and two flags. unknown marks the
 * per-currency catch-all category that IQCategories picks as a default, and createdAsUnknown
 * records that a category started that way. Each setter returns whether the value changed, so
 * callers can combine the results to decide whether to notify.
 */
package org.bravidor.moneyiq.data;

public class IQCategory extends Destination {
    public static enum Type {
        INCOME,
        EXPENSE,
    }

    private boolean createdAsUnknown;
    private boolean unknown;

    IQCategory(Long id, Type type, Long currencyId, int icon, int color, String name) {
        this(id, type, currencyId, icon, color, name, false, false);
    }

    IQCategory(Long id, Type type, Long currencyId, int icon, int color, String name, boolean unknown, boolean createdAsUnknown) {
        super(id, type, currencyId, icon, color, name, false);
        this.unknown = unknown;
        // A category created as unknown is always recorded as created as unknown, whatever the
        // last argument says.
        this.createdAsUnknown = unknown ? true : createdAsUnknown;
    }

    IQCategory(IQCategory src) {
        super(src);
        this.unknown = src.unknown;
        this.createdAsUnknown = src.createdAsUnknown;
    }

    public boolean isCreatedAsUnknown() {
        return createdAsUnknown;
    }

    @Override
    boolean matches(Destination other) {
        // Two categories that match as destinations still differ when only one of them is unknown.
        return super.matches(other) && unknown == other.isUnknown();
    }

    boolean setUnknown(boolean unknown) {
        if (this.unknown != unknown) {
            this.unknown = unknown;
            return true;
        }
        return false;
    }

    public Type getType() {
        return (Type) super.getEnumType();
    }

    boolean setCreatedAsUnknown(boolean createdAsUnknown) {
        if (this.createdAsUnknown != createdAsUnknown) {
            this.createdAsUnknown = createdAsUnknown;
            return true;
        }
        return false;
    }

    @Override
    public boolean isExpense() {
        return getType() == Type.EXPENSE;
    }

    @Override
    public boolean isIncome() {
        return getType() == Type.INCOME;
    }

    @Override
    public boolean isUnknown() {
        return unknown;
    }

    @Override
    public Enum getEnumType() {
        return getType();
    }

    @Override
    public String toString() {
        return "Category " + super.toString() + ", bUnknown=" + unknown + ", bCreatedAsUnknown=" + createdAsUnknown;
    }
}
