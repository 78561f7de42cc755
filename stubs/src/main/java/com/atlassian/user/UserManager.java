// Stand-in for the host's API: the user directory, on the stand-in site.
package com.atlassian.user;

import standin.Site;

public class UserManager {
    private final Site site;

    public UserManager(Site site) {
        this.site = site;
    }

    public User getUser(String name) throws EntityException {
        User user = site.users.get(name);
        if (user == null) {
            throw new EntityException("No such user: " + name);
        }
        return user;
    }
}
