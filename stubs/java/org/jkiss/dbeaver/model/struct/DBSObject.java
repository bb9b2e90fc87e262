/*
 * Stand-in for the host program's API: any named object of a data source.
 */
package org.jkiss.dbeaver.model.struct;

public interface DBSObject {
    String getName();

    DBSObject getParentObject();
}
