/*
 * Stand-in for the host program's API: adapts a task's saved state when tasks are imported into
 * other projects.
 */
package org.jkiss.dbeaver.model.task;

import java.util.Map;

public interface DBTTaskImportTransformer {
    String PROP_PROJECT = "project";

    boolean transformTaskState(Map<String, Object> state, Map<String, String> projectNames);

    /**
     * Renames the state's project reference when projectNames maps it; true when it did.
     */
    static boolean remapProjectReference(Map<String, Object> state, Map<String, String> projectNames) {
        Object project = state.get(PROP_PROJECT);
        String newName = project == null ? null : projectNames.get(project.toString());
        if (newName == null) {
            return false;
        }
        state.put(PROP_PROJECT, newName);
        return true;
    }
}
