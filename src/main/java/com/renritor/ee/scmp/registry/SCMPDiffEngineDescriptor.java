/*
 * Describes one diff engine contributed through a plugin extension. The constructor copies the
 * element's id, label and description attributes and keeps its class attribute as an ObjectType.
 * createEngine then builds that class as a CMPCompareEngine each time it is called.
 */
package com.renritor.ee.scmp.registry;

import com.renritor.ee.scmp.model.CMPCompareEngine;

import org.eclipse.core.runtime.IConfigurationElement;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.impl.AbstractContextDescriptor;

public class SCMPDiffEngineDescriptor extends AbstractContextDescriptor {

    private final String id;
    private final String label;
    private final String description;
    private final ObjectType engineImplClass;

    public SCMPDiffEngineDescriptor(IConfigurationElement config) {
        super(config);
        this.id = config.getAttribute("id");
        this.label = config.getAttribute("label");
        this.description = config.getAttribute("description");
        this.engineImplClass = new ObjectType(this, config.getAttribute("class"));
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The ObjectType is asked for an instance typed as CMPCompareEngine, and any failure reaches
     * the caller as DBException.
     */
    public CMPCompareEngine createEngine() throws DBException {
        return engineImplClass.createInstance(CMPCompareEngine.class);
    }

}
