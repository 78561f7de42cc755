// Stand-in for the host's API: whether the site is in read-only mode, as the site file says.
package com.atlassian.confluence.api.service.accessmode;

import standin.Site;

public class AccessModeService {
    private final Site site;

    public AccessModeService(Site site) {
        this.site = site;
    }

    public boolean isReadOnlyAccessModeEnabled() {
        return site.readOnly();
    }
}
