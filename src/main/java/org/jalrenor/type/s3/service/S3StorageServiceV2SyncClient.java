/*
 * Stores and reads binaries in one S3 bucket through a blocking AWS SDK v2 client, with each
 * operation turned into a single S3 request built from the bucket name, a key and, for writes,
 * optional SSE-KMS settings. Checksum-addressed writes go through addStream: the content is put
 * under a random temporary key, copied server-side to the key that calculateRelativePath derives
 * from its SHA-1, and the temporary object is then deleted. A throttling error on a write is
 * ignored only when a prefix listing shows the target already present. Multipart, restore, copy
 * and presign operations delegate to conversion methods on the request records.
 */
package org.jalrenor.type.s3.service;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import lombok.NonNull;
import lombok.SneakyThrows;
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

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.exception.SdkServiceException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectResponse;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListPartsResponse;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;
import software.amazon.awssdk.services.s3.model.UploadPartCopyResponse;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;

/**
 * Every field except calculateRelativePath is final and set once by one of the two constructors,
 * so a single instance is bound to one bucket and one encryption setting for its whole life.
 */
@Slf4j
public class S3StorageServiceV2SyncClient implements S3StorageService {

    /**
     * Used by generatePresignedUrl and closed in shutDown; the constructor that takes a ready
     * client sets it to null.
     */
    private final S3Presigner s3Presigner;

    final S3Client syncClient;

    final String bucketName;

    /**
     * Maps a checksum or a temporary name to the object key actually used in the bucket; it is the
     * identity function when built over a ready client.
     */
    UnaryOperator<String> calculateRelativePath;

    /**
     * Supplies the tracing id that becomes part of the temporary key suffix in addStream.
     */
    final Supplier<String> traceIdSource;

    final StorageMetricRegistry storageMetricRegistry;

    /**
     * When true, puts and the checksum copy in addStream request AWS KMS server-side encryption;
     * kmsKeyId is added only when it is not blank, otherwise the encryption setting is sent
     * without a key id.
     */
    final boolean sseKms;

    final String kmsKeyId;

    /**
     * Reads the bucket, the SSE flag, the KMS key id and the metric registry from the provider,
     * then builds both the client and the presigner from the same provider.
     */
    public S3StorageServiceV2SyncClient(@NonNull S3AwsBinaryProvider binaryProvider) {
        this.calculateRelativePath = binaryProvider::getRelativePath;
        this.traceIdSource = binaryProvider::getContextTracingId;
        this.bucketName = binaryProvider.getParam("bucketName");
        this.sseKms = binaryProvider.getBooleanParam(S3AwsBinaryProvider.SSE_KMS_FLAG);
        this.kmsKeyId = S3ProviderConfigUtils.getClientSideKmsEncryptionId(binaryProvider);
        this.storageMetricRegistry = binaryProvider.getStorageMetricRegistry();
        this.syncClient = S3ClientV2Builder.createS3Client(binaryProvider);
        this.s3Presigner = S3ClientV2Builder.createS3Presigner(binaryProvider);
    }

    /**
     * Over a ready client (the S3 API of another store, see S3StorageServiceFactory.createGcpStorageService):
     * no encryption, no presigner, and paths are used as given.
     */
    S3StorageServiceV2SyncClient(S3Client client, String bucketName, StorageMetricRegistry storageMetricRegistry,
                                 Supplier<String> traceIdSource) {
        this.syncClient = client;
        this.s3Presigner = null;
        this.bucketName = bucketName;
        this.calculateRelativePath = UnaryOperator.identity();
        this.traceIdSource = traceIdSource;
        this.storageMetricRegistry = storageMetricRegistry;
        this.sseKms = false;
        this.kmsKeyId = null;
    }

    @Override
    public boolean doesBucketExist(String bucketName) {
        // Success status of a HEAD request; NoSuchBucketException maps to false, while any other
        // SDK exception propagates to the caller.
        try {
            return syncClient.headBucket(
                    HeadBucketRequest
                            .builder()
                            .bucket(bucketName)
                            .build()
            ).sdkHttpResponse().isSuccessful();
        } catch (NoSuchBucketException e) {
            return false;
        }
    }

    @Override
    public void createBucket(String bucketName) {
        syncClient.createBucket(
                CreateBucketRequest
                        .builder()
                        .bucket(bucketName)
                        .build()
        );
    }

