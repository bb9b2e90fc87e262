/*
 * Stand-in for the host program's API: the running platform with its preferences, workspace,
 * navigator and temp folder.
 */
package org.jkiss.dbeaver.model.app;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jkiss.dbeaver.model.navigator.DBNModel;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class DBPPlatform {
    private final DBPPreferenceStore preferenceStore = new DBPPreferenceStore();
    private final DBPWorkspace workspace = new DBPWorkspace();
    private final DBNModel navigatorModel = new DBNModel();
    private final Path tempFolder;

    public DBPPlatform(Path tempFolder) {
        this.tempFolder = tempFolder;
    }

    public DBPPreferenceStore getPreferenceStore() {
        return preferenceStore;
    }

    public DBPWorkspace getWorkspace() {
        return workspace;
    }

    public DBNModel getNavigatorModel() {
        return navigatorModel;
    }

    /**
     * A sub-folder of the platform's temp folder, created when missing.
     */
    public Path getTempFolder(DBRProgressMonitor monitor, String name) throws IOException {
        return Files.createDirectories(tempFolder.resolve(name));
    }
}
