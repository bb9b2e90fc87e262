/*
 * Stand-in for the host program's API: a database server instance.
 */
package org.jkiss.dbeaver.model.struct;

public interface DBSInstance {
    String getName();
}
