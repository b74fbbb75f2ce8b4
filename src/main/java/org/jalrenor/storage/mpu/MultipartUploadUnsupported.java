/*
 * Multipart upload for a provider that has it off: isMultipartUploadSupported answers false, and
 * every other step declared here throws a MultipartUploadException. A caller that skips the flag
 * fails at its first step instead of reaching the storage.
 */
package org.jalrenor.storage.mpu;

import java.util.Map;

import org.jalrenor.storage.binstore.common.OutputStreamListener;
import org.jalrenor.storage.mpu.entity.MultipartUploadData;
import org.jalrenor.storage.mpu.exceptions.MultipartUploadException;

/**
 * Stands for the multipart upload of a provider that has it turned off: says so, and refuses every
 * step.
 */
public class MultipartUploadUnsupported implements MultipartUploadInternal {

    /**
     * Builds a new exception on each call, with status code 0, the value for no answer from the
     * storage.
     */
    private static MultipartUploadException unsupported() {
        return new MultipartUploadException("Multipart upload is not supported");
    }

    @Override
    public boolean isMultipartUploadSupported() {
        // The only step here that answers without throwing.
        return false;
    }

    @Override
    public MultipartUploadInitiateResponse initiateMultipartUpload(String repoKey, int partSizeMB) {
        throw unsupported();
    }

    @Override
    public String generateUploadUrl(String path, MultipartUploadParameters parameters) {
        throw unsupported();
    }

    @Override
    public Map<Integer, String> generateUploadUrls(int fromPartNumber, int toPartNumber, String path,
            MultipartUploadParameters parameters) {
        throw unsupported();
    }

    @Override
    public void completeMultipartUpload(String uploadId, String path, String sha1) {
        throw unsupported();
    }

    @Override
    public MultipartUploadData downloadBinaryAfterMultipartUpload(String uploadId, String tempPath,
            OutputStreamListener listener) {
        throw unsupported();
    }

    @Override
    public void moveObject(String path, String sha1, String originalUploadId, OutputStreamListener listener) {
        throw unsupported();
    }

    @Override
    public void abortMultipartUpload(String uploadId, String path) {
        throw unsupported();
    }

    @Override
    public void cleanupTempPath(String tempPath) {
        // Cleanup throws too rather than doing nothing, unlike the inherited
        // cleanupMultipartUploads, which is empty.
        throw unsupported();
    }

    @Override
    public void cleanupFinalPath(String sha1) {
        throw unsupported();
    }
}
