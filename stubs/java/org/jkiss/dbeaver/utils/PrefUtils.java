/*
 * Stand-in for the host program's API: preference helpers.
 */
package org.jkiss.dbeaver.utils;

import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;

public class PrefUtils {
    public static void setDefaultPreferenceValue(DBPPreferenceStore store, String name, Object value) {
        store.setDefault(name, value);
    }
}
