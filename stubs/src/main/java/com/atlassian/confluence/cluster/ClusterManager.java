// Stand-in for the host's API: the cluster this site runs on.
package com.atlassian.confluence.cluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class ClusterManager {

    private final List<ClusterNodeInformation> nodes = new ArrayList<>();
    private final ClusterNodeInformation thisNode;

    /** An empty node list means a site that is not clustered; otherwise this node must be in the list. */
    public ClusterManager(List<String> nodeIds, String thisNodeId) {
        Objects.requireNonNull(thisNodeId, "thisNodeId");
        if (!nodeIds.isEmpty() && !nodeIds.contains(thisNodeId)) {
            throw new IllegalArgumentException("This node " + thisNodeId + " is not among the nodes " + nodeIds);
        }
        for (String nodeId : nodeIds) {
            nodes.add(new ClusterNodeInformation(nodeId));
        }
        thisNode = new ClusterNodeInformation(thisNodeId);
    }

    public boolean isClustered() {
        return !nodes.isEmpty();
    }

    public Collection<ClusterNodeInformation> getAllNodesInformation() {
        return new ArrayList<>(nodes);
    }

    public ClusterNodeInformation getThisNodeInformation() {
        return thisNode;
    }
}