    @Override
    public boolean exists(String path) {
        // The check is by prefix, not exact key: exists("a/b") is true when only "a/bc" is stored,
        // because any listed object whose key starts with the path counts.
        ListObjectsResponse listObjectsResponse = syncClient.listObjects(
                ListObjectsRequest
                        .builder()
                        .bucket(bucketName)
                        .prefix(path)
                        .build()
        );
        return listObjectsResponse.hasContents();
    }

    @Override
    public void addFile(BinaryStream binaryStream, String path) {
        try {
            // Requires a PreProcessChecksumBinaryStream backed by a file; any other BinaryStream
            // fails here with a ClassCastException, which the S3Exception handler below does not
            // catch.
            File file = ((PreProcessChecksumBinaryStream) binaryStream).getFile();
            PutObjectRequest.Builder putRequestBuilder = getPutObjectRequestBuilder().key(path);
            syncClient.putObject(putRequestBuilder.build(), RequestBody.fromFile(file));
        } catch (S3Exception s3exception) {
            // A throttled upload counts as done only when the prefix listing finds the path;
            // otherwise, or for any other S3 error, the original exception is rethrown.
            if (s3exception.isThrottlingException()) {
                if (exists(path)) {
                    log.info("Ignoring SlowDown from S3 while uploading file to existing location {}", path);
                    return;
                }
            }
            throw s3exception;
        }
    }

