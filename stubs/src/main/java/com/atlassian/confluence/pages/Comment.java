// Stand-in for the host's API: a comment on a content.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Comment extends ContentEntityObject {
    private ContentEntityObject container;

    @Override
    public String getType() {
        return "comment";
    }

    public ContentEntityObject getContainer() {
        return container;
    }

    /** Moves the comment: it joins the new container's comments. */
    public void setContainer(ContentEntityObject container) {
        this.container = container;
        if (!container.getComments().contains(this)) {
            container.getComments().add(this);
        }
    }
}
