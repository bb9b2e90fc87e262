package com.renritor.ee.scmp.registry;

/**
 * Kinds of output a report engine declares through its type attribute.
 */
public enum SCMPReportType {
    sql,
    text,
    xml,
    json,
    yaml,
    html,
    image,
    binary

}
