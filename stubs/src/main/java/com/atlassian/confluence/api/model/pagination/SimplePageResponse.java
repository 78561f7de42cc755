// Stand-in for the host's API: a page response holding its slice of results.
package com.atlassian.confluence.api.model.pagination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SimplePageResponse<T> implements PageResponse<T> {
    private final List<T> results;
    private final boolean hasMore;
    private final PageRequest pageRequest;

    public SimplePageResponse(List<T> results, boolean hasMore, PageRequest pageRequest) {
        this.results = Collections.unmodifiableList(new ArrayList<>(results));
        this.hasMore = hasMore;
        this.pageRequest = pageRequest;
    }

    @Override
    public Iterator<T> iterator() {
        return results.iterator();
    }

    @Override
    public int size() {
        return results.size();
    }

    @Override
    public List<T> getResults() {
        return results;
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public PageRequest getPageRequest() {
        return pageRequest;
    }
}
