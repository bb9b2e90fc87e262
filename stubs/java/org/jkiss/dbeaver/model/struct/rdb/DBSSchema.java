/*
 * Stand-in for the host program's API: a schema.
 */
package org.jkiss.dbeaver.model.struct.rdb;

import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

public interface DBSSchema extends DBSObjectContainer {
}
