// Stand-in for the host's API: one slice of a CQL search's results, with the query that found them.
package com.atlassian.confluence.api.model.search;

import com.atlassian.confluence.api.model.pagination.PageResponse;

public interface SearchPageResponse<T> extends PageResponse<T> {
    String getCqlQuery();
}
