package org.jalrenor.type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.storage.binstore.common.NullListenerOutputStream;
import org.jalrenor.storage.binstore.common.OutputStreamListener;
import org.jalrenor.storage.binstore.common.Sha1Sha2Md5ChecksumInputStream;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.jalrenor.storage.mpu.MultipartUploadInitiateResponse;
import org.jalrenor.storage.mpu.MultipartUploadInternal;
import org.jalrenor.storage.mpu.MultipartUploadParameters;
import org.jalrenor.storage.mpu.entity.MultipartUploadData;
import org.jalrenor.storage.mpu.exceptions.MultipartUploadException;
import org.jalrenor.type.s3.S3StorageService;
import org.jalrenor.type.s3.exception.S3SdkException;
import org.jalrenor.type.s3.exception.S3ServiceException;
import org.jalrenor.type.s3.record.S3AbortMultipartUploadRequestRecord;
import org.jalrenor.type.s3.record.S3CompleteMultipartUploadRequestRecord;
import org.jalrenor.type.s3.record.S3CopyObjectRequestRecord;
import org.jalrenor.type.s3.record.S3CopyPartRequestRecord;
import org.jalrenor.type.s3.record.S3CopyPartResultRecord;
import org.jalrenor.type.s3.record.S3InitiateMultipartUploadRequestRecord;
import org.jalrenor.type.s3.record.S3InitiateMultipartUploadResultRecord;
import org.jalrenor.type.s3.record.S3ListPartsRequestRecord;
import org.jalrenor.type.s3.record.S3ObjectMetadata;
import org.jalrenor.type.s3.record.S3PartETagRecord;
import org.jalrenor.type.s3.record.S3PartListingRecord;
import org.jalrenor.type.s3.record.S3PartSummaryRecord;

/**
 * Service that performs multi part upload flows to an existing s3 storage provider.
 */
@Slf4j
public class S3CompatibleMultipartUploadService implements MultipartUploadInternal {

    private final S3StorageService s3StorageService;
    private final String bucketName;
    private final String prefixPath;
    private final Supplier<String> traceIdSource;
    private final String sseKmsId;
    private final String clientKmsId;
    private final long internalCopyPartSize;
    private final long multipartCopyThreshold;
    private final UnaryOperator<String> calculateRelativePath;
    private final BiFunction<String, MultipartUploadParameters, String> generateUploadUrlFunction;
    /**
     * Directory segment that separates in-progress uploads from final objects under prefixPath.
     */
    private static final String TEMP_PREFIX = "_uploads";
    // Minimum part size is 5 MiB, maximum part size is 5 GiB.
    private static final int MINIMUM_PART_SIZE_MB = 5;
    /**
     * 5 * 1024 = 5120 MB. Both bounds are inclusive in initiateMultipartUpload.
     */
    private static final int MAXIMUM_PART_SIZE_MB = 5 * 1024;

    /**
     * Build a new multipart upload service for a certain storage provider (S3 or any S3 compatible one)
     */
    public S3CompatibleMultipartUploadService(S3StorageService s3StorageService, String bucketName, String prefixPath,
                                              Supplier<String> traceIdSource, String sseKmsId, String clientKmsId,
                                              long multipartCopyThreshold, UnaryOperator<String> calculateRelativePath,
                                              BiFunction<String, MultipartUploadParameters, String> generateUploadUrlFunction) {
        this.s3StorageService = s3StorageService;
        this.bucketName = bucketName;
        this.prefixPath = prefixPath;
        this.traceIdSource = traceIdSource;
        this.sseKmsId = sseKmsId;
        this.clientKmsId = clientKmsId;
        // We are using this config parameter as the copy part size as well.
        this.internalCopyPartSize = multipartCopyThreshold;
        this.multipartCopyThreshold = multipartCopyThreshold;
        this.calculateRelativePath = calculateRelativePath;
        this.generateUploadUrlFunction = generateUploadUrlFunction;
    }

    @Override
    public boolean isMultipartUploadSupported() {
        // Multipart upload is offered only when no client-side KMS id is configured.
        return StringUtils.isBlank(clientKmsId);
    }

