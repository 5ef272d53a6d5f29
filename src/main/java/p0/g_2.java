/*
 * An abstract layer between h_2 and e_2 that adds no state of its own.
 */
package p0;

import androidx.fragment.app.Fragment;

public abstract class g_2 extends h_2 {
    public g_2(Fragment fragment, String message) {
        super(fragment, message);
    }
}
