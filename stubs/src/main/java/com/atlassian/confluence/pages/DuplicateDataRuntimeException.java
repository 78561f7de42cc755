// Stand-in for the host's API: a save that would duplicate existing data.
package com.atlassian.confluence.pages;

public class DuplicateDataRuntimeException extends RuntimeException {
    public DuplicateDataRuntimeException(String message) {
        super(message);
    }
}
