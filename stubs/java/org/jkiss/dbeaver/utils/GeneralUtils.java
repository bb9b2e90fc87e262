/*
 * Stand-in for the host program's API: variables in text and the default file encoding.
 */
package org.jkiss.dbeaver.utils;

import java.nio.charset.Charset;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeneralUtils {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

    /**
     * Replaces each ${name} with the resolver's value; a name it gives null for stays as it is.
     */
    public static String replaceVariables(String pattern, Function<String, String> resolver) {
        Matcher matcher = VARIABLE.matcher(pattern);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String value = resolver.apply(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public static String getDefaultFileEncoding() {
        return Charset.defaultCharset().name();
    }
}
