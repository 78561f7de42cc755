// Stand-in for the host's API: the callback the scheduler runs a job through.
package com.atlassian.scheduler;

public interface JobRunner {

    JobRunnerResponse runJob(JobRunnerRequest request);
}
