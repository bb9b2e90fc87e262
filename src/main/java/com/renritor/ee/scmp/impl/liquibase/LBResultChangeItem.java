package com.renritor.ee.scmp.impl.liquibase;

import com.datical.liquibase.ext.storedlogic.checkconstraint.CheckConstraint;
import com.renritor.ee.scmp.model.CMPResultChangeItem;
import com.renritor.ee.scmp.model.CMPResultChangeType;

import java.util.List;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Sequence;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;
import liquibase.structure.core.View;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.impl.struct.RelationalObjectType;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.model.struct.DBSObjectType;

/**
 * One Liquibase change of a compare result. Its names come from the database object the change
 * affects: an inner object (column, index, key, constraint) answers its owner's name as the object
 * name and its own as the inner name; any other object answers its own name and no inner name.
 */
public class LBResultChangeItem implements CMPResultChangeItem {

    private static final Log log = Log.getLog(LBResultChangeItem.class);

    private final LBResultChangeSet changeSet;
    private final Change change;
    private final DatabaseObject object;
    private final String ownerName;
    private boolean enabled = true;

    LBResultChangeItem(LBResultChangeSet changeSet, Change change) {
        this.changeSet = changeSet;
        this.change = change;
        this.object = findAffectedObject();
        this.ownerName = object == null ? null : LBUtils.getParentName(object);
    }

    public Change getChange() {
        return change;
    }

    @Override
    public String getCatalogName() {
        Schema schema = object == null ? null : object.getSchema();
        return schema == null ? null : schema.getCatalogName();
    }

    @Override
    public String getSchemaName() {
        Schema schema = object == null ? null : object.getSchema();
        return schema == null ? null : schema.getName();
    }

    @Override
    public String getObjectName() {
        if (object == null) {
            return null;
        }
        return ownerName != null ? ownerName : object.getName();
    }

    @Override
    public String getInnerName() {
        return ownerName != null ? object.getName() : null;
    }

    @Override
    public DBSObjectType getObjectType() {
        if (object instanceof Table) {
            return RelationalObjectType.TYPE_TABLE;
        } else if (object instanceof View) {
            return RelationalObjectType.TYPE_VIEW;
        } else if (object instanceof Column) {
            return RelationalObjectType.TYPE_TABLE_COLUMN;
        } else if (object instanceof Index) {
            return RelationalObjectType.TYPE_INDEX;
        } else if (object instanceof PrimaryKey || object instanceof ForeignKey || object instanceof UniqueConstraint || object instanceof CheckConstraint) {
            return RelationalObjectType.TYPE_CONSTRAINT;
        } else if (object instanceof Sequence) {
            return RelationalObjectType.TYPE_SEQUENCE;
        } else if (object instanceof StoredDatabaseLogic) {
            return RelationalObjectType.TYPE_PROCEDURE;
        }
        return RelationalObjectType.TYPE_UNKNOWN;
    }

    /**
     * The details of the changes LBChangeProcessor attends to; null for others.
     */
    @Override
    public String getChangeDetails() {
        LBChangeProcessor processor = LBChangeProcessor.getInstance();
        return processor.isChangeAttend(change) ? processor.generateDetail(change) : null;
    }

    @Override
    public String getChangeAction() {
        return change.getDescription();
    }

    /**
     * Taken from the change's name: createTable or addColumn create, dropTable drops, renameColumn
     * renames, and anything else, such as modifyDataType, alters. Of the other column changes (no
     * name ending in "Column"), each changes a property of an existing column, such as
     * addNotNullConstraint or dropDefaultValue, and so alters that column.
     */
    @Override
    public CMPResultChangeType getChangeType() {
        String changeName = change.getSerializedObjectName();
        if (object instanceof Column && !changeName.endsWith("Column")) {
            return CMPResultChangeType.ALTER;
        } else if (changeName.startsWith("create") || changeName.startsWith("add")) {
            return CMPResultChangeType.CREATE;
        } else if (changeName.startsWith("drop")) {
            return CMPResultChangeType.DROP;
        } else if (changeName.startsWith("rename")) {
            return CMPResultChangeType.RENAME;
        }
        return CMPResultChangeType.ALTER;
    }

    /**
     * Looks the object up in the compared containers: the target's for a drop, the source's
     * otherwise, where a target schema name is first mapped back to its source schema.
     */
    @Override
    public DBSObject getObject(DBRProgressMonitor monitor) throws DBException {
        String containerName = getSchemaName() != null ? getSchemaName() : getCatalogName();
        List<DBSObjectContainer> containers;
        if (getChangeType() == CMPResultChangeType.DROP) {
            containers = changeSet.getOptions().getTargetContainers();
        } else {
            containers = changeSet.getOptions().getSourceContainers();
            String sourceName = containerName == null ? null : LBUtils.getSourceSchema(changeSet.getCompareControl(), containerName);
            if (sourceName != null) {
                containerName = sourceName;
            }
        }
        for (DBSObjectContainer container : containers) {
            if (containerName == null || container.getName().equalsIgnoreCase(containerName)) {
                return container.getChild(monitor, getObjectName());
            }
        }
        return null;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String getFullyQualifiedName(DBPEvaluationContext context) {
        return DBUtils.getSimpleQualifiedName(getCatalogName(), getSchemaName(), getObjectName(), getInnerName());
    }

    @Override
    public String toString() {
        return getChangeType().getTitle() + " " + getObjectType().getTypeName() + " " + getFullyQualifiedName(DBPEvaluationContext.UI);
    }

    /**
     * Of the objects the change affects (for the target database, or the source one in changelog
     * mode), the one it is about: an inner object if there is one, else the first that is no
     * catalog or schema.
     */
    private DatabaseObject findAffectedObject() {
        Database database = changeSet.getTargetDatabase() != null ? changeSet.getTargetDatabase() : changeSet.getSourceDatabase();
        DatabaseObject found = null;
        try {
            for (DatabaseObject affected : change.getAffectedDatabaseObjects(database)) {
                if (LBUtils.getParentName(affected) != null) {
                    return affected;
                } else if (found == null && !(affected instanceof Schema) && !(affected instanceof Catalog)) {
                    found = affected;
                }
            }
        } catch (Exception e) {
            log.debug("Can't find the object of " + change.getDescription(), e);
        }
        return found;
    }
}
