/*
 * Starts an S3Mock server in-process, builds an S3AwsBinaryProvider from name/value params that
 * point at it, and sends one 26-byte text through store, read, exists, delete and exists again.
 * The provider depends on shared state handed in before initialize(): its metadata, and a callback
 * service whose context holds a config service rooted in a new temp directory. Each later call
 * names the binary only by the sha1 that addStream returned. Teardown runs in reverse order, the
 * provider first and then the server it talks to.
 */
package org.jalrenor.example;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.adobe.testing.s3mock.S3MockApplication;

import org.jalrenor.storage.binstore.callback.BinaryProviderCallbackService;
import org.jalrenor.storage.binstore.callback.BinaryStoreContext;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.jalrenor.type.s3.S3AwsBinaryProvider;

/**
 * Does the host's part for one S3 provider on the S3 stand-in (S3Mock, started here on port 9090): creates
 * and initializes it, stores a binary, reads it back, checks it exists, deletes it, and prints each answer.
 */
public final class S3ProviderExample {

    public static void main(String[] args) throws Exception {
        Map<String, Object> s3MockProperties = new HashMap<>();
        // This must match the "port" param given to the provider below; with "useHttp" set, the
        // HTTPS port is not among the params the provider gets.
        s3MockProperties.put(S3MockApplication.PROP_HTTP_PORT, 9090);
        s3MockProperties.put(S3MockApplication.PROP_HTTPS_PORT, 9191);
        s3MockProperties.put(S3MockApplication.PROP_SILENT, true);
        S3MockApplication s3Mock = S3MockApplication.start(s3MockProperties);

        ProviderMetaData metaData = new ProviderMetaData("s3-example", "s3-storage-v3");
        // Nine pairs, within the ten that Map.of accepts; the order in which params are added is
        // not fixed, since Map.of iteration order is unspecified.
        Map.of("bucketName", "example-bucket", "endpoint", "127.0.0.1", "port", "9090", "useHttp", "true",
                        "enablePathStyleAccess", "true", "identity", "example", "credential", "example",
                        "region", "us-east-1", "path", "filestore")
                .forEach((name, value) -> metaData.addParam(new Param(name, value)));
        BinaryStoreConfigService config = new BinaryStoreConfigService(
                Files.createTempDirectory("s3-example").toFile());
        S3AwsBinaryProvider provider = new S3AwsBinaryProvider();
        provider.setProviderMetaData(metaData);
        // Every trace id the provider asks for is the fixed string "example".
        provider.setCallbackService(new BinaryProviderCallbackService(new BinaryStoreContext(config), () -> "example"));
        // Metadata and callback service are set first, so both are in place when initialize()
        // runs.
        provider.initialize();

        byte[] content = "Hello from the S3 provider".getBytes(StandardCharsets.UTF_8);
        // "Hello from the S3 provider" is 26 UTF-8 bytes, so the stream reports length 26 even
        // before it has been read.
        BinaryElement stored = provider.addStream(
                new PostProcessChecksumBinaryStream(new ByteArrayInputStream(content), content.length, Map.of()));
        System.out.println("stored   sha1=" + stored.getSha1() + " length=" + stored.getLength());
        // try-with-resources closes the returned stream once its bytes have been printed.
        try (InputStream in = provider.getStream(new BinaryElementRequestImpl(stored.getSha1()))) {
            System.out.println("read     " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // exists() returns a response map, and the printed flag is read from that map.
        System.out.println("exists   " + provider.exists(new BinaryElementRequestImpl(stored.getSha1())).exists());
        System.out.println("deleted  " + provider.delete(new BinaryElementRequestImpl(stored.getSha1())));
        // This is the same check as before, now after the delete, so the two printed lines can be
        // compared.
        System.out.println("exists   " + provider.exists(new BinaryElementRequestImpl(stored.getSha1())).exists());

        // The provider is shut down while the server is still up.
        provider.contextDestroyed();
        s3Mock.stop();
    }
}
