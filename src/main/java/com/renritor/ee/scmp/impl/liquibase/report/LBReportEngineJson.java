/*
 * Writes the enabled Liquibase changesets as a JSON changelog and otherwise works the same as the
 * XML changelog engine. The work runs inside LBExtensionRuntime.runReport, and checked exceptions
 * pass through sneakyThrow to the caller unchanged.
 */
package com.renritor.ee.scmp.impl.liquibase.report;

import com.renritor.ee.scmp.impl.liquibase.LBExtensionRuntime;
import com.renritor.ee.scmp.impl.liquibase.LBResultChangeSet;
import com.renritor.ee.scmp.model.CMPException;
import com.renritor.ee.scmp.model.CMPResult;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import liquibase.changelog.ChangeSet;
import liquibase.serializer.ChangeLogSerializer;
import liquibase.serializer.ChangeLogSerializerFactory;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class LBReportEngineJson extends LBReportEngineAbstract {

    private static final Log log = Log.getLog(LBReportEngineJson.class);

    @Override
    public void generateDiffReport(DBRProgressMonitor monitor, CMPResult result, OutputStream stream) throws IOException, CMPException {
        LBExtensionRuntime.runReport(monitor, () -> {
            try {
                generateReport(result, stream);
                return null;
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        });
    }

    /**
     * Uses the serializer registered for "json" and fails with CMPException when none is
     * available. Only changesets containing an enabled change are written.
     */
    private void generateReport(CMPResult result, OutputStream stream) throws IOException, CMPException {
        LBResultChangeSet changeSet = (LBResultChangeSet)result.getChangeSet();
        List<ChangeSet> lbChangeSets = getFilteredLBChangeSets(changeSet);

        ChangeLogSerializer serializer = ChangeLogSerializerFactory.getInstance().getSerializer("json");
        if (serializer == null) {
            throw new CMPException("JSON log serializer not found");
        }
        serializer.write(lbChangeSets, stream);
    }

    // Rethrows checked exceptions out of the lambda without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The method never returns; the declared return type only lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }

}