    // Uploads to a temporary key first, then copies to the checksum-based key; the temporary key is always removed
    @SneakyThrows
    @Override
    public void addStream(BinaryStream binaryStream, long contentLength) {
        // The UUID's first hyphen becomes a slash, so its first eight hex digits form a
        // pseudo-directory, as in "_pre_1b4e28ba/2fa1-11d2-…" followed by the suffix built from
        // the trace id and the repository key header; the whole name is length-limited before the
        // path mapping is applied.
        String tempName = calculateRelativePath.apply(
                TmpFileHelper.limitFileNameFullLength(
                        "_pre_" + UUID.randomUUID().toString().replaceFirst("-", "/") + TmpFileHelper.buildSuffix(traceIdSource.get(),
                                binaryStream.getHeaders().get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName()))));
        // Stays null until the upload succeeds, letting the handler tell a failed upload from a
        // failed copy.
        String relativePath = null;
        try {
            // The stream is consumed and closed by this call; the SHA-1 is read from the binary
            // stream only afterwards.
            addStreamToRandomKey(contentLength, binaryStream.getStream(), tempName);
            relativePath = calculateRelativePath.apply(binaryStream.getSha1());
            log.debug("Moving file from temporary location to permanent location {} in S3", relativePath);
            CopyObjectRequest.Builder copyObjectRequestBuilder = CopyObjectRequest.builder().sourceBucket(bucketName).sourceKey(tempName).destinationBucket(bucketName).destinationKey(relativePath);
            // The copy request is built separately from getPutObjectRequestBuilder, so the same
            // SSE-KMS rule has to be applied here for the permanent object.
            if (sseKms) {
                copyObjectRequestBuilder.serverSideEncryption(ServerSideEncryption.AWS_KMS);
                if (StringUtils.isNotBlank(kmsKeyId)) {
                    copyObjectRequestBuilder.ssekmsKeyId(kmsKeyId);
                }
            }
            // Storage class is set only on the copy, so the temporary object is written without
            // one.
            String storageClass = getStorageClassHeader(binaryStream);
            if (StringUtils.isNotEmpty(storageClass)) {
                copyObjectRequestBuilder.storageClass(storageClass);
            }
            // The server-side copy is timed under the internal copy metric; the data does not pass
            // through this process again.
            storageMetricRegistry.time(BinaryStoreMetric.internalCopyDuration,
                    () -> syncClient.copyObject(copyObjectRequestBuilder.build()));
        } catch (SdkException e) {
            // The throttling shortcut applies only to service errors raised after the upload, when
            // the target key is known; a throttled copy whose target already exists returns
            // normally, and the finally block still removes the temporary key.
            if (relativePath != null && e instanceof SdkServiceException s3exception) {
                if (s3exception.isThrottlingException()) {
                    if (exists(relativePath)) {
                        log.info("Ignoring SlowDown from S3 while copying file to existing location: {} to {}", tempName, relativePath);
                        return;
                    }
                }
            }
            // The message names only the temporary key when the upload failed, and both keys when
            // the copy failed.
            String message = relativePath == null ? String.format("Unable to upload binary %s", tempName) : String.format("Unable to copy binary %s to location %s", tempName, relativePath);
            ExceptionLogUtils.debugOrWarn(log, message, e);
            // Every SdkException that reaches here is wrapped; exceptions of other types are not
            // caught and propagate unchanged after the finally block runs.
            throw new BinaryStorageException("Failed during addStream to bucket ", e);
        } finally {
            log.debug("Deleting temporary file at {}", tempName);
            // Delete failures are only logged so they neither replace the original exception nor
            // turn a completed store into a failure.
            try {
                DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder()
                        .bucket(bucketName)
                        .key(tempName)
                        .build();
                syncClient.deleteObject(deleteObjectRequest);
            } catch (SdkException e) {
                log.warn("Failed to delete temp file {} from S3 binary provider", tempName);
                log.debug("Failed to delete temp file {} from S3 binary provider", tempName, e);
            }
        }
    }

    /**
     * contentLength must match the bytes the stream yields, because it is passed to
     * RequestBody.fromInputStream as the request's content length; the stream is closed whether or
     * not the put succeeds.
     */
    void addStreamToRandomKey(long contentLength, InputStream stream, String randomName) {
        log.debug("Uploading file to temporary location: {} in S3", randomName);
        PutObjectRequest putObjectRequest = getPutObjectRequestBuilder().key(randomName).build();
        long startMillis = System.currentTimeMillis();
        try {
            PutObjectResponse putObjectResponse = syncClient.putObject(putObjectRequest,
                    RequestBody.fromInputStream(stream, contentLength));
            log.debug("Binary upload finished successfully with SHA1: {}", putObjectResponse.checksumSHA1());
            // The speed metric is recorded only after a successful put, measured from the time
            // captured just before the request.
            storageMetricRegistry.observeSpeed(BinaryStoreMetric.internalSmallUploadSpeed, contentLength, startMillis);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    @Override
    public boolean delete(String path) {
        DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder()
                .bucket(bucketName)
                .key(path)
                .build();
        DeleteObjectResponse deleteObjectResponse = syncClient.deleteObject(deleteObjectRequest);
        // S3 answers a delete of a missing key with a success status, so true does not prove the
        // object existed.
        return deleteObjectResponse.sdkHttpResponse().isSuccessful();
    }

    @Override
    public InputStream getStream(String path) {
        GetObjectRequest getObjectRequest = GetObjectRequest.builder()
                .bucket(bucketName)
                .key(path)
                .build();
        // The returned ResponseInputStream holds an HTTP connection until the caller closes it.
        return syncClient.getObject(getObjectRequest);
    }

    @Override
    public S3ObjectMetadata getObjectMetadata(String key) {
        HeadObjectRequest headObjectRequest = HeadObjectRequest.builder()
                .bucket(bucketName)
                .key(key)
                .build();
        HeadObjectResponse headObjectResponse = syncClient.headObject(headObjectRequest);
        log.debug("headObjectResponse.restore(): {}", headObjectResponse.restore());
        // A restore is in progress only when the restore header contains ongoing-request="true"; a
        // missing header, as for objects never restored, gives false.
        boolean ongoingRestore = headObjectResponse.restore() != null && headObjectResponse.restore().contains("ongoing-request=\"true\"");
        return new S3ObjectMetadata(
                headObjectResponse.storageClass() != null ? headObjectResponse.storageClass().name() : null,
                ongoingRestore,
                headObjectResponse.contentLength());
    }

    @Override
    public void listObjects(String prefix, int skipBlobs, Predicate<S3ObjectRecord> filterFunction, Consumer<S3ObjectRecord> consumer) {
        // A one-element array, because the lambdas below cannot assign to a local variable; it
        // counts objects that passed the filter.
        final int[] skipped = {0};
        ListObjectsV2Request request = ListObjectsV2Request.builder()
                .bucket(bucketName)
                .prefix(prefix)
                .build();
        // The paginator issues further list requests as the stream advances, so every object under
        // the prefix is visited, page by page.
        syncClient.listObjectsV2Paginator(request).stream()
                .forEach(response -> response.contents()
                        .forEach(s3Object -> {
                            S3ObjectRecord objectRecord = S3ObjectRecord.valueOf(s3Object);
                            if (filterFunction.test(objectRecord)) {
                                skipped[0]++;
                                // Skipping counts only filtered matches: with skipBlobs = 2, the
                                // first and second matching objects are logged and dropped, and
                                // the third match onward goes to the consumer; a skipBlobs of zero
                                // or less passes every match.
                                if (skipped[0] > skipBlobs) {
                                    consumer.accept(objectRecord);
                                } else {
                                    log.trace("Object {} was skipped because the parameter skipBlobs was set to {}", objectRecord.key(), skipBlobs);
                                }
                            } else {
                                log.trace("Object {} was skipped because of the filter function", objectRecord.key());
                            }
                        }));
    }

    @Override
    public void restoreObject(S3RestoreObjectRequestRecord restoreRequest) {
        syncClient.restoreObject(restoreRequest.toRestoreObjectRequestV2());
    }

    @Override
    public URL generatePresignedUrl(S3GeneratePresignedUrlRequestRecord preSignedUrlRequest) {
        URL url;
        // Only GET and PUT can be presigned; any other resolved method ends in
        // IllegalStateException.
        switch (preSignedUrlRequest.resolveHttpMethod()) {
            case GET:
                url = s3Presigner.presignGetObject(preSignedUrlRequest.toGetObjectPresignRequest()).url();
                break;
            case PUT:
                url = s3Presigner.presignPutObject(preSignedUrlRequest.toPutObjectPresignRequest()).url();
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + preSignedUrlRequest.resolveHttpMethod());
        }
        return url;
    }

    @Override
    public S3InitiateMultipartUploadResultRecord initiateMultipartUpload(S3InitiateMultipartUploadRequestRecord request)  {
        CreateMultipartUploadResponse response = syncClient.createMultipartUpload(request.toCreateMultipartUploadRequest());
        // The SDK response is converted to the record type so callers do not depend on SDK v2
        // classes.
        return S3InitiateMultipartUploadResultRecord.valueOf(response);
    }

    @Override
    public void completeMultipartUpload(S3CompleteMultipartUploadRequestRecord request)  {
        syncClient.completeMultipartUpload(request.toCompleteMultipartUploadRequestV2());
    }

    @Override
    public void abortMultipartUpload(S3AbortMultipartUploadRequestRecord request) {
        syncClient.abortMultipartUpload(request.toAbortMultipartUploadRequestV2());
    }

    @Override
    public S3PartListingRecord listParts(S3ListPartsRequestRecord request) {
        ListPartsResponse response = syncClient.listParts(request.toListPartsRequestV2());
        return S3PartListingRecord.valueOf(response);
    }

    @Override
    public S3CopyPartResultRecord copyPart(S3CopyPartRequestRecord request) {
        UploadPartCopyResponse response = syncClient.uploadPartCopy(request.toUploadPartCopyRequest());
        // The part number comes from the request and is paired with the copy result from the
        // response.
        return S3CopyPartResultRecord.valueOf(response, request.partNumber());
    }

    @Override
    public void copyObject(S3CopyObjectRequestRecord request) {
        syncClient.copyObject(request.toCopyObjectRequestV2());
    }

    @Override
    public void shutDown() {
        // The client is closed before the presigner; if closing the client throws, the presigner
        // is not closed.
        syncClient.close();
        s3Presigner.close();
    }

    /**
     * Shared by addFile and addStreamToRandomKey, which add the key themselves; it sets only the
     * bucket and, when sseKms is on, the KMS encryption settings.
     */
    protected PutObjectRequest.Builder getPutObjectRequestBuilder() {
        PutObjectRequest.Builder putRequestBuilder = PutObjectRequest
                .builder()
                .bucket(bucketName);
        if (sseKms) {
            putRequestBuilder.serverSideEncryption(ServerSideEncryption.AWS_KMS);
            if (StringUtils.isNotBlank(kmsKeyId)) {
                putRequestBuilder.ssekmsKeyId(kmsKeyId);
            }
        }
        return putRequestBuilder;
    }
}
