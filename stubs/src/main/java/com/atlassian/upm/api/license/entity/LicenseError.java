// Stand-in for the host's API: why a plugin licence is not valid.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED,
    USER_MISMATCH,
    VERSION_MISMATCH,
    TYPE_MISMATCH,
    EDITION_MISMATCH,
    ROLE_EXCEEDED
}
