/*
 * Builds a readable string from a class's simple name and a row of values, pairing each value with
 * a name taken from a ';'-separated list.
 */
package app.currency.picker;

import java.util.Arrays;

public abstract class ObjectHelper {

    /**
     * Prints a value row as "Name[a=1, b=null]". names holds the field names separated by ';', in
     * the order of values; a value without a name is printed under its index.
     */
    public static String toStringOf(Object[] values, Class clazz, String names) {
        // With null or empty names every value prints under its index; for a class Foo, values {1,
        // null} give "Foo[0=1, 1=null]". Names beyond the number of values are ignored.
        final String[] fieldNames = names == null || names.isEmpty() ? new String[0] : names.split(";");
        final StringBuilder sb = new StringBuilder(clazz.getSimpleName()).append('[');
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(i < fieldNames.length ? fieldNames[i] : String.valueOf(i)).append('=');
            final Object value = values[i];
            // Arrays are printed by content rather than by identity.
            sb.append(value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value));
        }
        return sb.append(']').toString();
    }
}
