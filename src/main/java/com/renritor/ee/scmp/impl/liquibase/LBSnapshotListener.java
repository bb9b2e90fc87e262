package com.renritor.ee.scmp.impl.liquibase;

import liquibase.database.Database;
import liquibase.snapshot.SnapshotListener;
import liquibase.structure.DatabaseObject;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Shows each object Liquibase snapshots as a monitor subtask, after a prefix naming the side
 * ("SRC", "TARGET", "NEW").
 */
public class LBSnapshotListener implements SnapshotListener {
    private final String prefix;
    private final DBRProgressMonitor monitor;

    public LBSnapshotListener(String prefix, DBRProgressMonitor monitor) {
        this.prefix = prefix;
        this.monitor = monitor;
    }

    @Override
    public void willSnapshot(DatabaseObject example, Database database) {
        monitor.subTask(prefix + ": " + example.getObjectTypeName() + " " + example.getName());
    }

    @Override
    public void finishedSnapshot(DatabaseObject example, DatabaseObject snapshot, Database database) {
    }
}
