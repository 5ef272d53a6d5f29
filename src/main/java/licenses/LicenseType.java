/*
 * Holds one notice's four strings as given, with a shared constant for the platform's own notice.
 */
package licenses;

/**
 * One notice of the open source licences list: the component's name, its web address, its
 * copyright line and the licence it is used under. Empty parts are left out when shown.
 */
public final class LicenseType {

    /**
     * The Android platform the app is built on; listed with every set of notices.
     */
    public static final LicenseType DEFAULT = new LicenseType(
            "Android Open Source Project",
            "https://source.android.com",
            "Copyright (C) The Android Open Source Project",
            "Apache Software License 2.0");

    private final String name;
    private final String url;
    private final String copyright;
    private final String license;

    /**
     * Any part may be null, as LicenseLoader passes null for a missing element. LicenseBuilder
     * leaves null and empty parts out.
     */
    public LicenseType(String name, String url, String copyright, String license) {
        this.name = name;
        this.url = url;
        this.copyright = copyright;
        this.license = license;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getLicense() {
        return license;
    }
}
