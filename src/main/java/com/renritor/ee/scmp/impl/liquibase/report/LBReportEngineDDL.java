/*
 * Turns the Liquibase diff into SQL for the target database in two forms. generateDiffReport
 * writes all enabled changes as one script to a stream. generateDiffQueries returns one query per
 * generated SQL statement, each linked to its change item. Both run inside
 * LBExtensionRuntime.runReport, and a change that fails to generate is logged and skipped rather
 * than ending the report.
 */
package com.renritor.ee.scmp.impl.liquibase.report;

import com.renritor.ee.scmp.impl.liquibase.LBExtensionRuntime;
import com.renritor.ee.scmp.impl.liquibase.LBResultChangeItem;
import com.renritor.ee.scmp.impl.liquibase.LBResultChangeSet;
import com.renritor.ee.scmp.model.CMPException;
import com.renritor.ee.scmp.model.CMPQueryReportEngine;
import com.renritor.ee.scmp.model.CMPResult;
import com.renritor.ee.scmp.model.CMPResultQuery;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.utils.GeneralUtils;

public class LBReportEngineDDL extends LBReportEngineAbstract implements CMPQueryReportEngine {

    private static final Log log = Log.getLog(LBReportEngineDDL.class);

    @Override
    public void generateDiffReport(DBRProgressMonitor monitor, CMPResult result, OutputStream stream) throws IOException, CMPException {
        LBExtensionRuntime.runReport(monitor, () -> {
            try {
                generateReport(monitor, result, stream);
                return null;
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        });
    }

    /**
     * Walks every source-diff changeset and skips disabled changes one by one. When no target
     * database is set, the source database's SQL dialect is used instead.
     */
    private void generateReport(DBRProgressMonitor monitor, CMPResult result, OutputStream stream) throws IOException, CMPException {
        LBResultChangeSet changeSet = (LBResultChangeSet)result.getChangeSet();
        List<ChangeSet> lbChangeSets = changeSet.getSourceDiff();
        Database targetDatabase = changeSet.getTargetDatabase();
        if (targetDatabase == null) {
            targetDatabase = changeSet.getSourceDatabase();
        }

        // The writer is flushed but never closed, so the output stream stays open and the caller
        // remains responsible for closing it.
        Writer writer = new OutputStreamWriter(stream, GeneralUtils.getDefaultFileEncoding());

        int changeCount = countChanges(result);
        monitor.beginTask("Generate DDL for changeset", changeCount);
        for (ChangeSet changeset : lbChangeSets) {
            List<Change> changes = changeset.getChanges();
            for (Change change : changes) {
                monitor.subTask("Process change " + change.getDescription());
                if (!changeSet.isChangeEnabled(change)) {
                    continue;
                }
                try {
                    // A failure here drops only this change's SQL; the rest of the script is still
                    // written.
                    targetDatabase.saveStatements(change, null, writer);
                } catch (Exception e) {
                    log.debug("Error generating change SQL: " + e.getMessage());
                }
                // Progress advances only for enabled changes, while the total from countChanges
                // includes disabled ones.
                monitor.worked(1);
            }

        }
        monitor.done();
        writer.flush();
    }

    @Override
    public CMPResultQuery[] generateDiffQueries(DBRProgressMonitor monitor, CMPResult result) throws IOException, CMPException {
        return LBExtensionRuntime.runReport(monitor, () -> {
            try {
                return generateQueries(monitor, result);
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        });
    }

    /**
     * Iterates the change items instead of the changesets. Each enabled change yields statements,
     * and each statement can expand into several SQL strings, each stored as its own query. For
     * example, one change giving two statements of one SQL each adds two queries. Unlike
     * generateReport, this method has no fallback to the source database.
     */
    private CMPResultQuery[] generateQueries(DBRProgressMonitor monitor, CMPResult result) throws IOException, CMPException {
        List<CMPResultQuery> queries = new ArrayList<>();
        LBResultChangeSet changeSet = (LBResultChangeSet)result.getChangeSet();
        Database targetDatabase = changeSet.getTargetDatabase();
        int changeCount = countChanges(result);
        monitor.beginTask("Generate DDL for changeset", changeCount);
        for (LBResultChangeItem changeItem : changeSet.getChangeItems()) {
            monitor.subTask("Process change " + changeItem.getChange().getDescription());
            if (!changeItem.isEnabled()) {
                continue;
            }
            try {
                // A failure while generating for one item discards only that item's queries that
                // were not yet added; queries added earlier from the same item remain.
                SqlStatement[] statements = changeItem.getChange().generateStatements(targetDatabase);
                for (SqlStatement statement : statements) {
                    for (Sql sql : SqlGeneratorFactory.getInstance().generateSql(statement, targetDatabase)) {
                        queries.add(new CMPResultQuery(changeItem, sql.toSql()));
                    }
                }
            } catch (Exception e) {
                log.debug("Error generating change SQL: " + e.getMessage());
            }
            monitor.worked(1);
        }
        return queries.toArray(new CMPResultQuery[0]);
    }

    // Rethrows checked exceptions out of the lambda without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
