// Stand-in for the host's API: the context of a content search: which content statuses it finds.
package com.atlassian.confluence.api.model.search;

import com.atlassian.confluence.api.model.content.ContentStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchContext {
    private final List<ContentStatus> contentStatuses;

    private SearchContext(List<ContentStatus> contentStatuses) {
        this.contentStatuses = contentStatuses;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The statuses searched; empty means current content only. */
    public List<ContentStatus> getContentStatuses() {
        return contentStatuses;
    }

    public static class Builder {
        private final List<ContentStatus> contentStatuses = new ArrayList<>();

        public Builder contentStatus(List<ContentStatus> statuses) {
            contentStatuses.clear();
            contentStatuses.addAll(statuses);
            return this;
        }

        public SearchContext build() {
            return new SearchContext(Collections.unmodifiableList(new ArrayList<>(contentStatuses)));
        }
    }
}
