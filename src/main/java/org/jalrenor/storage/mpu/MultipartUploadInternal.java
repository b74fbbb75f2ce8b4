package org.jalrenor.storage.mpu;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.storage.binstore.common.OutputStreamListener;
import org.jalrenor.storage.mpu.entity.MultipartUploadData;
import org.jalrenor.storage.mpu.entity.MultipartUploadTask;
import org.jalrenor.storage.mpu.exceptions.MultipartUploadException;

/**
 * A provider's multipart upload: the client uploads parts straight to the storage through signed
 * URLs; the provider starts, completes, reads back, moves and cleans up.
 */
public interface MultipartUploadInternal {

    boolean isMultipartUploadSupported();

    MultipartUploadInitiateResponse initiateMultipartUpload(String repoKey, int partSizeMB);

    String generateUploadUrl(String path, MultipartUploadParameters parameters);

    Map<Integer, String> generateUploadUrls(int fromPartNumber, int toPartNumber, String path,
            MultipartUploadParameters parameters);

    void completeMultipartUpload(String uploadId, String path, String sha1);

    MultipartUploadData downloadBinaryAfterMultipartUpload(String uploadId, String tempPath,
            OutputStreamListener listener);

    void moveObject(String path, String sha1, String originalUploadId, OutputStreamListener listener);

    void abortMultipartUpload(String uploadId, String path);

    void cleanupTempPath(String tempPath);

    void cleanupFinalPath(String sha1);

    /**
     * Uploads are not tracked at this level.
     */
    default Pair<MultipartUploadTask, String> getMultipartUploadStatus(String uploadId) {
        throw new MultipartUploadException("Multipart upload status is not tracked by the provider: " + uploadId);
    }

    /**
     * Nothing to clean: uploads are not tracked at this level.
     */
    default void cleanupMultipartUploads() {
    }

    default void onContextDestroyed() {
    }
}
