/*
 * Checks parameter lookup and the end of a provider chain on MutableBinaryProvider. Params come
 * from the provider's metadata, and absent ones fall back to defaults for the s3-storage-v3 type.
 * Storage-unit params accept KB, MB and G suffixes as well as bare byte counts. A chain whose last
 * provider holds nothing reports absence, refuses a stream, declines deletion and reports infinite
 * storage.
 */
package org.jalrenor.storage.binstore.providers.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.junit.jupiter.api.Test;

class BinaryProviderBaseTest {

    /**
     * Builds an unchained provider of type s3-storage-v3, adding the given params in order.
     */
    private static MutableBinaryProvider provider(Param... params) {
        MutableBinaryProvider provider = new MutableBinaryProvider();
        ProviderMetaData metaData = new ProviderMetaData("s3-1", "s3-storage-v3");
        for (Param param : params) {
            metaData.addParam(param);
        }
        provider.setProviderMetaData(metaData);
        return provider;
    }

    @Test
    void paramsFallBackToTheTypesDefaults() {
        MutableBinaryProvider provider = provider(new Param("transferManagerThreads", "3"), new Param("transferManagerThreads", "4"),
                new Param("cloudFrontFileSizeLimit", "10MB"), new Param("enableSignedUrlRedirect", "true"));
        // Two values are set for one name, and the later one, 4, is the one read back.
        assertEquals(4, provider.getIntParam("transferManagerThreads"));
        assertEquals("sync", provider.getParam("awsSdkV2Client"));
        // multiPartLimit is not set, so its default of 104857600 bytes, 100 × 1024 × 1024, comes
        // back.
        assertEquals(104857600L, provider.getLongParam("multiPartLimit"));
        assertNull(provider.getParam("bucketName"));
        assertEquals(0, provider.getIntParam("rootFoldersNameLength"));
        assertFalse(provider.getBooleanParam("testConnection"));
        assertEquals(10L << 20, provider.getStorageUnitParam("cloudFrontFileSizeLimit"));
        // An absent storage-unit param yields 0 instead of an error.
        assertEquals(0, provider.getStorageUnitParam("absent"));
    }

    @Test
    void storageUnits() {
        MutableBinaryProvider provider = provider(new Param("a", "512 kb"), new Param("b", "2G"), new Param("c", "1024"),
                new Param("d", "7XB"));
        // Units are multiples of 1024, case does not matter and a space before the unit is
        // allowed, so 512 kb is 512 × 1024 bytes; an unknown unit such as XB throws.
        assertEquals(512L << 10, provider.getStorageUnitParam("a"));
        assertEquals(2L << 30, provider.getStorageUnitParam("b"));
        assertEquals(1024, provider.getStorageUnitParam("c"));
        assertThrows(IllegalArgumentException.class, () -> provider.getStorageUnitParam("d"));
    }

    @Test
    void theEndOfTheChainHoldsNothing() {
        MutableBinaryProvider first = provider();
        first.setNext(provider());
        // The request is for a 40-character checksum beginning with aa.
        BinaryElementRequestImpl request = new BinaryElementRequestImpl("aa" + "0".repeat(38));
        assertFalse(first.exists(request).exists());
        // The state is recorded under end-of-chain, which shows the last provider of the chain
        // gave the answer.
        assertEquals(BinaryElementState.NOT_PRESENT, request.response().getStates().get("end-of-chain"));
        assertThrows(BinaryNotFoundException.class, () -> first.getStream(request));
        assertFalse(first.delete(request));
        assertEquals(BinaryProviderBase.INFINITE_STORAGE_INFO, first.getStorageInfo());
    }
}
