// Stand-in for the host's API: the form a content body is given in.
package com.atlassian.confluence.api.model.content;

public enum ContentRepresentation {
    STORAGE,
    VIEW
}
