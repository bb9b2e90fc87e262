/*
 * Stand-in for the host program's API: the settings of a connection, read from its JDBC URL.
 */
package org.jkiss.dbeaver.model.connection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBPConnectionConfiguration {
    private static final Pattern HOST = Pattern.compile("//([^:/?;]+)");
    private static final Pattern DATABASE = Pattern.compile("[/:]([^/:;?]+)(?:[;?].*)?$");

    private final String url;

    public DBPConnectionConfiguration(String url) {
        this.url = url;
    }

    public String getHostName() {
        Matcher matcher = HOST.matcher(url);
        return matcher.find() ? matcher.group(1) : "";
    }

    public String getDatabaseName() {
        Matcher matcher = DATABASE.matcher(url);
        return matcher.find() ? matcher.group(1) : "";
    }
}
