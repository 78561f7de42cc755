// Stand-in for the host's API: purges removed content from the stand-in site.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import standin.Site;

public class TrashManager {
    private final Site site;

    public TrashManager(Site site) {
        this.site = site;
    }

    /** Purges the content and what it held; nothing happens for content that is not in the trash. */
    public void purge(String spaceKey, long contentId) {
        ContentEntityObject content = site.contents.get(contentId);
        if (content != null && content.isDeleted()) {
            site.purge(content);
        }
    }
}
