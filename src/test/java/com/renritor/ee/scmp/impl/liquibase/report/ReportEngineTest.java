/*
 * Compares PluginTestCase's SOURCE and TARGET schemas PUBLIC to PUBLIC before each test, then
 * writes the result with report engines looked up by id in SCMPEngineRegistry ("ddl", "xml",
 * "json", "yaml", "text") and checks the text. The disable helper clears the enabled flag of items
 * matched by their toString, such as "Drop Table PUBLIC.ONLY_TGT", so the tests can show which
 * outputs leave out disabled changes.
 */
package com.renritor.ee.scmp.impl.liquibase.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.ee.scmp.PluginTestCase;
import com.renritor.ee.scmp.impl.liquibase.LBResultChangeItem;
import com.renritor.ee.scmp.impl.liquibase.LBResultChangeSet;
import com.renritor.ee.scmp.model.CMPResult;
import com.renritor.ee.scmp.model.CMPResultQuery;
import com.renritor.ee.scmp.registry.SCMPEngineRegistry;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The report engines from plugin.xml, each writing a compare result in its format.
 */
class ReportEngineTest extends PluginTestCase {
    CMPResult result;

    @BeforeEach
    void compare() throws Exception {
        result = run(options(source, "PUBLIC", target, "PUBLIC"));
    }

    String report(String engineId, CMPResult result) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SCMPEngineRegistry.getInstance().getReportEngine(engineId).createEngine().generateDiffReport(new VoidProgressMonitor(), result, out);
        // The engine writes to a byte buffer, which is decoded with the default charset.
        return out.toString(Charset.defaultCharset());
    }

    List<String> queries(CMPResult result) throws Exception {
        CMPResultQuery[] queries = new LBReportEngineDDL().generateDiffQueries(new VoidProgressMonitor(), result);
        // Each query is prefixed by its change item's toString, so a test can tell which change
        // produced which statement.
        return Arrays.stream(queries).map(query -> query.getChangeItem() + ": " + query).collect(Collectors.toList());
    }

    void disable(String item) {
        // Matches toString text of change type title, object type and qualified name; a string
        // matching no item leaves every item enabled.
        result.getChangeSet().getChangeItems().stream().filter(i -> i.toString().equals(item)).forEach(i -> i.setEnabled(false));
    }

    @Test
    void sqlScriptHoldsTheEnabledChangesForTheTarget() throws Exception {
        String sql = report("ddl", result);
        assertTrue(sql.contains("CREATE TABLE \"PUBLIC\".\"ONLY_SRC\" (\"ID\" INT);"));
        assertTrue(sql.contains("ALTER TABLE \"PUBLIC\".\"T1\" ADD \"EXTRA\" INT;"));
        assertTrue(sql.contains("DROP TABLE \"PUBLIC\".\"ONLY_TGT\";"));
        // NAME is VARCHAR(10) in the target and VARCHAR(20) in the source, so the script widens it
        // in the target.
        assertTrue(sql.contains("ALTER TABLE \"PUBLIC\".\"T1\" ALTER COLUMN \"NAME\" VARCHAR(20);"));

        disable("Drop Table PUBLIC.ONLY_TGT");
        assertFalse(report("ddl", result).contains("ONLY_TGT"));
    }

    @Test
    void sqlScriptOfAChangelogUsesTheSourceDialect() throws Exception {
        // With no target the run is changelog mode: nothing exists to compare against, so the
        // whole source schema, T1 and V1 included, is created.
        String sql = report("ddl", run(options(source, "PUBLIC", null, null)));
        assertTrue(sql.contains("CREATE TABLE \"PUBLIC\".\"T1\""));
        assertTrue(sql.contains("CREATE VIEW \"PUBLIC\".\"V1\""));
    }

    @Test
    void eachQueryIsTiedToItsChange() throws Exception {
        assertTrue(queries(result).contains("Create Column PUBLIC.T1.EXTRA: ALTER TABLE \"PUBLIC\".\"T1\" ADD \"EXTRA\" INT"));
        // Five queries, one per change: create ONLY_SRC, add EXTRA, create V1, drop ONLY_TGT and
        // alter NAME; disabling the EXTRA item leaves four.
        assertEquals(5, queries(result).size());

        disable("Create Column PUBLIC.T1.EXTRA");
        assertEquals(4, queries(result).size());
        assertTrue(queries(result).stream().noneMatch(query -> query.contains("EXTRA")));
    }

    @Test
    void quotingCanBeLimitedToNamesThatNeedIt() throws Exception {
        // The key=value setting is laid over the saved task, and with it off, names that need no
        // quoting come out bare.
        CMPResult unquoted = run(options(source, "PUBLIC", target, "PUBLIC"), "quoteAllObjectsNames=false");
        assertTrue(queries(unquoted).contains("Create Table PUBLIC.ONLY_SRC: CREATE TABLE PUBLIC.ONLY_SRC (ID INT)"));
    }

    @Test
    void xmlChangelogHoldsTheChangeSetsWithAnEnabledChange() throws Exception {
        String xml = report("xml", result);
        assertTrue(xml.contains("<databaseChangeLog"));
        assertTrue(xml.contains("<createTable schemaName=\"PUBLIC\" tableName=\"ONLY_SRC\">"));

        // Disabling the ONLY_SRC change removes it from the XML while the drop of ONLY_TGT stays.
        disable("Create Table PUBLIC.ONLY_SRC");
        xml = report("xml", result);
        assertFalse(xml.contains("ONLY_SRC"));
        assertTrue(xml.contains("<dropTable schemaName=\"PUBLIC\" tableName=\"ONLY_TGT\"/>"));
    }

    @Test
    void jsonChangelogHoldsTheChangeSets() throws Exception {
        String json = report("json", result);
        assertTrue(json.contains("\"databaseChangeLog\""));
        assertTrue(json.contains("\"tableName\": \"ONLY_SRC\""));
    }

    @Test
    void yamlChangelogHoldsTheChangeSets() throws Exception {
        String yaml = report("yaml", result);
        assertTrue(yaml.startsWith("databaseChangeLog:"));
        assertTrue(yaml.contains("tableName: ONLY_SRC"));
    }

    @Test
    void plainTextHoldsEachChangeSet() throws Exception {
        String text = report("text", result);
        // Splitting on "changeSet:" gives one piece more than there are matches, hence the minus
        // one; the count equals the items, i.e. one change per change set in this diff.
        assertEquals(result.getChangeSet().getChangeItems().size(), text.split("changeSet:").length - 1);
        assertTrue(text.contains("tableName=\"ONLY_SRC\""));

        for (LBResultChangeItem item : ((LBResultChangeSet) result.getChangeSet()).getChangeItems()) {
            item.setEnabled(false);
        }
        // With every item disabled the text report writes nothing.
        assertEquals("", report("text", result));
    }
}
