// Stand-in for the host's API: a user's unpublished draft.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Draft extends ContentEntityObject {
    private String draftSpaceKey;

    @Override
    public String getType() {
        return "draft";
    }

    @Override
    public boolean isDraft() {
        return true;
    }

    public String getDraftSpaceKey() {
        return draftSpaceKey;
    }

    public void setDraftSpaceKey(String draftSpaceKey) {
        this.draftSpaceKey = draftSpaceKey;
    }

    @Override
    public String getUrlPath() {
        return "/pages/resumedraft.action?draftId=" + getId();
    }
}
