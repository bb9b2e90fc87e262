/*
 * Represents one row of a comparison result: either a change item or a placeholder known only by
 * type and name, with inner changes grouped under it. Each getter prefers the item and falls back
 * to the stored type and name.
 */
package com.renritor.ee.scmp.model;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.struct.DBSObjectType;

public class ResultObjectInfo {
    private CMPResultChangeItem objectItem;
    private DBSObjectType objectType;
    private String objectName;
    private List<CMPResultChangeItem> innerChanges = new ArrayList<>();

    public ResultObjectInfo(CMPResultChangeItem objectItem) {
        this.objectItem = objectItem;
    }

    public ResultObjectInfo(DBSObjectType objectType, String objectName) {
        this.objectType = objectType;
        this.objectName = objectName;
    }

    public CMPResultChangeItem getObjectItem() {
        return objectItem;
    }

    public List<CMPResultChangeItem> getInnerChanges() {
        return innerChanges;
    }

    public DBSObjectType getObjectType() {
        return objectItem != null ? objectItem.getObjectType() : objectType;
    }

    public String getObjectName() {
        return objectItem != null ? objectItem.getObjectName() : objectName;
    }

    @Override
    public String toString() {
        return objectItem != null ? objectItem.toString() : objectType.getTypeName() + " " + objectName;
    }

    public boolean isEnabled() {
        // Placeholders always count as enabled, while an item row follows the item's own flag.
        return objectItem == null || objectItem.isEnabled();
    }

    /**
     * A CREATE item whose type name is Table gives "Create Table", and a placeholder of that type
     * gives "Modify Table".
     */
    public String getActionName() {
        return objectItem != null
            ? (objectItem.getChangeType().getTitle() + " " + objectItem.getObjectType().getTypeName())
            : "Modify " + objectType.getTypeName();
    }
}
