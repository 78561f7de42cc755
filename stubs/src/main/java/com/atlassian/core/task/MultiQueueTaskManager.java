// Stand-in for the host's API: named task queues, each worked off in order by its own thread.
package com.atlassian.core.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiQueueTaskManager {

    private static final Logger LOG = LoggerFactory.getLogger(MultiQueueTaskManager.class);

    private final Map<String, ExecutorService> queues = new ConcurrentHashMap<>();

    /** Queues the task; it runs after the tasks queued before it. A failure is logged. */
    public void addTask(String queueName, Task task) {
        queue(queueName).execute(() -> {
            try {
                task.execute();
            } catch (Exception e) {
                LOG.error("Task failed on queue {}: {}", queueName, e.toString(), e);
            }
        });
    }

    /** Waits until every task queued so far on this queue has run; returns at once for an unknown queue. */
    public void awaitQueue(String queueName) throws InterruptedException {
        ExecutorService queue = queues.get(queueName);
        if (queue == null) {
            return;
        }
        Future<?> marker = queue.submit(() -> { });
        try {
            marker.get();
        } catch (ExecutionException e) {
            throw new IllegalStateException("Queue " + queueName + " could not be flushed", e);
        }
    }

    /** Stops every queue; tasks not yet run are dropped. */
    public void shutdown() {
        for (ExecutorService queue : queues.values()) {
            queue.shutdownNow();
        }
        queues.clear();
    }

    private ExecutorService queue(String queueName) {
        return queues.computeIfAbsent(queueName, name -> Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "task-queue-" + name);
            thread.setDaemon(true);
            return thread;
        }));
    }
}
