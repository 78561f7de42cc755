// Stand-in for the host's API: the scheduler that runs plugin jobs through their registered runners.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps jobs only in this process's memory and runs them on two local threads, while the real
 * service stores scheduled jobs so they survive a restart and can run once across a cluster.
 */
public class SchedulerService {

    private static final Logger LOG = LoggerFactory.getLogger(SchedulerService.class);
    private static final int WORKER_THREADS = 2;

    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, ScheduledJob> jobs = new ConcurrentHashMap<>();
    private final Object jobsLock = new Object();
    private final ScheduledExecutorService executor;

    public SchedulerService() {
        AtomicInteger threadCount = new AtomicInteger();
        executor = Executors.newScheduledThreadPool(WORKER_THREADS, runnable -> {
            Thread thread = new Thread(runnable, "scheduler-" + threadCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Registers (or replaces) the runner for a key. */
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(Objects.requireNonNull(jobRunnerKey, "jobRunnerKey"), Objects.requireNonNull(jobRunner, "jobRunner"));
        LOG.info("Job runner registered: {}", jobRunnerKey);
    }

    /** Removes the runner; its jobs stay scheduled and are skipped while no runner is registered. */
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        if (runners.remove(jobRunnerKey) != null) {
            LOG.info("Job runner unregistered: {}", jobRunnerKey);
        }
    }

    /** Schedules a job, replacing any job with the same id. The runner key must be registered. */
    public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        Objects.requireNonNull(jobId, "jobId");
        Objects.requireNonNull(jobConfig, "jobConfig");
        // Refuses a job whose runner key has no registered runner, while the real service accepts
        // it and runs the job once a runner is registered.
        if (!runners.containsKey(jobConfig.getJobRunnerKey())) {
            throw new SchedulerServiceException("No job runner registered for key: " + jobConfig.getJobRunnerKey());
        }
        Schedule schedule = jobConfig.getSchedule();
        Date firstRunTime = schedule.getFirstRunTime();
        long delay = firstRunTime == null ? 0L : Math.max(0L, firstRunTime.getTime() - System.currentTimeMillis());

        synchronized (jobsLock) {
            ScheduledJob previous = jobs.remove(jobId);
            if (previous != null) {
                previous.future.cancel(false);
                LOG.info("Job {} rescheduled, the previous schedule is cancelled", jobId);
            }
            ScheduledJob job = new ScheduledJob(jobId, jobConfig);
            try {
                if (schedule.isRepeating()) {
                    job.future = executor.scheduleAtFixedRate(() -> run(job), delay, schedule.getIntervalInMillis(),
                            TimeUnit.MILLISECONDS);
                } else {
                    job.future = executor.schedule(() -> run(job), delay, TimeUnit.MILLISECONDS);
                }
            } catch (RejectedExecutionException e) {
                throw new SchedulerServiceException("The scheduler is shut down", e);
            }
            jobs.put(jobId, job);
        }
        LOG.info("Job {} scheduled: {}", jobId, schedule);
    }

    /** Cancels a job; nothing happens when no job has this id. */
    public void unscheduleJob(JobId jobId) {
        ScheduledJob job;
        synchronized (jobsLock) {
            job = jobs.remove(jobId);
        }
        if (job != null) {
            job.future.cancel(false);
            LOG.info("Job {} unscheduled", jobId);
        }
    }

    /** The job's details, or null when no job has this id. */
    public JobDetails getJobDetails(JobId jobId) {
        ScheduledJob job = jobs.get(jobId);
        return job == null ? null : job.details;
    }

    /** Details of every scheduled job of a runner key, ordered by job id. */
    public List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey jobRunnerKey) {
        List<JobDetails> result = new ArrayList<>();
        for (ScheduledJob job : jobs.values()) {
            if (job.details.getJobRunnerKey().equals(jobRunnerKey)) {
                result.add(job.details);
            }
        }
        result.sort(Comparator.comparing(details -> details.getJobId().toString()));
        return result;
    }

    /** Stops the scheduler: running jobs are interrupted and no job runs again. */
    public void shutdown() {
        executor.shutdownNow();
        synchronized (jobsLock) {
            jobs.clear();
        }
        LOG.info("Scheduler shut down");
    }

    private void run(ScheduledJob job) {
        try {
            JobRunner runner = runners.get(job.config.getJobRunnerKey());
            if (runner == null) {
                LOG.warn("Job {} skipped: no job runner registered for key {}", job.jobId, job.config.getJobRunnerKey());
                return;
            }
            JobRunnerRequest request = new JobRunnerRequest(job.jobId, job.config, new Date());
            JobRunnerResponse response = runner.runJob(request);
            if (response != null && response.getStatus() == JobRunnerResponse.Status.FAILED) {
                LOG.warn("Job {} failed: {}", job.jobId, response.getMessage());
            } else {
                LOG.debug("Job {} finished: {}", job.jobId, response);
            }
        } catch (Throwable t) {
            // Caught so that a repeating job keeps its schedule.
            LOG.error("Job {} threw: {}", job.jobId, t.toString(), t);
        } finally {
            if (!job.config.getSchedule().isRepeating()) {
                synchronized (jobsLock) {
                    jobs.remove(job.jobId, job);
                }
            }
        }
    }

    private static final class ScheduledJob {
        private final JobId jobId;
        private final JobConfig config;
        private final JobDetails details;
        private ScheduledFuture<?> future;

        private ScheduledJob(JobId jobId, JobConfig config) {
            this.jobId = jobId;
            this.config = config;
            this.details = new JobDetails(jobId, config);
        }
    }
}
