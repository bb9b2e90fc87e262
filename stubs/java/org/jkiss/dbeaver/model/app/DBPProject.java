/*
 * Stand-in for the host program's API: a project of the workspace, with its data sources.
 */
package org.jkiss.dbeaver.model.app;

public class DBPProject {
    private final String name;
    private final DBPDataSourceRegistry dataSourceRegistry = new DBPDataSourceRegistry();

    public DBPProject(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DBPDataSourceRegistry getDataSourceRegistry() {
        return dataSourceRegistry;
    }
}
