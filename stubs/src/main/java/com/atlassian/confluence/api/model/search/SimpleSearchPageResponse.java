// Stand-in for the host's API: a search page response holding its slice of results.
package com.atlassian.confluence.api.model.search;

import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.SimplePageResponse;

import java.util.List;

public class SimpleSearchPageResponse<T> extends SimplePageResponse<T> implements SearchPageResponse<T> {
    private final String cqlQuery;

    public SimpleSearchPageResponse(List<T> results, boolean hasMore, PageRequest pageRequest, String cqlQuery) {
        super(results, hasMore, pageRequest);
        this.cqlQuery = cqlQuery;
    }

    @Override
    public String getCqlQuery() {
        return cqlQuery;
    }
}
