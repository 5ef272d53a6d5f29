/*
 * Folds a 64-bit long into an int hash by XORing its halves.
 */
package app.ui;

@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class HashUtils {
    public static int hashLong(long value) {
        return (int)(value ^ (value >>> 32));
    }
}
