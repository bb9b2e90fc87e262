/*
 * Describes one difference found by a comparison: the object's catalog, schema, name and inner
 * name, its type, the kind of change, action and detail text, and an enabled flag that callers can
 * toggle.
 */
package com.renritor.ee.scmp.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPQualifiedObject;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectType;

public interface CMPResultChangeItem extends DBPQualifiedObject {
    String getCatalogName();

    String getSchemaName();

    String getObjectName();

    String getInnerName();

    DBSObjectType getObjectType();

    String getChangeDetails();

    String getChangeAction();

    CMPResultChangeType getChangeType();

    DBSObject getObject(DBRProgressMonitor monitor) throws DBException;

    /**
     * Returns null unless an implementation overrides it.
     */
    default String getUnsupportedReason() {
        return null;
    }

    boolean isEnabled();

    void setEnabled(boolean enabled);
}
