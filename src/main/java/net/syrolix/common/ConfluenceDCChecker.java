/*
 * Answers two cluster questions for other components: whether the instance counts as Data Center,
 * and whether this node has the smallest anonymized node identifier, which lets exactly one node
 * be picked.
 */
package net.syrolix.common;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.lang.management.ManagementFactory;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfluenceDCChecker {

    private final ClusterManager clusterManager;
    private final LicenseService baseLicenseDetails;
    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());


    @Autowired
    public ConfluenceDCChecker(@ComponentImport final ClusterManager clusterManager,
                               @ComponentImport final LicenseService baseLicenseDetails) {
        this.clusterManager = clusterManager;
        this.baseLicenseDetails = baseLicenseDetails;
        logger.info("DataCenter version: " + isDataCenter());
    }


    public boolean isDataCenter() {
        // Dev mode is read from the JVM's startup arguments, so a dev instance reports Data Center
        // even without such a license.
        boolean inDebug = ManagementFactory.getRuntimeMXBean().getInputArguments().toString().contains("-Datlassian.dev.mode=true");
        return this.baseLicenseDetails.isLicensedForDataCenter() || inDebug;
    }

    public boolean hasCurrentNodeLowestId() {

        // A non-clustered instance is its own lowest node.
        if (!this.clusterManager.isClustered()) {
            return true;
        }
        // Sorts all nodes by anonymized identifier, takes the first and compares it with this
        // node's. For nodes "b", "a" and "c" the first is "a", so only node "a" gets true; an
        // empty node list yields true.
        return this.clusterManager.getAllNodesInformation()
                .stream()
                .sorted(Comparator.comparing(ClusterNodeInformation::getAnonymizedNodeIdentifier))
                .findFirst()
                .map(ClusterNodeInformation::getAnonymizedNodeIdentifier)
                .map(this.clusterManager.getThisNodeInformation().getAnonymizedNodeIdentifier()::equals)
                .orElse(true);
    }
}