    /**
     * Initiate a multipart upload request for a given path with specific part size to be uploaded in the future.
     * Validate that the part size is between the valid range as described in the S3 Documentation
     *
     * @param repoKey    - The artifact repo, for temporary paths.
     * @param partSizeMB - The expected part size to be uploaded
     * @return a response with the upload id and the specific location of the temp upload
     */
    @Override
    public MultipartUploadInitiateResponse initiateMultipartUpload(String repoKey, int partSizeMB) {
        // Accepts 5 through 5120 inclusive; anything outside fails before any request is sent to
        // storage.
        if (partSizeMB < MINIMUM_PART_SIZE_MB || partSizeMB > MAXIMUM_PART_SIZE_MB) {
            log.warn("Part size: {} is invalid for multipart upload", partSizeMB);
            throw new MultipartUploadException("Part size is out of boundaries. " +
                    "Part size must be between 5MB and 5GB");
        }
        // A fresh random UUID per call gives each upload its own temp path, even for the same
        // repoKey.
        String path = createTempPath(UUID.randomUUID().toString(), repoKey);
        S3InitiateMultipartUploadRequestRecord multipartUploadRequestRecord =
                new S3InitiateMultipartUploadRequestRecord(bucketName, path, sseKmsId);
        try {
            log.debug("Calling initiate multipart upload for path: {}", path);
            S3InitiateMultipartUploadResultRecord initResponse =
                    s3StorageService.initiateMultipartUpload(multipartUploadRequestRecord);
            log.info("Initiating multipart upload request for upload Id: {} to temp path {}",
                    initResponse.uploadId(), path);
            return new MultipartUploadInitiateResponse(initResponse.uploadId(), path);
        } catch (S3ServiceException exception) {
            ExceptionLogUtils.debugOrError(log, "Failed to initiate a multipart upload request", exception);
            throw new MultipartUploadException(exception.getMessage(), exception.getStatusCode());
        }
    }

    /**
     * Create a pre-signed URL for uploading a part to the given path, using the configured URL generator.
     */
    @Override
    public String generateUploadUrl(String path, MultipartUploadParameters uploadParameters) {
        return generateUploadUrlFunction.apply(path, uploadParameters);
    }

    /**
     * Generate multiple presigned urls for a given part number range.
     *
     * @param fromPartNumber the start part number
     * @param toPartNumber   the end part number
     * @param path           the path of the temp blob
     * @return a map of the presigned urls for each part number
     */
    @Override
    public Map<Integer, String> generateUploadUrls(int fromPartNumber, int toPartNumber, String path,
                                                   MultipartUploadParameters uploadParameters) {
        Map<Integer, String> partNumberToUrl = new HashMap<>();
        // The range is inclusive at both ends: from 3 to 5 yields URLs for parts 3, 4 and 5. If to
        // is less than from, the map is empty.
        for (int i = 0; i <= toPartNumber - fromPartNumber; i++) {
            int currentPartNumber = fromPartNumber + i;
            // Each part gets its own copy of the parameters; the caller's object is not modified.
            MultipartUploadParameters partParameters = uploadParameters.toBuilder().partNumber(currentPartNumber).build();
            partNumberToUrl.put(currentPartNumber, generateUploadUrl(path, partParameters));
        }
        return partNumberToUrl;
    }

    /**
     * Complete the multipart upload request for a given path and set of parts
     * by adapting the shape of the parts summary response from the list parts request
     *
     * @param uploadId - The upload id of the multipart upload request
     * @param path     - The path of the temp blob
     */
    @Override
    public void completeMultipartUpload(String uploadId, String path, String expectedSha1) {
        // If the object is already at the temp path, completion is skipped, so repeating the call
        // does not fail. An S3SdkException during the check counts as "not present".
        if (doesObjectExists(path)) {
            log.debug("Object already exists, skipping complete request");
            return;
        }
        // Parts come from the storage listing, not from the client. Every part uploaded under this
        // id is included, in the order listed.
        List<S3PartSummaryRecord> partsSummary = listParts(uploadId, path);
        List<S3PartETagRecord> partETags = partsSummary.stream()
                .map(partSummary -> new S3PartETagRecord(partSummary.partNumber(), partSummary.eTag()))
                .toList();
        S3CompleteMultipartUploadRequestRecord completeRequest =
                new S3CompleteMultipartUploadRequestRecord(bucketName, path, uploadId, partETags);
        try {
            log.debug("Trying to complete multipart upload request for upload id: {}", uploadId);
            s3StorageService.completeMultipartUpload(completeRequest);
            log.debug("Completed multipart upload request for upload id: {}", uploadId);
        } catch (S3ServiceException e) {
            String message = "Error completing multipart upload for: " + uploadId;
            ExceptionLogUtils.debugOrError(log, message, e);
            throw new MultipartUploadException(message, e.getStatusCode());
        }
    }

