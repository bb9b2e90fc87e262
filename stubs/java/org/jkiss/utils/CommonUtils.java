/*
 * Stand-in for the host program's API: null-safe checks and conversions.
 */
package org.jkiss.utils;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class CommonUtils {
    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isEmptyTrimmed(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * null gives "".
     */
    public static String notEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static String toString(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    /**
     * A Boolean as it is, text as "true" or not; null or empty text gives the default.
     */
    public static boolean getBoolean(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value == null || value.toString().isEmpty() ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    public static boolean equalObjects(Object first, Object second) {
        return Objects.equals(first, second);
    }

    /**
     * The constant with this name, or the default for a name that is empty or matches none.
     */
    public static <T extends Enum<T>> T valueOf(Class<T> type, String name, T defaultValue) {
        if (isEmpty(name)) {
            return defaultValue;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
}
