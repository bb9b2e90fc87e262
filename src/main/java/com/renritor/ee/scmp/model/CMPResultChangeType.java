/*
 * Names the four kinds of change an item can carry, each with a display title such as "Create".
 */
package com.renritor.ee.scmp.model;

public enum CMPResultChangeType {
    CREATE("Create"),
    ALTER("Alter"),
    RENAME("Rename"),
    DROP("Drop");
    private final String title;

    CMPResultChangeType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
