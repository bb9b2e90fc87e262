/*
 * Signals schema-compare failures as a database exception. The constructors pass the message,
 * cause and optional data source straight to DBDatabaseException, so an error can be tied to a
 * connection.
 */
package com.renritor.ee.scmp.model;

import org.jkiss.dbeaver.DBDatabaseException;
import org.jkiss.dbeaver.model.DBPDataSource;

public class CMPException extends DBDatabaseException {
    public CMPException(String message) {
        super(message);
    }

    public CMPException(String message, Throwable cause) {
        super(message, cause);
    }

    public CMPException(Throwable cause, DBPDataSource dataSource) {
        super(cause, dataSource);
    }

    public CMPException(String message, Throwable cause, DBPDataSource dataSource) {
        super(message, cause, dataSource);
    }
}
