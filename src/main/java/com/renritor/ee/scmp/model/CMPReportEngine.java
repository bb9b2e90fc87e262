package com.renritor.ee.scmp.model;

import java.io.IOException;
import java.io.OutputStream;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Generates diff report and writes it to the output stream
 */
public interface CMPReportEngine {

    /**
     * Writes the report for result into contentStream, which the caller supplies.
     */
    void generateDiffReport(
        DBRProgressMonitor monitor,
        CMPResult result,
        OutputStream contentStream) throws IOException, CMPException;

}
