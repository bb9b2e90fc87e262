/*
 * Each test builds compare options with the inherited options helper, passing source and target
 * containers with comma-separated schema lists, and runs them through run. Extra "name=value"
 * strings passed to run act as saved task settings. Outcomes are read from three places: the
 * returned CMPResult, the error the listener received, and shownErrors, the messages shown to the
 * user. A null target container and schema list selects the changelog task instead of the compare.
 * The last test calls SCMPTaskHandler directly.
 */
package com.renritor.ee.scmp.model.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.ee.scmp.PluginTestCase;
import com.renritor.ee.scmp.impl.liquibase.LBResultChangeSet;
import com.renritor.ee.scmp.model.CMPException;
import com.renritor.ee.scmp.model.CMPOptions;
import com.renritor.ee.scmp.model.CMPResult;
import com.renritor.ee.scmp.model.CMPResultChangeItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.task.DBTTask;
import org.jkiss.dbeaver.model.task.DBTTaskType;
import org.junit.jupiter.api.Test;

import standin.JDBCDataSourceContainer;
import standin.SCMPLauncher;

/**
 * The compare and changelog tasks as the host runs them, on H2 databases in memory.
 */
class SchemaCompareTaskTest extends PluginTestCase {
    /**
     * These are the five differences between the source and target fixtures under default options.
     * T1 gives two items: its extra column counts as a create, and the table itself as an alter.
     */
    static final Set<String> ALL_CHANGES = Set.of(
        "Create Table PUBLIC.ONLY_SRC", "Create Column PUBLIC.T1.EXTRA", "Create View PUBLIC.V1",
        "Drop Table PUBLIC.ONLY_TGT", "Alter Table PUBLIC.T1");

    /**
     * Each change item is reduced to its toString text and collected into a set, so order is
     * ignored and equal items collapse into one.
     */
    static Set<String> changes(CMPResult result) {
        return result.getChangeSet().getChangeItems().stream().map(CMPResultChangeItem::toString).collect(Collectors.toSet());
    }

    @Test
    void compareNamesEachDifference() throws Exception {
        CMPResult result = run(options(source, "PUBLIC", target, "PUBLIC"));

        assertTrue(started);
        assertNull(error);
        assertTrue(result.isSuccess());
        // A successful compare must record a positive compare time.
        assertTrue(result.getCompareTime() > 0);
        assertEquals(ALL_CHANGES, changes(result));
        assertTrue(shownErrors.isEmpty());
    }

    @Test
    void eachActionFlagSwitchesItsKindOfChangeOff() throws Exception {
        CMPOptions options = options(source, "PUBLIC", target, "PUBLIC");
        // Each flag removes exactly its own kind of change. doCreate=false drops all three Create
        // items, doDrop=false drops the single Drop, and doChange=false drops only the Alter,
        // while the column creation stays.
        assertEquals(Set.of("Drop Table PUBLIC.ONLY_TGT", "Alter Table PUBLIC.T1"), changes(run(options, "doCreate=false")));
        assertEquals(Set.of("Create Table PUBLIC.ONLY_SRC", "Create Column PUBLIC.T1.EXTRA", "Create View PUBLIC.V1", "Alter Table PUBLIC.T1"),
            changes(run(options, "doDrop=false")));
        assertEquals(Set.of("Create Table PUBLIC.ONLY_SRC", "Create Column PUBLIC.T1.EXTRA", "Create View PUBLIC.V1", "Drop Table PUBLIC.ONLY_TGT"),
            changes(run(options, "doChange=false")));
    }

    @Test
    void excludedObjectTypesAreLeftOut() throws Exception {
        // excludedObjects names a Liquibase structure class by its full name, so only the view's
        // change disappears.
        CMPResult result = run(options(source, "PUBLIC", target, "PUBLIC"), "excludedObjects=liquibase.structure.core.View");

        assertEquals(Set.of("Create Table PUBLIC.ONLY_SRC", "Create Column PUBLIC.T1.EXTRA", "Drop Table PUBLIC.ONLY_TGT", "Alter Table PUBLIC.T1"),
            changes(result));
    }

    @Test
    void extraSourceSchemasArePairedWithNewTargetSchemas() throws Exception {
        // Drops and alters are switched off, so only the creates under the added schema are left
        // to check.
        CMPResult result = run(options(source, "PUBLIC,S2", target, "PUBLIC"), "doDrop=false", "doChange=false");

        // The second source schema has no target partner, so it is paired with a new target schema
        // whose name is the source name prefixed with "new_".
        assertEquals(List.of("new_S2"), result.getAddedSchemas());
        assertTrue(changes(result).contains("Create Table new_S2.X"));
    }

    @Test
    void fewerSourceThanTargetSchemasFail() throws Exception {
        // This is the reverse case: two target schemas but only one source schema. run returns
        // null and the listener gets a CMPException naming both counts, yet nothing is shown to
        // the user.
        assertNull(run(options(source, "PUBLIC", target, "PUBLIC,S2")));

        assertInstanceOf(CMPException.class, error);
        assertEquals("The number of source schemas (1) cannot be less than the number of target schemas (2)", error.getMessage());
        assertTrue(shownErrors.isEmpty());
    }

