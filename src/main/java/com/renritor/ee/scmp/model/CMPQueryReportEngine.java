/*
 * Declares one method that turns a comparison result into an array of query objects, given a
 * progress monitor.
 */
package com.renritor.ee.scmp.model;

import java.io.IOException;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Generates SQL update queries
 */
public interface CMPQueryReportEngine {
    CMPResultQuery[] generateDiffQueries(DBRProgressMonitor monitor, CMPResult diffResult) throws IOException, CMPException;
}
