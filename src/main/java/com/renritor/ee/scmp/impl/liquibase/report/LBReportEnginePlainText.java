/*
 * Writes a schema-compare result as plain text. Each filtered Liquibase change set is serialized
 * by the "txt" serializer and appended to the caller's stream, followed by a newline.
 * generateDiffReport runs the work inside LBExtensionRuntime.runReport with the monitor. The
 * lambda passes any failure through unchanged, so IOException and CMPException reach the caller as
 * declared.
 */
package com.renritor.ee.scmp.impl.liquibase.report;

import com.renritor.ee.scmp.impl.liquibase.LBExtensionRuntime;
import com.renritor.ee.scmp.impl.liquibase.LBResultChangeSet;
import com.renritor.ee.scmp.model.CMPException;
import com.renritor.ee.scmp.model.CMPResult;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import liquibase.changelog.ChangeSet;
import liquibase.serializer.ChangeLogSerializer;
import liquibase.serializer.ChangeLogSerializerFactory;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.utils.GeneralUtils;

public class LBReportEnginePlainText extends LBReportEngineAbstract {
    private static final Log log = Log.getLog(LBReportEnginePlainText.class);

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
        // The cast assumes the result came from the Liquibase engine; any other change-set type
        // raises ClassCastException here.
        LBResultChangeSet changeSet = (LBResultChangeSet) result.getChangeSet();
        List<ChangeSet> lbChangeSets = getFilteredLBChangeSets(changeSet);

        // Characters are encoded with the default file encoding. The writer is never closed, so
        // the caller's stream stays open.
        Writer writer = new OutputStreamWriter(stream, GeneralUtils.getDefaultFileEncoding());

        // If no "txt" serializer is registered, CMPException is thrown before any output is
        // written.
        final ChangeLogSerializer serializer = ChangeLogSerializerFactory.getInstance().getSerializer("txt");
        if (serializer == null) {
            throw new CMPException("Plaintext log serializer not found");
        }
        for (ChangeSet cs : lbChangeSets) {
            String csString = serializer.serialize(cs, true);
            writer.write(csString);
            writer.write("\n");
        }
        // Flushing pushes the buffered characters into the stream; without it the end of the
        // report could stay in the writer.
        writer.flush();
    }

    // Rethrows any throwable (including checked ones) without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
