/*
 * Helpers for the Liquibase-based schema comparison. They map schema and catalog names between the
 * reference and comparison sides of a CompareControl, choose and build the diff engine, and expand
 * file-name variables. They also write a diff report to a temporary file and copy it to the user's
 * output file, install a Liquibase license key into the options, and group change items by
 * container for display. All methods are static and keep no state apart from the logger, so they
 * can be called in any order.
 */
package com.renritor.ee.scmp.impl.liquibase;

import com.datical.liquibase.ext.storedlogic.checkconstraint.CheckConstraint;
import com.renritor.ee.scmp.internal.SCMPMessages;
import com.renritor.ee.scmp.model.CMPCompareEngine;
import com.renritor.ee.scmp.model.CMPOptions;
import com.renritor.ee.scmp.model.CMPReportEngine;
import com.renritor.ee.scmp.model.CMPResult;
import com.renritor.ee.scmp.model.CMPResultChangeItem;
import com.renritor.ee.scmp.model.ResultObjectInfo;
import com.renritor.ee.scmp.registry.SCMPDiffEngineDescriptor;
import com.renritor.ee.scmp.registry.SCMPEngineRegistry;
import com.renritor.ee.scmp.registry.SCMPReportEngineDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.diff.compare.CompareControl;
import liquibase.license.LicenseInstallResult;
import liquibase.license.LicenseService;
import liquibase.license.LicenseServiceFactory;
import liquibase.license.Location;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Relation;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.impl.struct.RelationalObjectType;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObjectType;
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.utils.RuntimeUtils;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.IOUtils;

public class LBUtils {

    private static final Log log = Log.getLog(LBUtils.class);

    /**
     * Placeholder names that are not date-based. CMPOptions resolves them from the task's data
     * source and first source object; replaceVariables alone takes them from JVM system properties.
     */
    public static final String VARIABLE_PROJECT = "project";
    public static final String VARIABLE_DATASOURCE = "datasource";
    public static final String VARIABLE_HOST = "host";
    public static final String VARIABLE_DATABASE = "database";
    public static final String VARIABLE_SCHEMA = "schema";

    /**
     * Date-based placeholder names, computed from the current clock on each call to
     * replaceVariables.
     */
    private static final String VARIABLE_DATE = "date";
    private static final String VARIABLE_TIMESTAMP = "timestamp";
    private static final String VARIABLE_YEAR = "year";
    private static final String VARIABLE_MONTH = "month";
    private static final String VARIABLE_DAY = "day";

    /**
     * Every name replaceVariables recognises, non-date names first.
     */
    public static final String[] ALL_VARIABLES = new String[] {
        VARIABLE_PROJECT,
        VARIABLE_DATASOURCE,
        VARIABLE_HOST,
        VARIABLE_DATABASE,
        VARIABLE_SCHEMA,
        VARIABLE_DATE,
        VARIABLE_TIMESTAMP,
        VARIABLE_YEAR,
        VARIABLE_MONTH,
        VARIABLE_DAY
    };

    /**
     * Maps a reference-side name to its comparison-side name. The name is matched
     * case-insensitively, first against each reference schema name and then against its catalog
     * name, and the first matching comparison wins. For example, a comparison from PUBLIC to
     * public_copy gives getTargetSchema(cc, "public") = "public_copy". The result is null when no
     * comparison matches.
     */
    public static String getTargetSchema(CompareControl compareControl, String schemaName) {
        CompareControl.SchemaComparison[] schemaComparisons = compareControl.getSchemaComparisons();
        for (CompareControl.SchemaComparison sc : schemaComparisons) {
            if (sc.getReferenceSchema() != null) {
                if (sc.getReferenceSchema().getSchemaName() != null && sc.getReferenceSchema().getSchemaName().equalsIgnoreCase(schemaName)) {
                    return sc.getComparisonSchema().getSchemaName();
                } else if (sc.getReferenceSchema().getCatalogName() != null && sc.getReferenceSchema().getCatalogName().equalsIgnoreCase(schemaName)) {
                    return sc.getComparisonSchema().getCatalogName();
                }
            }
        }
        return null;
    }

    /**
     * Resolves the engine in two steps: the id from the options if it is set and registered,
     * otherwise the registry default. Creation failures are only logged at debug level and give
     * null, so callers must handle a null engine.
     */
    public static CMPCompareEngine createDiffEngine(CMPOptions options) {
        SCMPDiffEngineDescriptor diffEngineDescriptor = null;
        if (!CommonUtils.isEmpty(options.getDiffEngineId())) {
            diffEngineDescriptor = SCMPEngineRegistry.getInstance().getDiffEngine(options.getDiffEngineId());
            if (diffEngineDescriptor == null) {
                log.warn("Diff engine '" + options.getDiffEngineId() + "' not found. Use default.");
            }
        }
        // This covers both an empty id and an unknown one.
        if (diffEngineDescriptor == null) {
            diffEngineDescriptor = SCMPEngineRegistry.getInstance().getDefaultDiffEngine();
        }
        CMPCompareEngine diffEngine = null;
        try {
            diffEngine = diffEngineDescriptor.createEngine();
        } catch (DBException e) {
            log.debug("Can't create comparison engine", e);
        }
        return diffEngine;
    }

