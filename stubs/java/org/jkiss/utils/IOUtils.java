/*
 * Stand-in for the host program's API: stream helpers.
 */
package org.jkiss.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
    public static void fastCopy(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }
}
