/*
 * Runs two hosts from edited copies of the seed file, as nodes of one cluster whose node ids are
 * listed out of order. Neither node has a mail server, and only the lowest node has the data
 * center setting on. The tests check that the lowest-node check compares ids rather than list
 * positions, that the display condition follows the data center setting, and that queued mail is
 * refused.
 */
package net.syrolix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.core.task.MultiQueueTaskManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Rules that need another site: two nodes of one cluster, neither with a mail server. */
class DataCenterSiteTest {

    private static Host lowest_m;
    private static Host higher_m;

    @BeforeAll
    static void start() throws Exception {
        // node-a has the lowest id and the data center setting on; node-c has neither.
        lowest_m = Host.start(0, site("node-a", true), null);
        higher_m = Host.start(0, site("node-c", false), null);
    }

    @AfterAll
    static void stop() throws Exception {
        lowest_m.stop();
        higher_m.stop();
    }

    /** The seeded site as a node of the cluster node-b, node-a, node-c, listed out of order. */
    private static Path site(String thisNode, boolean dataCenter) throws Exception {
        // Reads the seed, overrides the cluster and mail settings, and writes a temporary copy
        // that is deleted when the JVM exits.
        JSONObject site = new JSONObject(Files.readString(Path.of("stubs/site.json")));
        site.getJSONObject("settings").put("dataCenter", dataCenter).put("clusterNodes", List.of("node-b", "node-a", "node-c"))
                .put("thisNode", thisNode).put("mailServers", List.of());
        Path file = Files.createTempFile("cluster-site-", ".json");
        file.toFile().deleteOnExit();
        return Files.writeString(file, site.toString());
    }

    @Test
    void onlyTheLowestNodePassesAndTheConditionFollowsTheLicence() {
        ConfluenceDCChecker lowest = lowest_m.context.getBean(ConfluenceDCChecker.class);
        ConfluenceDCChecker higher = higher_m.context.getBean(ConfluenceDCChecker.class);
        // node-b is listed first, yet node-a passes, so ids are compared rather than positions:
        // "a" sorts before "b" and "c".
        assertTrue(lowest.hasCurrentNodeLowestId());
        assertFalse(higher.hasCurrentNodeLowestId());

        assertTrue(lowest.isDataCenter());
        assertFalse(higher.isDataCenter());
        // The condition is created through the host's factory and given an empty context map; it
        // shows only where isDataCenter is true.
        assertTrue(lowest_m.context.getAutowireCapableBeanFactory().createBean(DataCenterCondition.class).shouldDisplay(Map.of()));
        assertFalse(higher_m.context.getAutowireCapableBeanFactory().createBean(DataCenterCondition.class).shouldDisplay(Map.of()));
    }

    @Test
    void queuedMailIsRefusedWhenNoServerIsConfigured() throws Exception {
        AtomicBoolean sent = new AtomicBoolean();
        // The mail task is refused at once, with a message saying no servers are configured.
        RuntimeException error = assertThrows(RuntimeException.class,
                () -> lowest_m.context.getBean(MailService.class).sendSMTPEmail(() -> sent.set(true)));
        assertEquals("No Mail servers configured", error.getMessage());
        // Waits for the mail queue to drain, so a task that had been queued would have run before
        // the flag is checked.
        lowest_m.context.getBean(MultiQueueTaskManager.class).awaitQueue("mail");
        assertFalse(sent.get());
    }
}
