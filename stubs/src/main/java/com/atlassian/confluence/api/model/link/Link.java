// Stand-in for the host's API: a link of a content, as a path below the site's base URL.
package com.atlassian.confluence.api.model.link;

public class Link {
    private final String path;

    public Link(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}