    /**
     * List all parts for a given upload id and path, and flatten it to an array according to pagination
     *
     * @param uploadId - The upload id of the multipart upload request
     * @param path     - The path of the temp blob
     * @return a list of parts summary
     */
    private List<S3PartSummaryRecord> listParts(String uploadId, String path) {
        S3ListPartsRequestRecord listPartsRequest = new S3ListPartsRequestRecord(bucketName, path, uploadId);
        try {
            log.debug("Listing parts for the following multipart upload request: {}", uploadId);
            // Get the first result for the list parts request
            S3PartListingRecord partListing = s3StorageService.listParts(listPartsRequest);
            // Copied into a mutable list because later pages are appended to it.
            List<S3PartSummaryRecord> partsSummary = new ArrayList<>(partListing.parts());
            // In case the response is truncated (meaning there is more than one page),
            // add all parts summaries to the same list
            while (partListing.truncated()) {
                // The same request object is reused for each page, with its marker advanced to the
                // page's next part number.
                listPartsRequest.setPartNumberMarker(partListing.nextPartNumberMarker());
                partListing = s3StorageService.listParts(listPartsRequest);
                partsSummary.addAll(partListing.parts());
            }
            log.debug("Listing parts for multipart upload request: {} has finished successfully", uploadId);
            return partsSummary;
        } catch (S3ServiceException e) {
            ExceptionLogUtils.debugOrError(log, "Failed to list all parts for multipart upload request: "
                    + uploadId, e);
            // Any page failure discards the parts gathered so far and fails the whole listing.
            throw new MultipartUploadException(e.getMessage(), e.getStatusCode());
        }
    }

    /**
     * Download the completed multipart upload of type stream and calculate it's metadata
     * Do this using the provided {@code listener} in each step of the transfer process
     *
     * @param uploadId - The upload id of the multipart upload request
     * @param tempPath - The path of the temp blob
     * @return a MultipartUploadData object
     */
    @Override
    public MultipartUploadData downloadBinaryAfterMultipartUpload(String uploadId, String tempPath,
                                                                  OutputStreamListener listener) {
        try {
            log.debug("Downloading file after completion of multipart upload request: {}", uploadId);
            // Get the object's metadata (used to get object's size)
            S3ObjectMetadata metadata = s3StorageService.getObjectMetadata(tempPath);
            // This size only drives the listener's progress. The reported size is the byte count
            // actually read.
            long size = metadata.contentLength();
            // Calculate sha1 + sha2 + md5 and write bytes to the given listener
            Sha1Sha2Md5ChecksumInputStream calcStream =
                    new Sha1Sha2Md5ChecksumInputStream(s3StorageService.getStream(tempPath));
            // The try-with-resources closes the download stream. The checksums are taken from the
            // same stream after the full copy.
            try (calcStream) {
                IOUtils.copy(calcStream, new NullListenerOutputStream(listener, size));
            }
            log.debug("Downloaded file after completion of multipart upload request: {}", uploadId);
            return MultipartUploadData.builder()
                    .sha1(calcStream.getSha1()).sha2(calcStream.getSha2()).md5(calcStream.getMd5())
                    .size(calcStream.getTotalBytesRead())
                    .build();
        } catch (IOException | S3ServiceException e) {
            ExceptionLogUtils.debugOrError(log, "Failed to download binary after completion of multipart upload: "
                    + uploadId, e);
            // Unlike the other failures, no status code is carried over here.
            throw new MultipartUploadException(e.getMessage());
        }
    }

