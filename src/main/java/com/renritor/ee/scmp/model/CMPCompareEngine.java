/*
 * An engine that compares objects according to the given options and must be closed after use.
 */
package com.renritor.ee.scmp.model;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface CMPCompareEngine extends AutoCloseable {

    CMPResult compareObjects(DBRProgressMonitor monitor, CMPOptions options) throws CMPException;

}
