// Stand-in for the host's API: the user signed in on the current thread.
package com.atlassian.confluence.user;

public class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> user = new ThreadLocal<>();

    public static ConfluenceUser get() {
        return user.get();
    }

    public static void set(ConfluenceUser confluenceUser) {
        user.set(confluenceUser);
    }

    public static void reset() {
        user.remove();
    }
}
