package org.jalrenor.storage.binstore.providers.utils;

import java.util.function.Predicate;

import lombok.experimental.UtilityClass;

/**
 * Helpers over the sha1-named folder layout of the binary providers.
 */
@UtilityClass
public class FileUtils {

    /**
     * Runs the action for every hex folder name of the given length ("00", "01", ... "ff" for 2), in order.
     *
     * @return true when the action ran for every name, false as soon as it returns false
     */
    public static boolean executeForSha1NameBasedDirs(int dirNameLength, Predicate<String> action) {
        long count = 1L << (4 * dirNameLength);
        for (long i = 0; i < count; i++) {
            String name = dirNameLength == 0 ? "" : String.format("%0" + dirNameLength + "x", i);
            if (!action.test(name)) {
                return false;
            }
        }
        return true;
    }
}
