// Stand-in for the host's API: the host's own licence details.
package com.atlassian.confluence.license;

public class LicenseService {

    private final boolean licensedForDataCenter;

    public LicenseService(boolean licensedForDataCenter) {
        this.licensedForDataCenter = licensedForDataCenter;
    }

    public boolean isLicensedForDataCenter() {
        return licensedForDataCenter;
    }
}
