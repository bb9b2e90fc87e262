/*
 * Stand-in for the host program's API: a configured connection of a project.
 */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.struct.DBSObject;

public interface DBPDataSourceContainer extends DBSObject {
    String getId();

    DBPProject getProject();

    DBPDataSource getDataSource();

    DBPConnectionConfiguration getConnectionConfiguration();
}
