// Stand-in for the host's API: a user's like of a content.
package com.atlassian.confluence.like;

import java.util.Date;

public class Like {
    private final String username;
    private final long contentId;
    private final Date createdDate = new Date();

    public Like(String username, long contentId) {
        this.username = username;
        this.contentId = contentId;
    }

    public String getUsername() {
        return username;
    }

    public long getContentId() {
        return contentId;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    @Override
    public String toString() {
        return username + " likes " + contentId;
    }
}
