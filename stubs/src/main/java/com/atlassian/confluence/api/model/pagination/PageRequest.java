// Stand-in for the host's API: which slice of the results a find asks for.
package com.atlassian.confluence.api.model.pagination;

public interface PageRequest {
    int getStart();

    int getLimit();
}
