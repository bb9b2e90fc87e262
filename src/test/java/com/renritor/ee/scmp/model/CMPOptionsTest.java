/*
 * Tests CMPOptions and CMPInput: defaults taken from the preference store, settings saved into a
 * task property map by saveConfiguration and read back by the loading constructor, lookups that
 * fail, changelog mode, output file naming, pairing of source and target containers, and input
 * validity. Most tests start from options built over PluginTestCase's H2 source and target, save
 * them with the saved helper, edit the map and load a new CMPOptions from it.
 */
package com.renritor.ee.scmp.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.ee.scmp.SCMPConstants;
import com.renritor.ee.scmp.PluginTestCase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.structure.core.View;

import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.navigator.DBNModel;
import org.jkiss.dbeaver.model.navigator.DBNNode;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.DBRRunnableContext;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.Test;

/**
 * Task settings, made from the preferences, saved into task properties and loaded back, and the
 * compare input.
 */
class CMPOptionsTest extends PluginTestCase {
    /**
     * Runs each runnable at once on the calling thread with a VoidProgressMonitor, so any work
     * handed to it ends before that call returns.
     */
    static final DBRRunnableContext RUNNABLE_CONTEXT = (fork, cancelable, runnable) -> runnable.run(new VoidProgressMonitor());

    static Map<String, Object> saved(CMPOptions options) {
        Map<String, Object> properties = new HashMap<>();
        options.saveConfiguration(properties);
        return properties;
    }

    @Test
    void preferencesGiveTheDefaultsAndChangelogForcesCreate() {
        DBPPreferenceStore preferences = platform.getPreferenceStore();
        CMPOptions options = new CMPOptions(preferences, false);
        // With untouched platform preferences, create, drop, change and full quoting are on,
        // case-insensitive compare and file export are off, and the report engine is "ddl".
        assertTrue(options.isDoCreate() && options.isDoDrop() && options.isDoChange() && options.isQuoteAllObjectsNames());
        assertFalse(options.isCaseInsensitiveCompare() || options.isExportFile());
        assertEquals("ddl", options.getReportEngineId());

        preferences.setValue(SCMPConstants.PROP_CREATE_MISSING_OBJ, false);
        assertFalse(new CMPOptions(preferences, false).isDoCreate());
        // The second constructor argument is changelog mode: with the create preference turned
        // off, a normal compare has doCreate false but changelog mode still has it true.
        assertTrue(new CMPOptions(preferences, true).isDoCreate());
    }

    @Test
    void savedTaskLoadsBackWhole() throws Exception {
        CMPOptions options = options(source, "PUBLIC,S2", target, "PUBLIC,S2");
        options.setDoCreate(false);
        options.setDoChange(false);
        options.setCaseInsensitiveCompare(true);
        options.setExportFile(true);
        options.setOutputFolderPath(temp.toString());
        options.setOutputFilePattern("diff-${date}.sql");
        options.setReportEngineId("json");
        options.setLogLevel(SCMPConstants.LogLevels.INFO);
        options.setExcludedObjectTypes(Set.of(View.class));
        Map<String, Object> properties = saved(options);
        // The map is edited after saving, so loading must read quoteAllObjectsNames from the
        // properties; the original options still quote.
        properties.put("quoteAllObjectsNames", false);

        // assertSame below expects the loaded options to hold the very container objects
        // registered in the project, not copies.
        CMPOptions loaded = new CMPOptions(false, RUNNABLE_CONTEXT, properties);

        assertSame(source, loaded.getSourceDataSourceContainer());
        assertSame(target, loaded.getTargetDataSourceContainer());
        assertEquals(options.getSourceInputObjects(), loaded.getSourceInputObjects());
        assertEquals(options.getTargetInputObjects(), loaded.getTargetInputObjects());
        assertFalse(loaded.isDoCreate() || loaded.isDoChange() || loaded.isQuoteAllObjectsNames());
        assertTrue(loaded.isDoDrop() && loaded.isCaseInsensitiveCompare() && loaded.isExportFile());
        assertEquals(temp.toString(), loaded.getOutputFolderPath());
        assertEquals("diff-${date}.sql", loaded.getOutputFilePattern());
        assertEquals("json", loaded.getReportEngineId());
        assertEquals(SCMPConstants.LogLevels.INFO, loaded.getLogLevel());
        assertEquals(Set.of(View.class), loaded.getExcludedObjectTypes());
        // Pairing is checked per source container: each must map to the same target container
        // instance as before saving.
        for (DBSObjectContainer container : options.getSourceContainers()) {
            assertSame(options.getTargetContainer(container), loaded.getTargetContainer(container));
        }
    }

