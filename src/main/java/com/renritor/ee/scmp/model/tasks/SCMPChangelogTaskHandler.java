/*
 * Runs a saved changelog task. It builds options from the task properties, checks that a source
 * container and at least one source object are set, then drives a comparison engine inside a
 * runnable context and can export a report file. The listener hears taskStarted, then taskFinished
 * with either the result or the error. Validation failures and cancellation are handled outside
 * the runnable, and engine errors are handled inside it.
 */
package com.renritor.ee.scmp.model.tasks;

import com.renritor.ee.scmp.impl.liquibase.LBUtils;
import com.renritor.ee.scmp.internal.SCMPMessages;
import com.renritor.ee.scmp.model.CMPCompareEngine;
import com.renritor.ee.scmp.model.CMPOptions;
import com.renritor.ee.scmp.model.CMPResult;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.model.task.DBTTaskExecutionListener;
import org.jkiss.dbeaver.model.task.DBTTaskHandler;
import org.jkiss.dbeaver.model.task.DBTTaskImportTransformer;
import org.jkiss.dbeaver.model.task.DBTTaskRunStatus;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class SCMPChangelogTaskHandler implements DBTTaskHandler, DBTTaskImportTransformer {

    /**
     * Rewrites project references in imported task state through the shared helper, using
     * projectNames.
     */
    @Override
    public boolean transformTaskState(Map<String, Object> state, Map<String, String> projectNames) {
        return DBTTaskImportTransformer.remapProjectReference(state, projectNames);
    }

    @Override
    public DBTTaskRunStatus executeTask(
        DBRRunnableContext runnableContext,
        DBTTask task, Locale locale, Log log,
        PrintStream logStream,
        DBTTaskExecutionListener listener) {

        // Built with true here, while the compare handler passes false.
        CMPOptions options = new CMPOptions(true);
        options.loadConfiguration(runnableContext, task.getProperties());
        listener.taskStarted(task);
        try {
            runnableContext.run(
                true,
                true,
                monitor -> {
                    // Labels progress before validation, and later beginTask calls restart it with
                    // 100 and then 10 units.
                    monitor.beginTask(task.getType().getName(), 1);
                    monitor.subTask(task.getType().getName());

                    DBPDataSourceContainer sourceContainer = options.getSourceDataSourceContainer();
                    if (sourceContainer == null) {
                        // Wrapped in InvocationTargetException so the outer catch unwraps it,
                        // reports it to the listener and shows an error dialog.
                        throw new InvocationTargetException(new DBException("Container for the changelog is missing"));
                    }
                    List<DBSObject> sourceInputObjects = options.getSourceInputObjects();
                    // getSourceInputObjects must not return null here, and an empty list fails the
                    // task the same way as a missing container.
                    if (sourceInputObjects.isEmpty()) {
                        throw new InvocationTargetException(new DBException("There are no objects for the changelog"));
                    }

                    monitor.beginTask(
                        "Create changelog for '" +
                            DBUtils.getObjectFullName(sourceContainer, DBPEvaluationContext.UI) + "'",
                        100);

                    // Sends log output to the task's stream during the engine run, and the finally
                    // block resets it to null so that later logging stops going there.
                    Log.setLogWriter(logStream);
                    Throwable error = null;
                    CMPResult cmpResult = null;
                    // The engine is closed when the block exits, whether the comparison returned
                    // or threw.
                    try (CMPCompareEngine engine = LBUtils.createDiffEngine(options)) {
                        monitor.beginTask("Perform changelog using engine...", 10);
                        monitor.subTask("Prepare");
                        cmpResult = engine.compareObjects(monitor, options);
                        // The export runs only when it is requested and a result exists.
                        if (options.isExportFile() && cmpResult != null) {
                            LBUtils.createAndExportReportFile(monitor, task, options, cmpResult);
                        }
                    } catch (Exception e) {
                        error = e;
                        log.debug("Can't create changelog for objects", e);
                    } finally {
                        monitor.done();
                        Log.setLogWriter(null);
                    }
                    // cmpResult stays null if the engine threw before returning.
                    listener.taskFinished(task, cmpResult, error, options);
                }
            );

        } catch (InvocationTargetException e) {
            listener.taskFinished(task, null, e.getTargetException(), options);
            DBWorkbench.getPlatformUI().showError(
                SCMPMessages.changelog_create_title, SCMPMessages.changelog_create_error, e.getTargetException());
        } catch (InterruptedException e) {
            listener.taskFinished(task, null, e, options);
            log.debug("Canceled by user", e);
        }
        // A new default status is returned on every path, and the outcome travels through the
        // listener.
        return new DBTTaskRunStatus();
    }

}
