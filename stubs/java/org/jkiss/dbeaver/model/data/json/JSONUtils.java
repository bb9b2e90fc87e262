/*
 * Stand-in for the host program's API: typed reads from a saved property map.
 */
package org.jkiss.dbeaver.model.data.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class JSONUtils {
    public static String getString(Map<String, Object> map, String name) {
        Object value = map.get(name);
        return value == null ? null : value.toString();
    }

    /**
     * An absent value gives an empty list.
     */
    public static List<String> getStringList(Map<String, Object> map, String name) {
        List<String> result = new ArrayList<>();
        Object value = map.get(name);
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                result.add(String.valueOf(item));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getObjectOrNull(Map<String, Object> map, String name) {
        Object value = map.get(name);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }
}
