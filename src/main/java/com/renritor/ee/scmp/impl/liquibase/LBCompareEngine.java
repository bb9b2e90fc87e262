/*
 * Compares two database structures by taking Liquibase snapshots of a source and a target and
 * turning their differences into Liquibase change sets. compareObjects runs compareWithExtensions
 * through LBExtensionRuntime. That method derives schema and catalog names from the selected
 * objects and opens one isolated JDBC context per side through getDatabase and openConnection. It
 * then builds a CompareControl that pairs source schemas with target schemas, snapshots both
 * sides, and passes the snapshots to performDiff, which diffs them, generates change sets and
 * rewrites schema names and column types. The fields carry state between these steps within one
 * run, and close releases the isolated contexts afterwards.
 */
package com.renritor.ee.scmp.impl.liquibase;

import com.datical.liquibase.ext.appdba.synonym.Synonym;
import com.datical.liquibase.ext.storedlogic.checkconstraint.CheckConstraint;
import com.datical.liquibase.ext.storedlogic.databasepackage.DatabasePackage;
import com.datical.liquibase.ext.storedlogic.databasepackage.DatabasePackageBody;
import com.datical.liquibase.ext.storedlogic.function.Function;
import com.datical.liquibase.ext.storedlogic.trigger.Trigger;
import com.renritor.ee.scmp.model.CMPCompareEngine;
import com.renritor.ee.scmp.model.CMPException;
import com.renritor.ee.scmp.model.CMPOptions;
import com.renritor.ee.scmp.model.CMPResult;
import com.renritor.ee.scmp.model.CMPUtils;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.ChangeWithColumns;
import liquibase.change.ColumnConfig;
import liquibase.change.core.AddDefaultValueChange;
import liquibase.change.core.CreateIndexChange;
import liquibase.change.core.CreateTableChange;
import liquibase.change.core.CreateViewChange;
import liquibase.changelog.ChangeSet;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.core.UnsupportedDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.diff.DiffGeneratorFactory;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.ObjectChangeFilter;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.logging.core.BufferedLogService;
import liquibase.logging.core.CompositeLogService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.EmptyDatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.snapshot.SnapshotListener;
import liquibase.statement.DatabaseFunction;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.DataType;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Sequence;
import liquibase.structure.core.StoredProcedure;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;
import liquibase.structure.core.View;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionContextDefaults;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCExecutionContext;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCRemoteInstance;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.struct.DBSInstance;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

/**
 * Main compare processor
 * This class is knowly to all liquibase stuff.
 */
public class LBCompareEngine implements CMPCompareEngine
{
    private static final Log log = Log.getLog(LBCompareEngine.class);

    /**
     * Put in front of each source schema name that has no target counterpart, but only when at
     * least one target schema was given. For example, source [a, b] with target [x] adds "new_b".
     */
    private static final String NEW_SCHEMA_PREFIX = "new_";

    /**
     * Isolated contexts opened by openConnection, one per side. They are kept so close can release
     * them after the comparison.
     */
    private DBCExecutionContext sourceContext;
    private DBCExecutionContext targetContext;
    /**
     * Comma-separated simple class names passed to CompareControl. Set by checkCompareObjectTypes
     * or by the unsupported-database branch; otherwise it keeps its previous value, which is null
     * on a fresh engine.
     */
    private String compareTypes;
    /**
     * Created anew for each comparison. performDiff reads its text for the change log report, so
     * it must be set before performDiff runs.
     */
    private BufferedLogService bufferLog;

    /**
     * The reduced type set used when either side resolves to UnsupportedDatabase.
     */
    private final Class<?>[] SIMPLE_SNAPSHOT_TYPES = {
        Column.class,
        ForeignKey.class,
        Index.class,
        PrimaryKey.class,
        Table.class,
        View.class
    };

    /**
     * The base list from which excluded object types are removed in checkCompareObjectTypes.
     */
    private final Class<?>[] DEFAULT_SNAPSHOT_TYPES = {
        Column.class,
        ForeignKey.class,
        Index.class,
        PrimaryKey.class,
        Sequence.class,
        Table.class,
        UniqueConstraint.class,
        View.class
    };
    /**
     * Added to the base list only when the current run holds a license key.
     */
    private final Class<?>[] PRO_SNAPSHOT_TYPES = {
        StoredProcedure.class,
        Synonym.class,
        CheckConstraint.class,
        DatabasePackage.class,
        DatabasePackageBody.class,
        Function.class,
        Trigger.class
    };

    /**
     * Types passed to every SnapshotControl in this run. Stays null unless exclusions were given
     * or a side is unsupported.
     */
    private Class<? extends DatabaseObject>[] compareSnapshotTypes;

    public LBCompareEngine() {
    }

    /**
     * Delegates to compareWithExtensions through LBExtensionRuntime.run with the same monitor, and
     * returns its result unchanged.
     */
    @Override
    public CMPResult compareObjects(DBRProgressMonitor monitor, CMPOptions options) throws CMPException
    {
        return LBExtensionRuntime.run(monitor, () -> compareWithExtensions(monitor, options));
    }

