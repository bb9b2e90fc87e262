/*
 * Stand-in for the host program's API: an error of an execution context.
 */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;

public class DBCException extends DBException {
    public DBCException(String message, Throwable cause) {
        super(message, cause);
    }
}