    /**
     * Date variables use the current time of each call, and month and day are zero-padded, so
     * March gives "03". Any other name falls through to System.getProperty, which returns null
     * when the property is not set.
     */
    public static String replaceVariables(String name) {
        switch (name) {
            case VARIABLE_TIMESTAMP:
                return RuntimeUtils.getCurrentTimeStamp();
            case VARIABLE_DATE:
                return RuntimeUtils.getCurrentDate();
            case VARIABLE_YEAR:
                return new SimpleDateFormat("yyyy").format(new Date());
            case VARIABLE_MONTH:
                return new SimpleDateFormat("MM").format(new Date());
            case VARIABLE_DAY:
                return new SimpleDateFormat("dd").format(new Date());
        }
        // VARIABLE_PROJECT, VARIABLE_DATASOURCE, VARIABLE_DATABASE, VARIABLE_HOST
        return System.getProperty(name);
    }

    /**
     * The file lives in the platform temp folder under "scmp-diff-reports".
     */
    public static Path createReportFile(SCMPReportEngineDescriptor engine) throws IOException {
        Path tempFolder = DBWorkbench.getPlatform().getTempFolder(new VoidProgressMonitor(), "scmp-diff-reports");
        // The name is "diff-report-", the engine id, a local yyyyMMddHHmmss stamp and the engine
        // extension. The stamp has one-second resolution, so two reports from the same engine in
        // the same second resolve to the same path.
        return tempFolder.resolve("diff-report-" + engine.getId() + "-" + new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis()) + "." + engine.getFileExtension());
    }

    /**
     * Generates the report into a fresh temp file and then copies it to the output file chosen in
     * the options for the task's project.
     */
    public static void createAndExportReportFile(DBRProgressMonitor monitor, DBTTask task, CMPOptions options, CMPResult cmpResult) throws DBException, IOException {
        SCMPReportEngineDescriptor descriptor = SCMPEngineRegistry.getInstance().getReportEngine(options.getReportEngineId());
        CMPReportEngine reportEngine = descriptor.createEngine();
        Path reportFile = LBUtils.createReportFile(descriptor);

        monitor.subTask("Generate report");
        // try-with-resources closes and flushes the temp file before it is copied; copying earlier
        // could give a truncated report.
        try (OutputStream os = Files.newOutputStream(reportFile)) {
            reportEngine.generateDiffReport(monitor, cmpResult, os);
        }

        // Copy errors are not thrown from here; exportReportFile reports them through the UI.
        LBUtils.exportReportFile(options.getOutputFile(monitor, task.getProject()), reportFile);
    }

    /**
     * Opens the target for writing, which creates or truncates it. An IOException from either file
     * is shown as an error dialog instead of being rethrown, so callers cannot detect a failed
     * copy.
     */
    public static void exportReportFile(Path targetFile, Path reportFile) {
        try (InputStream is = Files.newInputStream(reportFile);
            OutputStream os = Files.newOutputStream(targetFile)
        ) {
            IOUtils.fastCopy(is, os);
        } catch (IOException e) {
            DBWorkbench.getPlatformUI().showError(SCMPMessages.report_save_title, SCMPMessages.report_save_error, e);
        }
    }

    /**
     * The JVM system property takes precedence over the global preference. The preference is used
     * only when the property is empty, and when both are empty the result is false and the options
     * are left untouched.
     */
    public static boolean checkLBLicense(DBPPreferenceStore globalPreferences, CMPOptions cmpOptions) {
        String property = System.getProperty("liquibase.license.key");
        String licenseInPreferences = globalPreferences.getString("@dbeaver-prop-lb-lic@");

        if (CommonUtils.isNotEmpty(property)) {
            return checkLicenseState(property, cmpOptions);
        } else if (CommonUtils.isNotEmpty(licenseInPreferences)) {
            return checkLicenseState(licenseInPreferences, cmpOptions);
        } else return false;
    }

    /**
     * Installs the key through the license service of the current Liquibase scope. Only result
     * code 0 counts as success and marks the options as licensed. On failure the method returns
     * false without clearing a flag set earlier.
     */
    private static boolean checkLicenseState(String key, CMPOptions cmpOptions) {
        LicenseService licenseService = Scope.getCurrentScope().getSingleton(LicenseServiceFactory.class).getLicenseService();
        Location licenseKeyLocation = new Location("property " + "liquibaseProLicenseKey", key);
        LicenseInstallResult licenseInstallResult = licenseService.installLicense(licenseKeyLocation);
        if (licenseInstallResult.code == 0) {
            cmpOptions.setHasLiquibaseLicense(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the name of the table or relation that owns a constraint, column or index. It
     * returns null for other object kinds, or when the owner is not set on the object.
     */
    public static String getParentName(DatabaseObject object) {
        // These kinds keep their owner in the "table" attribute, which is read as a Table.
        if ((object instanceof PrimaryKey) || (object instanceof CheckConstraint)) {
            // PK and SQL Logic Checks
            Table table = object.getAttribute("table", Table.class);
            if (table != null) {
                return table.getName();
            }
        } else if (object instanceof Column) {
            Relation relation = ((Column) object).getRelation();
            if (relation != null) {
                return relation.getName();
            }
        } else if (object instanceof ForeignKey) {
            Table fkTable = ((ForeignKey) object).getForeignKeyTable();
            if (fkTable != null) {
                return fkTable.getName();
            }
        } else if (object instanceof UniqueConstraint || object instanceof Index) {
            Relation relation = object.getAttribute("table", Relation.class);
            if (relation != null) {
                return relation.getName();
            }
        }
        return null;
    }

    /**
     * Groups change items by their catalog-and-schema container, with null names passed as empty
     * strings. The LinkedHashMap keeps containers in the order they are first seen. Items without
     * an inner name become top-level entries, while items with one are attached as inner changes
     * of the entry that has the same object name.
     */
    public static Map<String, List<ResultObjectInfo>> getChangedItemsMap(CMPResult result) {
        Map<String, List<ResultObjectInfo>> containerMap = new LinkedHashMap<>();
        for (CMPResultChangeItem item : result.getChangeSet().getChangeItems()) {
            String containerName = DBUtils.getSimpleQualifiedName(
                CommonUtils.notEmpty(item.getCatalogName()),
                CommonUtils.notEmpty(item.getSchemaName())
            );
            // The container's list is created before the name check, so a container whose items
            // all lack an object name still shows up with an empty list.
            List<ResultObjectInfo> objectInfoList = containerMap.computeIfAbsent(containerName, s -> new ArrayList<>());

            String objectName = item.getObjectName();
            if (CommonUtils.isEmpty(objectName)) {
                log.warn("Can't detect change owner object name: " + item.toString());
                continue;
            }
            String innerName = item.getInnerName();
            // Attachment depends on order. If an inner item comes before its owner, a placeholder
            // owner entry is created, and a later top-level item with that name is added as a
            // separate entry.
            if (innerName == null) {
                objectInfoList.add(new ResultObjectInfo(item));
            } else {
                // Attach inner item to outer
                ResultObjectInfo objectInfo = findObjectForInnerItem(objectInfoList, objectName, item);
                if (objectInfo != null) {
                    objectInfo.getInnerChanges().add(item);
                }
            }
        }
        return containerMap;
    }

    /**
     * Returns the first entry whose object name equals the given name (null-safe exact match). If
     * none exists, it appends and returns a new table-typed entry with that name, so the result is
     * never null.
     */
    private static ResultObjectInfo findObjectForInnerItem(List<ResultObjectInfo> objectInfoList, String objectName, CMPResultChangeItem innerItem) {
        for (ResultObjectInfo info : objectInfoList) {
            if (CommonUtils.equalObjects(objectName, info.getObjectName())) {
                return info;
            }
        }
        DBSObjectType innerType = innerItem.getObjectType();
        DBSObjectType outerType;
        if (innerType == RelationalObjectType.TYPE_TABLE_COLUMN || innerType == RelationalObjectType.TYPE_CONSTRAINT) {
            outerType = RelationalObjectType.TYPE_TABLE;
        } else {
            outerType = RelationalObjectType.TYPE_TABLE;
        }

        ResultObjectInfo objectInfo = new ResultObjectInfo(outerType, objectName);
        objectInfoList.add(objectInfo);
        return objectInfo;
    }

    /**
     * The reverse of getTargetSchema. It matches the comparison side's schema name and then its
     * catalog name case-insensitively, and returns the matching reference-side name, or null.
     */
    public static String getSourceSchema(CompareControl compareControl, String targetSchema) {
        CompareControl.SchemaComparison[] schemaComparisons = compareControl.getSchemaComparisons();
        for (CompareControl.SchemaComparison sc : schemaComparisons) {
            if (sc.getReferenceSchema() != null) {
                if (sc.getComparisonSchema().getSchemaName() != null && sc.getComparisonSchema().getSchemaName().equalsIgnoreCase(targetSchema)) {
                    return sc.getReferenceSchema().getSchemaName();
                } else if (sc.getComparisonSchema().getCatalogName() != null && sc.getComparisonSchema().getCatalogName().equalsIgnoreCase(targetSchema)) {
                    return sc.getReferenceSchema().getCatalogName();
                }
            }
        }
        return null;
    }

    /**
     * The same as getSourceSchema but matches catalog names only.
     */
    public static String getSourceCatalog(CompareControl compareControl, String targetCatalog) {
        CompareControl.SchemaComparison[] schemaComparisons = compareControl.getSchemaComparisons();
        for (CompareControl.SchemaComparison sc : schemaComparisons) {
            if (sc.getReferenceSchema() != null) {
                if (sc.getComparisonSchema().getCatalogName() != null && sc.getComparisonSchema().getCatalogName().equalsIgnoreCase(targetCatalog)) {
                    return sc.getReferenceSchema().getCatalogName();
                }
            }
        }
        return null;
    }
}
