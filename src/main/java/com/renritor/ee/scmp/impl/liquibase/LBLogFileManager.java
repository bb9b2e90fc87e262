package com.renritor.ee.scmp.impl.liquibase;

import com.renritor.ee.scmp.model.CMPOptions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;

/**
 * Keeps the Liquibase log of a compare run in a file of the platform's temp folder.
 */
public class LBLogFileManager {

    /**
     * logText is already cut to the options' log level; the file name tells that level.
     */
    public Path generateLogReport(DBRProgressMonitor monitor, CMPOptions options, String logText) throws IOException {
        Path logFolder = DBWorkbench.getPlatform().getTempFolder(monitor, "scmp-logs");
        Path logFile = Files.createTempFile(logFolder, "liquibase-" + options.getLogLevel().name().toLowerCase(Locale.ROOT) + "-", ".log");
        return Files.writeString(logFile, logText);
    }
}