    @Test
    void changelogCreatesEverySelectedSourceObject() throws Exception {
        CMPResult result = run(options(source, "PUBLIC", null, null));

        assertTrue(result.isSuccess());
        // Without a target, the change set has no target database. Every selected source object
        // becomes a create, including T1, which the compare reported as a column create and an
        // alter.
        assertNull(((LBResultChangeSet) result.getChangeSet()).getTargetDatabase());
        assertEquals(Set.of("Create Table PUBLIC.ONLY_SRC", "Create Table PUBLIC.T1", "Create View PUBLIC.V1"), changes(result));

        // Each of several schemas is paired with itself, whatever order they were selected in
        JDBCDataSourceContainer schemas = database("SCHEMAS", "CREATE SCHEMA A; CREATE SCHEMA B; CREATE SCHEMA C;"
            + "CREATE TABLE A.TA(ID INT); CREATE TABLE B.TB(ID INT); CREATE TABLE C.TC(ID INT)");
        // Schemas selected as "C,A,B" still each produce creates under their own names, not under
        // a neighbour's.
        assertEquals(Set.of("Create Table A.TA", "Create Table B.TB", "Create Table C.TC"), changes(run(options(schemas, "C,A,B", null, null))));
    }

    @Test
    void exportWritesTheReportToTheExpandedFileName() throws Exception {
        // The pattern's variables expand as follows: project to General, datasource to SOURCE,
        // host to an empty string (hence the double dash), database to the catalog name, and the
        // date parts to zero-padded numbers, so month 3 becomes 03.
        run(options(source, "PUBLIC", target, "PUBLIC"), "exportFile=true", "outputFolderPath=" + temp,
            "outputFilePattern=${project}-${datasource}-${host}-${database}-${schema}-${year}${month}${day}.sql");

        LocalDate today = LocalDate.now();
        String catalog = source.getConnectionConfiguration().getDatabaseName();
        Path report = temp.resolve(String.format("General-SOURCE--%s-PUBLIC-%d%02d%02d.sql", catalog, today.getYear(), today.getMonthValue(), today.getDayOfMonth()));
        assertTrue(Files.readString(report).contains("CREATE TABLE \"PUBLIC\".\"ONLY_SRC\""));
    }

    @Test
    void liquibaseLogIsKeptAtTheChosenLevel() throws Exception {
        run(options(source, "PUBLIC", target, "PUBLIC"), "logLevel=INFO");
        // At INFO the Liquibase snapshot messages reach the changelog file.
        assertTrue(Files.readString(settings.getChangeLogFile()).contains(" INFO Creating snapshot"));

        run(options(source, "PUBLIC", target, "PUBLIC"));
        // The next run, without logLevel, leaves the same file empty, so the file is rewritten on
        // each run.
        assertEquals("", Files.readString(settings.getChangeLogFile()));
    }

    @Test
    void savedLicenceFlagDoesNotLicenseTheRun() throws Exception {
        CMPResult result = run(options(source, "PUBLIC", target, "PUBLIC"),
            "hasLiquibaseLicense=true", "excludedObjects=liquibase.structure.core.View");

        assertNull(error);
        assertTrue(result.isSuccess());
        // The saved flag does not reach the settings, which stay unlicensed, and the run still
        // succeeds.
        assertFalse(settings.isHasLiquibaseLicense());
    }

    @Test
    void errorsAreShownWithTheirMessagesAndHandedToTheListener() throws Exception {
        CMPOptions noTarget = options(source, "PUBLIC", target, "PUBLIC");
        noTarget.setTargetDataSourceContainer(null);
        run(noTarget);
        assertEquals("Containers for comparison are missing", error.getMessage());

        run(options(source, "NONE", target, "PUBLIC"));
        assertEquals("There are no objects for comparison", error.getMessage());

        run(options(source, "NONE", null, null));
        assertEquals("There are no objects for the changelog", error.getMessage());

        // A changelog task whose state map is empty has no container to work on.
        run(new DBTTask(project, new DBTTaskType(SCMPLauncher.CHANGELOG_TASK), new HashMap<>()));
        assertEquals("Container for the changelog is missing", error.getMessage());

        // Shown errors appear in run order, each formatted as the task title, then the operation's
        // heading, then the message.
        assertEquals(List.of(
            "Schema compare: Error comparing the schemas: Containers for comparison are missing",
            "Schema compare: Error comparing the schemas: There are no objects for comparison",
            "Create changelog: Error creating the changelog: There are no objects for the changelog",
            "Create changelog: Error creating the changelog: Container for the changelog is missing"), shownErrors);
        // The last error handed to the listener is a DBException.
        assertInstanceOf(DBException.class, error);
    }

    @Test
    void cancellationIsHandedToTheListenerWithoutADialog() throws Exception {
        DBTTask task = SCMPLauncher.createTask(project, options(source, "PUBLIC", target, "PUBLIC"), List.of());
        // The runnable context here throws InterruptedException before any work starts. The
        // cancellation reaches the listener as its error, but no dialog is shown.
        run(task, (fork, cancelable, runnable) -> {
            throw new InterruptedException("canceled");
        });

        assertInstanceOf(InterruptedException.class, error);
        assertTrue(shownErrors.isEmpty());
    }

    @Test
    void importRenamesTheProjectReference() {
        // The map is copied because transformTaskState writes the new project name back into the
        // state it is given.
        Map<String, Object> state = new HashMap<>(Map.of("project", "General"));

        assertTrue(new SCMPTaskHandler().transformTaskState(state, Map.of("General", "Imported")));
        assertEquals("Imported", state.get("project"));
    }
}
