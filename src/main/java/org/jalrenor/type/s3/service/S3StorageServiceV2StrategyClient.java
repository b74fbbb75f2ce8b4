/*
 * Uploads binaries to S3, choosing between two async clients and the inherited synchronous client
 * by size, while the parent class handles everything else. addFile sends a file already on disk
 * either through asyncClient with a single putObject, or through crtClient once its length exceeds
 * multiPartLimit. addStream writes a stream to a temporary key, server-side copies it to a key
 * derived from its SHA-1, then always deletes the temporary key. Throttling failures are swallowed
 * only when the target object already exists. shutDown closes the parent, both clients and the
 * read pool, in that order.
 */
package org.jalrenor.type.s3.service;

import java.io.File;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.jalrenor.type.s3.S3AwsBinaryProvider;
import org.jalrenor.type.s3.record.S3CopyObjectRequestRecord;

import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;

@Slf4j
public class S3StorageServiceV2StrategyClient extends S3StorageServiceV2SyncClient {

    private final S3AsyncClient asyncClient;
    private final S3AsyncClient crtClient;
    private final long multiPartLimit;
    private final long singleRequestLimit;
    /**
     * Not final because createThreadPools assigns it after the constructor's other fields; it
     * supplies the threads that read blocking input streams for async uploads.
     */
    private ExecutorService blockingDataReadExecutorService;

    public S3StorageServiceV2StrategyClient(@NonNull S3AwsBinaryProvider binaryProvider) {
        super(binaryProvider);
        // The two limits are compared differently: multiPartLimit with a strict greater-than in
        // addFile, singleRequestLimit with a strict less-than in addStreamToRandomKey.
        multiPartLimit = binaryProvider.getLongParam("multiPartLimit");
        singleRequestLimit = binaryProvider.getLongParam("singleRequestLimit");
        asyncClient = S3ClientV2Builder.createS3AsyncClient(binaryProvider);
        crtClient = S3ClientV2Builder.createS3CrtClient(binaryProvider);

        createThreadPools(binaryProvider);
    }

    private void createThreadPools(@NonNull S3AwsBinaryProvider binaryProvider) {
        BinaryStoreExecutorFactory binaryStoreExecutorFactory = binaryProvider.getCallbackService()
                .getBinaryStoreContext().getBinaryStoreExecutorFactory();
        blockingDataReadExecutorService = binaryStoreExecutorFactory.newFixedThreadPool(
                binaryProvider.getIntParam("awsSdkV2BlockingDataReadThreads"), "s3-async-blocking-data-read", true);
    }

    @Override
    public void addFile(BinaryStream binaryStream, String path) {
        // Only PreProcessChecksumBinaryStream is accepted here; any other BinaryStream fails with
        // a ClassCastException before any upload starts.
        File file = ((PreProcessChecksumBinaryStream) binaryStream).getFile();
        PutObjectRequest.Builder putRequestBuilder = getPutObjectRequestBuilder().key(path);
        long startMillis = System.currentTimeMillis();
        // A length exactly equal to multiPartLimit, for example 100 with a limit of 100, still
        // takes the single putObject path.
        if (binaryStream.getLength() > multiPartLimit) {
            addFileAsMultipart(binaryStream, path, putRequestBuilder, file, startMillis);
        } else {
            addFile(binaryStream, path, putRequestBuilder, file, startMillis);
        }
    }

