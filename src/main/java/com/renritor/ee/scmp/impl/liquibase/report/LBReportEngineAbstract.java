/*
 * Shared base for the Liquibase report engines. countChanges gives progress totals and
 * getFilteredLBChangeSets chooses which changesets a report serialises. Both cast the result's
 * change set to LBResultChangeSet, so they work only with results from the Liquibase diff.
 */
package com.renritor.ee.scmp.impl.liquibase.report;

import com.renritor.ee.scmp.impl.liquibase.LBResultChangeSet;
import com.renritor.ee.scmp.model.CMPReportEngine;
import com.renritor.ee.scmp.model.CMPResult;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;
import liquibase.changelog.ChangeSet;

import org.jkiss.dbeaver.Log;

public abstract class LBReportEngineAbstract implements CMPReportEngine {

    private static final Log log = Log.getLog(LBReportEngineAbstract.class);

    /**
     * Counts every change in every source-diff changeset, enabled or not. Monitors therefore get a
     * total that can exceed the work actually reported.
     */
    public int countChanges(CMPResult result) {
        List<ChangeSet> lbChangeSets = ((LBResultChangeSet) result.getChangeSet()).getSourceDiff();
        int changeCount = 0;
        for (ChangeSet changeset : lbChangeSets) {
            changeCount += changeset.getChanges().size();
        }
        return changeCount;
    }

    /**
     * Keeps a changeset whole when at least one of its changes is enabled, and the disabled
     * changes inside it are kept too. A changeset with three changes and one enabled is included
     * with all three, and one with none enabled is dropped.
     */
    protected List<ChangeSet> getFilteredLBChangeSets(LBResultChangeSet changeSet) {
        List<ChangeSet> lbChangeSets = new ArrayList<>();
        for (ChangeSet cs : changeSet.getSourceDiff()) {
            for (Change c : cs.getChanges()) {
                if (changeSet.isChangeEnabled(c)) {
                    lbChangeSets.add(cs);
                    // The break stops the same changeset from being added once per enabled change.
                    break;
                }
            }
        }
        return lbChangeSets;
    }

}
