// Stand-in for the host's API: the kind of a content's link.
package com.atlassian.confluence.api.model.link;

public enum LinkType {
    TINY_UI,
    WEB_UI
}
