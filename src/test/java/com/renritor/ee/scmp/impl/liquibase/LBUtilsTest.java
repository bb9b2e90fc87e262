/*
 * Tests how LBUtils groups a compare result and how it checks the licence. The grouped helper
 * turns getChangedItemsMap into container name to lines of "action object", with each inner change
 * appended as " + action inner", so one assertEquals checks a whole grouping. The first test
 * compares real H2 databases and the second builds a change set by hand, with no target database.
 */
package com.renritor.ee.scmp.impl.liquibase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.renritor.ee.scmp.SCMPConstants;
import com.renritor.ee.scmp.PluginTestCase;
import com.renritor.ee.scmp.model.CMPOptions;
import com.renritor.ee.scmp.model.CMPResult;
import com.renritor.ee.scmp.model.ResultObjectInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.change.AddColumnConfig;
import liquibase.change.ColumnConfig;
import liquibase.change.core.AddColumnChange;
import liquibase.change.core.CreateTableChange;
import liquibase.change.core.RawSQLChange;
import liquibase.changelog.ChangeSet;
import liquibase.database.core.H2Database;
import liquibase.diff.compare.CompareControl;

import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.junit.jupiter.api.Test;

class LBUtilsTest extends PluginTestCase {
    static Map<String, List<String>> grouped(CMPResult result) {
        Map<String, List<String>> grouped = new LinkedHashMap<>();
        LBUtils.getChangedItemsMap(result).forEach((container, infos) -> {
            List<String> entries = new ArrayList<>();
            for (ResultObjectInfo info : infos) {
                // The reduce joins the inner changes in their order, so an owner entry with none
                // is just "action object".
                entries.add(info.getActionName() + " " + info.getObjectName()
                    + info.getInnerChanges().stream().map(inner -> " + " + new ResultObjectInfo(inner).getActionName() + " " + inner.getInnerName()).reduce("", String::concat));
            }
            grouped.put(container, entries);
        });
        return grouped;
    }

    @Test
    void changesAreGroupedByContainerAndOwner() throws Exception {
        CMPResult result = run(options(source, "PUBLIC", target, "PUBLIC"));

        // From SOURCE and TARGET in PUBLIC: ONLY_SRC and V1 are created, column EXTRA is an inner
        // change under a "Modify Table T1" entry, ONLY_TGT is dropped, and NAME going from
        // VARCHAR(10) to VARCHAR(20) is a separate "Alter Table T1". Map equality ignores key
        // order, but each list's order is checked.
        assertEquals(Map.of("PUBLIC", List.of("Create Table ONLY_SRC", "Modify Table T1 + Create Column EXTRA", "Create View V1", "Drop Table ONLY_TGT", "Alter Table T1")),
            grouped(result));

        // Not-null and default changes alter an existing column
        CMPResult columns = run(options(database("S", "CREATE TABLE STAFF(ID INT, NAME VARCHAR(30) NOT NULL, NOTE VARCHAR(10))"), "PUBLIC",
            database("T", "CREATE TABLE STAFF(ID INT, NAME VARCHAR(30), NOTE VARCHAR(10) NOT NULL DEFAULT 'x')"), "PUBLIC"));
        // NAME gains NOT NULL and NOTE loses both NOT NULL and its default, giving two changes on
        // NOTE; none of these change names ends in "Column", so each is an "Alter Column" under
        // one "Modify Table STAFF" entry.
        assertEquals(Map.of("PUBLIC", List.of("Modify Table STAFF + Alter Column NAME + Alter Column NOTE + Alter Column NOTE")), grouped(columns));
    }

    @Test
    void innerChangeBeforeItsOwnerGetsAPlaceholderAndNamelessChangesOnlyListTheirContainer() {
        AddColumnChange addColumn = new AddColumnChange();
        addColumn.setSchemaName("APP");
        addColumn.setTableName("ORDERS");
        AddColumnConfig column = new AddColumnConfig();
        column.setName("TOTAL");
        column.setType("INT");
        addColumn.addColumn(column);
        CreateTableChange createTable = new CreateTableChange();
        createTable.setSchemaName("APP");
        createTable.setTableName("ORDERS");
        createTable.addColumn(new ColumnConfig().setName("ID").setType("INT"));
        // The addColumn is added before the createTable of its own table, so the column's change
        // comes first and the expected "Modify Table ORDERS" entry stands in for the owner that is
        // not yet created.
        ChangeSet changeSet = new ChangeSet("1", "test", false, false, null, null, null, null);
        changeSet.addChange(addColumn);
        changeSet.addChange(createTable);
        changeSet.addChange(new RawSQLChange("SELECT 1"));
        // With a null target database the items look up their objects in the H2Database given as
        // the source.
        CMPResult result = new CMPResult(new LBResultChangeSet(new CMPOptions(false), new H2Database(), null, new CompareControl(), List.of(changeSet)));

        Map<String, List<String>> expected = new LinkedHashMap<>();
        expected.put("APP", List.of("Modify Table ORDERS + Create Column TOTAL", "Create Table ORDERS"));
        // The RawSQLChange affects no named object, so its container name is empty and it adds no
        // entry under it.
        expected.put("", List.of());
        assertEquals(expected, grouped(result));
    }

    @Test
    void licenceKeysAreRefused() {
        DBPPreferenceStore preferences = new DBPPreferenceStore();
        CMPOptions options = new CMPOptions(false);
        // Neither an empty preference store nor a key set in it passes the check, and the options'
        // licence flag stays false.
        assertFalse(LBUtils.checkLBLicense(preferences, options));

        preferences.setValue(SCMPConstants.PROP_LB_LIC, "preference-key");
        assertFalse(LBUtils.checkLBLicense(preferences, options));
        assertFalse(options.isHasLiquibaseLicense());
    }
}