    @Test
    void objectsSavedByNodeUriLoadBackThroughTheNavigator() throws Exception {
        CMPOptions options = options(source, "PUBLIC", target, "PUBLIC");
        // The first source input object is replaced by a Node, so it is saved by its node URI
        // rather than as a plain object.
        Node node = new Node(options.getSourceInputObjects().get(0));
        options.setSourceInputObjects(List.of(node));
        // A platform whose navigator knows only that one URI; setPlatform installs it globally, so
        // loading must resolve the URI through it and gets the Node back.
        DBPPlatform navigating = new DBPPlatform(temp) {
            @Override
            public DBNModel getNavigatorModel() {
                return new DBNModel() {
                    @Override
                    public DBNNode getNodeByPath(DBRProgressMonitor monitor, DBPProject project, String path) {
                        return path.equals(node.getNodeUri()) ? node : null;
                    }
                };
            }
        };
        // The project is added so the new platform's workspace can find it by name during loading.
        navigating.getWorkspace().addProject(project);
        DBWorkbench.setPlatform(navigating);

        assertEquals(List.of(node), new CMPOptions(false, RUNNABLE_CONTEXT, saved(options)).getSourceInputObjects());
    }

    /**
     * An object that the navigator names by its node URI.
     */
    record Node(DBSObject object) implements DBSObject, DBNNode {
        public String getName() {
            return object.getName();
        }

        public DBSObject getParentObject() {
            return object.getParentObject();
        }

        public String getNodeUri() {
            return "database://" + DBUtils.getObjectFullId(object);
        }
    }

    @Test
    void missingProjectOrDataSourceStopsLoadingWithoutThrowing() throws Exception {
        Map<String, Object> properties = saved(options(source, "PUBLIC", target, "PUBLIC"));
        // With an unknown project name loading stops without throwing, and the source data source
        // is null.
        properties.put("project", "Unknown");
        assertNull(new CMPOptions(false, RUNNABLE_CONTEXT, properties).getSourceDataSourceContainer());

        // The project restored and only the target id unknown: the target is null but doCreate
        // still loads as saved.
        properties.put("project", "General");
        properties.put("targetContainerId", "unknown");
        CMPOptions noTarget = new CMPOptions(false, RUNNABLE_CONTEXT, properties);
        assertNull(noTarget.getTargetDataSourceContainer());
        assertTrue(noTarget.isDoCreate());

        properties.put("sourceContainerId", "unknown");
        CMPOptions noSource = new CMPOptions(false, RUNNABLE_CONTEXT, properties);
        assertNull(noSource.getSourceDataSourceContainer());
        // With the source id unknown as well, the source is null and doCreate comes back false.
        assertFalse(noSource.isDoCreate());
    }

    @Test
    void changelogNeitherSavesNorLoadsTheTarget() throws Exception {
        CMPOptions changelog = options(source, "PUBLIC", null, null);
        // The target is set after the changelog options are built, yet saving still leaves out
        // targetContainerId.
        changelog.setTargetDataSourceContainer(target);
        Map<String, Object> properties = saved(changelog);
        assertFalse(properties.containsKey("targetContainerId"));

        Map<String, Object> compare = saved(options(source, "PUBLIC", target, "PUBLIC"));
        // A saved compare with onlyChangelog set to true loads with no target data source and no
        // target input objects, even though its map holds both.
        compare.put("onlyChangelog", true);
        CMPOptions loaded = new CMPOptions(false, RUNNABLE_CONTEXT, compare);
        assertNull(loaded.getTargetDataSourceContainer());
        assertTrue(loaded.getTargetInputObjects().isEmpty());
    }

