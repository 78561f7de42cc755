// Stand-in for the host's API: what the scheduler knows about one scheduled job.
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * The scheduler API's JobDetails also reports the run mode and next run time; this stub gives
 * neither.
 */
public final class JobDetails {

    private final JobId jobId;
    private final JobConfig jobConfig;

    public JobDetails(JobId jobId, JobConfig jobConfig) {
        this.jobId = Objects.requireNonNull(jobId, "jobId");
        this.jobConfig = Objects.requireNonNull(jobConfig, "jobConfig");
    }

    public JobId getJobId() {
        return jobId;
    }

    public JobRunnerKey getJobRunnerKey() {
        return jobConfig.getJobRunnerKey();
    }

    public Schedule getSchedule() {
        return jobConfig.getSchedule();
    }

    public Map<String, Serializable> getParameters() {
        return jobConfig.getParameters();
    }

    @Override
    public String toString() {
        return "JobDetails[" + jobId + ", " + jobConfig + "]";
    }
}
