// Stand-in for the host's API: one slice of a find's results.
package com.atlassian.confluence.api.model.pagination;

import java.util.List;

public interface PageResponse<T> extends Iterable<T> {
    List<T> getResults();

    int size();

    /** Whether more results follow this slice. */
    boolean hasMore();

    PageRequest getPageRequest();
}