    @Test
    void outputFileFollowsTheFirstSourceObjectAndTheDefaults() throws Exception {
        // A preference holding only the extension ".sql" gives the pattern
        // "compare-${database}-${timestamp}.sql".
        platform.getPreferenceStore().setValue(SCMPConstants.PROP_OUTPUT_FILE, ".sql");
        assertEquals("compare-${database}-${timestamp}.sql", new CMPOptions(platform.getPreferenceStore(), false).getOutputFilePattern());

        CMPOptions options = options(source, "S2,PUBLIC", target, "PUBLIC");
        Map<String, Object> properties = saved(options);
        // An empty pattern and a folder never set fall back to that same default pattern and to
        // the user's home folder.
        properties.put("outputFilePattern", "");
        CMPOptions loaded = new CMPOptions(false, RUNNABLE_CONTEXT, properties);
        assertEquals(System.getProperty("user.home"), loaded.getOutputFolderPath());
        assertEquals("compare-${database}-${timestamp}.sql", loaded.getOutputFilePattern());

        options.setOutputFolderPath(temp.toString());
        options.setOutputFilePattern("${database}-${schema}.sql");
        String catalog = source.getConnectionConfiguration().getDatabaseName();
        // ${database} becomes the source connection's database name and ${schema} the first source
        // input object, S2 because "S2,PUBLIC" lists it first; the file lands in temp as
        // "<database>-S2.sql".
        assertEquals(temp.resolve(catalog + "-S2.sql"), options.getOutputFile(new VoidProgressMonitor(), project));
        // Replacing the inputs with S2's parent leaves ${schema} empty, giving "<database>-.sql".
        options.setSourceInputObjects(List.of(options.getSourceInputObjects().get(0).getParentObject()));
        assertEquals(temp.resolve(catalog + "-.sql"), options.getOutputFile(new VoidProgressMonitor(), project));
    }

    @Test
    void containersArePairedAsTheirCommentsSay() throws Exception {
        // Three source schemas against two target ones: PUBLIC and S2 pair by name,
        // INFORMATION_SCHEMA has no partner and maps to null.
        CMPOptions options = options(source, "PUBLIC,S2,INFORMATION_SCHEMA", target, "PUBLIC,S2");
        List<DBSObjectContainer> sources = options.getSourceContainers();
        List<DBSObjectContainer> targets = options.getTargetContainers();
        assertSame(targets.get(0), options.getTargetContainer(sources.get(0)));
        assertSame(targets.get(1), options.getTargetContainer(sources.get(1)));
        assertNull(options.getTargetContainer(sources.get(2)));

        // PUBLIC is mapped by hand to target S2; refreshSchemaMappings(false) keeps that mapping
        // and refreshSchemaMappings(true) restores pairing by name.
        options.mapContainers(sources.get(0), targets.get(1));
        options.refreshSchemaMappings(false);
        assertSame(targets.get(1), options.getTargetContainer(sources.get(0)));
        options.refreshSchemaMappings(true);
        assertSame(targets.get(0), options.getTargetContainer(sources.get(0)));

        assertSame(sources.get(1), options.getSourceContainer(targets.get(1)));
        // Lookup by name ignores case, so "s2" finds S2; mapping S2 to null removes both the
        // reverse lookup by container and the one by name.
        assertSame(sources.get(1), options.getSourceContainer("s2"));
        options.mapContainers(sources.get(1), null);
        assertNull(options.getSourceContainer(targets.get(1)));
        assertNull(options.getSourceContainer("S2"));
    }

    @Test
    void inputIsValidOnlyWithAContainerAndObjects() throws Exception {
        // An input is valid only with both a data source container and a non-empty list of
        // objects.
        CMPInput input = new CMPInput();
        input.getInputObjects().add((DBSObject) source.getDataSource());
        assertFalse(input.isValid());
        input.setDataSourceContainer(source);
        assertTrue(input.isValid());
        input.setInputObjects(List.of());
        assertFalse(input.isValid());
    }
}
