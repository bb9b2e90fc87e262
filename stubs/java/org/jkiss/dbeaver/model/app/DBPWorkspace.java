/*
 * Stand-in for the host program's API: the workspace's projects, by name.
 */
package org.jkiss.dbeaver.model.app;

import java.util.LinkedHashMap;
import java.util.Map;

public class DBPWorkspace {
    private final Map<String, DBPProject> projects = new LinkedHashMap<>();

    public DBPProject getProject(String name) {
        return projects.get(name);
    }

    public void addProject(DBPProject project) {
        projects.put(project.getName(), project);
    }
}