    private void addFile(BinaryStream binaryStream, String path, PutObjectRequest.Builder putRequestBuilder, File file, long startMillis) {
        try {
            log.debug("Uploading using putObject for file: {}", path);
            // join blocks until the upload finishes, so SDK failures arrive wrapped in a
            // CompletionException and are unwrapped below.
            asyncClient.putObject(putRequestBuilder.build(), file.toPath()).join();
            storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalSmallUploadSpeed, binaryStream.getLength(), startMillis);
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            // When throttled but the object is already present, the method returns normally
            // without recording the speed metric.
            if (handleSlowdownError(cause, path)) {
                return;
            }
            throw e;
        }
    }

    private void addFileAsMultipart(BinaryStream binaryStream, String path, PutObjectRequest.Builder putRequestBuilder, File file, long startMillis) {
        log.debug("Uploading using multipart upload for file: {}", path);
        try {
            crtClient.putObject(putRequestBuilder.build(), file.toPath()).join();
            storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalUploadSpeed, binaryStream.getLength(), startMillis);
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            if (handleSlowdownError(cause, path)) {
                return;
            }
            // An interrupt restores the thread's flag and is rethrown, so the caller sees the
            // upload fail.
            if (cause instanceof InterruptedException) {
                log.warn("Got interrupted while waiting for upload to complete", e);
                // Restoring the flag lets code further up the stack still see the interrupt.
                Thread.currentThread().interrupt();
            }
            throw e;
        }
    }

    // A throttling error is ignored when the object already exists at the target path
    private boolean handleSlowdownError(Throwable e, String path) {
        // Two throttling shapes are recognised: an SdkClientException with a fixed message, or an
        // S3Exception flagged as throttling; both cost one extra exists request.
        if (isSlowdownAndExists(e, path) || (e instanceof S3Exception s3e && s3e.isThrottlingException() && exists(path))) {
            log.info("Ignoring SlowDown from S3 while uploading file to existing location {}", path);
            return true;
        }
        return false;
    }

    @Override
    public void addStream(BinaryStream binaryStream, long contentLength) {
        // The first hyphen of the UUID becomes a slash, so its first group acts as a key prefix; a
        // trace id and repository key suffix are appended and the total length is limited before
        // calculateRelativePath maps it.
        String tempName = calculateRelativePath.apply(TmpFileHelper.limitFileNameFullLength(
                "_pre_" + UUID.randomUUID().toString().replaceFirst("-", "/") +
                        TmpFileHelper.buildSuffix(traceIdSource.get(), binaryStream.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName()))));
        // Stays null while the temporary upload runs, so the catch block can tell an upload
        // failure from a copy failure.
        String relativePath = null;
        try {
            addStreamToRandomKey(contentLength, binaryStream, tempName);

            // The SHA-1 is read only after the temporary upload has consumed the stream.
            relativePath = calculateRelativePath.apply(binaryStream.getSha1());
            log.debug("Moving file from temporary location to permanent location {} in S3", relativePath);
            CopyObjectRequest.Builder copyObjectRequestBuilder = CopyObjectRequest.builder()
                    .sourceBucket(bucketName)
                    .sourceKey(tempName)
                    .destinationBucket(bucketName)
                    .destinationKey(relativePath);
            // With SSE-KMS enabled the copy asks for KMS encryption; a key id is sent only when
            // one is configured, otherwise S3 uses its default KMS key.
            if (sseKms) {
                copyObjectRequestBuilder.serverSideEncryption(ServerSideEncryption.AWS_KMS);
                if (StringUtils.isNotBlank(kmsKeyId)) {
                    copyObjectRequestBuilder.ssekmsKeyId(kmsKeyId);
                }
            }
            String storageClass = getStorageClassHeader(binaryStream);
            if (StringUtils.isNotEmpty(storageClass)) {
                copyObjectRequestBuilder.storageClass(storageClass);
            }
            // The copy is timed as a whole, and join makes failures surface as
            // CompletionException.
            storageMetricRegistry.time(BinaryStoreMetric.internalCopyDuration,
                    () -> crtClient.copyObject(copyObjectRequestBuilder.build()).join());
        } catch (CompletionException | SdkException e) {
            // Exceptions thrown directly by the SDK are used as they are; wrapped ones are
            // unwrapped first.
            Throwable cause = e instanceof  CompletionException ? e.getCause(): e;
            // Throttling is ignored only in the copy stage, because relativePath is still null if
            // the temporary upload failed.
            if (relativePath != null && isSlowdownAndExists(cause, relativePath)) {
                log.info("Ignoring SlowDown from S3 while copying file to existing location: {} to {}", tempName, relativePath);
                return;
            }
            String message = relativePath == null ? String.format("Upload binary %s unsuccessful", tempName) : String.format("Unable to copy binary %s to %s", tempName, relativePath);
            ExceptionLogUtils.debugOrWarn(log, message, cause);
            throw new BinaryStorageException("Failed during addStream to bucket", cause);
        } finally {
            // Runs on success, on failure and after an ignored throttle, so the temporary key is
            // always removed; delete errors are only logged so they do not replace the original
            // outcome.
            log.debug("Deleting temporary file at {}", tempName);
            try {
                super.delete(tempName);
            } catch (SdkException | CompletionException e) {
                log.warn("Failed to delete temp file {} from S3 binary provider", tempName);
                log.debug("Failed to delete temp file {} from S3 binary provider", tempName, e);
            }
        }
    }

    private void addStreamToRandomKey(long contentLength, BinaryStream binaryStream, String randomName) {
        log.debug("Uploading file to temporary location: {} in S3", randomName);
        // For example, with a limit of 1000 a length of 999 uses the parent's single request,
        // while 1000 streams through asyncClient.
        if (contentLength < singleRequestLimit) {
            log.debug("Uploading using a single request to S3");
            super.addStreamToRandomKey(contentLength, binaryStream.getStream(), randomName);
        } else {
            PutObjectRequest putObjectRequest = getPutObjectRequestBuilder()
                    .contentLength(contentLength)
                    .key(randomName)
                    .build();
            long startMillis = System.currentTimeMillis();
            try {
                log.debug("Uploading known length stream to S3");
                // The declared contentLength must match the bytes the stream yields; the blocking
                // reads run on blockingDataReadExecutorService rather than on SDK threads.
                AsyncRequestBody asyncRequestBody = AsyncRequestBody.fromInputStream(binaryStream.getStream(), contentLength, blockingDataReadExecutorService);
                PutObjectResponse putObjectResponse = asyncClient.putObject(putObjectRequest, asyncRequestBody).join();
                log.debug("Binary upload finished successfully with SHA1: {}", putObjectResponse.checksumSHA1());
                storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalSmallUploadSpeed, contentLength, startMillis);
            } finally {
                // Closing happens only on this async branch, whether the upload succeeds or fails.
                IOUtils.closeQuietly(binaryStream.getStream());
            }
        }
    }

    private boolean isSlowdownAndExists(Throwable e, String relativePath) {
        // The message is matched exactly, so any other wording of a throttling error is not
        // treated as a slowdown here.
        return e instanceof SdkClientException sdkClientException &&
                Objects.equals(sdkClientException.getMessage(), "Failed to send the request: Response code indicates throttling") &&
                exists(relativePath);
    }

    @Override
    public void copyObject(S3CopyObjectRequestRecord request) {
        // Blocks until the copy completes; failures propagate as CompletionException.
        crtClient.copyObject(request.toCopyObjectRequestV2()).join();
    }

    @Override
    public void shutDown() {
        super.shutDown();
        asyncClient.close();
        crtClient.close();
        // shutdown stops new tasks without waiting for running reads to finish.
        blockingDataReadExecutorService.shutdown();
    }
}
