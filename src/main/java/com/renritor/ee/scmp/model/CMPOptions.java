/*
 * Holds the settings of a schema compare task. These are the source and target data sources, the
 * input objects on each side, a source-to-target container mapping, which change kinds to emit,
 * and where to write the result. State comes from one of three constructors: from global
 * preferences after their defaults are registered, from nothing, or from a saved property map that
 * loadConfiguration resolves back into live objects. saveConfiguration writes the same keys back
 * as ids and strings, so the two methods must stay in step. The output file path is built by
 * expanding variables in the folder path and file pattern against the source data source and the
 * first source object, and the folder is cached after its first use.
 */
package com.renritor.ee.scmp.model;

import com.renritor.ee.scmp.SCMPConstants;
import com.renritor.ee.scmp.impl.liquibase.LBUtils;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.structure.DatabaseObject;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.fs.DBFUtils;
import org.jkiss.dbeaver.model.navigator.DBNNode;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.model.struct.DBSObjectType;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;
import org.jkiss.dbeaver.model.task.DBTTaskSettingsInput;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.dbeaver.utils.PrefUtils;
import org.jkiss.dbeaver.utils.RuntimeUtils;
import org.jkiss.utils.CommonUtils;

/**
 * Implements the task settings input type, but its state comes from the constructors and
 * loadConfiguration, since loadSettingsFromInput does nothing.
 */
public class CMPOptions implements DBTTaskSettingsInput<DBSObject> {

    private static final Log log = Log.getLog(CMPOptions.class);

    /**
     * Keys of the saved property map. loadConfiguration and saveConfiguration share them, so
     * renaming a value stops settings saved under the old key from being read.
     */
    private static final String TAG_DO_CREATE = "doCreate";
    private static final String TAG_DO_DROP = "doDrop";
    private static final String TAG_DO_CHANGE = "doChange";
    private static final String TAG_QUOTE_ALL_OBJECTS_NAMES = "quoteAllObjectsNames";
    private static final String TAG_CASE_INSENSITIVE_COMPARE = "caseInsensitiveCompare";
    private static final String TAG_EXPORT_FILE = "exportFile";
    private static final String TAG_OUTPUT_FOLDER_PATH = "outputFolderPath";
    private static final String TAG_OUTPUT_FILE_PATTERN = "outputFilePattern";
    private static final String TAG_REPORT_ENGINE = "reportEngineId";
    private static final String TAG_LOG_LEVEL = "logLevel";
    private static final String TAG_PROJECT = "project";
    private static final String TAG_CONTAINERS_MAPPING = "containersMapping";
    private static final String TAG_SOURCE_CONTAINER_ID = "sourceContainerId";
    private static final String TAG_TARGET_CONTAINER_ID = "targetContainerId";
    private static final String TAG_SOURCE_OBJECTS = "sourceObjects";
    private static final String TAG_TARGET_OBJECTS = "targetObjects";
    private static final String TAG_ONLY_CHANGELOG = "onlyChangelog";
    private static final String TAG_EXCLUDED_OBJECTS = "excludedObjects";
    private static final String TAG_HAS_LICENSE = "hasLiquibaseLicense";
    /**
     * Report engine id used when none is set, both as the field default and as the
     * getReportEngineId fallback for null or empty values.
     */
    private static final String DEFAULT_REPORT_DDL = "ddl";

    /**
     * Maps each source container to its target container. Lookups by key use the containers'
     * equals and hashCode, while the reverse lookup by container compares values with ==.
     */
    private final Map<DBSObjectContainer, DBSObjectContainer> containerMapping = new HashMap<>();
    /**
     * Returned as the live list by getObjectTypes, and nothing in this class adds to it, so
     * callers fill it.
     */
    private final List<DBSObjectType> objectTypes = new ArrayList<>();
    /**
     * Liquibase object classes to leave out of the compare. The setter stores the given set
     * itself, and loadConfiguration adds to whatever set is current.
     */
    private Set<Class<? extends DatabaseObject>> excludedObjectTypes = new HashSet<>();

    private DBPDataSourceContainer sourceDataSourceContainer ;
    private DBPDataSourceContainer targetDataSourceContainer ;

    /**
     * The setters store the caller's list itself, and loadConfiguration appends resolved objects
     * to the current lists rather than replacing them.
     */
    private List<DBSObject> sourceInputObjects = new ArrayList<>();
    private List<DBSObject> targetInputObjects = new ArrayList<>();

