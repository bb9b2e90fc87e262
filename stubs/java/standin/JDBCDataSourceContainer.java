/*
 * Stand-in for the host's data source (see README, "stubs/"): a connection of a project for one
 * JDBC URL. Its data source is the server instance too; it lists its catalogs and schemas, a
 * catalog its schemas, and a schema its tables, each read once from the JDBC metadata.
 */
package standin;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCRemoteInstance;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;

public class JDBCDataSourceContainer implements DBPDataSourceContainer {
    private final DBPProject project;
    private final String id;
    private final DBPConnectionConfiguration configuration;
    private final DataSource dataSource;

    public JDBCDataSourceContainer(DBPProject project, String id, String url) {
        this.project = project;
        this.id = id;
        this.configuration = new DBPConnectionConfiguration(url);
        this.dataSource = new DataSource(this, url);
        // In this stub, the constructor registers the container in the project's registry by
        // itself, whereas the host adds data sources to its registry as a separate step.
        project.getDataSourceRegistry().addDataSource(this);
    }

    @Override
    public String getId() {
        // In this stub, the id doubles as the name, unlike the host, whose containers keep a
        // separate display name beside the id.
        return id;
    }

    @Override
    public String getName() {
        return id;
    }

    @Override
    public DBSObject getParentObject() {
        return null;
    }

    @Override
    public DBPProject getProject() {
        return project;
    }

    /**
     * In this stub, the data source is returned before any connect step and connects on first use,
     * whereas the host's container gives no data source until it has been connected.
     */
    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public DBPConnectionConfiguration getConnectionConfiguration() {
        return configuration;
    }

    /**
     * A container whose children are read from the metadata on first use.
     */
    private abstract static class MetaContainer implements DBSObjectContainer {
        private final String name;
        private final DBSObject parent;
        private List<DBSObject> children;

        MetaContainer(String name, DBSObject parent) {
            this.name = name;
            this.parent = parent;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public DBSObject getParentObject() {
            return parent;
        }

        /**
         * The child of this exact name, else the first whose name matches ignoring case.
         */
        @Override
        public synchronized DBSObject getChild(DBRProgressMonitor monitor, String childName) throws DBException {
            if (children == null) {
                JDBCRemoteInstance instance = (JDBCRemoteInstance) DBUtils.getObjectOwnerInstance(this);
                try {
                    children = loadChildren(instance.getDefaultContext(monitor, true).getConnection(monitor).getMetaData());
                } catch (SQLException e) {
                    throw new DBException("Can't read the objects of " + name, e);
                }
            }
            DBSObject found = null;
            for (DBSObject child : children) {
                if (child.getName().equals(childName)) {
                    return child;
                } else if (found == null && child.getName().equalsIgnoreCase(childName)) {
                    found = child;
                }
            }
            return found;
        }

        abstract List<DBSObject> loadChildren(DatabaseMetaData metaData) throws SQLException;

        static List<DBSObject> readSchemas(ResultSet rs, DBSObject parent) throws SQLException {
            List<DBSObject> schemas = new ArrayList<>();
            try (rs) {
                while (rs.next()) {
                    schemas.add(new Schema(rs.getString("TABLE_SCHEM"), parent));
                }
            }
            return schemas;
        }

        static List<DBSObject> readTables(DatabaseMetaData metaData, String catalog, String schema, DBSObject parent) throws SQLException {
            List<DBSObject> tables = new ArrayList<>();
            try (ResultSet rs = metaData.getTables(catalog, schema, "%", null)) {
                while (rs.next()) {
                    tables.add(new Table(rs.getString("TABLE_NAME"), parent));
                }
            }
            return tables;
        }
    }

    public static class DataSource extends JDBCRemoteInstance implements DBPDataSource, DBSObjectContainer {
        private final MetaContainer root;

        DataSource(JDBCDataSourceContainer container, String url) {
            super(url);
            this.root = new MetaContainer(container.getName(), container) {
                @Override
                List<DBSObject> loadChildren(DatabaseMetaData metaData) throws SQLException {
                    List<DBSObject> catalogs = new ArrayList<>();
                    try (ResultSet rs = metaData.getCatalogs()) {
                        while (rs.next()) {
                            catalogs.add(new Catalog(rs.getString("TABLE_CAT"), DataSource.this));
                        }
                    }
                    if (!catalogs.isEmpty()) {
                        return catalogs;
                    }
                    List<DBSObject> schemas = readSchemas(metaData.getSchemas(), DataSource.this);
                    return schemas.isEmpty() ? readTables(metaData, null, null, DataSource.this) : schemas;
                }
            };
        }

        @Override
        public String getName() {
            return root.getName();
        }

        @Override
        public DBSObject getParentObject() {
            return root.getParentObject();
        }

        @Override
        public DBSObject getChild(DBRProgressMonitor monitor, String childName) throws DBException {
            return root.getChild(monitor, childName);
        }
    }

    static class Catalog extends MetaContainer implements DBSCatalog {
        Catalog(String name, DBSObject parent) {
            super(name, parent);
        }

        @Override
        List<DBSObject> loadChildren(DatabaseMetaData metaData) throws SQLException {
            List<DBSObject> schemas = readSchemas(metaData.getSchemas(getName(), null), this);
            return schemas.isEmpty() ? readTables(metaData, getName(), null, this) : schemas;
        }
    }

    static class Schema extends MetaContainer implements DBSSchema {
        Schema(String name, DBSObject parent) {
            super(name, parent);
        }

        @Override
        List<DBSObject> loadChildren(DatabaseMetaData metaData) throws SQLException {
            DBSObject parent = getParentObject();
            return readTables(metaData, parent instanceof DBSCatalog ? parent.getName() : null, getName(), this);
        }
    }

    /**
     * In this stub, tables are plain named leaves with no columns, indexes or constraints below
     * them, unlike the host's table objects.
     */
    record Table(String getName, DBSObject getParentObject) implements DBSObject {
    }
}