    /**
     * Copy the binary file (represented by the given multipart upload and upload id) to its final location.
     * Multipart copy is used when the object's size is at least {@code multipartCopyThreshold}
     * and the storage supports multipart copy.
     *
     * @param path             - The path of the temp blob
     * @param sha1             - The already calculated sha1
     * @param originalUploadId - The upload id of the multipart upload request
     * @param listener         - The writable stream of the file - should end when moving is finished
     */
    @Override
    public void moveObject(String path, String sha1, String originalUploadId, OutputStreamListener listener) {
        try {
            // The final location depends only on the SHA-1, so identical content maps to a single
            // path.
            String finalPath = calculateRelativePath.apply(sha1);
            if (s3StorageService.exists(finalPath)) {
                // 100 is a percentage: the move is reported as complete without any copy.
                listener.onBytesRead(100d);
                log.debug("Object already exists in final path, skipping move operation after complete request");
            } else {
                // Get the file metadata (used to get filesize) and if the file's size is big enough - do multipart copy
                S3ObjectMetadata metadataResult = s3StorageService.getObjectMetadata(path);
                long objectSize = metadataResult.contentLength();
                // Both conditions must hold. Otherwise a single server-side copy is used whatever
                // the size.
                if (objectSize >= multipartCopyThreshold && s3StorageService.isMultipartCopySupported()) {
                    log.debug("Starting multipart copy for upload id: {}", originalUploadId);
                    handleMultipartCopyObject(path, finalPath, objectSize, originalUploadId, listener);
                } else {
                    log.debug("Copying object after multipart upload: {}, to its final location: {}",
                            originalUploadId, finalPath);
                    s3StorageService.copyObject(
                            new S3CopyObjectRequestRecord(bucketName, path, bucketName, finalPath));
                    listener.onBytesRead(100d);
                }
            }
        } catch (S3ServiceException e) {
            String message = "Error copying object after completion of multipart upload id: " + originalUploadId;
            ExceptionLogUtils.debugOrError(log, message, e);
            throw new MultipartUploadException(message, e.getStatusCode());
        }
        // Reached only when the copy succeeded or was skipped, because copy errors are rethrown
        // above. A failed temp delete is only logged.
        try {
            s3StorageService.delete(path);
        } catch (S3ServiceException e) {
            ExceptionLogUtils.debugOrWarn(log, "Failed to delete object for multipart upload request: " + path, e);
        }
        log.info("Multipart upload request for upload Id: {} has finished successfully", originalUploadId);
    }

    /**
     * Perform multipart copy from the original uploaded object to its final location
     *
     * @param path             - The path of the temp blob
     * @param destPath         - The final path of the temp blob
     * @param objectSize       - The object size - used to identify amount of required part copies
     * @param originalUploadId - The upload id of the multipart upload request
     * @param listener         - The writable stream of the file - should end when moving is finished
     */
    private void handleMultipartCopyObject(String path, String destPath, long objectSize, String originalUploadId,
                                           OutputStreamListener listener) {
        // Declared before the try so the catch block can abort the copy upload it started.
        String copyUploadId = "";
        try {
            // Initiate multipart upload request to get upload id to be used at first copy part request. The final
            // object gets the same server-side KMS encryption as the temp upload.
            S3InitiateMultipartUploadRequestRecord multipartUploadRequestRecord =
                    new S3InitiateMultipartUploadRequestRecord(bucketName, destPath, sseKmsId);
            S3InitiateMultipartUploadResultRecord initResult =
                    s3StorageService.initiateMultipartUpload(multipartUploadRequestRecord);
            copyUploadId = initResult.uploadId();
            log.debug("Initiated multipart copy request with new upload id: {}", copyUploadId);

            // Perform copy parts until entire object is copied. When bytePosition reaches the object's size
            // that means the entire file was copied successfully
            long bytePosition = 0;
            // Part numbers start at 1 and increase by one per copied range.
            int partNumber = 1;
            List<S3CopyPartResultRecord> copyResponses = new ArrayList<>();
            while (bytePosition < objectSize) {
                // Make sure we don't go beyond EOF
                long lastByte = Math.min(bytePosition + internalCopyPartSize - 1, objectSize - 1);
                log.debug("Starting copy for part number {} for upload id: {}", partNumber, copyUploadId);
                // partNumber is post-incremented, so the request carries the current number. The
                // log below subtracts 1 to show the same number.
                S3CopyPartRequestRecord copyRequest = new S3CopyPartRequestRecord(bucketName, path, bucketName, destPath,
                        copyUploadId, bytePosition, lastByte, partNumber++);
                // append the copy part request to a list that we will later use in the response
                // to create a valid CompletedMultipartUpload request
                copyResponses.add(s3StorageService.copyPart(copyRequest));
                // Move past the copied range; the last part may be shorter than a full part
                bytePosition = lastByte + 1;
                listener.onBytesRead(((double) bytePosition / objectSize) * 100);
                log.debug("Finished copy for part number {} for upload id: {}", partNumber - 1, copyUploadId);
            }

            // Complete the multipart upload request on copy flow
            log.debug("Starting complete operation for the copy request with upload id: {}", copyUploadId);
            S3CompleteMultipartUploadRequestRecord completeRequest = new S3CompleteMultipartUploadRequestRecord(bucketName,
                    destPath, copyUploadId, getCopyETags(copyResponses));
            s3StorageService.completeMultipartUpload(completeRequest);
            log.debug("Multipart copy request has finished successfully for upload id: {}", copyUploadId);
        } catch (S3ServiceException e) {
            String message = "Error performing multipart copy to object after completion of multipart upload id: " +
                    originalUploadId;
            ExceptionLogUtils.debugOrError(log, message, e);
            // Need to abort this upload id since the final destination is not the original upload id
            try {
                s3StorageService.abortMultipartUpload(new S3AbortMultipartUploadRequestRecord(
                        bucketName, destPath, copyUploadId));
            } catch (S3ServiceException exception) {
                ExceptionLogUtils.debugOrWarn(log,
                        "Failed to abort multipart copy after an error in multipart copy request", exception);
            }
            // The copy operation failed in the middle.
            throw new MultipartUploadException(message, e.getStatusCode());
        }
    }