    /**
     * When true only the source side is used: the target data source and target objects are
     * neither loaded nor saved, and the preferences constructor forces doCreate on.
     */
    private boolean onlyChangelog;

    private String diffEngineId;
    private String reportEngineId = DEFAULT_REPORT_DDL;

    private boolean doCreate;
    private boolean doDrop;
    private boolean doChange;
    private boolean quoteAllObjectsNames;
    private boolean hasLiquibaseLicense;
    private boolean caseInsensitiveCompare;

    /**
     * Saved with name() and restored with valueOf, so stored text must match an enum constant name
     * exactly.
     */
    private SCMPConstants.LogLevels logLevel = SCMPConstants.LogLevels.OFF;

    private Path changeLog;

    private boolean exportFile;
    private String outputFolderPath;
    private String outputFilePattern;

    /**
     * Cache filled by the first getOutputFolder call and never reset here, so later changes to
     * outputFolderPath or to the source do not change it.
     */
    private Path outputFolder;

    /**
     * Builds options from global preferences, registering defaults before any value is read.
     */
    public CMPOptions(
        DBPPreferenceStore globalPreferences,
        boolean onlyChangelog
    ) {
        // Set first because the doCreate line below depends on it.
        this.onlyChangelog = onlyChangelog;
        initDefaultPreferences(globalPreferences);

        // Changelog-only mode forces create on, so onlyChangelog=true with the preference false
        // still gives doCreate=true.
        this.doCreate = onlyChangelog || globalPreferences.getBoolean(SCMPConstants.PROP_CREATE_MISSING_OBJ);
        this.doChange = globalPreferences.getBoolean(SCMPConstants.PROP_ALTER_EXISTING_OBJ);
        this.doDrop = globalPreferences.getBoolean(SCMPConstants.PROP_DROP_UNEXPECTED_OBJ);

        this.caseInsensitiveCompare = globalPreferences.getBoolean(SCMPConstants.PROP_CASE_INSENSITIVE_COMPARE);
        this.quoteAllObjectsNames = globalPreferences.getBoolean(SCMPConstants.PROP_QUOTE_ALL_OBJ);
        this.exportFile = globalPreferences.getBoolean(SCMPConstants.PROP_EXPORT_FILE);
        this.outputFolderPath = globalPreferences.getString(SCMPConstants.PROP_OUTPUT_FOLDER);
        this.outputFilePattern = globalPreferences.getString(SCMPConstants.PROP_OUTPUT_FILE);
        // An empty pattern, or one starting with a dot such as ".sql", is replaced with the
        // default pattern.
        if (CommonUtils.isEmpty(this.outputFilePattern) || this.outputFilePattern.startsWith(".")) {
            this.outputFilePattern = "compare-${database}-${timestamp}.sql";
        }

        // This may be empty. getReportEngineId maps an empty value to "ddl", and unlike
        // loadConfiguration this constructor does not default outputFolderPath to the user home.
        this.reportEngineId = globalPreferences.getString(SCMPConstants.PROP_REPORT_ENGINE);
     }

    /**
     * Leaves every field at its declared default: all flags false, report engine "ddl", log level
     * OFF, and empty lists and mapping.
     */
    public CMPOptions(boolean isChangeLogOnly) {
        onlyChangelog = isChangeLogOnly;
    }

    /**
     * Loads at once from a saved map. The onlyChangelog value given here is replaced by the saved
     * value if a project is found.
     */
    public CMPOptions(boolean isChangeLogOnly, DBRRunnableContext runnableContext, Map<String, Object> properties) {
        onlyChangelog = isChangeLogOnly;
        loadConfiguration(runnableContext, properties);
    }

    public DBPDataSourceContainer getSourceDataSourceContainer() {
        return sourceDataSourceContainer;
    }

    public void setSourceDataSourceContainer(DBPDataSourceContainer sourceDataSourceContainer) {
        this.sourceDataSourceContainer = sourceDataSourceContainer;
    }

    public DBPDataSourceContainer getTargetDataSourceContainer() {
        return targetDataSourceContainer;
    }

    public void setTargetDataSourceContainer(DBPDataSourceContainer targetDataSourceContainer) {
        this.targetDataSourceContainer = targetDataSourceContainer;
    }

