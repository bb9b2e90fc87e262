/*
 * Stand-in for the host program's API: told when a task starts and how it ends.
 */
package org.jkiss.dbeaver.model.task;

public interface DBTTaskExecutionListener {
    void taskStarted(DBTTask task);

    void taskFinished(DBTTask task, Object result, Throwable error, Object settings);
}
