// Stand-in for the host's API: whether a content is current, a draft or in the trash.
package com.atlassian.confluence.api.model.content;

public enum ContentStatus {
    CURRENT,
    DRAFT,
    TRASHED
}
