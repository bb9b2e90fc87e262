/*
 * Stand-in for the host program's API: the platform preferences, values over defaults.
 */
package org.jkiss.dbeaver.model.preferences;

import java.util.HashMap;
import java.util.Map;

import org.jkiss.utils.CommonUtils;

public class DBPPreferenceStore {
    /**
     * In this stub, values and defaults are kept only in memory and nothing is saved, unlike the
     * host's store, which persists preferences.
     */
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Object> defaults = new HashMap<>();

    public boolean getBoolean(String name) {
        return CommonUtils.getBoolean(getValue(name), false);
    }

    public String getString(String name) {
        Object value = getValue(name);
        return value == null ? null : value.toString();
    }

    public void setDefault(String name, Object value) {
        defaults.put(name, value);
    }

    public void setValue(String name, Object value) {
        values.put(name, value);
    }

    private Object getValue(String name) {
        return values.containsKey(name) ? values.get(name) : defaults.get(name);
    }
}
