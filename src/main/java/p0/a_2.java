/*
 * An exception for reusing a fragment that still carries an earlier ID; it keeps that ID.
 */
package p0;

import androidx.fragment.app.Fragment;

public final class a_2 extends h_2 {
    private final String f;

    public a_2(Fragment fragment, String previousFragmentId) {
        super(
            fragment,
            "Attempting to reuse fragment " + fragment + " with previous ID " + previousFragmentId);
        this.f = previousFragmentId;
    }
}
