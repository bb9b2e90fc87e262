/*
 * Stand-in for the host program's API: access to the running platform and its UI. The launcher
 * sets the platform; the UI prints each error to stderr unless another UI is set.
 */
package org.jkiss.dbeaver.runtime;

import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPPlatformUI;

public class DBWorkbench {
    private static final DBPPlatformUI CONSOLE_UI = (title, message, error) ->
        System.err.println(title + ": " + message + (error == null ? "" : " (" + error + ")"));

    private static volatile DBPPlatform platform;
    private static volatile DBPPlatformUI platformUI = CONSOLE_UI;

    public static DBPPlatform getPlatform() {
        return platform;
    }

    public static void setPlatform(DBPPlatform newPlatform) {
        platform = newPlatform;
    }

    public static DBPPlatformUI getPlatformUI() {
        return platformUI;
    }

    /**
     * null restores the console UI.
     */
    public static void setPlatformUI(DBPPlatformUI ui) {
        platformUI = ui == null ? CONSOLE_UI : ui;
    }
}
