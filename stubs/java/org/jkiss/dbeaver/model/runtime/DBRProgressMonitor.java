/*
 * Stand-in for the host program's API: progress of a long task, and its cancel flag.
 */
package org.jkiss.dbeaver.model.runtime;

public interface DBRProgressMonitor {
    void beginTask(String name, int totalWork);

    void subTask(String name);

    void worked(int work);

    void done();

    boolean isCanceled();
}
