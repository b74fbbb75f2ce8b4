package org.jalrenor.test;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.jalrenor.stubs.gcs.GcsStub;
import org.jalrenor.storage.config.BinaryStoreConfigService;

/**
 * Starts the GCS stand-in once per JVM with a service account made for the test: a fresh RSA key whose
 * public half the stand-in trusts, and a service-account JSON whose token_uri is the stand-in's.
 */
public final class GcsStubSupport {
    private static GcsStub stub;
    private static String credentialsJson;

    private GcsStubSupport() {
    }

    public static synchronized GcsStub stub() {
        if (stub == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair key = generator.generateKeyPair();
                stub = GcsStub.start(key.getPublic());
                String pem = "-----BEGIN PRIVATE KEY-----\\n"
                        + Base64.getEncoder().encodeToString(key.getPrivate().getEncoded()) + "\\n-----END PRIVATE KEY-----\\n";
                credentialsJson = "{\"type\": \"service_account\", \"project_id\": \"test-project\", \"private_key_id\": \"test-key\", "
                        + "\"private_key\": \"" + pem + "\", \"client_email\": \"tester@test-project.iam.gserviceaccount.com\", "
                        + "\"client_id\": \"1\", \"token_uri\": \"" + stub.tokenUri() + "\"}";
            } catch (GeneralSecurityException | IOException e) {
                throw new IllegalStateException("Failed to start the GCS stand-in", e);
            }
        }
        return stub;
    }

    /**
     * A config service for dataDir whose GCS credentials file is the test service account (the single-tenant
     * way the provider reads its credentials).
     */
    public static BinaryStoreConfigService configService(File dataDir) {
        stub();
        File credentials = new File(dataDir, "gcp-credentials.json");
        try {
            Files.writeString(credentials.toPath(), credentialsJson);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        BinaryStoreConfigService configService = new BinaryStoreConfigService(dataDir);
        configService.setBinaryStoreGcpCredentialsFile(credentials);
        return configService;
    }
}
