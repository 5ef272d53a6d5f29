/*
 * The unchecked base exception for these fragment-usage errors; it holds the offending fragment,
 * which a() returns.
 */
package p0;

import androidx.fragment.app.Fragment;

public abstract class h_2 extends RuntimeException {
    private final Fragment e;

    public h_2(Fragment fragment, String message) {
        super(message);
        this.e = fragment;
    }

    public final Fragment a() {
        return e;
    }
}
