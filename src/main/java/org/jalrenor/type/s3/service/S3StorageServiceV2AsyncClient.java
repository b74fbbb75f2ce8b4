/*
 * Implements S3StorageService on the AWS SDK v2 asynchronous client, and nearly every operation
 * blocks on its future with join, so failures reach callers as a CompletionException wrapping the
 * SDK exception. The constructor reads the bucket, encryption and size-limit settings from the
 * provider, picks a CRT-based or standard async client, and builds a transfer manager that runs on
 * its own fixed thread pool; a second pool feeds input-stream uploads. addFile sends files above
 * multiPartLimit through the transfer manager and smaller ones through a single putObject.
 * addStream writes a stream to a random temporary key, copies it to a key derived from its SHA-1,
 * and then deletes the temporary key whether or not the copy worked. shutDown closes the clients
 * and both pools, so it must be the last call on an instance.
 */
package org.jalrenor.type.s3.service;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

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
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.jalrenor.type.s3.S3AwsBinaryProvider;
import org.jalrenor.type.s3.S3StorageService;
import org.jalrenor.type.s3.record.S3AbortMultipartUploadRequestRecord;
import org.jalrenor.type.s3.record.S3CompleteMultipartUploadRequestRecord;
import org.jalrenor.type.s3.record.S3CopyObjectRequestRecord;
import org.jalrenor.type.s3.record.S3CopyPartRequestRecord;
import org.jalrenor.type.s3.record.S3CopyPartResultRecord;
import org.jalrenor.type.s3.record.S3GeneratePresignedUrlRequestRecord;
import org.jalrenor.type.s3.record.S3InitiateMultipartUploadRequestRecord;
import org.jalrenor.type.s3.record.S3InitiateMultipartUploadResultRecord;
import org.jalrenor.type.s3.record.S3ListPartsRequestRecord;
import org.jalrenor.type.s3.record.S3ObjectMetadata;
import org.jalrenor.type.s3.record.S3ObjectRecord;
import org.jalrenor.type.s3.record.S3PartListingRecord;
import org.jalrenor.type.s3.record.S3RestoreObjectRequestRecord;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.core.async.AsyncResponseTransformer;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectResponse;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListPartsResponse;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;
import software.amazon.awssdk.services.s3.model.UploadPartCopyResponse;
import software.amazon.awssdk.services.s3.paginators.ListObjectsV2Publisher;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.CopyRequest;
import software.amazon.awssdk.transfer.s3.model.DownloadRequest;
import software.amazon.awssdk.transfer.s3.model.UploadFileRequest;
import software.amazon.awssdk.transfer.s3.progress.LoggingTransferListener;

@Slf4j
public class S3StorageServiceV2AsyncClient implements S3StorageService {

    /**
     * Decides in the constructor whether the CRT-based client or the standard async client is
     * built.
     */
    private final S3V2Client clientType;
    private final S3AsyncClient s3Client;
    private final S3Presigner s3Presigner;
    private final S3TransferManager transferManager;
    private final String bucketName;
    /**
     * Maps a name (a temporary upload name or a SHA-1) to the object key inside the bucket, using
     * the provider's getRelativePath.
     */
    private final UnaryOperator<String> calculateRelativePath;
    private final Supplier<String> traceIdSource;
    private final StorageMetricRegistry storageMetricRegistry;
    /**
     * When set, every put built by getPutObjectRequestBuilder and the copy in addStream request
     * SSE-KMS, adding kmsKeyId only when it is not blank.
     */
    private final boolean sseKms;
    private final String kmsKeyId;
    /**
     * Byte size above which addFile uses the transfer manager; a file of exactly this size still
     * goes through putObject, because the test is strictly greater than.
     */
    private final long multiPartLimit;
    /**
     * Not final because createThreadPools assigns it, and that call has to happen before the
     * transfer manager is built with this pool as its executor.
     */
    private ExecutorService transferManagerExecutorService;
    /**
     * Runs the blocking reads of caller-supplied input streams for
     * AsyncRequestBody.fromInputStream in the private addStream.
     */
    private ExecutorService blockingDataReadExecutorService;

