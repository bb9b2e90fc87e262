/*
 * Stand-in for the host program's API: a kind of database object.
 */
package org.jkiss.dbeaver.model.struct;

public interface DBSObjectType {
    String getTypeName();
}
