// Stand-in for the host's API: finds the stand-in site's attachments through the REST-style API model.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import standin.Site;

public class AttachmentService {
    private final Site site;
    private final ContentConverter converter;

    public AttachmentService(Site site, XhtmlContent xhtmlContent) {
        this.site = site;
        this.converter = new ContentConverter(site, xhtmlContent);
    }

    public AttachmentFinder find(Expansion... expansions) {
        return new AttachmentFinder(expansions);
    }

    /** Finds a current attachment by id. */
    public class AttachmentFinder {
        private final Expansion[] expansions;
        private ContentId id;

        private AttachmentFinder(Expansion[] expansions) {
            this.expansions = expansions;
        }

        public AttachmentFinder withId(ContentId id) {
            this.id = id;
            return this;
        }

        /**
         * This stub makes no permission check, unlike the host's service, which returns only
         * attachments the current user may view.
         */
        public Content fetchOrNull() {
            for (ContentEntityObject ceo : site.contents.values()) {
                if (ceo instanceof Attachment && (id == null || id.asLong() == ceo.getId())
                        && ContentConverter.statusOf(ceo) == ContentStatus.CURRENT) {
                    return converter.toContent(ceo, expansions);
                }
            }
            return null;
        }
    }
}
