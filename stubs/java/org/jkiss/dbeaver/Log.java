/*
 * Stand-in for the host program's API: the host's logger. Messages go to the writer set with
 * setLogWriter (a task's log stream); without one, errors and warnings go to stderr and debug
 * messages are dropped.
 */
package org.jkiss.dbeaver;

import java.io.PrintStream;

public class Log {
    private static volatile PrintStream logWriter;

    private final String name;

    private Log(String name) {
        this.name = name;
    }

    public static Log getLog(Class<?> forClass) {
        return new Log(forClass.getSimpleName());
    }

    /**
     * null resets to the default output.
     */
    public static void setLogWriter(PrintStream writer) {
        logWriter = writer;
    }

    public void error(Object message) {
        write("ERROR", message, message instanceof Throwable ? (Throwable) message : null);
    }

    public void error(String message, Throwable e) {
        write("ERROR", message, e);
    }

    public void warn(Object message) {
        write("WARN", message, null);
    }

    public void debug(String message) {
        write("DEBUG", message, null);
    }

    public void debug(String message, Throwable e) {
        write("DEBUG", message, e);
    }

    private void write(String level, Object message, Throwable e) {
        PrintStream out = logWriter;
        if (out == null) {
            if (level.equals("DEBUG")) {
                return;
            }
            out = System.err;
        }
        out.println(level + " [" + name + "] " + message);
        if (e != null && e != message) {
            e.printStackTrace(out);
        }
    }
}
