package com.renritor.ee.scmp;

import com.renritor.ee.scmp.model.CMPOptions;
import com.renritor.ee.scmp.model.CMPResult;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.model.task.DBTTaskExecutionListener;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.JDBCDataSourceContainer;
import standin.SCMPLauncher;

/**
 * Joins the plug-in as the launcher does: a stand-in platform, H2 databases in memory and tasks
 * saved from CMPOptions. It records what the listener and the platform UI are told.
 */
public abstract class PluginTestCase implements DBTTaskExecutionListener {
    /**
     * A source and a target that differ in each kind of change: a table and a view only in the
     * source, a column only in the source, a column type, and a table only in the target.
     */
    public static final String SOURCE = "CREATE TABLE T1(ID INT PRIMARY KEY, NAME VARCHAR(20), EXTRA INT);"
        + "CREATE TABLE ONLY_SRC(ID INT); CREATE VIEW V1 AS SELECT ID FROM T1; CREATE SCHEMA S2; CREATE TABLE S2.X(ID INT)";
    public static final String TARGET = "CREATE TABLE T1(ID INT PRIMARY KEY, NAME VARCHAR(10)); CREATE TABLE ONLY_TGT(ID INT); CREATE SCHEMA S2";

    private static final AtomicInteger DATABASES = new AtomicInteger();

    @TempDir
    protected Path temp;
    protected DBPPlatform platform;
    protected DBPProject project;
    protected JDBCDataSourceContainer source;
    protected JDBCDataSourceContainer target;
    protected final List<String> shownErrors = new ArrayList<>();
    protected boolean started;
    protected Throwable error;
    protected CMPOptions settings;
    private Object finishedResult;

    @BeforeEach
    void startHost() throws Exception {
        platform = SCMPLauncher.startPlatform(temp);
        project = platform.getWorkspace().getProject(SCMPLauncher.PROJECT_NAME);
        DBWorkbench.setPlatformUI((title, message, e) -> shownErrors.add(title + ": " + message + ": " + e.getMessage()));
        source = database("SOURCE", SOURCE);
        target = database("TARGET", TARGET);
    }

    /**
     * A new in-memory H2 database built by the script, as a data source of the project.
     */
    protected JDBCDataSourceContainer database(String id, String script) throws Exception {
        String url = "jdbc:h2:mem:" + id + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            statement.execute(script);
        }
        return new JDBCDataSourceContainer(project, id, url);
    }

    protected CMPOptions options(JDBCDataSourceContainer source, String sourceSchemas, JDBCDataSourceContainer target, String targetSchemas) throws Exception {
        return SCMPLauncher.createOptions(platform, source, sourceSchemas, target, targetSchemas);
    }

    /**
     * Saves the options into a task, lays the key=value settings over it and runs it.
     */
    protected CMPResult run(CMPOptions options, String... settings) {
        return run(SCMPLauncher.createTask(project, options, List.of(settings)));
    }

    protected CMPResult run(DBTTask task) {
        return run(task, (fork, cancelable, runnable) -> runnable.run(new VoidProgressMonitor()));
    }

    protected CMPResult run(DBTTask task, DBRRunnableContext runnableContext) {
        SCMPLauncher.runTask(task, runnableContext, this);
        return (CMPResult) finishedResult;
    }

    @Override
    public void taskStarted(DBTTask task) {
        started = true;
    }

    @Override
    public void taskFinished(DBTTask task, Object result, Throwable error, Object settings) {
        this.finishedResult = result;
        this.error = error;
        this.settings = (CMPOptions) settings;
    }
}
