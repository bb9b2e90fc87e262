/*
 * Stand-in for the host program's API: a session on a data source.
 */
package org.jkiss.dbeaver.model.exec;

public interface DBCExecutionContext {
    DBCExecutionContextDefaults<?, ?> getContextDefaults();

    void close();
}
