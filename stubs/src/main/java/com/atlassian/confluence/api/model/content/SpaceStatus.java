// Stand-in for the host's API: the status of a space.
package com.atlassian.confluence.api.model.content;

public enum SpaceStatus {
    CURRENT
}