    public S3StorageServiceV2AsyncClient(@NonNull S3AwsBinaryProvider binaryProvider, S3V2Client client) {
        this.calculateRelativePath = binaryProvider::getRelativePath;
        this.traceIdSource = binaryProvider::getContextTracingId;
        this.bucketName = binaryProvider.getParam("bucketName");
        this.sseKms = binaryProvider.getBooleanParam(S3AwsBinaryProvider.SSE_KMS_FLAG);
        this.multiPartLimit = binaryProvider.getLongParam("multiPartLimit");
        this.kmsKeyId = S3ProviderConfigUtils.getClientSideKmsEncryptionId(binaryProvider);
        this.storageMetricRegistry = binaryProvider.getStorageMetricRegistry();
        this.clientType = client;
        if (S3V2Client.CRT.equals(clientType)) {
            this.s3Client = S3ClientV2Builder.createS3CrtClient(binaryProvider);
        } else {
            this.s3Client = S3ClientV2Builder.createS3AsyncClient(binaryProvider);
        }
        this.s3Presigner = S3ClientV2Builder.createS3Presigner(binaryProvider);
        // Has to come before the transfer manager builder, which would otherwise receive a null
        // executor.
        createThreadPools(binaryProvider);
        this.transferManager = S3TransferManager.builder()
                .executor(this.transferManagerExecutorService)
                .s3Client(s3Client)
                .build();
    }

    /**
     * Creates two fixed pools from the same executor factory, sized by the transferManagerThreads
     * and awsSdkV2BlockingDataReadThreads parameters and named so their threads can be told apart.
     */
    private void createThreadPools(@NonNull S3AwsBinaryProvider binaryProvider) {
        BinaryStoreExecutorFactory binaryStoreExecutorFactory = binaryProvider.getCallbackService().getBinaryStoreContext().getBinaryStoreExecutorFactory();
        this.transferManagerExecutorService = binaryStoreExecutorFactory.newFixedThreadPool(
                binaryProvider.getIntParam("transferManagerThreads"), "s3-async-transfer-manager", true);
        this.blockingDataReadExecutorService = binaryStoreExecutorFactory.newFixedThreadPool(
                binaryProvider.getIntParam("awsSdkV2BlockingDataReadThreads"), "s3-async-blocking-data-read",
                true);
    }

    @Override
    public boolean doesBucketExist(String bucketName) {
        try {
            return s3Client.headBucket(HeadBucketRequest.builder().bucket(bucketName).build())
                    .join()
                    .sdkHttpResponse()
                    .isSuccessful();
        } catch (CompletionException e) {
            // join wraps the SDK failure, so the bucket-missing case has to be recognised through
            // the cause.
            if (e.getCause() instanceof NoSuchBucketException) {
                return false;
            }
            throw e;
        }
    }

    @Override
    public void createBucket(String bucketName) {
        s3Client.createBucket(CreateBucketRequest.builder().bucket(bucketName).build()).join();
    }

    @Override
    public boolean exists(String path) {
        var listObjectsResponse = s3Client.listObjects(ListObjectsRequest.builder().bucket(bucketName).prefix(path).build()).join();
        return listObjectsResponse.hasContents();
    }

