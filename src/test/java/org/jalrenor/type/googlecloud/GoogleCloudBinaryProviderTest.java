package org.jalrenor.type.googlecloud;

import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.ARTIFACT_NAME;
import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.ARTIFACT_PATH;
import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.ORIGIN_PACKAGE_TYPE;
import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.ORIGIN_PROJECT_KEY;
import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.ORIGIN_REPOSITORY_KEY;
import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.ORIGIN_REPO_TYPE;
import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.PACKAGE_TYPE;
import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.PROJECT_KEY;
import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.REPOSITORY_KEY;
import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.REPO_TYPE;
import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.USERNAME;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;

import org.jalrenor.storage.binstore.callback.BinaryProviderCallbackService;
import org.jalrenor.storage.binstore.callback.BinaryStoreContext;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.RedirectType;
import org.jalrenor.storage.binstore.ifc.SignedUrl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.jalrenor.storage.config.BinaryStoreConstValues;
import org.jalrenor.storage.mpu.MultipartUploadInitiateResponse;
import org.jalrenor.storage.mpu.MultipartUploadParameters;
import org.jalrenor.storage.mpu.entity.MultipartUploadData;
import org.jalrenor.storage.mpu.exceptions.MultipartUploadException;
import org.jalrenor.test.GcsStubSupport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The GCS provider on the GCS stand-in, over its signed-URL client (useSdkClient false, the default) and its
 * SDK client: storage, signed URLs, md5 checks, and multipart upload through the S3-compatible API.
 */
class GoogleCloudBinaryProviderTest {
    private static final String MISSING_SHA1 = "0123456789012345678901234567890123456789";
    private static final int MB = 1024 * 1024;

    @TempDir
    static File dataDir;

    private static GoogleCloudBinaryProvider provider(BinaryStoreConfigService config, String bucket, String... params) {
        GoogleCloudBinaryProvider provider = new GoogleCloudBinaryProvider();
        ProviderMetaData metaData = new ProviderMetaData("gcs-" + bucket, "google-storage-v2");
        metaData.addParam(new Param("bucketName", bucket));
        metaData.addParam(new Param("endpoint", GcsStubSupport.stub().url()));
        for (int i = 0; i + 1 < params.length; i += 2) {
            metaData.addParam(new Param(params[i], params[i + 1]));
        }
        provider.setProviderMetaData(metaData);
        provider.setCallbackService(new BinaryProviderCallbackService(new BinaryStoreContext(config), () -> "trace-1"));
        provider.initialize();
        return provider;
    }

    private static GoogleCloudBinaryProvider provider(String bucket, String... params) {
        return provider(GcsStubSupport.configService(dataDir), bucket, params);
    }

    private static PostProcessChecksumBinaryStream knownLength(String content, Map<String, String> headers) {
        return new PostProcessChecksumBinaryStream(new ByteArrayInputStream(content.getBytes()), content.length(), headers);
    }

    private static byte[] read(GoogleCloudBinaryProvider provider, String sha1) throws IOException {
        try (InputStream in = provider.getStream(new BinaryElementRequestImpl(sha1))) {
            return in.readAllBytes();
        }
    }

    private static boolean exists(GoogleCloudBinaryProvider provider, String sha1) {
        return provider.exists(new BinaryElementRequestImpl(sha1)).exists();
    }

