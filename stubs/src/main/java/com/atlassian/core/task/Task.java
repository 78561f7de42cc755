// Stand-in for the host's API: a unit of work for a task queue.
package com.atlassian.core.task;

public interface Task {

    void execute() throws Exception;
}
