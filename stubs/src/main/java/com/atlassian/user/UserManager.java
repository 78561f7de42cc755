// Stand-in for the host's API: the user directory, on the stand-in site.
package com.atlassian.user;

import standin.Site;

public class UserManager {
    private final Site site;

    public UserManager(Site site) {
        this.site = site;
    }

    /** The user of that name; null when there is none. */
    public User getUser(String name) throws EntityException {
        return site.users.get(name);
    }
}
