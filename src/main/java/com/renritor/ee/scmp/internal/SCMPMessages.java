/*
 * Holds the localized titles and error texts for schema compare, changelog creation and report
 * saving. NLS loads them from the SCMPMessages bundle into the public static fields.
 */
package com.renritor.ee.scmp.internal;

import org.eclipse.osgi.util.NLS;

final public class SCMPMessages extends NLS {
    private static final String BUNDLE_NAME = "com.renritor.ee.scmp.internal.SCMPMessages"; //$NON-NLS-1$

    public static String schema_compare_title;
    public static String schema_compare_error;
    public static String changelog_create_title;
    public static String changelog_create_error;
    public static String report_save_title;
    public static String report_save_error;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, SCMPMessages.class);
    }

    private SCMPMessages() {
    }
}
