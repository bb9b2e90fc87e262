/*
 * The launcher (see README, "stubs/"): does the host's part for one task and no more. It loads
 * plugin.xml into the Equinox extension registry, sets up the stand-in platform with one project
 * holding the data sources, builds the task's settings as the host's wizard does, runs the task
 * handler and prints what the listener gets.
 *
 *   compare <source JDBC URL> <schema>[,<schema>...] <target JDBC URL> <schema>[,<schema>...] [key=value ...]
 *   changelog <source JDBC URL> <schema>[,<schema>...] [key=value ...]
 */
package standin;

import com.renritor.ee.scmp.impl.liquibase.LBUtils;
import com.renritor.ee.scmp.impl.liquibase.report.LBReportEngineDDL;
import com.renritor.ee.scmp.model.CMPOptions;
import com.renritor.ee.scmp.model.CMPResult;
import com.renritor.ee.scmp.model.CMPResultChangeItem;
import com.renritor.ee.scmp.model.CMPResultQuery;
import com.renritor.ee.scmp.model.ResultObjectInfo;
import com.renritor.ee.scmp.model.tasks.SCMPChangelogTaskHandler;
import com.renritor.ee.scmp.model.tasks.SCMPTaskHandler;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.model.task.DBTTaskExecutionListener;
import org.jkiss.dbeaver.model.task.DBTTaskHandler;
import org.jkiss.dbeaver.model.task.DBTTaskType;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class SCMPLauncher {
    private static final Log log = Log.getLog(SCMPLauncher.class);

    public static final String PLUGIN_ID = "com.renritor.scmp";
    public static final String PROJECT_NAME = "General";
    public static final String COMPARE_TASK = "Schema compare";
    public static final String CHANGELOG_TASK = "Create changelog";
    /**
     * Saved settings that hold lists; a key=value argument for one of them is split at commas.
     */
    private static final Set<String> LIST_KEYS = Set.of("sourceObjects", "targetObjects", "excludedObjects");

    private static IExtensionRegistry registry;

    public static void main(String[] args) throws Exception {
        boolean changelog = args.length >= 3 && args[0].equals("changelog");
        if (!changelog && !(args.length >= 5 && args[0].equals("compare"))) {
            System.err.println("Usage: compare <source JDBC URL> <schema>[,<schema>...] <target JDBC URL> <schema>[,<schema>...] [key=value ...]");
            System.err.println("       changelog <source JDBC URL> <schema>[,<schema>...] [key=value ...]");
            System.exit(2);
        }
        DBPPlatform platform = startPlatform(Files.createTempDirectory("scmp-"));
        DBPProject project = platform.getWorkspace().getProject(PROJECT_NAME);

        JDBCDataSourceContainer source = new JDBCDataSourceContainer(project, "source", args[1]);
        JDBCDataSourceContainer target = changelog ? null : new JDBCDataSourceContainer(project, "target", args[3]);
        CMPOptions options = createOptions(platform, source, args[2], target, changelog ? null : args[4]);
        options.setExportFile(true);
        int settingsStart = changelog ? 3 : 5;
        DBTTask task = createTask(project, options, List.of(args).subList(settingsStart, args.length));
        runTask(task, (fork, cancelable, runnable) -> runnable.run(new VoidProgressMonitor()), new PrintingListener());
    }

    /**
     * Loads plugin.xml into the extension registry once per JVM, then sets up a new platform whose
     * workspace holds one empty project.
     */
    public static synchronized DBPPlatform startPlatform(Path tempFolder) throws Exception {
        if (registry == null) {
            Object token = new Object();
            IExtensionRegistry newRegistry = RegistryFactory.createRegistry(null, token, token);
            try (InputStream pluginXml = SCMPLauncher.class.getResourceAsStream("/plugin.xml")) {
                newRegistry.addContribution(pluginXml, ContributorFactorySimple.createContributor(PLUGIN_ID), false, "plugin.xml", null, token);
            }
            RegistryFactory.setDefaultRegistryProvider(() -> newRegistry);
            registry = newRegistry;
        }
        DBPPlatform platform = new DBPPlatform(tempFolder);
        platform.getWorkspace().addProject(new DBPProject(PROJECT_NAME));
        DBWorkbench.setPlatform(platform);
        return platform;
    }

    /**
     * Options as the host's wizard makes them: from the preferences, with the named schemas of
     * each side and the containers paired. target is null for a changelog.
     */
    public static CMPOptions createOptions(DBPPlatform platform, JDBCDataSourceContainer source, String sourceSchemas,
                                           JDBCDataSourceContainer target, String targetSchemas) throws Exception {
        CMPOptions options = new CMPOptions(platform.getPreferenceStore(), target == null);
        options.setSourceDataSourceContainer(source);
        options.setSourceInputObjects(findObjects(source, sourceSchemas));
        if (target != null) {
            options.setTargetDataSourceContainer(target);
            options.setTargetInputObjects(findObjects(target, targetSchemas));
            options.refreshSchemaMappings(true);
        }
        return options;
    }

    /**
     * A task whose properties hold the options as saveConfiguration writes them, with each
     * key=value setting laid over them.
     */
    public static DBTTask createTask(DBPProject project, CMPOptions options, List<String> settings) {
        Map<String, Object> properties = new LinkedHashMap<>();
        options.saveConfiguration(properties);
        for (String setting : settings) {
            String[] keyValue = setting.split("=", 2);
            String value = keyValue.length > 1 ? keyValue[1] : "";
            properties.put(keyValue[0], LIST_KEYS.contains(keyValue[0]) ? List.of(value.split(",")) : value);
        }
        return new DBTTask(project, new DBTTaskType(options.isOnlyChangelog() ? CHANGELOG_TASK : COMPARE_TASK), properties);
    }

    /**
     * Runs the task with the handler of its type, its log going to stdout.
     */
    public static void runTask(DBTTask task, DBRRunnableContext runnableContext, DBTTaskExecutionListener listener) {
        DBTTaskHandler handler = task.getType().getName().equals(CHANGELOG_TASK) ? new SCMPChangelogTaskHandler() : new SCMPTaskHandler();
        handler.executeTask(runnableContext, task, Locale.getDefault(), log, System.out, listener);
    }

    /**
     * The named schemas of the connection's current catalog, else the data source's schemas (or
     * catalogs) of those names. A name that matches nothing is left out with a warning.
     */
    public static List<DBSObject> findObjects(JDBCDataSourceContainer container, String names) throws Exception {
        DBRProgressMonitor monitor = new VoidProgressMonitor();
        JDBCDataSourceContainer.DataSource dataSource = container.getDataSource();
        String currentCatalog = dataSource.getDefaultContext(monitor, true).getConnection(monitor).getCatalog();
        DBSObject catalog = currentCatalog == null ? null : dataSource.getChild(monitor, currentCatalog);
        List<DBSObject> objects = new ArrayList<>();
        for (String name : names.split(",")) {
            DBSObject object = catalog instanceof DBSObjectContainer ? ((DBSObjectContainer) catalog).getChild(monitor, name) : null;
            if (!(object instanceof DBSSchema)) {
                object = dataSource.getChild(monitor, name);
            }
            if (object == null) {
                log.warn("No schema '" + name + "' in " + container.getName());
            } else {
                objects.add(object);
            }
        }
        return objects;
    }

    /**
     * Prints the result the way the host's result page lists it.
     */
    private static class PrintingListener implements DBTTaskExecutionListener {
        @Override
        public void taskStarted(DBTTask task) {
            System.out.println("Task '" + task.getType().getName() + "' started");
        }

        @Override
        public void taskFinished(DBTTask task, Object result, Throwable error, Object settings) {
            try {
                if (result instanceof CMPResult) {
                    printResult(task, (CMPResult) result, (CMPOptions) settings);
                }
            } catch (Exception e) {
                error = e;
            }
            if (error != null) {
                System.out.println("Error: " + error + (error.getCause() == null ? "" : " (" + error.getCause() + ")"));
            }
        }

        private void printResult(DBTTask task, CMPResult result, CMPOptions options) throws Exception {
            DBRProgressMonitor monitor = new VoidProgressMonitor();
            System.out.println(result);
            for (Map.Entry<String, List<ResultObjectInfo>> container : LBUtils.getChangedItemsMap(result).entrySet()) {
                System.out.println("Container " + container.getKey());
                for (ResultObjectInfo info : container.getValue()) {
                    System.out.println("  " + info.getActionName() + " " + info.getObjectName());
                    printDetails("    ", info.getObjectItem());
                    for (CMPResultChangeItem inner : info.getInnerChanges()) {
                        System.out.println("    " + new ResultObjectInfo(inner).getActionName() + " " + inner.getInnerName());
                        printDetails("      ", inner);
                    }
                }
            }
            for (CMPResultQuery query : new LBReportEngineDDL().generateDiffQueries(monitor, result)) {
                System.out.println("SQL for " + query.getChangeItem() + ": " + query.getQuery());
            }
            System.out.println("Liquibase log: " + options.getChangeLogFile());
            if (options.isExportFile()) {
                Path report = options.getOutputFile(monitor, task.getProject());
                System.out.println("Report: " + report);
                System.out.println(Files.readString(report));
            }
        }

        /**
         * The change's details, as the host's result page shows them under the change.
         */
        private void printDetails(String indent, CMPResultChangeItem item) {
            String details = item == null ? null : item.getChangeDetails();
            if (details != null) {
                System.out.println(indent + details);
            }
        }
    }
}
