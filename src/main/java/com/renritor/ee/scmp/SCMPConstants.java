/*
 * Defines the string keys for settings (creating, altering or dropping objects, comparison,
 * quoting, export, output, report engine and logging) and an enum that maps log-level names to
 * java.util.logging levels.
 */
package com.renritor.ee.scmp;

import java.util.logging.Level;

public class SCMPConstants {
    public static final String PROP_CREATE_MISSING_OBJ = "@dbeaver-create-missing-objects@";
    public static final String PROP_ALTER_EXISTING_OBJ = "@dbeaver-alter-existing-objects@";
    public static final String PROP_DROP_UNEXPECTED_OBJ = "@dbeaver-drop-unexpected-objects@";
    public static final String PROP_CASE_INSENSITIVE_COMPARE = "case-insensitive-compare";
    public static final String PROP_QUOTE_ALL_OBJ = "quote-all-objects";
    
    public static final String PROP_EXPORT_FILE = "export-result-file";

    /**
     * Unlike the other keys, the two output keys share an "scmp." prefix.
     */
    public static final String PROP_OUTPUT_FOLDER = "scmp.output-folder-path";
    public static final String PROP_OUTPUT_FILE = "scmp.output-file-pattern";
    public static final String PROP_REPORT_ENGINE = "report-engine";
    public static final String PROP_LB_LIC = "@dbeaver-prop-lb-lic@";
	public static final String PROP_LB_LOG_LEVEL = "@dbeaver-prop-lb-log-level@";

    public enum LogLevels {
        OFF(Level.OFF),
        SEVERE(Level.SEVERE),
        WARNING(Level.WARNING),
        INFO(Level.INFO),
        /**
         * DEBUG maps to Level.ALL rather than FINE or FINER, so choosing it lets every log record
         * through.
         */
        DEBUG(Level.ALL);

        LogLevels(Level level) {
            this.level = level;
        }

        /**
         * Set only by the constructor, so each constant keeps one fixed Level.
         */
        private Level level;

        public Level getLevel() {
            return level;
        }
    }
}