    /**
     * Get the list of S3PartETagRecord objects from a list of S3CopyPartResultRecord objects
     * This is used to describe the parts that have been copied to complete the multipart copy operation
     */
    private List<S3PartETagRecord> getCopyETags(List<S3CopyPartResultRecord> responses) {
        List<S3PartETagRecord> eTags = new ArrayList<>();
        for (S3CopyPartResultRecord response : responses) {
            eTags.add(new S3PartETagRecord(response.partNumber(), response.eTag()));
        }
        return eTags;
    }

    /**
     * Abort a multipart upload request
     */
    @Override
    public void abortMultipartUpload(String uploadId, String path) {
        try {
            log.debug("Aborting multipart upload request: {} for path: {}", uploadId, path);
            s3StorageService.abortMultipartUpload(new S3AbortMultipartUploadRequestRecord(bucketName, path, uploadId));
        } catch (S3ServiceException exception) {
            ExceptionLogUtils.debugOrWarn(log, "Failed to abort multipart upload", exception);
            // Unlike the other cleanup methods, a failed abort is rethrown to the caller.
            throw new MultipartUploadException("Error while aborting multipart upload for " + uploadId,
                    exception.getStatusCode());
        }
    }

    /**
     * Delete the entity from the temp path, according to the given temp path returned from the initiate flow.
     */
    @Override
    public void cleanupTempPath(String tempPath) {
        try {
            log.debug("Cleaning up entity from: {}", tempPath);
            s3StorageService.delete(tempPath);
        } catch (S3ServiceException e) {
            // Cleanup failures are logged only, so callers are not failed by a leftover temp
            // object.
            ExceptionLogUtils.debugOrWarn(log, "Failed to delete object for multipart upload request: " + tempPath, e);
        }
    }

    /**
     * Delete the entity from the final path according to the given SHA-1.
     */
    @Override
    public void cleanupFinalPath(String sha1) {
        try {
            log.debug("Cleaning up entity with sha1: {} from its final path", sha1);
            // Resolves the final path from the SHA-1 in the same way moveObject does.
            s3StorageService.delete(calculateRelativePath.apply(sha1));
        } catch (S3ServiceException e) {
            ExceptionLogUtils.debugOrWarn(log, "Failed to delete object for multipart upload request: " + sha1, e);
        }
    }

    /**
     * Create a temp path for multipart upload - temp files that will later be deleted
     * after the multipart upload is complete
     *
     * @param uuid      - The uuid of that needs to be tied to the specific temp path
     * @param repoKey   - The repo key, used in the suffix of the temp path
     * @return The path of the temp location created for the multipart upload
     */
    private String createTempPath(String uuid, String repoKey) {
        // The path is prefixPath without its trailing slash, then "_uploads", then the UUID. The
        // first hyphen of the UUID becomes a slash, so "aaaa-bbbb" becomes "aaaa/bbbb", followed
        // by the suffix built from the trace id and repoKey.
        return String.join("/",
                StringUtils.removeEnd(prefixPath, "/"),
                TEMP_PREFIX,
                TmpFileHelper.limitFileNameFullLength(uuid.replaceFirst("-", "/") +
                        TmpFileHelper.buildSuffix(traceIdSource.get(), repoKey)));
    }

    /**
     * Check if object exists in s3
     * @param path - The path of the object
     * @return true if exists in s3
     */
    private boolean doesObjectExists(String path) {
        try {
            return s3StorageService.exists(path);
        } catch (S3SdkException e) {
            ExceptionLogUtils.debugOrWarn(log, "Error while checking the existence of object in the following path: " + path, e);
            return false;
        }
    }
}
