// Stand-in for the host's API: a page response holding its slice of results in a list.
package com.atlassian.confluence.api.model.pagination;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimplePageResponse<T> extends AbstractList<T> implements PageResponse<T> {
    private final List<T> results;
    private final boolean hasMore;
    private final PageRequest pageRequest;

    public SimplePageResponse(List<T> results, boolean hasMore, PageRequest pageRequest) {
        this.results = Collections.unmodifiableList(new ArrayList<>(results));
        this.hasMore = hasMore;
        this.pageRequest = pageRequest;
    }

    @Override
    public T get(int index) {
        return results.get(index);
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
