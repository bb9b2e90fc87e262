/*
 * Stand-in for the host program's API: an object that holds other objects.
 */
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBSObjectContainer extends DBSObject {
    /**
     * The child with this name, or null.
     */
    DBSObject getChild(DBRProgressMonitor monitor, String childName) throws DBException;
}
