package net.syrolix.common.scheduler;

import com.atlassian.scheduler.JobRunnerRequest;

/**
 * Implemented by the library's caller: SchedulerManager hands each job that runs to it.
 */
public interface SchedulerJobManager {
    void processSchedulerJob(JobRunnerRequest request);
}
