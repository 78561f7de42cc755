// Stand-in for the host's API: one slice of a find's results, itself a list of them.
package com.atlassian.confluence.api.model.pagination;

import java.util.List;

public interface PageResponse<T> extends List<T> {
    List<T> getResults();

    /** Whether more results follow this slice. */
    boolean hasMore();

    PageRequest getPageRequest();
}
