/*
 * Stand-in for the host program's API: a catalog (database).
 */
package org.jkiss.dbeaver.model.struct.rdb;

import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

public interface DBSCatalog extends DBSObjectContainer {
}
