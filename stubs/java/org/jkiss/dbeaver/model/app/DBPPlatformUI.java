/*
 * Stand-in for the host program's API: the platform's user interface.
 */
package org.jkiss.dbeaver.model.app;

public interface DBPPlatformUI {
    void showError(String title, String message, Throwable error);
}
