/*
 * Stand-in for the host program's API: clock and user folders.
 */
package org.jkiss.dbeaver.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RuntimeUtils {
    public static String getCurrentTimeStamp() {
        return new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
    }

    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    public static File getUserHomeDir() {
        return new File(System.getProperty("user.home"));
    }
}
