/*
 * Stand-in for the host program's API: the status a task handler returns.
 */
package org.jkiss.dbeaver.model.task;

public class DBTTaskRunStatus {
}
