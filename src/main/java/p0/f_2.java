/*
 * An exception for setting a fragment's user visible hint; it keeps the requested hint value.
 */
package p0;

import androidx.fragment.app.Fragment;

public final class f_2 extends h_2 {
    private final boolean f;

    public f_2(Fragment fragment, boolean userVisibleHint) {
        super(
            fragment,
                "Attempting to set user visible hint to " + userVisibleHint + " for fragment "
                + fragment);
        this.f = userVisibleHint;
    }
}
