/*
 * Stand-in for the host program's API: a saved task of a project, with its properties.
 */
package org.jkiss.dbeaver.model.task;

import java.util.Map;

import org.jkiss.dbeaver.model.app.DBPProject;

public class DBTTask {
    private final DBPProject project;
    private final DBTTaskType type;
    private final Map<String, Object> properties;

    public DBTTask(DBPProject project, DBTTaskType type, Map<String, Object> properties) {
        this.project = project;
        this.type = type;
        this.properties = properties;
    }

    public DBPProject getProject() {
        return project;
    }

    public DBTTaskType getType() {
        return type;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