    public List<DBSObject> getSourceInputObjects() {
        return sourceInputObjects;
    }

    public void setSourceInputObjects(List<DBSObject> sourceInputObjects) {
        this.sourceInputObjects = sourceInputObjects;
    }

    public List<DBSObject> getTargetInputObjects() {
        return targetInputObjects;
    }

    public void setTargetInputObjects(List<DBSObject> targetInputObjects) {
        this.targetInputObjects = targetInputObjects;
    }

    public boolean isOnlyChangelog() {
        return onlyChangelog;
    }

    public List<DBSObjectType> getObjectTypes() {
        return objectTypes;
    }

    public String getDiffEngineId() {
        return diffEngineId;
    }

    public void setDiffEngineId(String diffEngineId) {
        this.diffEngineId = diffEngineId;
    }

    public String getReportEngineId() {
        // Reading through this getter always yields a non-empty id, while saveConfiguration writes
        // the raw field.
        return CommonUtils.isEmpty(reportEngineId) ? DEFAULT_REPORT_DDL : reportEngineId;
    }

    public void setReportEngineId(String reportEngineId) {
        this.reportEngineId = reportEngineId;
    }

    public boolean isDoCreate() {
        return doCreate;
    }
    
    /**
     * True when at least one of create, change or drop is enabled.
     */
    public boolean hasSelectedActions() {
        return doCreate || doChange || doDrop;
    }

    public void setDoCreate(boolean doCreate) {
        this.doCreate = doCreate;
    }

    public boolean isDoDrop() {
        return doDrop;
    }

    public void setDoDrop(boolean doDrop) {
        this.doDrop = doDrop;
    }

    public boolean isDoChange() {
        return doChange;
    }

    public void setDoChange(boolean doChange) {
        this.doChange = doChange;
    }

    public boolean isCaseInsensitiveCompare() {
        return caseInsensitiveCompare;
    }

    public void setCaseInsensitiveCompare(boolean caseInsensitiveCompare) {
        this.caseInsensitiveCompare = caseInsensitiveCompare;
    }

    public boolean isQuoteAllObjectsNames() {
        return quoteAllObjectsNames;
    }

    public Set<Class<? extends DatabaseObject>> getExcludedObjectTypes() {
        return excludedObjectTypes;
    }

    public void setExcludedObjectTypes(Set<Class<? extends DatabaseObject>> excludedObjectTypes) {
        this.excludedObjectTypes = excludedObjectTypes;
    }

    public boolean isHasLiquibaseLicense() {
        return hasLiquibaseLicense;
    }

    public void setHasLiquibaseLicense(boolean hasLiquibaseLicense) {
        this.hasLiquibaseLicense = hasLiquibaseLicense;
    }

    public SCMPConstants.LogLevels getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(SCMPConstants.LogLevels logLevel) {
        this.logLevel = logLevel;
    }

    public Path getChangeLogFile() {
        return changeLog;
    }

    public void setChangeLog(Path changeLog) {
        this.changeLog = changeLog;
    }

    public boolean isExportFile() {
        return exportFile;
    }

    public void setExportFile(boolean exportFile) {
        this.exportFile = exportFile;
    }

    public String getOutputFolderPath() {
        return outputFolderPath;
    }

    public void setOutputFolderPath(String outputFolderPath) {
        this.outputFolderPath = outputFolderPath;
    }

    public String getOutputFilePattern() {
        return outputFilePattern;
    }

    public void setOutputFilePattern(String outputFilePattern) {
        this.outputFilePattern = outputFilePattern;
    }

    /**
     * Pairs source and target containers by position. An existing pair is kept if its target is
     * still among the current targets, otherwise it is replaced. For example, with sources
     * [A,B,C], targets [X,Y] and no force, A maps to X and B to Y. C is left untouched because the
     * loop stops at the shorter list. If A was already mapped to Y, it keeps Y and B still gets Y.
     */
    public void refreshSchemaMappings(boolean force) {
        if (force) {
            // With force, all pairs made earlier, including manual ones from mapContainers, are
            // dropped before pairing.
            containerMapping.clear();
        }
        List<DBSObjectContainer> sourceContainers = getSourceContainers();
        List<DBSObjectContainer> targetContainers = getTargetContainers();

        for (int i = 0; i < sourceContainers.size(); i++) {
            // Extra source containers beyond the number of targets get no new mapping.
            if (i >= targetContainers.size()) {
                break;
            }
            DBSObjectContainer targetContainer = containerMapping.get(sourceContainers.get(i));
            if (targetContainer == null || !targetContainers.contains(targetContainer)) {
                containerMapping.put(sourceContainers.get(i), targetContainers.get(i));
            }
        }
    }

