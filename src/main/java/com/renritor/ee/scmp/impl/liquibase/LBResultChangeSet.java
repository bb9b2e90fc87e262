/*
 * Wraps the change sets of one Liquibase diff and, in its constructor, builds one
 * LBResultChangeItem for each of their changes, in change-set order. Each item reads the
 * databases, options and compare control back from this object to find and name its database
 * object. The items' enabled flags are then read by change identity through isChangeEnabled.
 */
package com.renritor.ee.scmp.impl.liquibase;

import com.renritor.ee.scmp.model.CMPOptions;
import com.renritor.ee.scmp.model.CMPResultChangeSet;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.diff.compare.CompareControl;

/**
 * The change sets of a Liquibase diff, with one change item for each of their changes, in order.
 * The target database is null in changelog mode.
 */
public class LBResultChangeSet implements CMPResultChangeSet {
    private final CMPOptions options;
    private final Database sourceDatabase;
    private final Database targetDatabase;
    private final CompareControl compareControl;
    private final List<ChangeSet> sourceDiff;
    /**
     * Filled once by the constructor and handed out as is by getChangeItems, so every caller sees
     * the same item objects and any enabled flag set on them.
     */
    private final List<LBResultChangeItem> changeItems = new ArrayList<>();

    public LBResultChangeSet(CMPOptions options, Database sourceDatabase, Database targetDatabase, CompareControl compareControl, List<ChangeSet> sourceDiff) {
        this.options = options;
        this.sourceDatabase = sourceDatabase;
        this.targetDatabase = targetDatabase;
        this.compareControl = compareControl;
        this.sourceDiff = sourceDiff;
        // The loop must come after every field is set, because each item's constructor calls
        // findAffectedObject, which reads getTargetDatabase and getSourceDatabase from this
        // half-built object.
        for (ChangeSet changeSet : sourceDiff) {
            for (Change change : changeSet.getChanges()) {
                changeItems.add(new LBResultChangeItem(this, change));
            }
        }
    }

    public List<ChangeSet> getSourceDiff() {
        return sourceDiff;
    }

    @Override
    public List<LBResultChangeItem> getChangeItems() {
        return changeItems;
    }

    /**
     * The enabled flag of the change's item; false for a change that has none.
     */
    public boolean isChangeEnabled(Change change) {
        // Matches by reference, not equals, so only the Change instances from sourceDiff are
        // found; each call walks the items one by one.
        for (LBResultChangeItem item : changeItems) {
            if (item.getChange() == change) {
                return item.isEnabled();
            }
        }
        return false;
    }

    public Database getSourceDatabase() {
        return sourceDatabase;
    }

    public Database getTargetDatabase() {
        return targetDatabase;
    }

    /**
     * Package-private: LBResultChangeItem.getObject uses the options' containers and the compare
     * control to map a target schema back to its source schema.
     */
    CMPOptions getOptions() {
        return options;
    }

    CompareControl getCompareControl() {
        return compareControl;
    }
}
