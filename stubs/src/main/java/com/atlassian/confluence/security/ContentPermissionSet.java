// Stand-in for the host's API: the restrictions of one type on a content.
package com.atlassian.confluence.security;

import com.atlassian.sal.api.user.UserKey;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class ContentPermissionSet implements Iterable<ContentPermission> {
    private final String type;
    private final List<ContentPermission> permissions;

    public ContentPermissionSet(String type, List<ContentPermission> permissions) {
        this.type = type;
        this.permissions = permissions;
    }

    public String getType() {
        return type;
    }

    public List<String> getGroupNames() {
        return permissions.stream().filter(ContentPermission::isGroupPermission)
                .map(ContentPermission::getGroupName).collect(Collectors.toList());
    }

    public List<UserKey> getUserKeys() {
        return permissions.stream().filter(ContentPermission::isUserPermission)
                .map(p -> p.getUserSubject().getKey()).collect(Collectors.toList());
    }

    @Override
    public Iterator<ContentPermission> iterator() {
        return permissions.iterator();
    }
}
