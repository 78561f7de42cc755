// Stand-in for the host's API: users and groups of the stand-in site.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;

import java.util.List;

import standin.Site;

public class UserAccessor {
    private final Site site;

    public UserAccessor(Site site) {
        this.site = site;
    }

    public ConfluenceUser getUserByName(String name) {
        return name == null ? null : site.users.get(name);
    }

    public ConfluenceUser getUserByKey(UserKey key) {
        return site.users.values().stream().filter(u -> u.getKey().equals(key)).findFirst().orElse(null);
    }

    public Group getGroup(String name) {
        return site.groups.containsKey(name) ? new Group(name) : null;
    }

    public List<String> getGroupNamesForUserName(String name) {
        return site.groupNamesOf(name);
    }
}
