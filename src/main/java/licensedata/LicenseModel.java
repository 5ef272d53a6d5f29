/*
 * Holds the notices in a mutable list that LicenseLoader fills in place and LicenseBuilder reads
 * in order.
 */
package licensedata;

import java.util.ArrayList;
import java.util.List;

import licenses.LicenseType;

/**
 * The notices of the licences list, in the order they are shown. The list is open for additions.
 */
public class LicenseModel {

    private final List<LicenseType> licenses = new ArrayList<>();

    public List<LicenseType> getLicenses() {
        return licenses;
    }
}
