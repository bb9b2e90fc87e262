/*
 * Runs a saved schema comparison task between a source and a target. It loads options from the
 * task properties, requires both data source containers and a non-empty object list on each side,
 * then runs the comparison engine under a progress monitor and can write a report file. Results or
 * errors go to the listener's taskFinished after taskStarted. Check failures surface as an error
 * dialog, and engine exceptions are only logged.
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

public class SCMPTaskHandler implements DBTTaskHandler, DBTTaskImportTransformer {

    @Override
    public boolean transformTaskState(Map<String, Object> state, Map<String, String> projectNames) {
        // Delegates import-time remapping of project references to the shared helper, using
        // projectNames.
        return DBTTaskImportTransformer.remapProjectReference(state, projectNames);
    }

    @Override
    public DBTTaskRunStatus executeTask(
        DBRRunnableContext runnableContext,
        DBTTask task, Locale locale, Log log,
        PrintStream logStream, DBTTaskExecutionListener listener) {
        // false here, whereas the changelog handler passes true.
        CMPOptions options = new CMPOptions(false);
        options.loadConfiguration(runnableContext, task.getProperties());
        listener.taskStarted(task);
        try {
            runnableContext.run(
                true,
                true,
                monitor -> {
                    DBPDataSourceContainer sourceContainer = options.getSourceDataSourceContainer();
                    DBPDataSourceContainer targetContainer = options.getTargetDataSourceContainer();
                    // A missing container on either side fails the task. The exception is wrapped
                    // so the outer catch can unwrap it for the listener and the dialog.
                    if (sourceContainer == null || targetContainer == null) {
                        throw new InvocationTargetException(new DBException("Containers for comparison are missing"));
                    }
                    List<DBSObject> sourceInputObjects = options.getSourceInputObjects();
                    List<DBSObject> targetInputObjects = options.getTargetInputObjects();
                    // Both lists must be non-null, and one empty side is enough to stop the
                    // comparison.
                    if (sourceInputObjects.isEmpty() || targetInputObjects.isEmpty()) {
                        throw new InvocationTargetException(new DBException("There are no objects for comparison"));
                    }

                    // Restarts progress at 100 units with a title naming both sides, then the
                    // engine step restarts it again at 10.
                    monitor.beginTask(
                        "Compare '" + DBUtils.getObjectFullName(sourceContainer, DBPEvaluationContext.UI) + "' <-> '" +
                            DBUtils.getObjectFullName(targetContainer, DBPEvaluationContext.UI) + "'",
                        100);

                    // Engine logging goes to the task's stream until the finally block clears the
                    // writer back to null.
                    Log.setLogWriter(logStream);
                    Throwable error = null;
                    CMPResult cmpResult = null;
                    // Closing the engine through try-with-resources happens on success and on
                    // failure alike.
                    try (CMPCompareEngine engine = LBUtils.createDiffEngine(options)) {
                        monitor.beginTask("Perform diff using engine...", 10);
                        monitor.subTask("Prepare");
                        cmpResult = engine.compareObjects(monitor, options);
                        // The report is written only when export is enabled and the engine
                        // returned a result.
                        if (options.isExportFile() && cmpResult != null) {
                            LBUtils.createAndExportReportFile(monitor, task, options, cmpResult);
                        }

                    } catch (Exception e) {
                        error = e;
                        log.debug("Can't compare objects", e);
                    } finally {
                        monitor.done();
                        Log.setLogWriter(null);
                    }
                    // Receives a null result when the engine threw.
                    listener.taskFinished(task, cmpResult, error, options);
                }
            );

        } catch (InvocationTargetException e) {
            // Uses the wrapped cause, not the wrapper, for both the listener and the dialog.
            listener.taskFinished(task, null, e.getTargetException(), options);
            DBWorkbench.getPlatformUI().showError(
                SCMPMessages.schema_compare_title, SCMPMessages.schema_compare_error, e.getTargetException());
        } catch (InterruptedException e) {
            // Covers cancellation of the runnable context, which is passed to the listener and
            // logged at debug level.
            listener.taskFinished(task, null, e, options);
            log.debug("Canceled by user", e);
        }
        // The same empty status comes back whether the comparison succeeded, failed or was
        // cancelled.
        return new DBTTaskRunStatus();
    }

}
