/*
 * Stand-in for the host program's API: the navigator tree. The stand-in host shows no navigator,
 * so the tree has no nodes and no path is found in it.
 */
package org.jkiss.dbeaver.model.navigator;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class DBNModel {
    public DBNNode getNodeByPath(DBRProgressMonitor monitor, DBPProject project, String path) throws DBException {
        throw new DBException("Navigator node '" + path + "' not found in project '" + project.getName() + "'");
    }
}
