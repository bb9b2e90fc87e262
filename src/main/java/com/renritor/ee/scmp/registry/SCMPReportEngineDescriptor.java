/*
 * Describes one report engine contributed through the same extension point, reading all its
 * attributes once in the constructor. Besides creating the CMPReportEngine implementation on
 * demand, it tells callers what kind of output the engine produces and which file extension that
 * output takes.
 */
package com.renritor.ee.scmp.registry;

import com.renritor.ee.scmp.model.CMPReportEngine;

import org.eclipse.core.runtime.IConfigurationElement;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.impl.AbstractContextDescriptor;
import org.jkiss.utils.CommonUtils;

public class SCMPReportEngineDescriptor extends AbstractContextDescriptor {

    private final String id;
    private final String label;
    private final String description;
    private final ObjectType engineImplClass;
    private final SCMPReportType type;
    private final String fileExtension;

    public SCMPReportEngineDescriptor(IConfigurationElement config) {
        super(config);
        this.id = config.getAttribute("id");
        this.label = config.getAttribute("label");
        this.description = config.getAttribute("description");
        this.engineImplClass = new ObjectType(this, config.getAttribute("class"));
        // The type attribute is matched against SCMPReportType constant names with text passed as
        // the fallback, so type="html" gives html.
        this.type = CommonUtils.valueOf(SCMPReportType.class, config.getAttribute("type"), SCMPReportType.text);
        // Null when the element has no extension attribute.
        this.fileExtension = config.getAttribute("extension");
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

    public SCMPReportType getType() {
        return type;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public CMPReportEngine createEngine() throws DBException {
        return engineImplClass.createInstance(CMPReportEngine.class);
    }

}