    /**
     * Runs the whole comparison in order: resolve container names, create both Database objects,
     * map schemas, choose object types, snapshot source then target, then diff. Each Liquibase
     * step runs inside Scope.child with the same scope values, so all of them log into one buffer.
     */
    private CMPResult compareWithExtensions(DBRProgressMonitor monitor, CMPOptions options) throws CMPException
    {
        long startTime = System.currentTimeMillis();
        List<DBSObject> targetInputObjects = options.getTargetInputObjects();
        List<DBSObject> sourceInputObjects = options.getSourceInputObjects();

        // In changelog-only mode the target has no catalogs, schemas or database of its own. Its
        // snapshot is later an empty snapshot on the source database.
        final boolean targetIsEmpty = options.isOnlyChangelog();
        boolean hasKey = LBUtils.checkLBLicense(DBWorkbench.getPlatform().getPreferenceStore(), options);
        // Only a key accepted in this run licenses it, not a flag saved with the task
        options.setHasLiquibaseLicense(hasKey);

        // singleName is true here, so at most one target catalog name is collected: the first one
        // found.
        Set<String> targetCatalogs = targetIsEmpty ? new HashSet<>() : computeContainerList(targetInputObjects, DBSCatalog.class, true);
        Set<String> sourceSchemas = computeContainerList(sourceInputObjects, DBSSchema.class, false);
        // Falls back to catalog names when no input object sits under a schema, as on databases
        // that have catalogs but no schemas.
        if (sourceSchemas.isEmpty()) {
            sourceSchemas = computeContainerList(sourceInputObjects, DBSCatalog.class, false);
        }
        Set<String> targetSchemas = targetIsEmpty ? new LinkedHashSet<>() : computeContainerList(targetInputObjects, DBSSchema.class, false);
        if (!targetIsEmpty && targetSchemas.isEmpty()) {
            targetSchemas = computeContainerList(targetInputObjects, DBSCatalog.class, false);
        }

        monitor.beginTask("Compare source and target objects", 6);
        {
            // The composite log service sends Liquibase logging into this buffer. The buffer is
            // also stored under its class name so code running inside the scope can find it.
            bufferLog = new BufferedLogService();
            CompositeLogService compositeLogService = new CompositeLogService(true, bufferLog);
            Map<String, Object> scopeValues = new HashMap<>();
            scopeValues.put(Scope.Attr.logService.name(), compositeLogService);
            scopeValues.put(BufferedLogService.class.getName(), bufferLog);

            monitor.subTask("Create databases meta");
            // One-element arrays let the scoped lambdas hand their results back to this method.
            Database[] sourceDatabase = new Database[1];
            Database[] targetDatabase = new Database[1];
            try {
                Scope.child(scopeValues, (Scope.ScopedRunner) () -> {
                    sourceDatabase[0] = getDatabase(monitor, sourceInputObjects, true);
                    targetDatabase[0] = targetIsEmpty ? null : getDatabase(monitor, targetInputObjects, false);
                });
            } catch (Exception e) {
                throw new CMPException("Error generating source snapshot", e);
            }
            Database sourceDB = sourceDatabase[0];
            Database targetDB = targetDatabase[0];
            // Throws if there are fewer source schemas than target schemas. Otherwise the invented
            // names are appended so both lists have the same length. Example: source [hr, sales],
            // target [prod] gives [new_sales], and the targets become [prod, new_sales]. In
            // changelog-only mode the targets are empty, so no prefix is used and source [public]
            // yields target [public].
            List<String> addSchemas = arrangeInputs(new ArrayList<>(sourceSchemas), new ArrayList<>(targetSchemas));
            targetSchemas.addAll(addSchemas);
            //target input objects in case of two or more go to one source
            CompareControl.ComputedSchemas computedSchemas = targetSchemas.isEmpty() ? null :
                CompareControl.computeSchemas(
                    targetSchemas.isEmpty() ? null : String.join(",", targetSchemas),
                    sourceSchemas.isEmpty() ? null : String.join(",", sourceSchemas),
                    targetSchemas.isEmpty() ? null : String.join(",", targetSchemas),
                    null, null, null, null,
                    sourceDB);
            monitor.worked(1);

            // Null when no target schemas exist. In that case CompareControl receives no explicit
            // schema pairs.
            CompareControl.SchemaComparison[] finalSchemaComparisons = computedSchemas == null ? null : computedSchemas.finalSchemaComparisons;
            // Catalog adjustment needs both a known target catalog and a real target database, so
            // changelog-only runs skip it.
            if (finalSchemaComparisons != null && !targetCatalogs.isEmpty() && targetDB != null) {
                schemaCorrect(finalSchemaComparisons, String.join(",", targetCatalogs), targetDB);
            }

            // Unsupported databases are compared with the simple set of object types only
            checkCompareObjectTypes(options);
            // This runs after checkCompareObjectTypes. For an unsupported database it replaces any
            // list built from exclusions with the simple type set.
            if (sourceDatabase[0] instanceof UnsupportedDatabase || targetDatabase[0] instanceof UnsupportedDatabase) {
                compareTypes = getCompareTypes((Class<? extends DatabaseObject>[]) SIMPLE_SNAPSHOT_TYPES);
                compareSnapshotTypes = (Class<? extends DatabaseObject>[]) SIMPLE_SNAPSHOT_TYPES;
            }

            // The same control and its schema comparisons serve both snapshots and the diff, so
            // they stay consistent with one another.
            CompareControl control = new CompareControl(finalSchemaComparisons, compareTypes);

            monitor.subTask("Create source database snapshot");
            // The snapshot listener is tagged "SRC" to tell progress reports for the source side
            // apart from the other sides.
            DatabaseSnapshot[] sourceSnapshot = new DatabaseSnapshot[1];
            try {
                Scope.child(scopeValues, (Scope.ScopedRunner) () ->
                    sourceSnapshot[0] = createDatabaseSnapshot(
                        sourceDB,
                        sourceInputObjects,
                        new LBSnapshotListener("SRC", monitor),
                        compareSnapshotTypes,
                        null,
                        options));
            } catch (Exception e) {
                throw new CMPException("Error generating source snapshot", e);
            }
            // Cancellation is checked after each long step, so a cancelled run stops before the
            // next snapshot or diff begins.
            if (monitor.isCanceled()) {
                throw new CMPException("Comparison report generating stopped by user.");
            }
            // Both snapshots get the comparisons from the control, so Liquibase matches objects
            // across differently named schemas.
            sourceSnapshot[0].setSchemaComparisons(control.getSchemaComparisons());
            monitor.worked(1);

            // Only applies when an Oracle source is compared with a PostgreSQL target. In that
            // case NUMBER(*) column sizes are replaced in the source snapshot before the diff.
            if (sourceDB instanceof OracleDatabase && targetDB instanceof PostgresDatabase) {
                fixOracleNumberType(sourceSnapshot[0]);
            }

            monitor.subTask("Create target database snapshot");
            DatabaseSnapshot[] targetSnapshot = new DatabaseSnapshot[1];
            try {
                Scope.child(scopeValues, (Scope.ScopedRunner) () -> {
                    // An empty input list makes createDatabaseSnapshot return an
                    // EmptyDatabaseSnapshot on the source database, so the target side contains no
                    // objects.
                    if (targetIsEmpty) {
                        targetSnapshot[0] = createDatabaseSnapshot(
                            sourceDB,
                            List.of(),
                            new LBSnapshotListener("NEW", monitor),
                            compareSnapshotTypes,
                            null,
                            options);
                    } else {
                        targetSnapshot[0] = createDatabaseSnapshot(
                            targetDB,
                            targetInputObjects,
                            new LBSnapshotListener("TARGET", monitor),
                            compareSnapshotTypes,
                            null,
                            options);
                    }
                });
            } catch (Exception e) {
                throw new CMPException("Error generating target snapshot", e);
            }
            if (monitor.isCanceled()) {
                throw new CMPException("Comparison report generating stopped by user.");
            }
            targetSnapshot[0].setSchemaComparisons(control.getSchemaComparisons());
            monitor.worked(1);

            // The result wraps the change sets together with both databases and the control. The
            // invented schema names are added so callers can see which target schemas do not yet
            // exist.
            List<ChangeSet> changeSets = performDiff(monitor, control, targetSnapshot[0], sourceSnapshot[0], options, scopeValues, hasKey);
            CMPResult result = new CMPResult(new LBResultChangeSet(options, sourceDB, targetDB, control, changeSets));
            result.getAddedSchemas().addAll(addSchemas);
            result.setCompareTime(System.currentTimeMillis() - startTime);
            result.setSuccess(true);
            return result;
        }
    }

