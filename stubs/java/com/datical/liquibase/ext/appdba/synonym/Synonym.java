/*
 * Stand-in for a Liquibase Pro structure type (see README, "stubs/"). The real one ships only
 * under the vendor's own licence; this plain object, named in a schema, lets the plug-in name the
 * type.
 */
package com.datical.liquibase.ext.appdba.synonym;

import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

public class Synonym extends AbstractDatabaseObject {
    @Override
    public DatabaseObject[] getContainingObjects() {
        return new DatabaseObject[] {getSchema()};
    }

    @Override
    public String getName() {
        return getAttribute("name", String.class);
    }

    @Override
    public Synonym setName(String name) {
        setAttribute("name", name);
        return this;
    }

    @Override
    public Schema getSchema() {
        return getAttribute("schema", Schema.class);
    }
}