    private static String hash(String algorithm, byte[] content) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(content));
    }

    @ParameterizedTest
    @ValueSource(strings = {"false", "true"})
    void storesReadsSignsListsAndDeletesBinaries(String useSdkClient) throws Exception {
        // initialize creates the bucket, and testConnection does a round trip through it.
        GoogleCloudBinaryProvider provider = provider("add-sdk-" + useSdkClient, "useSdkClient", useSdkClient,
                "testConnection", "true", "path", "filestore", "rootFoldersNameLength", "2", "validateStream", "true",
                "archiveDirectThreshold", "4", "enableSignedUrlRedirect", "true");
        File file = new File(dataDir, "upload-" + useSdkClient);
        Files.writeString(file.toPath(), "from a file");
        // The request headers a signed URL carries, as the host gives them.
        Map<String, String> name = new HashMap<>();
        Stream.of(REPOSITORY_KEY, PROJECT_KEY, ARTIFACT_PATH, USERNAME, REPO_TYPE, PACKAGE_TYPE, ORIGIN_REPOSITORY_KEY,
                ORIGIN_PROJECT_KEY, ORIGIN_REPO_TYPE, ORIGIN_PACKAGE_TYPE).forEach(h -> name.put(h.getHeaderName(), "v"));
        name.put(ARTIFACT_NAME.getHeaderName(), "my file.txt");
        BinaryElement fromFile = provider.addStream(new PreProcessChecksumBinaryStream(file));
        // An archive class above archiveDirectThreshold goes through a temp file; the rest streams directly.
        BinaryElement archived = provider.addStream(knownLength("to the archive",
                Map.of(BinaryElementHeaders.STORAGE_TYPE.getHeaderName(), "NEARLINE")));
        BinaryElement direct = provider.addStream(knownLength("direct upload", name));

        assertEquals("from a file", new String(read(provider, fromFile.getSha1())));
        assertEquals("to the archive", new String(read(provider, archived.getSha1())));
        assertEquals("direct upload", new String(read(provider, direct.getSha1())));
        assertTrue(exists(provider, direct.getSha1()));
        // A miss asks the next provider, the end of the chain here.
        assertFalse(exists(provider, MISSING_SHA1));
        assertThrows(BinaryNotFoundException.class, () -> provider.getStream(new BinaryElementRequestImpl(MISSING_SHA1)));

        SignedUrl signed = provider.getSignedUrl(direct);
        assertEquals(RedirectType.GCS, signed.redirectType());
        HttpURLConnection get = (HttpURLConnection) URI.create(signed.url()).toURL().openConnection();
        assertEquals("direct upload", new String(get.getInputStream().readAllBytes()));
        assertEquals("attachment;filename=\"my+file.txt\"", get.getHeaderField("Content-Disposition"));

        ByteArrayOutputStream listing = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(listing)) {
            provider.collectFiles(null, Map.of(BinaryElementHeaders.SKIP_BLOBS.getHeaderName(), "1"), out);
        }
        int listed = 0;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(listing.toByteArray()))) {
            for (; in.readObject() instanceof BinaryElement; listed++) {
                // counting the listed binaries
            }
        } catch (EOFException end) {
            // the listing ended
        }
        assertEquals(2, listed);

        assertTrue(provider.collectMetrics().stream().anyMatch(metric -> "uploadBinary".equals(metric.getName())
                && metric.getValue() >= 3));
        assertTrue(provider.collectMetrics().stream().anyMatch(metric -> "gcsApiCalls".equals(metric.getName())
                && "upload".equals(metric.getLabels().get("operation"))));
        assertTrue(provider.delete(new BinaryElementRequestImpl(fromFile.getSha1())));
        assertFalse(exists(provider, fromFile.getSha1()));
        // Deleting what is gone is fine.
        assertTrue(provider.delete(new BinaryElementRequestImpl(fromFile.getSha1())));
    }

    @ParameterizedTest
    @ValueSource(strings = {"false", "true"})
    void refusesContentThatDoesNotMatchItsMd5(String useSdkClient) throws Exception {
        GoogleCloudBinaryProvider provider = provider("md5-sdk-" + useSdkClient, "useSdkClient", useSdkClient,
                "validateStream", "true");
        byte[] content = "checked content".getBytes();
        String sha1 = hash("SHA-1", content);
        File file = new File(dataDir, "md5-" + useSdkClient);
        Files.write(file.toPath(), content);
        // The file route: the service compares the bytes with the md5 the upload carries.
        assertThrows(IOException.class, () -> provider.addStream(new PreProcessChecksumBinaryStream(file, sha1,
                hash("SHA-256", content), hash("MD5", "other".getBytes()), content.length)));
        // The direct route: the md5 the service reports is compared with the stream's before the copy.
        assertThrows(BinaryStorageException.class, () -> provider.addStream(
                new PostProcessChecksumBinaryStream(new ByteArrayInputStream(content), content.length, Map.of()) {
                    @Override
                    public String getMd5() {
                        return "00000000000000000000000000000000";
                    }
                }));
        assertFalse(exists(provider, sha1));
    }

    @Test
    void multipartUploadGoesThroughTheS3CompatibleApi() throws Exception {
        GoogleCloudBinaryProvider provider = provider("gcs-multipart-bucket");
        byte[] content = new byte[5 * MB + 100];
        new Random(7).nextBytes(content);
        String sha1 = hash("SHA-1", content);
        MultipartUploadInitiateResponse upload = provider.initiateMultipartUpload("repo1", 5);
        Map<Integer, String> urls = provider.generateUploadUrls(1, 2, upload.getPath(), parameters(upload));
        put(urls.get(1), Arrays.copyOfRange(content, 0, 5 * MB));
        put(urls.get(2), Arrays.copyOfRange(content, 5 * MB, content.length));
        provider.completeMultipartUpload(upload.getUploadId(), upload.getPath(), sha1);
        MultipartUploadData data = provider.downloadBinaryAfterMultipartUpload(upload.getUploadId(), upload.getPath(),
                progress -> { });
        assertEquals(sha1, data.getSha1());
        assertEquals(hash("MD5", content), data.getMd5());
        assertEquals(content.length, data.getSize());
        provider.moveObject(upload.getPath(), sha1, upload.getUploadId(), progress -> { });
        assertArrayEquals(content, read(provider, sha1));
        // The temp object is gone after the move.
        assertThrows(MultipartUploadException.class, () -> provider.downloadBinaryAfterMultipartUpload(
                upload.getUploadId(), upload.getPath(), progress -> { }));

        MultipartUploadInitiateResponse aborted = provider.initiateMultipartUpload("repo1", 5);
        put(provider.generateUploadUrl(aborted.getPath(), parameters(aborted).toBuilder().partNumber(1).build()),
                "part".getBytes());
        provider.abortMultipartUpload(aborted.getUploadId(), aborted.getPath());
        assertThrows(MultipartUploadException.class,
                () -> provider.completeMultipartUpload(aborted.getUploadId(), aborted.getPath(), sha1));

        BinaryStoreConfigService mpuOff = GcsStubSupport.configService(dataDir);
        mpuOff.setValue(BinaryStoreConstValues.mpuEnabled, "false");
        GoogleCloudBinaryProvider unsupported = provider(mpuOff, "gcs-multipart-bucket");
        assertFalse(unsupported.isMultipartUploadSupported());
        assertThrows(MultipartUploadException.class, () -> unsupported.initiateMultipartUpload("repo1", 5));
    }

    private static MultipartUploadParameters parameters(MultipartUploadInitiateResponse upload) {
        return MultipartUploadParameters.builder().uploadId(upload.getUploadId()).build();
    }

    private static void put(String url, byte[] part) throws Exception {
        HttpURLConnection put = (HttpURLConnection) URI.create(url).toURL().openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(part);
        }
        assertEquals(200, put.getResponseCode());
    }
}
