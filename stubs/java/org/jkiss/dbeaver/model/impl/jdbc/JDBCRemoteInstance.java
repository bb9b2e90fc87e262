/*
 * Stand-in for the host program's API: a database server reached through one JDBC URL. The
 * default context is opened once; each isolated context opens a connection of its own.
 */
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.DriverManager;
import java.sql.SQLException;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSInstance;

public abstract class JDBCRemoteInstance implements DBSInstance {
    private final String url;
    private JDBCExecutionContext defaultContext;

    protected JDBCRemoteInstance(String url) {
        this.url = url;
    }

    public synchronized JDBCExecutionContext getDefaultContext(DBRProgressMonitor monitor, boolean meta) throws DBException {
        if (defaultContext == null) {
            defaultContext = openContext();
        }
        return defaultContext;
    }

    public JDBCExecutionContext openIsolatedContext(DBRProgressMonitor monitor, String purpose, DBCExecutionContext initFrom) throws DBException {
        return openContext();
    }

    private JDBCExecutionContext openContext() throws DBException {
        try {
            return new JDBCExecutionContext(DriverManager.getConnection(url));
        } catch (SQLException e) {
            throw new DBException("Can't connect to " + url, e);
        }
    }
}
