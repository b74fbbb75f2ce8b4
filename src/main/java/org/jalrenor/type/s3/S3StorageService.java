package org.jalrenor.type.s3;

import java.io.InputStream;
import java.net.URL;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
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

/**
 * The S3 calls of the S3 provider and the multipart upload service, over one bucket. Object paths are keys in
 * that bucket. Through S3StorageServiceFactory, SDK errors surface as S3ServiceException or S3SdkException.
 */
public interface S3StorageService {

    boolean doesBucketExist(String bucketName);

    void createBucket(String bucketName);

    /**
     * True when any key starts with path.
     */
    boolean exists(String path);

    /**
     * Uploads the file behind a PreProcessChecksumBinaryStream to path.
     */
    void addFile(BinaryStream binaryStream, String path);

    /**
     * Uploads a stream of the given exact length to the key of its sha1.
     */
    void addStream(BinaryStream binaryStream, long contentLength);

    boolean delete(String path);

    InputStream getStream(String path);

    S3ObjectMetadata getObjectMetadata(String key);

    /**
     * Hands each object under prefix that passes filterFunction to consumer, after skipping the first
     * skipBlobs of them.
     */
    void listObjects(String prefix, int skipBlobs, Predicate<S3ObjectRecord> filterFunction,
                     Consumer<S3ObjectRecord> consumer);

    void restoreObject(S3RestoreObjectRequestRecord restoreRequest);

    URL generatePresignedUrl(S3GeneratePresignedUrlRequestRecord preSignedUrlRequest);

    S3InitiateMultipartUploadResultRecord initiateMultipartUpload(S3InitiateMultipartUploadRequestRecord request);

    void completeMultipartUpload(S3CompleteMultipartUploadRequestRecord request);

    void abortMultipartUpload(S3AbortMultipartUploadRequestRecord request);

    S3PartListingRecord listParts(S3ListPartsRequestRecord request);

    S3CopyPartResultRecord copyPart(S3CopyPartRequestRecord request);

    void copyObject(S3CopyObjectRequestRecord request);

    void shutDown();

    /**
     * Whether the store copies byte ranges into parts (UploadPartCopy), which a large move uses.
     */
    default boolean isMultipartCopySupported() {
        return true;
    }

    /**
     * The storage class the binary asks for in its storage type header; null (the bucket's default) when
     * the header is absent, empty or "cold".
     */
    default String getStorageClassHeader(BinaryStream binaryStream) {
        Object storageClass = binaryStream.getHeaders().get(BinaryElementHeaders.STORAGE_TYPE.getHeaderName());
        if (storageClass == null || StringUtils.isEmpty(storageClass.toString()) || "cold".equals(storageClass)) {
            return null;
        }
        return storageClass.toString();
    }
}
