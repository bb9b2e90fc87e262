/*
 * Writes a schema-compare result as YAML. The filtered Liquibase change sets go in one batch to
 * the "yaml" serializer, which writes straight to the caller's stream. The work runs inside
 * LBExtensionRuntime.runReport, and the lambda rethrows any failure unwrapped, so the declared
 * IOException and CMPException propagate.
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

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class LBReportEngineYaml extends LBReportEngineAbstract {

    @Override
    public void generateDiffReport(DBRProgressMonitor monitor, CMPResult result, OutputStream stream) throws IOException, CMPException {

        LBExtensionRuntime.runReport(monitor, () -> {
            try {
                generateReport(result, stream);
                return null;
            } catch (Throwable e) {
                throw rethrow(e);
            }
        });
    }

    private void generateReport(CMPResult result, OutputStream stream) throws IOException, CMPException {
        LBResultChangeSet changeSet = (LBResultChangeSet) result.getChangeSet();
        List<ChangeSet> lbChangeSets = getFilteredLBChangeSets(changeSet);

        // If no "yaml" serializer is registered, nothing is written and CMPException is thrown.
        final ChangeLogSerializer serializer = ChangeLogSerializerFactory.getInstance().getSerializer("yaml");
        if (serializer == null) {
            throw new CMPException("YAML log serializer not found");
        }
        serializer.write(lbChangeSets, stream);
    }

    // Rethrows any throwable (including checked ones) without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so a checked throwable escapes the
        // lambda without being declared. The RuntimeException return type only lets callers write
        // "throw".
        throw (T) thrown;
    }

}
