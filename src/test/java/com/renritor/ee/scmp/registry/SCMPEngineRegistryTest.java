/*
 * The test reads the engines through the SCMPEngineRegistry singleton. It checks the default diff
 * and report engine ids, the number of report engines, and one report descriptor's type, file
 * extension and engine class. It also shows that an unknown diff id gives null from the registry,
 * while LBUtils.createDiffEngine still yields the Liquibase compare engine.
 */
package com.renritor.ee.scmp.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renritor.ee.scmp.PluginTestCase;
import com.renritor.ee.scmp.impl.liquibase.LBCompareEngine;
import com.renritor.ee.scmp.impl.liquibase.LBUtils;
import com.renritor.ee.scmp.impl.liquibase.report.LBReportEngineYaml;
import com.renritor.ee.scmp.model.CMPOptions;

import org.junit.jupiter.api.Test;

/**
 * The engines that plugin.xml contributes, read through the extension registry.
 */
class SCMPEngineRegistryTest extends PluginTestCase {
    @Test
    void enginesAreFoundByIdWithDefaultsAndAFallback() throws Exception {
        SCMPEngineRegistry registry = SCMPEngineRegistry.getInstance();

        assertEquals("liquibase", registry.getDefaultDiffEngine().getId());
        assertEquals("ddl", registry.getDefaultReportEngine().getId());
        // Five report engines are contributed, the default "ddl" and "yaml" among them.
        assertEquals(5, registry.getReportEngines().size());
        SCMPReportEngineDescriptor yaml = registry.getReportEngine("yaml");
        assertEquals(SCMPReportType.yaml, yaml.getType());
        assertEquals("yaml", yaml.getFileExtension());
        assertInstanceOf(LBReportEngineYaml.class, yaml.createEngine());
        assertNull(registry.getDiffEngine("unknown"));

        CMPOptions options = new CMPOptions(false);
        options.setDiffEngineId("unknown");
        // An unknown diff engine id in the options does not fail; LBUtils.createDiffEngine falls
        // back to the Liquibase compare engine.
        assertInstanceOf(LBCompareEngine.class, LBUtils.createDiffEngine(options));
    }
}
