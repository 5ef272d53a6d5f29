/*
 * Combines an item array's hash with a class's hash into one int.
 */
package app.account;

import java.util.Arrays;

public abstract class HashUtil {

    public static int hash(Class clazz, Object[] items) {
        // A null items array hashes to 0, leaving just the class hash.
        return Arrays.hashCode(items) * 31 + clazz.hashCode();
    }}
