/*
 * Stand-in for the host program's API: SQL text helpers.
 */
package org.jkiss.dbeaver.model.sql;

public class SQLUtils {
    /**
     * Drops each parenthesised modifier of a column type: "INTERVAL DAY(2) TO SECOND(6)" gives
     * "INTERVAL DAY TO SECOND".
     */
    public static String stripColumnTypeModifiers(String type) {
        return type.replaceAll("\\s*\\([^)]*\\)", "").trim();
    }
}
