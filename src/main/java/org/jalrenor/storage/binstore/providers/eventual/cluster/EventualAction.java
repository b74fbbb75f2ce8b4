/*
 * Parses and validates names of the form checksum-timestamp-action, where the action is add or
 * delete, and exposes the parts. Callers can test a name with isValid before building one, because
 * the constructor throws IllegalArgumentException on a bad name. Instances sort by checksum, then
 * timestamp, then action, so all actions on one checksum line up in time order.
 */
package org.jalrenor.storage.binstore.providers.eventual.cluster;

import jakarta.annotation.Nonnull;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which holds the file name details. It provides attribute validation when being constructed.
 */
public class EventualAction implements Comparable<EventualAction> {
    private static final Logger log = LoggerFactory.getLogger(EventualAction.class);
    private static final String ADD = "add";
    private static final String DELETE = "delete";

    private String filename;
    private String action;
    private String checksum;
    private long timestamp;

    /**
     * Splits on each hyphen, so a checksum containing a hyphen gives more than three tokens and is
     * refused; for example "abc-1700-add" gives checksum abc, timestamp 1700 and an add action.
     */
    EventualAction(String filename) {
        String[] tokens = filename.split("-");
        validate(filename, tokens);

        this.filename = filename;
        checksum = tokens[0];
        timestamp = Long.parseLong(tokens[1]);
        action = tokens[2];
    }

    /**
     * Returns false instead of throwing and logs the reason at error level; a null name is refused
     * before any splitting.
     */
    public static boolean isValid(String filename) {
        if (filename == null) {
            return false;
        }
        String[] tokens = filename.split("-");
        try {
            validate(filename, tokens);
            return true;
        } catch (IllegalArgumentException iae) {
            log.error("Filename is invalid: ", iae);
            return false;
        }
    }

    private static void validate(String filename, String[] tokens) {
        // String.split drops trailing empty tokens, so a name such as "abc-12-" yields only two
        // tokens and fails here.
        if (tokens.length != 3) {
            throw new IllegalArgumentException("Unexpected filename: " + filename);
        }
        // An empty timestamp, or one too long for a long, is refused here, as the constructor parses it.
        if (!StringUtils.isNumeric(tokens[1]) || NumberUtils.toLong(tokens[1], -1) < 0) {
            throw new IllegalArgumentException("Unexpected action timestamp: " + filename);
        }
        // Matching is case-sensitive, so "ADD" is refused.
        if (!tokens[2].equals(ADD) && !tokens[2].equals(DELETE)) {
            throw new IllegalArgumentException("Unexpected action name: " + filename);
        }
    }

    public String getChecksum() {
        return checksum;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isAdd() {
        return action.equals(ADD);
    }

    /**
     * Only add and delete pass validation, so any action that is not an add is a delete.
     */
    public boolean isDelete() {
        return !isAdd();
    }

    public String toFileName() {
        return filename;
    }

    // Orders by checksum, then timestamp; on a tie an add sorts after any other action.
    @Override
    public int compareTo(@Nonnull EventualAction other) {
        int i = this.checksum.compareTo(other.getChecksum());
        if (i != 0) {
            return i;
        }

        i = Long.compare(this.timestamp, other.getTimestamp());
        if (i != 0) {
            return i;
        }

        if (this.action.equals(other.action)) {
            return 0;
        } else if (this.action.equals(ADD)) {
            return 1;
        } else {
            return -1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EventualAction action1 = (EventualAction) o;
        // Compares the filename text as well as the parsed parts, so two names that parse to the
        // same values but differ in text, such as a timestamp with a leading zero, are not equal.
        return timestamp == action1.timestamp && Objects.equals(filename, action1.filename) &&
                Objects.equals(action, action1.action) && Objects.equals(checksum, action1.checksum);
    }

    @Override
    public int hashCode() {
        return Objects.hash(filename, action, checksum, timestamp);
    }

    @Override
    public String toString() {
        return filename;
    }
}
