// Stand-in for the host's API: the site's global settings, from the site file.
package com.atlassian.confluence.setup.settings;

import standin.Site;

public class GlobalSettingsManager {
    private final Site site;

    public GlobalSettingsManager(Site site) {
        this.site = site;
    }

    public Settings getGlobalSettings() {
        return new Settings(site.baseUrl());
    }
}
