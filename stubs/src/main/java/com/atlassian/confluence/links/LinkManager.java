// Stand-in for the host's API: finds links between contents by reading their storage bodies.
package com.atlassian.confluence.links;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.ArrayList;
import java.util.List;

import standin.Site;

public class LinkManager {
    private final Site site;

    public LinkManager(Site site) {
        this.site = site;
    }

    /** One link per link element found in a current content's body that points at the content. */
    public List<OutgoingLink> getIncomingLinksToContent(ContentEntityObject content) {
        List<OutgoingLink> links = new ArrayList<>();
        for (ContentEntityObject source : site.contents.values()) {
            if (!source.isDeleted()) {
                for (ContentEntityObject target : site.linkTargets(source)) {
                    if (target == content) {
                        links.add(new OutgoingLink(source, content));
                    }
                }
            }
        }
        return links;
    }
}
