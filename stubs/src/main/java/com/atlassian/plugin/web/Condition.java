// Stand-in for the host's API: decides whether a web item or section shows.
package com.atlassian.plugin.web;

import java.util.Map;

public interface Condition {
    default void init(Map<String, String> params) {
    }

    boolean shouldDisplay(Map<String, Object> context);
}
