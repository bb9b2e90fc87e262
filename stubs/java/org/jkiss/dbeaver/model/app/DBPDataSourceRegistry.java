/*
 * Stand-in for the host program's API: the data source containers of a project, by id.
 */
package org.jkiss.dbeaver.model.app;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;

public class DBPDataSourceRegistry {
    private final Map<String, DBPDataSourceContainer> dataSources = new LinkedHashMap<>();

    public DBPDataSourceContainer getDataSource(String id) {
        return dataSources.get(id);
    }

    public void addDataSource(DBPDataSourceContainer container) {
        dataSources.put(container.getId(), container);
    }
}
