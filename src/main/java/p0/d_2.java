/*
 * An exception for using a fragment tag to add a fragment to a container; it keeps that container.
 */
package p0;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public final class d_2 extends h_2 {
    private final ViewGroup f;

    public d_2(Fragment fragment, ViewGroup container) {
        super(
            fragment,
            "Attempting to use <fragment> tag to add fragment " + fragment + " to container "
                + container);
        this.f = container;
    }
}
