/*
 * Stand-in for the host program's API: file paths of a project. The stand-in knows only the
 * local file system.
 */
package org.jkiss.dbeaver.model.fs;

import java.nio.file.Path;

import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class DBFUtils {
    public static Path resolvePathFromString(DBRProgressMonitor monitor, DBPProject project, String path) {
        return Path.of(path);
    }
}
