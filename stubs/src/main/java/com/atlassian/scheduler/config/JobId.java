// Stand-in for the host's API: the identifier of a scheduled job.
package com.atlassian.scheduler.config;

public final class JobId {

    private final String id;

    private JobId(String id) {
        this.id = id;
    }

    public static JobId of(String id) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("A job id must not be empty");
        }
        return new JobId(id);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JobId && ((JobId) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
