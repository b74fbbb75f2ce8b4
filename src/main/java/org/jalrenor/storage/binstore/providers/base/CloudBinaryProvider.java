package org.jalrenor.storage.binstore.providers.base;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.slf4j.Logger;

/**
 * What the cloud object store providers share: the local temp dir, listing objects as elements,
 * the listing headers and the signed-URL metrics.
 */
public abstract class CloudBinaryProvider extends BinaryProviderBase {

    /**
     * The dir temp files go to before upload: "_pre" under binariesDir, or under
     * data dir/binaries when none is set. Created when missing.
     */
    protected File resolveTempBinariesFile(File binariesDir) {
        File base = binariesDir != null ? binariesDir
                : new File(getCallbackService().getBinaryStoreContext().getBinaryStoreConfigService()
                .getArtifactoryDataDir(), "binaries");
        File tempDir = new File(base, "_pre");
        if (!tempDir.isDirectory() && !tempDir.mkdirs()) {
            throw new IllegalStateException("Couldn't create temp dir " + tempDir.getAbsolutePath());
        }
        return tempDir;
    }

    /**
     * Single tenant: the credentials are the binary store's (a file); otherwise each provider brings
     * its own in its params.
     */
    protected boolean isSingleTenant() {
        BinaryStoreConfigService configService = getCallbackService().getBinaryStoreContext()
                .getBinaryStoreConfigService();
        return !configService.isAol();
    }

    /**
     * How many listed binaries to skip (to resume a listing): the skipBlobs header, else 0.
     */
    protected int getSkipBlobsCount(Map<String, String> requestHeaders) {
        return intHeader(requestHeaders, BinaryElementHeaders.SKIP_BLOBS);
    }

    /**
     * Binaries newer than this many days are left out of a listing: the skipBlobsNewerThanDays
     * header, else 0 (none left out).
     */
    protected int getSkipBlobsNewerThan(Map<String, String> requestHeaders) {
        return intHeader(requestHeaders, BinaryElementHeaders.SKIP_BLOBS_NEWER_THAN_DAYS);
    }

    private static int intHeader(Map<String, String> headers, BinaryElementHeaders header) {
        String value = headers == null ? null : StringUtils.trim(headers.get(header.getHeaderName()));
        return StringUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }

    /**
     * Writes a listed object as a BinaryElement whose sha1 is the last part of its key.
     *
     * @return false when it could not be written
     */
    protected static boolean streamCloudObjectDataToBinaryElement(String key, Long size, ObjectOutputStream out,
            Logger log) {
        String sha1 = key.substring(key.lastIndexOf('/') + 1);
        try {
            out.writeObject(new BinaryElement(sha1, null, null, size == null ? -1 : size, null));
            // Elements are not kept for back references: a listing can be long.
            out.reset();
            return true;
        } catch (IOException e) {
            log.error("Failed to stream object {} to the file list: {}", key, e.getMessage());
            log.debug("", e);
            return false;
        }
    }

    /**
     * Counts a redirect to a signed URL and the bytes it serves, under the labels of its source.
     */
    protected void handleSignedUrlMetrics(long length) {
        handleSignedUrlMetrics(Map.of(), length);
    }

    protected void handleSignedUrlMetrics(Map<String, Object> labels, long length) {
        storageMetricRegistry.inc(BinaryStoreMetric.signedUrlRedirect, 1, labels);
        storageMetricRegistry.inc(BinaryStoreMetric.signedUrlRedirectBytes, length, labels);
    }
}
