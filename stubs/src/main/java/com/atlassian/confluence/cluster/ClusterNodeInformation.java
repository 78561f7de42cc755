// Stand-in for the host's API: information about one node of the cluster.
package com.atlassian.confluence.cluster;

import java.util.Objects;

public final class ClusterNodeInformation {

    private final String anonymizedNodeIdentifier;

    public ClusterNodeInformation(String anonymizedNodeIdentifier) {
        this.anonymizedNodeIdentifier = Objects.requireNonNull(anonymizedNodeIdentifier, "anonymizedNodeIdentifier");
    }

    public String getAnonymizedNodeIdentifier() {
        return anonymizedNodeIdentifier;
    }

    @Override
    public String toString() {
        return "ClusterNodeInformation[" + anonymizedNodeIdentifier + "]";
    }
}
