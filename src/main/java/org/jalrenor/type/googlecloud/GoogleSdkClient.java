package org.jalrenor.type.googlecloud;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

import com.google.api.gax.paging.Page;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.CopyWriter;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;
import com.google.cloud.storage.StorageException;

import jakarta.annotation.Nullable;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;

/**
 * A {@link GoogleClient} that does everything through the Storage SDK. Each call is retried up to maxRetries
 * times, retryIntervalMillis apart, when the service answers with a retryable error; calls, failures and
 * retries are counted per operation for {@link #getMetrics()}.
 */
@Slf4j
@RequiredArgsConstructor
public class GoogleSdkClient implements GoogleClient {
    static final String API_CALLS = "gcsApiCalls";
    static final String API_CALL_FAILURES = "gcsApiCallFailures";
    static final String API_CALL_RETRIES = "gcsApiCallRetries";

    protected final Storage storage;
    protected final String bucketName;
    private final int retryIntervalMillis;
    private final int maxRetries;
    private final boolean useChunkedCopy;
    @Nullable
    private final Long copyChunkSizeMB;
    private final Map<String, LongAdder[]> operations = new ConcurrentHashMap<>();

    /**
     * An upload or download step that may fail with an I/O error.
     */
    protected interface Call<T> {
        T run() throws IOException;
    }

    @Override
    public Page<Bucket> listContainer(String bucketName) {
        return call("listBuckets", true, () -> storage.list(Storage.BucketListOption.prefix(bucketName)));
    }

    @Override
    public void createContainer(String bucketName) {
        call("createBucket", true, () -> storage.create(BucketInfo.of(bucketName)));
    }

    @Override
    public boolean isExist(String path) {
        return call("getMetadata", true, () -> storage.get(BlobId.of(bucketName, path))) != null;
    }

    @Override
    public InputStream getStream(String path) {
        Blob blob = call("getMetadata", true, () -> storage.get(BlobId.of(bucketName, path)));
        if (blob == null) {
            throw new BinaryNotFoundException("Blob '" + path + "' not found in GCS bucket '" + bucketName + "'");
        }
        return Channels.newInputStream(blob.reader());
    }

    @Override
    public String addStream(InputStream inputStream, String path) throws IOException {
        // A consumed stream can't be sent again, so an upload from a stream is never retried here.
        Blob blob = call("upload", false, () -> storage.createFrom(BlobInfo.newBuilder(bucketName, path).build(), inputStream));
        return blob.getMd5ToHexString();
    }

    @Override
    public void addFile(File file, String path, String md5, @Nullable StorageClass storageClass) throws IOException {
        BlobInfo blobInfo = BlobInfo.newBuilder(bucketName, path).setStorageClass(storageClass).setMd5(toBase64(md5)).build();
        // md5Match makes the service compare what it received with the md5 and refuse a mismatch.
        call("upload", true, () -> storage.createFrom(blobInfo, file.toPath(), Storage.BlobWriteOption.md5Match()));
    }

    @Override
    public boolean copy(String sourcePath, String targetPath, @Nullable StorageClass storageClass) {
        Storage.CopyRequest.Builder request = Storage.CopyRequest.newBuilder().setSource(BlobId.of(bucketName, sourcePath));
        // Target metadata replaces the source's, so it is given only to change the storage class.
        if (storageClass != null) {
            request.setTarget(BlobInfo.newBuilder(bucketName, targetPath).setStorageClass(storageClass).build());
        } else {
            request.setTarget(BlobId.of(bucketName, targetPath));
        }
        if (useChunkedCopy && copyChunkSizeMB != null) {
            request.setMegabytesCopiedPerChunk(copyChunkSizeMB);
        }
        return call("copy", true, () -> {
            CopyWriter writer = storage.copy(request.build());
            while (!writer.isDone()) {
                writer.copyChunk();
            }
            return writer.getResult() != null;
        });
    }

    @Override
    public boolean delete(String path) {
        return call("delete", true, () -> storage.delete(BlobId.of(bucketName, path)));
    }

    @Override
    public URL generateSignedUrl(BlobInfo blobInfo, int expirySeconds, Storage.SignUrlOption... options) {
        // Signed URLs point at the host the Storage client talks to (the provider's endpoint when set).
        Storage.SignUrlOption[] withHost = Arrays.copyOf(options, options.length + 1);
        withHost[options.length] = Storage.SignUrlOption.withHostName(storage.getOptions().getHost());
        return storage.signUrl(blobInfo, expirySeconds, TimeUnit.SECONDS, withHost);
    }

    @Override
    public Page<Blob> listBlobs(String prefix) {
        return call("list", true, () -> storage.list(bucketName, Storage.BlobListOption.prefix(prefix)));
    }

    @Override
    public List<Metric> getMetrics() {
        List<Metric> metrics = new ArrayList<>();
        operations.forEach((operation, counts) -> {
            Map<String, Object> labels = metricLabels(operation);
            long calls = counts[0].sum();
            metrics.add(new Metric(API_CALLS, labels, calls, calls));
            metrics.add(new Metric(API_CALL_FAILURES, labels, calls, counts[1].sum()));
            metrics.add(new Metric(API_CALL_RETRIES, labels, calls, counts[2].sum()));
        });
        return metrics;
    }

    protected Map<String, Object> metricLabels(String operation) {
        return Map.of("bucket", bucketName, "operation", operation);
    }

    @Override
    public void close() {
        try {
            storage.close();
        } catch (Exception e) {
            log.warn("Failed to close the GCS client: {}", e.getMessage());
        }
    }

    /**
     * Runs the call, again after retryIntervalMillis while it fails with a retryable error and retries are
     * left. An I/O error surfaces as a StorageException, as the SDK reports its own.
     */
    protected <T> T call(String operation, boolean retry, Call<T> call) {
        LongAdder[] counts = operations.computeIfAbsent(operation, o -> new LongAdder[]{new LongAdder(), new LongAdder(), new LongAdder()});
        for (int attempt = 0; ; attempt++) {
            counts[0].increment();
            try {
                try {
                    return call.run();
                } catch (IOException e) {
                    throw new StorageException(e);
                }
            } catch (StorageException e) {
                if (!retry || attempt >= maxRetries || !isRetryable(e)) {
                    counts[1].increment();
                    throw e;
                }
                counts[2].increment();
                log.debug("GCS {} failed ({} - {}), retrying in {} ms", operation, e.getCode(), e.getMessage(), retryIntervalMillis);
                sleep();
            }
        }
    }

    private static boolean isRetryable(StorageException e) {
        // Code 0 is an I/O error without an answer from the service.
        return e.isRetryable() || e.getCode() == 0 || e.getCode() == 429 || e.getCode() >= 500;
    }

    private void sleep() {
        try {
            Thread.sleep(retryIntervalMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new StorageException(0, "Interrupted while waiting to retry", e);
        }
    }

    static String toBase64(@Nullable String hex) {
        return hex == null ? null : Base64.getEncoder().encodeToString(HexFormat.of().parseHex(hex));
    }

    static String toHex(String base64) {
        return HexFormat.of().formatHex(Base64.getDecoder().decode(base64));
    }
}
