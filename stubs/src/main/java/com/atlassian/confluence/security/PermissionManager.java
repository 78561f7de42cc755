// Stand-in for the host's API: decides plainly what a user may do with a content.
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

import standin.Site;

/**
 * The stand-in's rules: anonymous may do nothing; members of the administrators group may do
 * everything; VIEW and EDIT follow the content's View and Edit restrictions (none means everyone
 * signed in; otherwise the user or one of the user's groups must be listed, and an Edit
 * restriction also lets its holder view); REMOVE needs EDIT and is kept to the content's creator.
 * The site keeps no space permissions: everyone signed in may create in each of its spaces.
 */
public class PermissionManager {
    private final Site site;

    public PermissionManager(Site site) {
        this.site = site;
    }

    public boolean hasPermission(User user, Permission permission, Object target) {
        if (user == null || !(target instanceof ContentEntityObject)) {
            return false;
        }
        if (site.isAdministrator(user.getName())) {
            return true;
        }
        ContentEntityObject content = (ContentEntityObject) target;
        switch (permission) {
            case VIEW:
                return site.isAllowed(content, user.getName(), ContentPermission.VIEW_PERMISSION)
                        || site.isListed(content, user.getName(), ContentPermission.EDIT_PERMISSION);
            case EDIT:
                return site.isAllowed(content, user.getName(), ContentPermission.EDIT_PERMISSION);
            default:
                return site.isAllowed(content, user.getName(), ContentPermission.EDIT_PERMISSION)
                        && content.getCreator() != null && content.getCreator().getName().equals(user.getName());
        }
    }

    public boolean hasCreatePermission(User user, Object container, Class<?> typeToCreate) {
        return user != null && container instanceof Space && site.spaces.containsValue(container);
    }
}
