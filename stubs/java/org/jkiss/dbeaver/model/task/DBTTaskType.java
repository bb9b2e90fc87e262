/*
 * Stand-in for the host program's API: the kind of a task.
 */
package org.jkiss.dbeaver.model.task;

public class DBTTaskType {
    private final String name;

    public DBTTaskType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