    /**
     * Derived from the target input objects on every call, so it follows later changes to that
     * list.
     */
    public List<DBSObjectContainer> getTargetContainers() {
        return CMPUtils.getContainers(targetInputObjects, DBSObjectContainer.class, false);
    }

    public List<DBSObjectContainer> getSourceContainers() {
        return CMPUtils.getContainers(sourceInputObjects, DBSObjectContainer.class, false);
    }

    /**
     * A null target removes the source's pair instead of storing a null value.
     */
    public void mapContainers(DBSObjectContainer source, DBSObjectContainer target) {
        if (target == null) {
            containerMapping.remove(source);
        } else {
            containerMapping.put(source, target);
        }
    }

    public DBSObjectContainer getTargetContainer(DBSObjectContainer sourceContainer) {
        return containerMapping.get(sourceContainer);
    }

    /**
     * Reverse lookup by a linear scan using identity. When several sources share this target,
     * which one is returned depends on HashMap iteration order. Returns null if none matches.
     */
    public DBSObjectContainer getSourceContainer(DBSObjectContainer targetContainer) {
        for (Map.Entry<DBSObjectContainer, DBSObjectContainer> entry : containerMapping.entrySet()) {
            if (entry.getValue() == targetContainer) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Matches the mapped target's name ignoring case, so "PUBLIC" finds a target named "public".
     * containerName must not be null.
     */
    public DBSObjectContainer getSourceContainer(String containerName) {
        for (Map.Entry<DBSObjectContainer, DBSObjectContainer> entry : containerMapping.entrySet()) {
            if (containerName.equalsIgnoreCase(entry.getValue().getName())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Registers preference defaults: create, alter, drop and quote-all on, case-insensitive
     * compare and file export off. The constructor reads values only after this call.
     */
    private void initDefaultPreferences(DBPPreferenceStore globalPreferences) {
        //init default values
        PrefUtils.setDefaultPreferenceValue(globalPreferences, SCMPConstants.PROP_CREATE_MISSING_OBJ, true);
        PrefUtils.setDefaultPreferenceValue(globalPreferences, SCMPConstants.PROP_ALTER_EXISTING_OBJ, true);
        PrefUtils.setDefaultPreferenceValue(globalPreferences, SCMPConstants.PROP_DROP_UNEXPECTED_OBJ, true);
        PrefUtils.setDefaultPreferenceValue(globalPreferences, SCMPConstants.PROP_CASE_INSENSITIVE_COMPARE, false);
        PrefUtils.setDefaultPreferenceValue(globalPreferences, SCMPConstants.PROP_QUOTE_ALL_OBJ, true);
        PrefUtils.setDefaultPreferenceValue(globalPreferences, SCMPConstants.PROP_EXPORT_FILE, false);
    }

    @Override
    public void loadSettingsFromInput(List<DBSObject> inputObjects, Map<String, Object> options) {
        // No need
    }

    /**
     * Restores settings inside runnableContext with a progress monitor. It never throws: failures
     * inside the runnable are logged from the wrapped exception, and cancellation is logged at
     * debug level. An early return leaves the fields not yet reached at their current values.
     */
    public void loadConfiguration(DBRRunnableContext runnableContext, Map<String, Object> properties) {
        try {
            runnableContext.run(true, true, monitor -> {
                // Without a project key nothing is restored at all.
                if (!properties.containsKey(TAG_PROJECT)) {
                    return;
                }

                String projectName = CommonUtils.toString(properties.get(TAG_PROJECT));
                DBPProject project = CommonUtils.isEmpty(projectName) ?
                    null :
                    DBWorkbench.getPlatform().getWorkspace().getProject(projectName);
                if (project == null) {
                    log.error("Project '" + projectName + "' not found");
                    return;
                }

                // Read before the target is restored because it decides whether target settings
                // are read.
                this.onlyChangelog = CommonUtils.getBoolean(properties.get(TAG_ONLY_CHANGELOG),false);

                ////////////////////////////////
                // Restore source
                String sourceContainerId = JSONUtils.getString(properties, TAG_SOURCE_CONTAINER_ID);
                DBPDataSourceContainer sourceDataSource = project.getDataSourceRegistry()
                    .getDataSource(sourceContainerId);
                // A missing source stops loading here, before any flag, path or mapping is read.
                if (sourceDataSource == null) {
                    log.error("Datasource '" + sourceContainerId + "' not found");
                    return;
                }
                this.sourceDataSourceContainer = sourceDataSource;

                if (!this.onlyChangelog) {
                    //////////////////////////
                    // Restore target
                    String targetContainerId = JSONUtils.getString(properties, TAG_TARGET_CONTAINER_ID);
                    DBPDataSourceContainer targetDataSource = project.getDataSourceRegistry()
                        .getDataSource(targetContainerId);
                    // A missing target is only logged: loading continues and the target field is
                    // set to null.
                    if (targetDataSource == null) {
                        log.error("Datasource '" + targetContainerId + "' not found");
                    }
                    this.targetDataSourceContainer = targetDataSource;
                }

                List<String> sourceObjects = JSONUtils.getStringList(properties, TAG_SOURCE_OBJECTS);
                // Ids that cannot be resolved are skipped, so the list may be shorter than the
                // saved one.
                for (String sourceObjectId : sourceObjects) {
                    DBSObject object = loadObject(monitor, project, sourceObjectId);
                    if (object != null) {
                        sourceInputObjects.add(object);
                    }
                }

                if (!this.onlyChangelog) {
                    List<String> targetObjects = JSONUtils.getStringList(properties, TAG_TARGET_OBJECTS);
                    for (String targetObjectId : targetObjects) {
                        DBSObject object = loadObject(monitor, project, targetObjectId);
                        if (object != null) {
                            targetInputObjects.add(object);
                        }
                    }
                }

                // Defaults for absent keys match the preference defaults: create, drop, change and
                // quoting on; license, case-insensitive compare and export off.
                this.doCreate = CommonUtils.getBoolean(properties.get(TAG_DO_CREATE),true);
                this.doDrop = CommonUtils.getBoolean(properties.get(TAG_DO_DROP),true);
                this.doChange = CommonUtils.getBoolean(properties.get(TAG_DO_CHANGE),true);

                this.hasLiquibaseLicense =CommonUtils.getBoolean(properties.get(TAG_HAS_LICENSE),false);

                this.quoteAllObjectsNames = CommonUtils.getBoolean(properties.get(TAG_QUOTE_ALL_OBJECTS_NAMES),true);
                this.caseInsensitiveCompare = CommonUtils.getBoolean(properties.get(TAG_CASE_INSENSITIVE_COMPARE),false);

                this.exportFile = CommonUtils.getBoolean(properties.get(TAG_EXPORT_FILE),false);

                this.outputFolderPath = CommonUtils.toString(properties.get(TAG_OUTPUT_FOLDER_PATH), null);
                // A missing or empty folder becomes the user home directory's absolute path.
                if (CommonUtils.isEmpty(this.outputFolderPath)) {
                    this.outputFolderPath = RuntimeUtils.getUserHomeDir().getAbsolutePath();
                }
                this.outputFilePattern = CommonUtils.toString(properties.get(TAG_OUTPUT_FILE_PATTERN), null);
                // Applies the same default-pattern rule as the preferences constructor.
                if (CommonUtils.isEmpty(outputFilePattern) || this.outputFilePattern.startsWith(".")) {
                    this.outputFilePattern = "compare-${database}-${timestamp}.sql";
                }

                this.reportEngineId = CommonUtils.toString(properties.get(TAG_REPORT_ENGINE), DEFAULT_REPORT_DDL);

                String logLevel = CommonUtils.toString(properties.get(TAG_LOG_LEVEL), null);
                if (CommonUtils.isNotEmpty(logLevel)) {
                    this.logLevel = SCMPConstants.LogLevels.valueOf(logLevel);
                }

                List<String> objectsList = JSONUtils.getStringList(properties, TAG_EXCLUDED_OBJECTS);
                // Each saved name is loaded with Class.forName. Classes that are not
                // DatabaseObject subtypes are silently dropped, and classes that cannot be found
                // are logged at debug level.
                for (String name : objectsList) {
                    try {
                        Class<?> aClass = Class.forName(name);
                        if (DatabaseObject.class.isAssignableFrom(aClass)) {
                            excludedObjectTypes.add((Class<? extends DatabaseObject>) aClass);
                        }
                    } catch (ClassNotFoundException e) {
                        log.debug("Can't find class " + name);
                    }

                }

                // Saved keys and values are object ids. A pair is restored only when both sides
                // resolve to object containers.
                Map<String, Object> objectMap = JSONUtils.getObjectOrNull(properties, TAG_CONTAINERS_MAPPING);

                if (!CommonUtils.isEmpty(objectMap)) {
                    for (Map.Entry<String, Object> entry : objectMap.entrySet()) {
                        DBSObject keyObject = loadObject(monitor, project, entry.getKey());
                        DBSObject valueObject = loadObject(monitor, project, entry.getValue().toString()  );

                        if (keyObject instanceof DBSObjectContainer && valueObject instanceof  DBSObjectContainer) {
                            containerMapping.put((DBSObjectContainer) keyObject, (DBSObjectContainer) valueObject);
                        }
                    }
                }
            });
        } catch (InvocationTargetException  e) {
            log.error(e.getTargetException());
        } catch (InterruptedException e) {
            log.debug("Canceled by user",e);
        }
    }

    /**
     * Writes settings into the caller's map. sourceDataSourceContainer must be set, since its
     * project name and id are read unconditionally.
     */
    public void saveConfiguration(Map<String, Object> state) {
        state.put(TAG_PROJECT, sourceDataSourceContainer.getProject().getName());
        state.put(TAG_ONLY_CHANGELOG, onlyChangelog);
        state.put(TAG_SOURCE_CONTAINER_ID, DBUtils.getObjectFullId(sourceDataSourceContainer));

        List<String> inputObjectsIds = new ArrayList<>();
        for (DBSObject inputObject : sourceInputObjects) {
            // Navigator nodes are stored by node URI and other objects by full id, and both forms
            // are later passed to loadObject as ids.
            if (inputObject instanceof DBNNode) {
                inputObjectsIds.add(((DBNNode) inputObject).getNodeUri());
            }else {
                inputObjectsIds.add(DBUtils.getObjectFullId(inputObject));
            }
        }
        state.put(TAG_SOURCE_OBJECTS, inputObjectsIds);

        // Target settings are written only outside changelog-only mode, matching what
        // loadConfiguration reads.
        if (!this.onlyChangelog) {

            if (targetDataSourceContainer != null) {
                state.put(TAG_TARGET_CONTAINER_ID, DBUtils.getObjectFullId(targetDataSourceContainer));
            }

            // Target objects are always stored by full id, with no node-URI branch.
            if (!targetInputObjects.isEmpty()) {
                List<String> targetObjectsIds = targetInputObjects.stream().map(DBUtils::getObjectFullId).collect(Collectors.toList());
                state.put(TAG_TARGET_OBJECTS, targetObjectsIds);
            }
        }

        state.put(TAG_DO_CREATE, doCreate);
        state.put(TAG_DO_DROP, doDrop);
        state.put(TAG_DO_CHANGE, doChange);
        state.put(TAG_QUOTE_ALL_OBJECTS_NAMES, quoteAllObjectsNames);
        state.put(TAG_CASE_INSENSITIVE_COMPARE, caseInsensitiveCompare);
        state.put(TAG_EXPORT_FILE, exportFile);

        // Blank values are not written. On load an absent folder becomes the user home and an
        // absent pattern becomes the default.
        if (!CommonUtils.isEmptyTrimmed(outputFolderPath)) {
            state.put(TAG_OUTPUT_FOLDER_PATH, outputFolderPath);
        }
        if (!CommonUtils.isEmptyTrimmed(outputFilePattern)) {
            state.put(TAG_OUTPUT_FILE_PATTERN, outputFilePattern);
        }

        state.put(TAG_REPORT_ENGINE, reportEngineId);

        // Stored as the enum constant name, the form valueOf expects on load.
        state.put(TAG_LOG_LEVEL, this.logLevel.name());

        if (!excludedObjectTypes.isEmpty()) {
            state.put(TAG_EXCLUDED_OBJECTS, excludedObjectTypes.stream().map(Class::getName).collect(Collectors.toList()));
        }
        // The mapping is stored as full id to full id, the form the containersMapping branch of
        // loadConfiguration resolves.
        if (!CommonUtils.isEmpty(containerMapping)) {
            Map<String, String> containersIDs = new HashMap<>();
            for (Map.Entry<DBSObjectContainer, DBSObjectContainer> entry : containerMapping.entrySet()) {

                containersIDs.put(DBUtils.getObjectFullId(entry.getKey()), DBUtils.getObjectFullId(entry.getValue()));

            }
            state.put(TAG_CONTAINERS_MAPPING, containersIDs);
        }
        state.put(TAG_HAS_LICENSE, hasLiquibaseLicense);
    }

    /**
     * Resolves an id to an object within the project and returns null on failure after logging.
     * The monitor task is closed in finally on every path.
     */
    private DBSObject loadObject(DBRProgressMonitor monitor, DBPProject project, String objectId) {
        monitor.beginTask("Load object '" + objectId + "'", 1);
        try {
            return DBUtils.findObjectById(monitor, project,objectId);
        } catch (DBException e) {
            try {
                // An object saved by its node URI is found through the navigator
                DBNNode node = DBWorkbench.getPlatform().getNavigatorModel().getNodeByPath(monitor, project, objectId);
                if (node instanceof DBSObject) {
                    return (DBSObject) node;
                }
            } catch (DBException ex) {
                log.error("Can't find node", ex);
            }
            log.error("Can't find object '" + objectId + "' in project '" + project.getName()+ "'",e);
        } finally {
            monitor.done();
        }
        return null;
    }

    /**
     * Expands variables in outputFolderPath using the source data source and the first source
     * object, or null when there are none, then resolves the result to a Path.
     */
    private Path getOutputFolder(DBRProgressMonitor monitor, DBPProject project) throws DBException {
        if (outputFolder == null) {
            String folderPathStr = resolveVars(this.sourceDataSourceContainer, this.sourceInputObjects.isEmpty() ? null : this.sourceInputObjects.get(0), this.outputFolderPath);
            outputFolder = DBFUtils.resolvePathFromString(monitor, project, folderPathStr);
        }
        return outputFolder;
    }

    /**
     * The file name is expanded on every call while the folder comes from the cache. For example,
     * the default pattern with a first source object inside catalog "sales" gives a name starting
     * "compare-sales-".
     */
    public Path getOutputFile(DBRProgressMonitor monitor, DBPProject project) throws DBException {
        String outFileName = resolveVars(this.sourceDataSourceContainer, this.sourceInputObjects.isEmpty() ? null : this.sourceInputObjects.get(0), getOutputFilePattern());
        return getOutputFolder(monitor, project).resolve(outFileName);
    }

    /**
     * Supplies a value for each variable name in the pattern. container must not be null, because
     * the project, datasource, host and database cases all read it.
     */
    private String resolveVars(DBPDataSourceContainer container, DBSObject object, String pattern) {
        return GeneralUtils.replaceVariables(pattern, name ->
            switch (name) {
                case LBUtils.VARIABLE_PROJECT -> container.getProject().getName();
                // Yields an empty name when the data source is not connected.
                case LBUtils.VARIABLE_DATASOURCE -> container.getDataSource() != null ? container.getDataSource().getName() : "";
                case LBUtils.VARIABLE_HOST -> container.getConnectionConfiguration().getHostName();
                // Uses the object itself if it is a catalog, else its nearest catalog parent, else
                // the database name from the connection settings.
                case LBUtils.VARIABLE_DATABASE -> {
                    if (object instanceof DBSCatalog) {
                        yield object.getName();
                    }
                    DBSCatalog catalog = DBUtils.getParentOfType(DBSCatalog.class, object);
                    yield catalog != null ? catalog.getName() : container.getConnectionConfiguration().getDatabaseName();
                }
                // Uses the object itself if it is a schema, else its nearest schema parent, else
                // an empty string.
                case LBUtils.VARIABLE_SCHEMA -> {
                    if (object instanceof DBSSchema) {
                        yield object.getName();
                    }
                    DBSSchema schema = DBUtils.getParentOfType(DBSSchema.class, object);
                    yield schema != null ? schema.getName() : "";
                }
                // Any other variable name is delegated to LBUtils.replaceVariables.
                default -> LBUtils.replaceVariables(name);
            }
        );
    }
}