    @Override
    public void addFile(BinaryStream binaryStream, String path) {
        File file = ((PreProcessChecksumBinaryStream) binaryStream).getFile();
        PutObjectRequest.Builder putRequestBuilder = getPutObjectRequestBuilder().key(path);
        long startMillis = System.currentTimeMillis();
        // With multiPartLimit at 100 and a 150-byte stream, this branch uses the transfer manager;
        // a 100-byte stream takes the putObject branch.
        if (transferManager != null && binaryStream.getLength() > multiPartLimit) {
            log.debug("Uploading using transfer manager for file: {}", path);
            try {
                var uploadFileRequest = UploadFileRequest.builder()
                        .putObjectRequest(putRequestBuilder.build())
                        .addTransferListener(LoggingTransferListener.create())
                        .source(file.toPath())
                        .build();
                transferManager.uploadFile(uploadFileRequest).completionFuture().join();
                // Large and small uploads record their speed under different metrics, so the two
                // paths can be compared.
                storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalUploadSpeed, binaryStream.getLength(), startMillis);
            } catch (CompletionException e) {
                // On interruption the interrupt flag is restored and the failure is rethrown, so
                // the caller does not take the upload as stored.
                if (e.getCause() instanceof InterruptedException) {
                    log.warn("Got interrupted while waiting for upload to complete", e);
                    Thread.currentThread().interrupt();
                }
                throw e;
            }
        } else {
            try {
                log.debug("Uploading using putObject for file: {}", path);
                s3Client.putObject(putRequestBuilder.build(), file.toPath()).join();
                storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalSmallUploadSpeed, binaryStream.getLength(), startMillis);
            } catch (CompletionException e) {
                // A throttled put is treated as success only when something already exists under
                // that key prefix; otherwise the wrapped failure propagates.
                if (isSlowdownAndExists(e.getCause(), path)) {
                    log.info("Ignoring SlowDown from S3 while uploading file to existing location {}", path);
                } else {
                    throw e;
                }
            }
        }
    }

    @Override
    public void addStream(BinaryStream binaryStream, long contentLength) {
        // Replacing the first hyphen of the UUID with "/" splits the temporary name into a
        // directory-like prefix, and the suffix built from the trace id and repository key header
        // is trimmed to the allowed file-name length.
        String randomName = TmpFileHelper.limitFileNameFullLength("_pre_" + UUID.randomUUID().toString().replaceFirst("-", "/") +
                TmpFileHelper.buildSuffix(traceIdSource.get(), binaryStream.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName())));
        randomName = calculateRelativePath.apply(randomName);
        // Stays null until the temporary upload returns, which lets the catch block tell an upload
        // failure from a copy failure.
        String relativePath = null;
        try {
            addStream(contentLength, binaryStream, randomName);
            relativePath = calculateRelativePath.apply(binaryStream.getSha1());
            log.debug("Moving file from temporary location to permanent location {} in S3", relativePath);
            CopyObjectRequest.Builder copyObjectRequestBuilder = CopyObjectRequest.builder()
                    .sourceBucket(bucketName)
                    .sourceKey(randomName)
                    .destinationBucket(bucketName)
                    .destinationKey(relativePath);
            // The copy request gets the same encryption settings that getPutObjectRequestBuilder
            // gives uploads.
            if (sseKms) {
                copyObjectRequestBuilder.serverSideEncryption(ServerSideEncryption.AWS_KMS);
                if (StringUtils.isNotBlank(kmsKeyId)) {
                    copyObjectRequestBuilder.ssekmsKeyId(kmsKeyId);
                }
            }

            String storageClass = getStorageClassHeader(binaryStream);
            // A storage class is set on the copy only when one is found for the stream; an empty
            // value leaves the request without one.
            if (StringUtils.isNotEmpty(storageClass)) {
                copyObjectRequestBuilder.storageClass(storageClass);
            }

            CopyRequest copyRequest = CopyRequest.builder()
                    .copyObjectRequest(copyObjectRequestBuilder.build())
                    .build();
            // The copy is timed as a whole, so the duration covers the transfer manager's work and
            // the wait on its future.
            storageMetricRegistry.time(BinaryStoreMetric.internalCopyDuration,
                    () -> transferManager.copy(copyRequest).completionFuture().join());
        } catch (CompletionException ce) {
            Throwable cause = ce.getCause();
            // A throttled copy is ignored only once the copy stage has been reached and the
            // destination prefix already has content; the method then returns quietly, and the
            // temporary key is still deleted.
            if (relativePath != null && isSlowdownAndExists(cause, relativePath)) {
                log.info("Ignoring SlowDown from S3 while copying file to existing location: {} to {}", randomName, relativePath);
                return;
            }
            String message = relativePath == null ?
                    String.format("Unable to upload binary stream %s", randomName) :
                    String.format("Unable to copy binary %s to destination %s",
                            randomName, relativePath);
            ExceptionLogUtils.debugOrWarn(log, message, cause);
            // Callers get a BinaryStorageException carrying the SDK cause, not the
            // CompletionException wrapper.
            throw new BinaryStorageException("Failed during addStream to bucket ", cause);
        } finally {
            // Unconditional cleanup of the temporary file from the filestore
            // A failure to delete will result in a leaky binary, but should not influence the outcome of the request
            log.debug("Deleting temporary file at {}", randomName);
            try {
                DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder()
                        .bucket(bucketName).key(randomName).build();
                s3Client.deleteObject(deleteObjectRequest).join();
            } catch (SdkException | CompletionException e) {
                log.warn("Failed to delete temp file {} from S3 binary provider", randomName);
                log.debug("Failed to delete temp file {} from S3 binary provider", randomName, e);
            }
        }
    }

    private boolean isSlowdownAndExists(Throwable cause, String relativePath) {
        // The extra listing request is sent only for throttling errors, because the &&
        // short-circuits before exists is called.
        return (cause instanceof S3Exception s3exception &&
                s3exception.isThrottlingException()) &&
                exists(relativePath);
    }

    /**
     * Needs the exact content length up front, because the request body reads from the stream on
     * blockingDataReadExecutorService without buffering the whole payload.
     */
    private void addStream(long contentLength, BinaryStream binaryStream, String randomName) {
        log.debug("Uploading file to temporary location: {} in S3", randomName);
        PutObjectRequest putObjectRequest = getPutObjectRequestBuilder()
                .contentLength(contentLength)
                .key(randomName).build();
        long startMillis = System.currentTimeMillis();
        try {
            log.debug("Uploading known length stream to S3");
            AsyncRequestBody asyncRequestBody = AsyncRequestBody.fromInputStream(
                    binaryStream.getStream(), contentLength, blockingDataReadExecutorService);
            PutObjectResponse putObjectResponse = s3Client.putObject(putObjectRequest, asyncRequestBody).join();
            log.debug("Binary upload finished successfully with SHA1: {}", putObjectResponse.checksumSHA1());
            // Every stream upload is recorded as a small upload whatever its size, since this path
            // never uses the transfer manager.
            storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalSmallUploadSpeed, contentLength, startMillis);
        } finally {
            // The caller's stream is closed whether the put succeeds or fails, so the stream
            // cannot be reused after this call.
            IOUtils.closeQuietly(binaryStream.getStream());
        }
    }

    @Override
    public boolean delete(String path) {
        DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder().bucket(bucketName).key(path).build();
        DeleteObjectResponse deleteObjectResponse = s3Client.deleteObject(deleteObjectRequest).join();
        return deleteObjectResponse.sdkHttpResponse().isSuccessful();
    }

    @Override
    public InputStream getStream(String path) {
        // With the blocking input stream transformer, the future completes once the response
        // starts, and the body is then pulled while the caller reads; the caller owns the returned
        // stream and must close it.
        GetObjectRequest getObjectRequest = GetObjectRequest.builder().bucket(bucketName).key(path).build();
        DownloadRequest<ResponseInputStream<GetObjectResponse>> downloadRequest = DownloadRequest.builder()
                .getObjectRequest(getObjectRequest)
                .responseTransformer(AsyncResponseTransformer.toBlockingInputStream())
                .build();
        return transferManager.download(downloadRequest).completionFuture().join().result();
    }

    @Override
    public S3ObjectMetadata getObjectMetadata(String key) {
        HeadObjectRequest headObjectRequest = HeadObjectRequest.builder().bucket(bucketName).key(key).build();
        HeadObjectResponse headObjectResponse = s3Client.headObject(headObjectRequest).join();
        log.debug("headObjectResponse.restore(): {}", headObjectResponse.restore());
        // The restore header is null for objects that were never restored, and it contains
        // ongoing-request="true" only while a restore is running.
        boolean ongoingRestore = headObjectResponse.restore() != null &&
                headObjectResponse.restore().contains("ongoing-request=\"true\"");

        // A missing storage class is passed on as null rather than a default name.
        return new S3ObjectMetadata(
                headObjectResponse.storageClass() != null ? headObjectResponse.storageClass().name() : null,
                ongoingRestore, headObjectResponse.contentLength());
    }

    @Override
    public void listObjects(String prefix, int skipBlobs, Predicate<S3ObjectRecord> filterFunction,
                            Consumer<S3ObjectRecord> consumer) {
        // A one-element array serves as a counter that the lambda below can change.
        final int[] skipped = {0};
        ListObjectsV2Request listObjectsV2Request = ListObjectsV2Request.builder()
                .bucket(bucketName)
                .prefix(prefix)
                .build();
        ListObjectsV2Publisher paginator = s3Client.listObjectsV2Paginator(listObjectsV2Request);
        // Pages are delivered in order and join waits until the last one, so the consumer has seen
        // every accepted object when the method returns; an exception from the filter or consumer
        // fails the future and surfaces from join.
        paginator.subscribe(resp -> resp.contents().forEach(s3Object -> {
            final S3ObjectRecord objectRecord = S3ObjectRecord.valueOf(s3Object);
            if (filterFunction.test(objectRecord)) {
                // Only objects that pass the filter are counted, so with skipBlobs 2 and matching
                // keys a, b, c, the consumer receives only c.
                skipped[0]++;
                if (skipped[0] > skipBlobs) {
                    consumer.accept(objectRecord);
                } else {
                    log.trace("Object {} was skipped because the parameter skipBlobs was set to {}", objectRecord.key(), skipBlobs);
                }
            } else {
                log.trace("Object {} was skipped because of the filter function", objectRecord.key());
            }
        })).join();
    }

    @Override
    public void restoreObject(S3RestoreObjectRequestRecord restoreRequest) {
        s3Client.restoreObject(restoreRequest.toRestoreObjectRequestV2()).join();
    }

    @Override
    public URL generatePresignedUrl(S3GeneratePresignedUrlRequestRecord preSignedUrlRequest) {
        // Only GET and PUT can be presigned; any other resolved method throws
        // IllegalStateException.
        return switch (preSignedUrlRequest.resolveHttpMethod()) {
            case GET -> s3Presigner.presignGetObject(preSignedUrlRequest.toGetObjectPresignRequest()).url();
            case PUT -> s3Presigner.presignPutObject(preSignedUrlRequest.toPutObjectPresignRequest()).url();
            default -> throw new IllegalStateException("Unexpected value: " + preSignedUrlRequest.resolveHttpMethod());
        };
    }

    @Override
    public S3InitiateMultipartUploadResultRecord initiateMultipartUpload(S3InitiateMultipartUploadRequestRecord request) {
        CreateMultipartUploadResponse response = s3Client.createMultipartUpload(request.toCreateMultipartUploadRequest()).join();
        return S3InitiateMultipartUploadResultRecord.valueOf(response);
    }

    @Override
    public void completeMultipartUpload(S3CompleteMultipartUploadRequestRecord request) {
        s3Client.completeMultipartUpload(request.toCompleteMultipartUploadRequestV2()).join();
    }

    @Override
    public void abortMultipartUpload(S3AbortMultipartUploadRequestRecord request) {
        s3Client.abortMultipartUpload(request.toAbortMultipartUploadRequestV2()).join();
    }

    @Override
    public S3PartListingRecord listParts(S3ListPartsRequestRecord request) {
        ListPartsResponse response = s3Client.listParts(request.toListPartsRequestV2()).join();
        return S3PartListingRecord.valueOf(response);
    }

    @Override
    public S3CopyPartResultRecord copyPart(S3CopyPartRequestRecord request) {
        UploadPartCopyResponse response = s3Client.uploadPartCopy(request.toUploadPartCopyRequest()).join();
        // The part number comes from the request, so the result record can be matched to its part
        // when the upload is completed.
        return S3CopyPartResultRecord.valueOf(response, request.partNumber());
    }

    @Override
    public void copyObject(S3CopyObjectRequestRecord request) {
        CopyRequest copyRequest = CopyRequest.builder()
                .copyObjectRequest(request.toCopyObjectRequestV2())
                .build();
        transferManager.copy(copyRequest).completionFuture().join();
    }

    @Override
    public void shutDown() {
        s3Client.close();
        s3Presigner.close();
        transferManager.close();
        transferManagerExecutorService.shutdown();
        blockingDataReadExecutorService.shutdown();
    }

    /**
     * Returns a builder that has the bucket and encryption settings but no key, so each caller
     * sets the key (and the content length, if it has one); with SSE-KMS on and a blank kmsKeyId,
     * S3 falls back to its default KMS key.
     */
    private PutObjectRequest.Builder getPutObjectRequestBuilder() {
        PutObjectRequest.Builder putRequestBuilder = PutObjectRequest.builder().bucket(bucketName);
        if (sseKms) {
            putRequestBuilder.serverSideEncryption(ServerSideEncryption.AWS_KMS);
            if (StringUtils.isNotBlank(kmsKeyId)) {
                putRequestBuilder.ssekmsKeyId(kmsKeyId);
            }
        }
        return putRequestBuilder;
    }
}
