/*
 * Stand-in for the host program's API: a connected data source.
 */
package org.jkiss.dbeaver.model;

public interface DBPDataSource {
    String getName();
}
