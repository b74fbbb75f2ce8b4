package org.jalrenor.storage.binstore.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

/**
 * Temp file names: a unique part followed by a suffix telling which request (trace id) and repo the
 * file belongs to, kept within the file-name length limit.
 */
@UtilityClass
public class TmpFileHelper {
    /**
     * The usual file-name length limit of file systems.
     */
    public static final int MAX_FILE_NAME_LENGTH = 255;
    // File.createTempFile adds a prefix and up to 20 characters of its own.
    private static final String PREFIX = "bin";
    private static final int RANDOM_PART_LENGTH = 20;

    /**
     * "_traceId_repoKey" with blank parts left out; characters outside letters, digits, '.', '_' and
     * '-' become '_'.
     */
    public static String buildSuffix(String traceId, String repoKey) {
        StringBuilder suffix = new StringBuilder();
        for (String part : new String[]{traceId, repoKey}) {
            if (StringUtils.isNotBlank(part)) {
                suffix.append('_').append(part.replaceAll("[^A-Za-z0-9._-]", "_"));
            }
        }
        return suffix.toString();
    }

    /**
     * The name cut at its end to the file-name limit, so its unique start is kept.
     */
    public static String limitFileNameFullLength(String name) {
        return name.length() <= MAX_FILE_NAME_LENGTH ? name : name.substring(0, MAX_FILE_NAME_LENGTH);
    }

    /**
     * A new empty file in dir (created when missing) whose name ends with the suffix, cut if needed.
     */
    public static File createTempFile(File dir, String suffix) {
        int maxSuffix = MAX_FILE_NAME_LENGTH - PREFIX.length() - RANDOM_PART_LENGTH;
        String limited = suffix == null ? "" : StringUtils.left(suffix, maxSuffix);
        try {
            if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
                throw new IOException("Couldn't create temp dir " + dir.getAbsolutePath());
            }
            return File.createTempFile(PREFIX, limited, dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to create a temp file in " + dir, e);
        }
    }
}
