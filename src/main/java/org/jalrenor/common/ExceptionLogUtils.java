package org.jalrenor.common;

import lombok.experimental.UtilityClass;

import org.slf4j.Logger;

/**
 * Logs a failure briefly at warn or error level; the stack trace goes to the log only when debug is on,
 * so expected failures (a missing binary, a refused request) don't flood the log.
 */
@UtilityClass
public class ExceptionLogUtils {

    public static void debugOrWarn(Logger log, String message, Throwable e) {
        if (log.isDebugEnabled()) {
            log.warn(message, e);
        } else {
            log.warn("{}: {}", message, e == null ? null : e.getMessage());
        }
    }

    public static void debugOrError(Logger log, String message, Throwable e) {
        if (log.isDebugEnabled()) {
            log.error(message, e);
        } else {
            log.error("{}: {}", message, e == null ? null : e.getMessage());
        }
    }
}
