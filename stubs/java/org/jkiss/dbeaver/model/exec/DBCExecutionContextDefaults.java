/*
 * Stand-in for the host program's API: the default catalog and schema of a session.
 */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;

public interface DBCExecutionContextDefaults<CATALOG extends DBSCatalog, SCHEMA extends DBSSchema> {
    boolean supportsCatalogChange();

    boolean supportsSchemaChange();

    void setDefaultCatalog(DBRProgressMonitor monitor, DBSCatalog catalog, DBSSchema schema) throws DBCException;

    void setDefaultSchema(DBRProgressMonitor monitor, DBSSchema schema) throws DBCException;
}
