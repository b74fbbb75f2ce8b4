package org.jalrenor.type.googlecloud;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import com.google.api.gax.paging.Page;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;

import jakarta.annotation.Nullable;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;

/**
 * The calls that {@link GoogleCloudBinaryProvider} and {@link GcpGeneratePresignedUrlSupplier} make on one GCS
 * bucket. Paths are object names inside that bucket. Failures of the service reach callers as
 * {@link com.google.cloud.storage.StorageException} carrying the HTTP status.
 */
public interface GoogleClient {

    Page<Bucket> listContainer(String bucketName);

    void createContainer(String bucketName);

    boolean isExist(String path);

    /**
     * @throws BinaryNotFoundException when there is no object at path
     */
    InputStream getStream(String path);

    /**
     * Uploads the stream and returns the md5 that the server computed, as hex (the encoding binary streams use).
     */
    String addStream(InputStream inputStream, String path) throws IOException;

    /**
     * Uploads the file; the server refuses it when its content does not match md5 (hex).
     */
    void addFile(File file, String path, String md5, @Nullable StorageClass storageClass) throws IOException;

    /**
     * Server-side copy inside the bucket, to the given storage class (the bucket's default when null).
     */
    boolean copy(String sourcePath, String targetPath, @Nullable StorageClass storageClass);

    /**
     * @return false when there was nothing to delete
     */
    boolean delete(String path);

    URL generateSignedUrl(BlobInfo blobInfo, int expirySeconds, Storage.SignUrlOption... options);

    Page<Blob> listBlobs(String prefix);

    List<Metric> getMetrics();

    void close();
}
