/*
 * Strips trailing slashes from a path.
 */
package org.jalrenor.client.util;

import lombok.experimental.UtilityClass;

@UtilityClass
public class PathUtils {

    /**
     * "a/b//" becomes "a/b"; null stays null.
     */
    public static String trimTrailingSlashes(String path) {
        if (path == null) {
            return null;
        }
        int end = path.length();
        // This walks back over each trailing '/', so "///" becomes "" and a path without one is
        // returned whole.
        while (end > 0 && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(0, end);
    }
}
