// Stand-in for the host's API: when a scheduled job runs.
package com.atlassian.scheduler.config;

import java.util.Date;

public final class Schedule {

    private final Date firstRunTime;
    private final long intervalInMillis;

    private Schedule(Date firstRunTime, long intervalInMillis) {
        this.firstRunTime = firstRunTime == null ? null : new Date(firstRunTime.getTime());
        this.intervalInMillis = intervalInMillis;
    }

    /** Runs once at the given time; null means as soon as the job is scheduled. */
    public static Schedule runOnce(Date runTime) {
        return new Schedule(runTime, 0L);
    }

    /** Runs every intervalMillis from firstRunTime; a null first run time means as soon as the job is scheduled. */
    public static Schedule forInterval(long intervalMillis, Date firstRunTime) {
        if (intervalMillis <= 0L) {
            throw new IllegalArgumentException("The interval must be positive: " + intervalMillis);
        }
        return new Schedule(firstRunTime, intervalMillis);
    }

    /** The first (or only) run time, or null for as soon as scheduled. */
    public Date getFirstRunTime() {
        return firstRunTime == null ? null : new Date(firstRunTime.getTime());
    }

    /** The time between runs, or 0 for a job that runs once. */
    public long getIntervalInMillis() {
        return intervalInMillis;
    }

    public boolean isRepeating() {
        return intervalInMillis > 0L;
    }

    @Override
    public String toString() {
        String start = firstRunTime == null ? "now" : firstRunTime.toInstant().toString();
        if (isRepeating()) {
            return "Schedule[every " + intervalInMillis + " ms from " + start + "]";
        }
        return "Schedule[once at " + start + "]";
    }
}