    /**
     * Does nothing unless exclusions are present. It reads the license flag stored earlier in
     * compareWithExtensions, so it must run after that flag is set. Example: excluding Sequence
     * without a license gives compareTypes
     * "Column,ForeignKey,Index,PrimaryKey,Table,UniqueConstraint,View".
     */
    private void checkCompareObjectTypes(CMPOptions cmpOptions) {
        if (cmpOptions == null) {
            return;
        }
        Set<Class<? extends DatabaseObject>> excludedObjectTypes = cmpOptions.getExcludedObjectTypes();
        if (!CommonUtils.isEmpty(excludedObjectTypes)) {
            List<Class<?>> classList = new ArrayList<>(Arrays.asList(DEFAULT_SNAPSHOT_TYPES));
            if (cmpOptions.isHasLiquibaseLicense()) {
                classList.addAll(Arrays.asList(PRO_SNAPSHOT_TYPES));
            }
            for (Class<? extends DatabaseObject> object : excludedObjectTypes) {
                // Removal uses class equality, so an excluded type that is not in the list has no
                // effect.
                classList.remove(object);
            }
            compareSnapshotTypes = classList.toArray(new Class[0]);
            compareTypes = getCompareTypes(compareSnapshotTypes);
        }
    }

    /**
     * Joins the simple names with commas and no spaces. For example, {Table, View} gives
     * "Table,View", and an empty array gives an empty string.
     */
    private String getCompareTypes(Class<? extends DatabaseObject>[] compareSnapshotTypes) {
        boolean first = true;
        StringBuilder typesNames = new StringBuilder();
        for (Class<? extends DatabaseObject> type : compareSnapshotTypes) {
            if (!first) {
                typesNames.append(",");
            } else {
                first = false;
            }
            typesNames.append(type.getSimpleName());
        }
        return typesNames.toString();
    }

