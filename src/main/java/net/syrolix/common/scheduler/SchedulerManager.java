/*
 * Schedules jobs with the host scheduler service to run once per cluster, and hands each firing of
 * a job under its runner key to a SchedulerJobManager inside a transaction. Spring builds the
 * object with the transaction template and scheduler service. initialise must then be called with
 * the plugin key before any scheduling, because it sets the runner key that every job config and
 * job lookup uses. When a job under that key fires, the service calls runJob, which passes the
 * request to the stored job manager. destroy cancels the jobs listed under the key and then
 * unregisters the runner.
 */
package net.syrolix.common.scheduler;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@Component
public class SchedulerManager implements JobRunner {

    // DI Members
    private final TransactionTemplate transactionTemplate_m;
    private final Logger logger_m = LoggerFactory.getLogger(this.getClass().getName());
    private final SchedulerService schedulerService_m;
    /**
     * Volatile so that scheduler threads calling runJob see the manager stored by initialise; the
     * field stays null until initialise runs.
     */
    private volatile SchedulerJobManager jobManager_m = null;

    // Local Members
    private JobRunnerKey jobRunnerKey_m;

    /***
     * Flow:
     *   SpringInitialise: SchedulerManager
     *   SpringInitialise: (Other functional objects)
     *   Activate the plugin
     *   Pass in the SchedulerJobManager to initialise the job runner, from where the jobs can be dispatched.
     */

    @Autowired
    public SchedulerManager(@ComponentImport TransactionTemplate transactionTemplate, @ComponentImport SchedulerService scheduler) {
        this.schedulerService_m = scheduler;
        this.transactionTemplate_m = transactionTemplate;
    }

    /**
     * Must run before schedule, dump, cancelAllScheduledJobs or destroy, which all read the runner
     * key set here.
     */
    public void initialise(SchedulerJobManager jobManager, String pluginKey) {
        // Register this schedule object with a (plugin specific) runner key.
        jobRunnerKey_m = JobRunnerKey.of(pluginKey);
        logger_m.info("Creating JobRunnerKey: {}", jobRunnerKey_m);
        // Store off the object to process the job, before the runner is registered, so that a job
        // fired at once finds it.
        jobManager_m = jobManager;

        // Registered last, after the key and the manager are in place, so runJob can be called
        // from this point on.
        schedulerService_m.registerJobRunner(jobRunnerKey_m, this);
    }

    @SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
    public Optional<JobId> schedule(Schedule schedule, @Nullable String jobName) {
        // Delegates with an empty parameter map, so the job carries no parameters.
        return schedule(schedule, jobName, Collections.emptyMap());
    }

    /**
     * Does not throw when scheduling fails: any exception from internalSchedule is logged and
     * returned as an empty Optional, so callers must check the result.
     */
    public Optional<JobId> schedule(Schedule schedule, @Nullable String jobId, @NonNull Map<String, Serializable> parameters) {
        logger_m.info("Scheduling job: {} schedule: {}", jobId, schedule);
        try {
            return Optional.of(internalSchedule(schedule, jobId, parameters));
        } catch (Exception e) {
            logger_m.error("Exception when scheduling the new job: {}", e.toString());
            return Optional.empty();
        }
    }

    private JobId internalSchedule(Schedule schedule, @Nullable String jobId, @NonNull Map<String, Serializable> parameters) throws SchedulerServiceException {
        // A null or empty id is replaced by the runner key's string form, a colon and a random
        // UUID, so repeated unnamed calls get distinct ids.
        if (jobId == null || jobId.isEmpty()) {
            jobId = jobRunnerKey_m + ":" + UUID.randomUUID();
        }
        // Ties the job to this runner's key so its firings are dispatched to runJob, and passes
        // the caller's parameters along with the schedule.
        schedulerService_m.scheduleJob(JobId.of(jobId),
                JobConfig.forJobRunnerKey(jobRunnerKey_m)
                        .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                        .withSchedule(schedule)
                        .withParameters(parameters));
        logger_m.info("Job scheduled: {} for interval: {}", jobId, schedule.toString());
        return JobId.of(jobId);
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isJobScheduled(JobId jobId) {
        // A job counts as scheduled exactly when the service returns details for its id.
        JobDetails jobDetails = schedulerService_m.getJobDetails(jobId);
        return (jobDetails != null);
    }

    /**
     * Returns false, and skips the unschedule call, when the service has no details for the id.
     */
    public boolean cancel(JobId jobId) {
        logger_m.info("Cancel job: {}", jobId);
        JobDetails details = schedulerService_m.getJobDetails(jobId);
        if (details != null) {
            schedulerService_m.unscheduleJob(jobId);
            return true;
        }
        logger_m.info("Job not found, nothing to cancel: " + jobId);
        return false;
    }

    /**
     * The scheduler service calls this when a job under this key fires. Any exception from the job
     * manager or the transaction is logged and turned into a failed response instead of being
     * rethrown.
     */
    public JobRunnerResponse runJob(final JobRunnerRequest request) {
        logger_m.info("Job executing: {}", request.getJobId());

        try {
            return transactionTemplate_m.execute(new TransactionCallback<JobRunnerResponse>()
            {
                @Override
                public JobRunnerResponse doInTransaction()
                {
                    jobManager_m.processSchedulerJob(request);
                    return JobRunnerResponse.success();
                }
            });
        }
        catch (Exception e)
        {
            logger_m.error("Job execution failed, due to: {}", e.toString());
            return JobRunnerResponse.failed(e);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void dump() {
        // Lists only the jobs under this runner key, then fetches each one again by id and logs
        // its schedule.
        List<JobId> allJobs = schedulerService_m.getJobsByJobRunnerKey(jobRunnerKey_m).stream().map(JobDetails::getJobId).collect(Collectors.toList());
        logger_m.info("Dumping all known scheduled jobs:");

        // Dump them out now.
        for (JobId jobId : allJobs)  {
            JobDetails details = schedulerService_m.getJobDetails(jobId);
            logger_m.info(details.getSchedule().toString());
        }
    }

    /********************************************************************   ShutDown handling  ************************************************************/

    @SuppressWarnings("WeakerAccess")
    public void cancelAllScheduledJobs() {
        try
        {
            // Collects the ids first and then cancels each one through cancel. An exception ends
            // the loop and is only logged, so the remaining jobs stay in place.
            List<JobId> allJobs = schedulerService_m.getJobsByJobRunnerKey(jobRunnerKey_m).stream().map(JobDetails::getJobId).collect(Collectors.toList());
            for (JobId jobId : allJobs) {
                cancel(jobId);
            }
        }
        catch (Exception e)
        {
            logger_m.error("Exception while unregistering jobs", e);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void destroy() {
        logger_m.info("Plugin Shutdown");
        try
        {
            // cancelAllScheduledJobs catches its own exceptions, so the runner is still
            // unregistered after a failed cancel. A runtime exception from unregistering is logged
            // and not rethrown.
            cancelAllScheduledJobs();

            // Now, unregister this, as we are about to go down.
            schedulerService_m.unregisterJobRunner(jobRunnerKey_m);
        }
        catch (RuntimeException re)
        {
            logger_m.error("Exception when shutting down: {}", re.toString());
        }
    }
}
