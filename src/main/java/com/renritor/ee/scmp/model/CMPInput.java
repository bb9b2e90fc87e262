/*
 * Holds what a compare operation starts from: one data source container plus a list of database
 * objects, which may be of different kinds. The list starts empty and the container starts null
 * until set; isValid reports whether both are present.
 */
package com.renritor.ee.scmp.model;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * Compare/Merge/Patch input
 */
public class CMPInput {
    private DBPDataSourceContainer dataSourceContainer;
    // Objects may be different from each other
    // e.g. a schema and a table
    private List<DBSObject> inputObjects = new ArrayList<>();

    public DBPDataSourceContainer getDataSourceContainer() {
        return dataSourceContainer;
    }

    public void setDataSourceContainer(DBPDataSourceContainer dataSourceContainer) {
        this.dataSourceContainer = dataSourceContainer;
    }

    /**
     * Returns the stored list itself, so callers adding objects change this input directly.
     */
    public List<DBSObject> getInputObjects() {
        return inputObjects;
    }

    public void setInputObjects(List<DBSObject> inputObjects) {
        this.inputObjects = inputObjects;
    }

    /**
     * False while no container is set or the list has zero objects.
     */
    public boolean isValid() {
        return dataSourceContainer != null && !inputObjects.isEmpty();
    }
}
