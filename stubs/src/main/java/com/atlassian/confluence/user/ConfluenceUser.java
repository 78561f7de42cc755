// Stand-in for the host's API: a user of the site.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

import java.util.Locale;

public class ConfluenceUser implements User {
    private final String name;
    private final String fullName;
    private final String email;
    private final UserKey key;

    public ConfluenceUser(String name, String fullName, String email) {
        this.name = name;
        this.fullName = fullName;
        this.email = email;
        // Built from the lower-cased name here; the host stores keys that need not match names.
        this.key = new UserKey("key-" + name.toLowerCase(Locale.ROOT));
    }

    @Override
    public String getName() {
        return name;
    }

    public String getLowerName() {
        return name.toLowerCase(Locale.ROOT);
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public UserKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return name;
    }
}
