/*
 * Stand-in for the host program's API: a session that holds one real JDBC connection. Its
 * defaults set the catalog or schema on that connection.
 */
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionContextDefaults;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;

public class JDBCExecutionContext implements DBCExecutionContext {
    private static final Log log = Log.getLog(JDBCExecutionContext.class);

    private final Connection connection;

    public JDBCExecutionContext(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection(DBRProgressMonitor monitor) {
        return connection;
    }

    /**
     * In this stub, catalog and schema changes are always reported as supported and are passed
     * straight to the JDBC connection's setCatalog and setSchema, whereas in the host both the
     * support and the way the default is switched depend on the database driver.
     */
    @Override
    public DBCExecutionContextDefaults<?, ?> getContextDefaults() {
        return new DBCExecutionContextDefaults<DBSCatalog, DBSSchema>() {
            @Override
            public boolean supportsCatalogChange() {
                return true;
            }

            @Override
            public boolean supportsSchemaChange() {
                return true;
            }

            @Override
            public void setDefaultCatalog(DBRProgressMonitor monitor, DBSCatalog catalog, DBSSchema schema) throws DBCException {
                try {
                    connection.setCatalog(catalog.getName());
                } catch (SQLException e) {
                    throw new DBCException("Can't set catalog " + catalog.getName(), e);
                }
                if (schema != null) {
                    setDefaultSchema(monitor, schema);
                }
            }

            @Override
            public void setDefaultSchema(DBRProgressMonitor monitor, DBSSchema schema) throws DBCException {
                try {
                    connection.setSchema(schema.getName());
                } catch (SQLException e) {
                    throw new DBCException("Can't set schema " + schema.getName(), e);
                }
            }
        };
    }

    @Override
    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            log.debug("Can't close connection", e);
        }
    }
}
