/*
 * Moves blob bytes by signing a V4 URL per request and sending it through the shared Apache
 * client, while listing, existence checks, copy, delete and signing itself stay on the inherited
 * Storage SDK calls. Each transfer runs execute inside the inherited call, which counts it under
 * an operation name and retries retryable StorageExceptions. execute signs the URL for the
 * request's method and headers, sends it, and turns any status other than 2xx into a
 * StorageException carrying that status, except a GET's 404.
 */
package org.jalrenor.type.googlecloud;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.HttpMethod;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;
import com.google.cloud.storage.StorageException;

import jakarta.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;

/**
 * A {@link GoogleClient} that moves blob bytes over V4 signed URLs, valid signatureExpirySeconds, with the
 * provider's Apache client (its pool, proxy and timeouts); everything else goes through the Storage SDK as in
 * {@link GoogleSdkClient}.
 */
@Slf4j
public class GoogleHttpClient extends GoogleSdkClient {
    private final CloseableHttpClient httpClient;
    private final int signatureExpirySeconds;
    private final String providerId;

    public GoogleHttpClient(Storage storage, CloseableHttpClient httpClient, String bucketName, int signatureExpirySeconds,
                            String providerId, int retryIntervalMillis, int maxRetries, boolean useChunkedCopy,
                            @Nullable Long copyChunkSizeMB) {
        super(storage, bucketName, retryIntervalMillis, maxRetries, useChunkedCopy, copyChunkSizeMB);
        this.httpClient = httpClient;
        this.signatureExpirySeconds = signatureExpirySeconds;
        this.providerId = providerId;
    }

    @Override
    public InputStream getStream(String path) {
        CloseableHttpResponse response = call("download", true, () -> execute(new HttpGet(), path, Map.of()));
        // A GET's 404 comes back as a response, not an exception, so it is checked here; the
        // response is closed before throwing so its connection is released.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
            close(response);
            throw new BinaryNotFoundException("Blob '" + path + "' not found in GCS bucket '" + bucketName + "'");
        }
        try {
            // Closing the content hands the connection back to the pool.
            return response.getEntity().getContent();
        } catch (IOException e) {
            // No caller will receive this response, so it is closed here before wrapping the
            // error.
            close(response);
            throw new StorageException(e);
        }
    }

    @Override
    public String addStream(InputStream inputStream, String path) {
        HttpPut put = new HttpPut();
        // Unknown length: sent chunked. A consumed stream can't be sent again, so no retry.
        put.setEntity(new InputStreamEntity(inputStream, -1));
        try (CloseableHttpResponse response = call("upload", false, () -> execute(put, path, Map.of()))) {
            // The header may repeat and holds comma-separated entries such as crc32c and md5; the
            // md5 is base64 there and becomes hex, e.g. 'AQI=' decodes to bytes 01 02, giving
            // '0102'.
            for (Header hash : response.getHeaders("x-goog-hash")) {
                for (String value : hash.getValue().split(",")) {
                    if (value.trim().startsWith("md5=")) {
                        return toHex(value.trim().substring(4));
                    }
                }
            }
            // Thrown after call has returned, so it is neither retried nor counted as an upload
            // failure.
            throw new StorageException(0, "GCS reported no md5 for '" + path + "'");
        } catch (IOException e) {
            // call wraps its own I/O errors, so this one can only come from closing the response.
            throw new StorageException(e);
        }
    }

    @Override
    public void addFile(File file, String path, String md5, @Nullable StorageClass storageClass) {
        // Both headers are signed into the URL; GCS refuses the upload when Content-MD5 doesn't match.
        Map<String, String> headers = new HashMap<>();
        // Content-MD5 takes base64, so the hex md5 is converted: hex '0102' becomes 'AQI='.
        headers.put("Content-MD5", toBase64(md5));
        if (storageClass != null) {
            headers.put("x-goog-storage-class", storageClass.name());
        }
        // A new PUT is built on each attempt, so a retry resends the whole file; the response is
        // closed at once since execute has already checked its status.
        close(call("upload", true, () -> {
            HttpPut put = new HttpPut();
            put.setEntity(new FileEntity(file));
            headers.forEach(put::addHeader);
            return execute(put, path, headers);
        }));
    }

    /**
     * Sends the request to a signed URL of path, for the request's method and headers. Any answer but 2xx or a
     * 404 of a download fails as a StorageException with its status.
     */
    private CloseableHttpResponse execute(HttpRequestBase request, String path, Map<String, String> headers)
            throws IOException {
        try {
            // The method and headers are part of the signature, so the request must send exactly
            // these headers.
            request.setURI(generateSignedUrl(BlobInfo.newBuilder(bucketName, path).build(), signatureExpirySeconds,
                    Storage.SignUrlOption.httpMethod(HttpMethod.valueOf(request.getMethod())),
                    Storage.SignUrlOption.withExtHeaders(headers),
                    Storage.SignUrlOption.withV4Signature()).toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        CloseableHttpResponse response = httpClient.execute(request);
        int status = response.getStatusLine().getStatusCode();
        // For example, a 404 on GET passes through for getStream, while a 404 on PUT, or a 403 on
        // either, throws.
        if (status / 100 != 2 && !(status == HttpStatus.SC_NOT_FOUND && request instanceof HttpGet)) {
            HttpEntity entity = response.getEntity();
            String body = entity == null ? "" : EntityUtils.toString(entity);
            // The body is read into the message before closing, since closing releases the
            // connection.
            response.close();
            throw new StorageException(status, request.getMethod() + " of '" + path + "' failed: " + status + " " + body);
        }
        return response;
    }

    @Override
    protected Map<String, Object> metricLabels(String operation) {
        // Adds providerId to the parent's labels, so providers sharing a bucket keep separate
        // metrics.
        return Map.of("providerId", providerId, "bucket", bucketName, "operation", operation);
    }

    @Override
    public void close() {
        // Closes the SDK client first, then the Apache client; a failure of either is only logged.
        super.close();
        try {
            httpClient.close();
        } catch (IOException e) {
            log.warn("Failed to close the GCS http client: {}", e.getMessage());
        }
    }

    /**
     * Used where the response is unwanted or already failing; errors are logged at debug only.
     */
    private static void close(CloseableHttpResponse response) {
        try {
            response.close();
        } catch (IOException e) {
            log.debug("Failed to close a GCS response: {}", e.getMessage());
        }
    }
}
