/*
 * Stand-in for the host program's API: object ids, lookups and names. An object's full id is the
 * id of its data source container followed by the names down to the object, split by '/', so
 * findObjectById gives back the object that getObjectFullId named.
 */
package org.jkiss.dbeaver.model;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSInstance;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.utils.CommonUtils;

public class DBUtils {
    private static final String ID_SEPARATOR = "/";

    public static String getObjectFullId(DBSObject object) {
        if (object instanceof DBPDataSourceContainer) {
            return ((DBPDataSourceContainer) object).getId();
        }
        if (object instanceof DBPDataSource) {
            return getObjectFullId(object.getParentObject());
        }
        return getObjectFullId(object.getParentObject()) + ID_SEPARATOR + object.getName();
    }

    public static DBSObject findObjectById(DBRProgressMonitor monitor, DBPProject project, String objectId) throws DBException {
        String[] path = objectId.split(ID_SEPARATOR);
        DBPDataSourceContainer container = project.getDataSourceRegistry().getDataSource(path[0]);
        if (container == null) {
            throw new DBException("Data source '" + path[0] + "' not found");
        }
        DBSObject object = path.length == 1 ? container : getPublicObject(container);
        for (int i = 1; i < path.length; i++) {
            object = object instanceof DBSObjectContainer ? ((DBSObjectContainer) object).getChild(monitor, path[i]) : null;
            if (object == null) {
                throw new DBException("Object '" + objectId + "' not found");
            }
        }
        return object;
    }

    /**
     * The nearest parent (the object itself left out) of the given type, or null.
     */
    public static <T> T getParentOfType(Class<T> type, DBSObject object) {
        for (DBSObject parent = object == null ? null : object.getParentObject(); parent != null; parent = parent.getParentObject()) {
            if (type.isInstance(parent)) {
                return type.cast(parent);
            }
        }
        return null;
    }

    /**
     * A data source container stands for its data source; any other object for itself.
     */
    public static DBSObject getPublicObject(DBSObject object) {
        if (object instanceof DBPDataSourceContainer) {
            return (DBSObject) ((DBPDataSourceContainer) object).getDataSource();
        }
        return object;
    }

    public static DBSInstance getObjectOwnerInstance(DBSObject object) {
        for (DBSObject o = object; o != null; o = o.getParentObject()) {
            if (getPublicObject(o) instanceof DBSInstance) {
                return (DBSInstance) getPublicObject(o);
            }
        }
        return null;
    }

    public static String getObjectFullName(DBSObject object, DBPEvaluationContext context) {
        if (object instanceof DBPQualifiedObject) {
            return ((DBPQualifiedObject) object).getFullyQualifiedName(context);
        }
        return object.getName();
    }

    public static String getSimpleQualifiedName(String... names) {
        return Arrays.stream(names).filter(CommonUtils::isNotEmpty).collect(Collectors.joining("."));
    }
}
