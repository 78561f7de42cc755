// Stand-in for the host's API: a reference to a user, by username or by user key.
package com.atlassian.confluence.api.model.people;

import com.atlassian.sal.api.user.UserKey;

public class User {
    private final String username;
    private final UserKey userKey;

    private User(String username, UserKey userKey) {
        this.username = username;
        this.userKey = userKey;
    }

    public static User fromUsername(String username) {
        return new User(username, null);
    }

    public static User fromUserkey(UserKey userKey) {
        return new User(null, userKey);
    }

    /** Null for a user given by key. */
    public String getUsername() {
        return username;
    }

    /** Null for a user given by username. */
    public UserKey getUserKey() {
        return userKey;
    }

    @Override
    public String toString() {
        return username != null ? username : String.valueOf(userKey);
    }
}
