// Stand-in for the host's API: the spaces of the stand-in site.
package com.atlassian.confluence.spaces;

import standin.Site;

public class SpaceManager {
    private final Site site;

    public SpaceManager(Site site) {
        this.site = site;
    }

    public Space getSpace(String key) {
        return key == null ? null : site.spaces.get(key);
    }
}
