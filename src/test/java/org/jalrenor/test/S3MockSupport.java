package org.jalrenor.test;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.adobe.testing.s3mock.S3MockApplication;

import org.jalrenor.storage.binstore.config.model.Param;

/**
 * Starts the S3 stand-in (S3Mock, in-process) once per JVM, on free ports, and builds the provider params
 * that point an S3 provider at it.
 */
public final class S3MockSupport {
    private static S3MockApplication s3Mock;

    private S3MockSupport() {
    }

    public static synchronized int port() {
        if (s3Mock == null) {
            // start() adds to the map it is given, so it must be mutable.
            Map<String, Object> properties = new HashMap<>();
            properties.put(S3MockApplication.PROP_HTTP_PORT, freePort());
            properties.put(S3MockApplication.PROP_HTTPS_PORT, freePort());
            properties.put(S3MockApplication.PROP_SILENT, true);
            s3Mock = S3MockApplication.start(properties);
            Runtime.getRuntime().addShutdownHook(new Thread(s3Mock::stop));
        }
        return s3Mock.getHttpPort();
    }

    /**
     * The params of an S3 provider on the stand-in for bucket, then the name/value pairs of extra, which
     * replace a param of the same name.
     */
    public static Set<Param> params(String bucket, String... extra) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("bucketName", bucket);
        values.put("endpoint", "127.0.0.1");
        values.put("port", String.valueOf(port()));
        values.put("useHttp", "true");
        values.put("enablePathStyleAccess", "true");
        values.put("identity", "test-identity");
        values.put("credential", "test-credential");
        values.put("region", "us-east-1");
        for (int i = 0; i + 1 < extra.length; i += 2) {
            values.put(extra[i], extra[i + 1]);
        }
        Set<Param> params = new LinkedHashSet<>();
        values.forEach((name, value) -> params.add(new Param(name, value)));
        return params;
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
