// Stand-in for the host's API: the outcome a job runner reports for one run.
package com.atlassian.scheduler;

public final class JobRunnerResponse {

    public enum Status {
        SUCCESS,
        FAILED
    }

    private final Status status;
    private final String message;

    private JobRunnerResponse(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse(Status.SUCCESS, null);
    }

    public static JobRunnerResponse failed(Throwable cause) {
        return new JobRunnerResponse(Status.FAILED, cause == null ? null : cause.toString());
    }

    public Status getStatus() {
        return status;
    }

    /** The failure's description, or null for a success. */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message == null ? status.name() : status + ": " + message;
    }
}
