/*
 * Forces every list row class to supply its own equals, hashCode and toString instead of
 * inheriting Object's identity-based ones.
 */
package app.list;

/**
 * Base of the immutable list rows that compare by value. Each subclass compares, hashes and prints
 * the same fixed array of its field values, so equal rows hash alike.
 */
public abstract class ListItemBase {

    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();
}
