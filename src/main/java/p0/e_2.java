/*
 * An exception for reading a fragment's target fragment, raised through g_2.
 */
package p0;

import androidx.fragment.app.Fragment;

public final class e_2 extends g_2 {
    public e_2(Fragment fragment) {
        super(fragment, "Attempting to get target fragment from fragment " + fragment);
    }
}
