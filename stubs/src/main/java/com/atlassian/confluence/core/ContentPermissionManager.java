// Stand-in for the host's API: reads and removes the restrictions held on each content.
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ContentPermissionManager {
    /** One set holding every restriction of the type, or no set when there is none. */
    public List<ContentPermissionSet> getContentPermissionSets(ContentEntityObject content, String type) {
        List<ContentPermission> ofType = content.getPermissions().stream()
                .filter(p -> p.getType().equalsIgnoreCase(type)).collect(Collectors.toList());
        List<ContentPermissionSet> sets = new ArrayList<>();
        if (!ofType.isEmpty()) {
            sets.add(new ContentPermissionSet(type, ofType));
        }
        return sets;
    }

    public void removeContentPermission(ContentPermission permission) {
        if (permission.getOwner() != null) {
            permission.getOwner().removePermission(permission);
        }
    }
}
