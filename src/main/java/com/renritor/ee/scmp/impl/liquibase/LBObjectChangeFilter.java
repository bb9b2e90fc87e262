package com.renritor.ee.scmp.impl.liquibase;

import com.renritor.ee.scmp.model.CMPOptions;

import liquibase.database.Database;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.ObjectChangeFilter;
import liquibase.structure.DatabaseObject;

/**
 * Lets through the kinds of change the options ask for: missing objects only with doCreate,
 * unexpected ones only with doDrop, changed ones only with doChange. Excluded object types are
 * already left out of the snapshots (LBCompareEngine.checkCompareObjectTypes), so include passes
 * every object. The rules need nothing from the source database.
 */
public class LBObjectChangeFilter implements ObjectChangeFilter {
    private final CMPOptions options;

    public LBObjectChangeFilter(CMPOptions options, Database sourceDatabase) {
        this.options = options;
    }

    @Override
    public boolean includeMissing(DatabaseObject object, Database referenceDatabase, Database comparisonDatabase) {
        return options.isDoCreate() && include(object);
    }

    @Override
    public boolean includeUnexpected(DatabaseObject object, Database referenceDatabase, Database comparisonDatabase) {
        return options.isDoDrop() && include(object);
    }

    @Override
    public boolean includeChanged(DatabaseObject object, ObjectDifferences differences, Database referenceDatabase, Database comparisonDatabase) {
        return options.isDoChange() && include(object);
    }

    @Override
    public boolean include(DatabaseObject object) {
        return true;
    }
}
