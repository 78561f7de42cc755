// Stand-in for the host's API: a user of the user directory.
package com.atlassian.user;

public interface User {
    String getName();
}
