/*
 * Checks how an eventual action is parsed from and written back to a file name of the form
 * checksum-timestamp-action, which names count as valid, and the order in which actions sort.
 */
package org.jalrenor.storage.binstore.providers.eventual.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventualActionTest {

    @Test
    void parsesValidatesAndOrders() {
        EventualAction add = new EventualAction("abc-123-add");
        assertEquals("abc", add.getChecksum());
        assertEquals(123, add.getTimestamp());
        assertTrue(add.isAdd());
        assertEquals("abc-123-add", add.toFileName());

        assertTrue(EventualAction.isValid("abc-1-delete"));
        assertFalse(EventualAction.isValid(null));
        // A name needs exactly three dash-separated parts, a numeric timestamp, and add or delete
        // as the action; the constructor throws where isValid is false.
        assertFalse(EventualAction.isValid("a-b-c-1-add"));
        assertFalse(EventualAction.isValid("abc-x1-add"));
        assertFalse(EventualAction.isValid("abc-1-move"));
        assertThrows(IllegalArgumentException.class, () -> new EventualAction("abc-1-move"));

        List<EventualAction> actions = new ArrayList<>(List.of(add, new EventualAction("abc-123-delete"),
                new EventualAction("abc-5-add"), new EventualAction("aaa-999-add")));
        Collections.sort(actions);
        // Actions sort by checksum, then by timestamp; at an equal checksum and timestamp, delete
        // comes before add.
        assertEquals(List.of("aaa-999-add", "abc-5-add", "abc-123-delete", "abc-123-add"),
                actions.stream().map(EventualAction::toFileName).toList());
    }
}
