// Stand-in for the host's API: a link from a content's body to another content.
package com.atlassian.confluence.links;

import com.atlassian.confluence.core.ContentEntityObject;

public class OutgoingLink {
    private final ContentEntityObject sourceContent;
    private final ContentEntityObject destinationContent;

    public OutgoingLink(ContentEntityObject sourceContent, ContentEntityObject destinationContent) {
        this.sourceContent = sourceContent;
        this.destinationContent = destinationContent;
    }

    public ContentEntityObject getSourceContent() {
        return sourceContent;
    }

    public ContentEntityObject getDestinationContent() {
        return destinationContent;
    }
}
