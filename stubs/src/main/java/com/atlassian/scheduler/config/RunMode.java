// Stand-in for the host's API: where a scheduled job runs in a cluster.
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_ONCE_PER_CLUSTER,
    RUN_LOCALLY
}
