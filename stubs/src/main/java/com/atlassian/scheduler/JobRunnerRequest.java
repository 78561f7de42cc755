// Stand-in for the host's API: what the scheduler hands a job runner for one run of a job.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;

import java.util.Date;
import java.util.Objects;

public final class JobRunnerRequest {

    private final JobId jobId;
    private final JobConfig jobConfig;
    private final Date startTime;

    public JobRunnerRequest(JobId jobId, JobConfig jobConfig, Date startTime) {
        this.jobId = Objects.requireNonNull(jobId, "jobId");
        this.jobConfig = Objects.requireNonNull(jobConfig, "jobConfig");
        this.startTime = new Date(Objects.requireNonNull(startTime, "startTime").getTime());
    }

    public JobId getJobId() {
        return jobId;
    }

    /** The job's configuration: runner key, run mode, schedule and parameters. */
    public JobConfig getJobConfig() {
        return jobConfig;
    }

    public Date getStartTime() {
        return new Date(startTime.getTime());
    }

    @Override
    public String toString() {
        return "JobRunnerRequest[" + jobId + " started " + startTime.toInstant() + "]";
    }
}
