/*
 * Stand-in for the host program's API: the kinds of relational objects, by display name.
 */
package org.jkiss.dbeaver.model.impl.struct;

import org.jkiss.dbeaver.model.struct.DBSObjectType;

/**
 * In this stub, a type carries only a display name, whereas the host's object types also have a
 * description, an image and an implementation class.
 */
public class RelationalObjectType implements DBSObjectType {
    public static final RelationalObjectType TYPE_TABLE = new RelationalObjectType("Table");
    public static final RelationalObjectType TYPE_VIEW = new RelationalObjectType("View");
    public static final RelationalObjectType TYPE_TABLE_COLUMN = new RelationalObjectType("Column");
    public static final RelationalObjectType TYPE_INDEX = new RelationalObjectType("Index");
    public static final RelationalObjectType TYPE_CONSTRAINT = new RelationalObjectType("Constraint");
    public static final RelationalObjectType TYPE_SEQUENCE = new RelationalObjectType("Sequence");
    public static final RelationalObjectType TYPE_PROCEDURE = new RelationalObjectType("Procedure");
    public static final RelationalObjectType TYPE_UNKNOWN = new RelationalObjectType("Object");

    private final String typeName;

    private RelationalObjectType(String typeName) {
        this.typeName = typeName;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }
}
