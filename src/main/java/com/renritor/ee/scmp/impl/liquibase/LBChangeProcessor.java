/*
 * Filters Liquibase changes down to table creation, column addition, table drops and data type
 * changes, and describes a change by its confirmation message, through one shared instance.
 */
package com.renritor.ee.scmp.impl.liquibase;

import liquibase.change.Change;
import liquibase.change.core.AddColumnChange;
import liquibase.change.core.CreateTableChange;
import liquibase.change.core.DropTableChange;
import liquibase.change.core.ModifyDataTypeChange;

public class LBChangeProcessor {

    /**
     * Created when the class loads; the private constructor keeps this the only instance.
     */
    private static LBChangeProcessor instance = new LBChangeProcessor();

    public static LBChangeProcessor getInstance() {
        return instance;
    }

    private LBChangeProcessor() {}

    public boolean isChangeAttend(Change change) {
        // instanceof also accepts subclasses, and a null change yields false.
        if (change instanceof CreateTableChange || change instanceof AddColumnChange || change instanceof DropTableChange || change instanceof ModifyDataTypeChange)
            return true;
        return false;
    }

    public String generateDetail(Change change) {
        return change.getConfirmationMessage();
    }
}
