/*
 * Carries the outcome of one schema comparison: whether it succeeded, how long it took, warnings
 * gathered along the way, names of schemas reported as added, and the set of changes found.
 */
package com.renritor.ee.scmp.model;

import com.renritor.ee.scmp.impl.liquibase.LBResultChangeSet;

import java.util.ArrayList;
import java.util.List;

public class CMPResult {
    private boolean success;
    private long compareTime;
    /**
     * Has no setter, so callers fill it through the live list returned by getAddedSchemas.
     */
    private List<String> addedSchemas = new ArrayList<>();
    private List<String> warnings = new ArrayList<>();
    private CMPResultChangeSet changeSet;

    public CMPResult(LBResultChangeSet changeSet) {
        this.changeSet = changeSet;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public long getCompareTime() {
        return compareTime;
    }

    public void setCompareTime(long compareTime) {
        this.compareTime = compareTime;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    /**
     * Appends rather than replaces, so each call adds one more warning to the list.
     */
    public void setWarning(String warning) {
        warnings.add(warning);
    }

    public CMPResultChangeSet getChangeSet() {
        return changeSet;
    }

    public void setChangeSet(CMPResultChangeSet changeSet) {
        this.changeSet = changeSet;
    }

    public List<String> getAddedSchemas() {
        return addedSchemas;
    }

    @Override
    public String toString() {
        return "CMPResult [success=" + success + ", compareTime=" + compareTime + ", warnings=" + warnings + "]";
    }
}
