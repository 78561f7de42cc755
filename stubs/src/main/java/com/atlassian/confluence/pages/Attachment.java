// Stand-in for the host's API: a file attached to a content.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Attachment extends ContentEntityObject {
    private String fileName;
    private ContentEntityObject container;

    @Override
    public String getType() {
        return "attachment";
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        setTitle(fileName);
    }

    public String getDisplayTitle() {
        return fileName;
    }

    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }
}
