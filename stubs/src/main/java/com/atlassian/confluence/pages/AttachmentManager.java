// Stand-in for the host's API: the attachments of content on the stand-in site.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.List;
import java.util.stream.Collectors;

import standin.Site;

public class AttachmentManager {
    private final Site site;

    public AttachmentManager(Site site) {
        this.site = site;
    }

    public List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content) {
        return site.contents.values().stream()
                .filter(c -> c instanceof Attachment && ((Attachment) c).getContainer() == content)
                .map(c -> (Attachment) c).collect(Collectors.toList());
    }

    public void moveAttachment(Attachment attachment, String fileName, ContentEntityObject destination) {
        attachment.setFileName(fileName);
        attachment.setContainer(destination);
    }
}
