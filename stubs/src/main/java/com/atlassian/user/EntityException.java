// Stand-in for the host's API: a failure of the user directory.
package com.atlassian.user;

public class EntityException extends Exception {
}
