// Stand-in for the host's API: the kinds of permission a user may hold on a content.
package com.atlassian.confluence.security;

public enum Permission {
    VIEW, EDIT, REMOVE
}
