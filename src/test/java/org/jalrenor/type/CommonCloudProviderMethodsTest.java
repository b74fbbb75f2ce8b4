package org.jalrenor.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommonCloudProviderMethodsTest {

    @Test
    void contentDispositionAndExpiryCheck() {
        assertEquals("attachment;filename=\"my+file%C3%A9.txt\"",
                CommonCloudProviderMethods.getContentDisposition("my fileé.txt"));
        assertThrows(IllegalStateException.class, () -> CommonCloudProviderMethods.getContentDisposition(""));
        assertTrue(CommonCloudProviderMethods.isSignedUrlExpiryValid(1, "p"));
        assertFalse(CommonCloudProviderMethods.isSignedUrlExpiryValid(0, "p"));
    }
}
