/*
 * Stand-in for the host program's API: an exception that may be tied to a data source. The
 * stand-in keeps the message and cause; the data source is only accepted.
 */
package org.jkiss.dbeaver;

import org.jkiss.dbeaver.model.DBPDataSource;

public class DBDatabaseException extends DBException {
    public DBDatabaseException(String message) {
        super(message);
    }

    public DBDatabaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public DBDatabaseException(Throwable cause, DBPDataSource dataSource) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public DBDatabaseException(String message, Throwable cause, DBPDataSource dataSource) {
        super(message, cause);
    }
}
