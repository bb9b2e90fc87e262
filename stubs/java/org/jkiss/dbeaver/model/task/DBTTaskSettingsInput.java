/*
 * Stand-in for the host program's API: task settings that can be filled from selected objects.
 */
package org.jkiss.dbeaver.model.task;

import java.util.List;
import java.util.Map;

public interface DBTTaskSettingsInput<T> {
    void loadSettingsFromInput(List<T> inputObjects, Map<String, Object> options);
}