    /**
     * Walks every column of every table in the source snapshot and sets column size 38 on NUMBER
     * types whose text contains an asterisk. Other types and sizes are left as they are.
     */
    private void fixOracleNumberType(DatabaseSnapshot sourceSnapshot) {
        Set<Table> tables = sourceSnapshot.get(Table.class);
        if (!CommonUtils.isEmpty(tables)) {
            for (Table table : tables) {
                List<Column> columnList = table.getColumns();
                if (!CommonUtils.isEmpty(columnList)) {
                    for (Column column : columnList) {
                        DataType dataType = column.getType();
                        if (dataType.getTypeName().equals("NUMBER") && dataType.toString().contains("*")) {
                            // liquibase sets NUMBER(0) if NUMBER(*), it can't convert NUMBER to different type
                            dataType.setColumnSize(38);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only when no catalog string is passed and the target supports catalogs. It then sets
     * the reference catalog of every comparison to the target's default catalog and leaves
     * matching ones untouched.
     */
    private void schemaCorrect(CompareControl.SchemaComparison[] comps, String targetCatalogs, Database targetDatabase) {
        if (targetCatalogs == null && targetDatabase.supportsCatalogs()) {
            targetCatalogs = targetDatabase.getDefaultCatalogName();
            for (CompareControl.SchemaComparison comp : comps) {
                CatalogAndSchema ref = comp.getReferenceSchema();
                if (!ref.getCatalogName().equals(targetCatalogs)) {
                    try {
                        // Writes the private catalogName field directly through reflection. A
                        // failure is logged for that comparison, and the loop continues with the
                        // rest.
                        Field f = ref.getClass().getDeclaredField("catalogName");
                        f.setAccessible(true);
                        f.set(ref, targetCatalogs);
                    } catch (Exception e) {
                        log.error("Unable to set catalog for " + comp.toString(), e);
                    }
                }
            }
        }
    }

    /**
     * Diffs the two snapshots, then generates change sets and the log report, then rewrites
     * schemas and types in the changes. Every exception inside the try, including the cancellation
     * CMPExceptions thrown here, reaches the caller wrapped as "Error generating diff".
     */
    private List<ChangeSet> performDiff(
        DBRProgressMonitor monitor,
        CompareControl control,
        DatabaseSnapshot targetSnapshot,
        DatabaseSnapshot sourceSnapshot,
        CMPOptions options,
        Map<String, Object> scopeValues,
        boolean hasKey)
        throws CMPException {
        try {
            monitor.subTask("Compare snapshots");

            Database sourceDB = sourceSnapshot.getDatabase();
            // The case-sensitivity flags are saved first so they can be put back right after the
            // diff. Later steps therefore see the databases as they were.
            boolean originalSourceDBCaseSensitive = sourceDB.isCaseSensitive();
            Database targetDB = targetSnapshot.getDatabase();
            boolean originalTargetDBCaseSensitive = targetDB.isCaseSensitive();

            if (options.isCaseInsensitiveCompare()) {
                //if case insensitive we switch db status to insensitive for comparing
                changeCaseSensitiveDBStatus(sourceDB, originalSourceDBCaseSensitive, targetDB, originalTargetDBCaseSensitive, false);
            }
            DiffResult[] diffResult = new DiffResult[1];
            // The source snapshot is passed first, as the reference. Objects present only in the
            // source therefore come out as missing from the target.
            Scope.child(scopeValues, (Scope.ScopedRunnerWithReturn) () ->
                diffResult[0] = DiffGeneratorFactory.getInstance().compare(
                    sourceSnapshot, targetSnapshot, control));
            monitor.worked(1);

            if (options.isCaseInsensitiveCompare()) {
                //restore case sensitive db status
                changeCaseSensitiveDBStatus(sourceDB, originalSourceDBCaseSensitive, targetDB, originalTargetDBCaseSensitive, true);
            }

            if (monitor.isCanceled()) {
                throw new CMPException("Comparison report generating stopped by user.");
            }

            // Only missing views are adjusted, and only when the target database is Oracle.
            if (targetSnapshot.getDatabase() instanceof OracleDatabase) {
                // There are some problems with Liquibase and oracle - it can't generate views for other schemas and user
                // We have to fix it manually
                fixLiquibaseOracleViews(diffResult[0].getMissingObjects(View.class), control);
            }

            monitor.subTask("Prepare diff processor");
            // Generated changes carry schema and tablespace but no catalog name.
            boolean includeCatalog = false;
            boolean includeSchema = true;
            boolean includeTablespace = true;
            DiffOutputControl diffOutputControl = new DiffOutputControl(
                includeCatalog,
                includeSchema,
                includeTablespace, control.getSchemaComparisons());
            // Include/exclude schemas according to compare control
            ObjectChangeFilter objectChangeFilter =
                new LBObjectChangeFilter(options, sourceSnapshot.getDatabase());
            diffOutputControl.setObjectChangeFilter(objectChangeFilter);
            monitor.worked(1);

            monitor.subTask("Generate changesets");
            DiffToChangeLog diffToChangeLog =
                new DiffToChangeLog(diffResult[0], diffOutputControl);
            // Every generated change set gets this fixed author.
            diffToChangeLog.setChangeSetAuthor("dbeaver");

            List<ChangeSet> changeSets = new ArrayList<>();
            // With a key, the target database and the output control go into the scope for the
            // generation step. The system property is JVM-wide and stays set after this run ends.
            if (hasKey) {
                scopeValues.put("snapshotDatabase", targetSnapshot.getDatabase());
                scopeValues.put("diffOutputControl", diffOutputControl);
                System.setProperty("liquibase.pro.sql.inline", "true");
            }
            Scope.child(scopeValues,
                (Scope.ScopedRunner) () -> changeSets.addAll(diffToChangeLog.generateChangeSets()));

            if (monitor.isCanceled()) {
                throw new CMPException("Comparison report generating stopped by user.");
            }

            // Renders the buffered Liquibase log at the level chosen in the options and stores the
            // report on the options. This must come after generation so its log lines are
            // included.
            options.setChangeLog(new LBLogFileManager().generateLogReport(monitor, options, bufferLog.getLogAsString(options.getLogLevel().getLevel())));
            monitor.worked(1);

            // Runs after generation because it edits the change objects that were produced, not
            // the diff result.
            fixLiquibaseChanges(changeSets, control, sourceSnapshot.getDatabase(), targetSnapshot.getDatabase());
            return changeSets;
        } catch (Exception e) {
            throw new CMPException("Error generating diff", e);
        }
    }

    /**
     * Only databases that were case-sensitive before the diff and are AbstractJdbcDatabase
     * instances are touched. Passing true afterwards therefore restores exactly those that were
     * switched off.
     */
    private void changeCaseSensitiveDBStatus(Database sourceDB, boolean originalSourceDBCaseSensitive, Database targetDB, boolean originalTargetDBCaseSensitive, boolean newStatus) {
        if (originalSourceDBCaseSensitive && sourceDB instanceof AbstractJdbcDatabase) {
            ((AbstractJdbcDatabase) sourceDB).setCaseSensitive(newStatus);
        }
        if (originalTargetDBCaseSensitive && targetDB instanceof AbstractJdbcDatabase) {
            ((AbstractJdbcDatabase) targetDB).setCaseSensitive(newStatus);
        }
    }

    /**
     * Matches the name case-insensitively against each reference schema's schema name, and also
     * against its catalog name, so catalog-only databases still match. Returns false when no
     * comparisons match.
     */
    private boolean isSourceSchema(CompareControl control, String schemaName) {
        for (CompareControl.SchemaComparison sc : control.getSchemaComparisons()) {
            if (sc.getReferenceSchema() != null) {
                if (sc.getReferenceSchema().getSchemaName() != null && sc.getReferenceSchema().getSchemaName().equalsIgnoreCase(schemaName)) {
                    return true;
                }
                if (sc.getReferenceSchema().getCatalogName() != null && sc.getReferenceSchema().getCatalogName().equalsIgnoreCase(schemaName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each view is handled independently in a parallel stream. isSourceSchema only reads the
     * control.
     */
    private void fixLiquibaseOracleViews(Set<View> views, CompareControl control)
    {
        views.parallelStream().forEach((view) -> {
            Schema schema = view.getSchema();
            if (schema != null) {
                String currSchema = schema.getName();
                if (currSchema != null && isSourceSchema(control, currSchema)) {
                    // Explicitly set schema for all views from source schema
                    // Otherwise target liquibase schema will be set
                    // and it probably will not contain base table definition - create view will fail
                    view.setSchema(
                        schema.getCatalogName() != null ? LBUtils.getTargetSchema(control, schema.getCatalogName()) : null,
                        LBUtils.getTargetSchema(control, currSchema));
                }
            }
        });
    }

    /**
     * Table, view and index creations get their source schema names mapped to the target. Because
     * CreateTableChange is matched before ChangeWithColumns, create-table columns receive only the
     * PostgreSQL handling here and never pass through fixColumnDefinition.
     */
    private void fixLiquibaseChanges(List<ChangeSet> changeSets, CompareControl control, Database sourceDatabase, Database targetDatabase) {
        for (ChangeSet cs : changeSets) {
            for (Change change : cs.getChanges()) {
                if (change instanceof CreateTableChange) {
                    String currSchema = ((CreateTableChange) change).getSchemaName();
                    if (currSchema != null && isSourceSchema(control, currSchema)) {
                        ((CreateTableChange) change).setSchemaName(LBUtils.getTargetSchema(control, currSchema));
                    }
                    if (sourceDatabase instanceof PostgresDatabase) {
                        // For a PostgreSQL source, INTERVAL types lose their modifiers and INET
                        // defaults get quotes. A SMALLSERIAL with parentheses becomes plain
                        // SMALLSERIAL, for example SMALLSERIAL(5) becomes SMALLSERIAL.
                        for (ColumnConfig columnConfig : ((ChangeWithColumns<?>) change).getColumns()) {
                            String dataType = columnConfig.getType();
                            if (CommonUtils.isNotEmpty(dataType)) {
                                if (dataType.startsWith("INTERVAL")) {
                                    columnConfig.setType(SQLUtils.stripColumnTypeModifiers(dataType));
                                } else if (dataType.equals("INET")) {
                                    DatabaseFunction defaultValueComputed = quoteDatabaseFunction(columnConfig.getDefaultValueComputed());
                                    if (defaultValueComputed != null) {
                                        columnConfig.setDefaultValueComputed(defaultValueComputed);
                                    }
                                } else if (dataType.startsWith("SMALLSERIAL")) {
                                    if (dataType.contains("(")) {
                                        columnConfig.setType("SMALLSERIAL");
                                    }
                                    if (columnConfig.isAutoIncrement()) {
                                        //liquibase migrate postgres serial type to numeric(10,0) with autoincrement, what is incorrect, remove autoincrement from column
                                        //some problem with numeric(10,0) - "The number xxx overflows the precision (3,0) specified for column yyy"
                                        columnConfig.setAutoIncrement(false);
                                    }
                                }
                            }
                        }
                    }
                } else if (change instanceof CreateViewChange) {
                    String currSchema = ((CreateViewChange) change).getSchemaName();
                    if (currSchema != null && isSourceSchema(control, currSchema)) {
                        ((CreateViewChange) change).setSchemaName(LBUtils.getTargetSchema(control, currSchema));
                    }
                } else if (change instanceof CreateIndexChange) {
                    String currSchema = ((CreateIndexChange) change).getSchemaName();
                    if (currSchema != null && isSourceSchema(control, currSchema)) {
                        ((CreateIndexChange) change).setSchemaName(LBUtils.getTargetSchema(control, currSchema));
                    }
                } else if (change instanceof ChangeWithColumns) {
                    for (ColumnConfig cc : ((ChangeWithColumns<?>) change).getColumns()) {
                        fixColumnDefinition(targetDatabase, cc);
                    }
                } else if (change instanceof AddDefaultValueChange && sourceDatabase instanceof PostgresDatabase) {
                    AddDefaultValueChange valueChange = (AddDefaultValueChange) change;
                    if (valueChange.getColumnDataType().equals("inet")) {
                        DatabaseFunction defaultValueComputed = quoteDatabaseFunction(valueChange.getDefaultValueComputed());
                        if (defaultValueComputed != null) {
                            valueChange.setDefaultValueComputed(defaultValueComputed);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds quotes for incorrectly migrated value to postgres 'inet' type
     * @param defaultValueComputed - old value with incorrect quotes
     * @return - new value with correct quotes
     */
    private DatabaseFunction quoteDatabaseFunction(DatabaseFunction defaultValueComputed) {
        // Adds single quotes only when the value is non-empty, not already quoted and starts with
        // a digit. A value starting with 1 gains quotes on both sides, while a letter-first value
        // comes back as the same object. Null input returns null, and callers only store a
        // non-null result.
        if (defaultValueComputed != null) {
            String computedValue = defaultValueComputed.getValue();
            if (!CommonUtils.isEmpty(computedValue) && !computedValue.startsWith("'")) {
                if (Character.isDigit(computedValue.charAt(0))) {
                    String quotedDefaultInetValue = "'" + computedValue + "'";
                    return new DatabaseFunction(quotedDefaultInetValue);
                }
            }
        }
        return defaultValueComputed;
    }

    /**
     * Only MySQL targets are affected: GEOMETRY types lose their modifiers, and every other type
     * is left alone.
     */
    private void fixColumnDefinition(Database targetDatabase, ColumnConfig columnConfig) {
        if (targetDatabase instanceof MySQLDatabase) {
            String type = columnConfig.getType();
            if (type != null && type.startsWith("GEOMETRY")) {
                columnConfig.setType(SQLUtils.stripColumnTypeModifiers(type));
            }
        }
    }

    /**
     * Equal counts give an empty list, and fewer sources than targets throw. Otherwise each source
     * at a position past the last target gets a new name, e.g. sources [a, b, c] with target [x]
     * give [new_b, new_c]. With no targets at all the names are copied unprefixed.
     */
    private List<String> arrangeInputs(List<String> sourceSchemas, List<String> targetSchemas) throws CMPException {
        List<String> addedSchemas = new ArrayList<>();
        if (sourceSchemas.size() == targetSchemas.size()) {
            return Collections.emptyList();
        } else if (sourceSchemas.size() < targetSchemas.size()) {
            throw new CMPException(
                String.format("The number of source schemas (%d) cannot be less than the number of target schemas (%d)",
                    sourceSchemas.size(), targetSchemas.size()));
        }

        String schemaPrefix = "";
        if (!CommonUtils.isEmpty(targetSchemas)) {
            schemaPrefix = NEW_SCHEMA_PREFIX;
        }

        for (int index = targetSchemas.size(); index < sourceSchemas.size(); index++) {
            String newSchema = schemaPrefix + sourceSchemas.get(index);
            addedSchemas.add(newSchema);
        }
        return addedSchemas;
    }

    /**
     * For each object, finds its nearest ancestor of the requested type, starting with the object
     * itself. Names are deduplicated in first-seen order, and objects with no such ancestor add
     * nothing. With singleName set, the scan stops at the first name found.
     */
    private static Set<String> computeContainerList(List<DBSObject> inputObjects, Class<? extends DBSObject> containerType, boolean singleName) {
        Set<String> schemaNames = new LinkedHashSet<>();
        for (DBSObject object : inputObjects) {
            DBSObject container = null;
            for (DBSObject po = object; po != null; po = po.getParentObject()) {
                if (containerType.isInstance(po)) {
                    container = po;
                    break;
                }
            }
            if (container != null) {
                schemaNames.add(container.getName());
                if (singleName) {
                    break;
                }
            }
        }
        return schemaNames;
    }

    /**
     * Builds one CatalogAndSchema per input object, based on whether the database supports
     * catalogs, schemas, both or neither. It then sets the quoting strategy and asks Liquibase for
     * a snapshot of those locations. An empty input list skips all of this and returns an empty
     * snapshot.
     */
    private DatabaseSnapshot createDatabaseSnapshot(
        Database database,
        List<DBSObject> inputObjects,
        SnapshotListener snapshotListener,
        Class<? extends DatabaseObject>[] snapshotTypes,
        ObjectChangeFilter objectChangeFilter,
        CMPOptions options)
        throws CMPException {
        List<CatalogAndSchema> catalogAndSchemas = new ArrayList<>();
        if (!inputObjects.isEmpty()) {
            // A single selected data source container means the database itself is compared, so
            // container lookup switches to no-schema mode.
            final boolean schemalessDatabase = inputObjects.size() == 1 && (inputObjects.get(0) instanceof DBPDataSourceContainer);
            for (DBSObject object : inputObjects) {
                List<DBSObjectContainer> containers = getObjectContainers(object, schemalessDatabase);
                List<DBSObjectContainer> objectContainers = CMPUtils.getContainers(inputObjects, DBSObjectContainer.class, false);
                // When the inputs resolve to exactly one container and it is the data source, the
                // entry has a null catalog and a null schema, meaning the whole database.
                if (objectContainers.size() == 1 && objectContainers.get(0) instanceof DBPDataSource) {
                    catalogAndSchemas.add(new CatalogAndSchema(null, null));
                } else if (database.supportsSchemas() && database.supportsCatalogs()) {
                    // First one is catalog, second is schema
                    if (containers.size() == 1) {
                        DBSObjectContainer container = containers.get(0);
                        if (container instanceof DBSSchema) {
                            catalogAndSchemas.add(new CatalogAndSchema(null, container.getName()));
                        } else {
                            catalogAndSchemas.add(new CatalogAndSchema(container.getName(), null));
                        }
                    } else if (containers.size() > 1) {
                        catalogAndSchemas.add(new CatalogAndSchema(
                            containers.get(0).getName(),
                            containers.get(1).getName()));
                    }
                } else if (database.supportsSchemas()) {
                    if (!containers.isEmpty()) {
                        catalogAndSchemas.add(new CatalogAndSchema(null, containers.get(0).getName()));
                    }
                } else if (database.supportsCatalogs()) {
                    if (!containers.isEmpty()) {
                        DBSObjectContainer container = containers.get(0);
                        if (container instanceof DBPDataSource) {
                            catalogAndSchemas.add(new CatalogAndSchema(null, null));
                        } else {
                            catalogAndSchemas.add(new CatalogAndSchema(container.getName(), null));
                        }
                    }
                } else {
                    // Databases with neither catalogs nor schemas are always snapshotted with null
                    // catalog and null schema.
                    catalogAndSchemas.add(new CatalogAndSchema(null, null));
                }
            }
        }
        try {
            // Every caller passes a null filter. Types come from compareSnapshotTypes.
            SnapshotControl snapshotControl = new SnapshotControl(database, objectChangeFilter, snapshotTypes);
            if (inputObjects.isEmpty()) {
                // Liquibase causes an exception with multiple schemas support and empty input.
                // We use fake empty liquibase snapshot in this case
                return new EmptyDatabaseSnapshot(database, snapshotControl);
            } else {
                if (snapshotListener != null) {
                    snapshotControl.setSnapshotListener(snapshotListener);
                }
                // The quoting strategy is set on the shared Database object. It therefore also
                // applies to change generation later in the same run.
                if (!options.isQuoteAllObjectsNames()) {
                    //Don`t use all objects quoting strategy
                    database.setObjectQuotingStrategy(ObjectQuotingStrategy.LEGACY);
                } else {
                    //Default strategy for quoting is database describing values, now quote all strategy is
                    //default strategy only in Liquibase utility, in other apps in DBeaver too need use this strategy
                    database.setObjectQuotingStrategy(ObjectQuotingStrategy.QUOTE_ALL_OBJECTS);
                }

                return SnapshotGeneratorFactory.getInstance().createSnapshot(
                    catalogAndSchemas.toArray(new CatalogAndSchema[0]),
                    database,
                    snapshotControl);
            }
        } catch (Exception e) {
            throw new CMPException("Error creating reference snapshot", e);
        }
    }

    /**
     * Walks from the object up to the root and inserts each container at the front, so a table in
     * schema S of catalog C gives [C, S]. In normal mode data source objects are skipped. In
     * no-schema mode the public object of each level is checked, and the first container found is
     * returned alone.
     */
    private static List<DBSObjectContainer> getObjectContainers(DBSObject object, boolean noSchemaOrCatalog) {
        List<DBSObjectContainer> containers = new ArrayList<>();
        for (DBSObject o = object; o != null; o = o.getParentObject()) {
            DBSObject candidate = noSchemaOrCatalog ? DBUtils.getPublicObject(o) : o;
            if (candidate instanceof DBSObjectContainer) {
                if (!noSchemaOrCatalog && candidate instanceof DBPDataSource) {
                    // Data source object is used as a container only in no-catalog mode
                    continue;
                }
                containers.add(0, (DBSObjectContainer) candidate);
                if (noSchemaOrCatalog) {
                    // Normally there can't be more than one container in no-scheme or no-catalog mode
                    return containers;
                }
            }
        }
        return containers;
    }

    /**
     * All inputs must share one owner instance; null instances are ignored and instances are
     * compared by identity. The instance must be JDBC-based. An isolated context is opened from
     * its default context, defaults are set from the first input, and its connection is returned
     * wrapped in LBJdbcConnection.
     */
    private JdbcConnection openConnection(DBRProgressMonitor monitor, List<DBSObject> inputObjects, boolean isSource) throws Exception {
        DBSInstance instance = null;
        for (DBSObject object : inputObjects) {
            DBSInstance objInstance = DBUtils.getObjectOwnerInstance(object);
            if (instance == null) {
                instance = objInstance;
            } else if (instance != objInstance) {
                if (objInstance != null) {
                    throw new CMPException("Multiple instances for input source (" + instance.getName() + ", " + objInstance.getName() + ").\nOnly one instance can be used in compare");
                }
            }
        }
        if (!(instance instanceof JDBCRemoteInstance)) {
            throw new CMPException("Only JDBC connections can be used");
        }
        JDBCExecutionContext dbcExecutionContext = ((JDBCRemoteInstance) instance).getDefaultContext(monitor, false);
        Connection jdbcConnection = null;
        try {
            DBCExecutionContext isolatedContext = ((JDBCRemoteInstance) instance).openIsolatedContext(monitor, "Schema comparison",
                dbcExecutionContext);
            if (isSource) {
                // The context is stored before defaults are set, so close can release it even if a
                // later step fails.
                sourceContext = isolatedContext;
            } else {
                targetContext = isolatedContext;
            }
            if (!CommonUtils.isEmpty(inputObjects)) {
                DBSObject firstComparedObject = inputObjects.get(0);
                // Set active CATALOG or SCHEMA
                DBSObject dataContainer = getTopCatalog(firstComparedObject);
                // Set default catalog/schema
                DBCExecutionContextDefaults<?, ?> contextDefaults = isolatedContext.getContextDefaults();
                try {
                    if (dataContainer != null && contextDefaults != null) {
                        // When catalogs can be switched, the schema is the first object itself if
                        // it is a schema, or else its schema ancestor. A schema is passed only if
                        // the context also supports schema changes.
                        if (contextDefaults.supportsCatalogChange() && dataContainer instanceof DBSCatalog) {
                            DBSSchema schema = null;
                            if (contextDefaults.supportsSchemaChange()) {
                                if (firstComparedObject instanceof DBSSchema) {
                                    schema = (DBSSchema) firstComparedObject;
                                } else {
                                    schema = DBUtils.getParentOfType(DBSSchema.class, firstComparedObject);
                                }
                            }
                            contextDefaults.setDefaultCatalog(monitor, (DBSCatalog) dataContainer, schema);
                        } else if (dataContainer instanceof DBSSchema && contextDefaults.supportsSchemaChange()) {
                            contextDefaults.setDefaultSchema(monitor, (DBSSchema) dataContainer);
                        }
                    }
                    // If setting defaults throws, this line is skipped. The connection then stays
                    // null and the method ends with a generic exception.
                    jdbcConnection = ((JDBCExecutionContext) isolatedContext).getConnection(monitor);
                } catch (DBCException e) {
                    log.debug("Can't find parent catalog", e);
                }
            }
        } catch (DBException e) {
            log.debug("Can't open isolation context", e);
        }

        if (jdbcConnection == null) {
            throw new Exception("Can't open isolated connection");
        }
        monitor.worked(1);
        return new LBJdbcConnection(jdbcConnection);
    }

    /**
     * Liquibase chooses the Database implementation from the opened connection. Any failure,
     * including one from openConnection, becomes "Database unavailable".
     */
    private Database getDatabase(DBRProgressMonitor monitor, List<DBSObject> inputObjects, boolean isSource) throws CMPException {
        try {
            return DatabaseFactory.getInstance().findCorrectDatabaseImplementation(openConnection(monitor, inputObjects, isSource));
        } catch (Exception e) {
            throw new CMPException("Database unavailable", e);
        }
    }

    @Override
    public void close()
    {
        // Each context is closed in its own try block, so a failure on one side does not stop the
        // other. Fields are nulled, so a second call does nothing.
        try {
            if (sourceContext != null) {
                sourceContext.close();
                sourceContext = null;
            }
        } catch (Throwable e) {
            log.debug("Can't close source comparison connection", e);
        }
        try {
            if (targetContext != null) {
                targetContext.close();
                targetContext = null;
            }
        } catch (Throwable e) {
            log.debug("Can't close target comparison connection", e);
        }
    }

    /**
     * Returns the outermost ancestor below the data source level, or the object itself when it is
     * a container with no such parent. For a table in schema S of catalog C it returns C. A
     * non-container object with no qualifying parent gives null.
     */
    private DBSObject getTopCatalog(DBSObject object) {
        if (object == null) {
            return null;
        }
        DBSObject container = null;
        if (object instanceof DBSObjectContainer) {
            container = object;
        }
        for (DBSObject parent = object.getParentObject(); parent != null && !(parent instanceof DBPDataSource) && !(parent instanceof DBPDataSourceContainer); parent = parent.getParentObject()) {
            container = parent;
        }
        return container;
    }

}
