// Stand-in for the host's API: one View or Edit restriction of a content, for a user or a group.
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

public class ContentPermission {
    public static final String VIEW_PERMISSION = "View";
    public static final String EDIT_PERMISSION = "Edit";

    private final String type;
    private final ConfluenceUser userSubject;
    private final String groupName;
    private ContentEntityObject owner;

    private ContentPermission(String type, ConfluenceUser userSubject, String groupName) {
        this.type = type;
        this.userSubject = userSubject;
        this.groupName = groupName;
    }

    public static ContentPermission createGroupPermission(String type, String groupName) {
        return new ContentPermission(type, null, groupName);
    }

    /** The host refuses a restriction for no user. */
    public static ContentPermission createUserPermission(String type, ConfluenceUser user) {
        if (user == null) {
            throw new IllegalArgumentException("A user restriction needs a user");
        }
        return new ContentPermission(type, user, null);
    }

    public String getType() {
        return type;
    }

    public boolean isGroupPermission() {
        return groupName != null;
    }

    public boolean isUserPermission() {
        return userSubject != null;
    }

    public String getGroupName() {
        return groupName;
    }

    public ConfluenceUser getUserSubject() {
        return userSubject;
    }

    public ContentEntityObject getOwner() {
        return owner;
    }

    public void setOwner(ContentEntityObject owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        return type + " " + (isGroupPermission() ? "group " + groupName : "user " + userSubject.getName());
    }
}
