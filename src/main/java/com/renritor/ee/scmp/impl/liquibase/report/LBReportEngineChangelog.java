/*
 * Writes the enabled Liquibase changesets as an XML changelog. generateDiffReport runs the work
 * through LBExtensionRuntime.runReport with the monitor. The lambda rethrows any failure unchanged
 * through sneakyThrow, so callers see the original IOException or CMPException.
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

public class LBReportEngineChangelog extends LBReportEngineAbstract {

    private static final Log log = Log.getLog(LBReportEngineChangelog.class);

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
     * Serialises only changesets that contain an enabled change, using the serializer registered
     * for "xml". It fails with CMPException when no such serializer exists, and the caller keeps
     * ownership of the stream.
     */
    private void generateReport(CMPResult result, OutputStream stream) throws IOException, CMPException {
        LBResultChangeSet changeSet = (LBResultChangeSet) result.getChangeSet();
        List<ChangeSet> lbChangeSets = getFilteredLBChangeSets(changeSet);

        ChangeLogSerializer serializer = ChangeLogSerializerFactory.getInstance().getSerializer("xml");
        if (serializer == null) {
            throw new CMPException("XML log serializer not found");
        }
        serializer.write(lbChangeSets, stream);
    }

    // Rethrows checked exceptions out of the lambda without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type lets call sites write "throw sneakyThrow(e)" to satisfy
        // flow analysis; the method never returns normally.
        throw (T) thrown;
    }

}
