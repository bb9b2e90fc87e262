/*
 * Collects the diff and report engine descriptors registered under the com.renritor.scmp.engine
 * extension point and hands them out by id or as defaults. getInstance builds the single registry
 * on first use and loads extensions once. loadExtensions sorts each configuration element into one
 * of two lists by its element name. Lookups walk those lists in the order the extension registry
 * returned the elements, so the first entry of each list serves as its default.
 */
package com.renritor.ee.scmp.registry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.jkiss.dbeaver.Log;

public class SCMPEngineRegistry {

    private static final Log log = Log.getLog(SCMPEngineRegistry.class);

    public static final String EXTENSION_ID = "com.renritor.scmp.engine";

    private static final String TAG_DIFF_ENGINE = "diffEngine";
    private static final String TAG_REPORT_ENGINE = "reportEngine";

    private static SCMPEngineRegistry instance = null;

    /**
     * Synchronized, so concurrent first calls create and load only one registry; later calls reuse
     * it.
     */
    public static synchronized SCMPEngineRegistry getInstance() {
        if (instance == null) {
            instance = new SCMPEngineRegistry();
            instance.loadExtensions(Platform.getExtensionRegistry());
        }
        return instance;
    }

    private final List<SCMPDiffEngineDescriptor> diffEngines = new ArrayList<>();
    private final List<SCMPReportEngineDescriptor> reportEngines = new ArrayList<>();

    private SCMPEngineRegistry() {
    }

    private void loadExtensions(IExtensionRegistry registry) {
        IConfigurationElement[] extConfigs = registry.getConfigurationElementsFor(EXTENSION_ID);
        for (IConfigurationElement ext : extConfigs) {
            // Elements with any other name are skipped without a log entry.
            if (TAG_DIFF_ENGINE.equals(ext.getName())) {
                diffEngines.add(new SCMPDiffEngineDescriptor(ext));
            } else if (TAG_REPORT_ENGINE.equals(ext.getName())) {
                reportEngines.add(new SCMPReportEngineDescriptor(ext));
            }
        }

    }

    public void dispose() {
        diffEngines.clear();
        reportEngines.clear();
    }

    public List<SCMPDiffEngineDescriptor> getDiffEngines() {
        // Returns a copy, so callers cannot add or remove diff engines held by the registry.
        return new ArrayList<>(diffEngines);
    }

    public SCMPDiffEngineDescriptor getDefaultDiffEngine() {
        // Throws IndexOutOfBoundsException when no diff engine was registered.
        return diffEngines.get(0);
    }

    /**
     * Matches ids exactly and returns null when no descriptor matches.
     */
    public SCMPDiffEngineDescriptor getDiffEngine(String id) {
        for (SCMPDiffEngineDescriptor engine : diffEngines) {
            if (engine.getId().equals(id)) {
                return engine;
            }
        }
        return null;
    }

    public List<SCMPReportEngineDescriptor> getReportEngines() {
        // Returns the registry's own list, so changes made by a caller show up in later lookups.
        return reportEngines;
    }

    public SCMPReportEngineDescriptor getDefaultReportEngine() {
        // Throws IndexOutOfBoundsException when no report engine was registered.
        return reportEngines.get(0);
    }

    public SCMPReportEngineDescriptor getReportEngine(String id) {
        for (SCMPReportEngineDescriptor engine : reportEngines) {
            if (engine.getId().equals(id)) {
                return engine;
            }
        }
        return null;
    }

}
