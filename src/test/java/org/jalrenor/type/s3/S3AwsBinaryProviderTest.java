package org.jalrenor.type.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jalrenor.storage.binstore.callback.BinaryProviderCallbackService;
import org.jalrenor.storage.binstore.callback.BinaryStoreContext;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.RedirectType;
import org.jalrenor.storage.binstore.ifc.SignedUrl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.jalrenor.storage.mpu.MultipartUploadInitiateResponse;
import org.jalrenor.storage.mpu.MultipartUploadParameters;
import org.jalrenor.storage.mpu.entity.MultipartUploadData;
import org.jalrenor.storage.mpu.exceptions.MultipartUploadException;
import org.jalrenor.test.S3MockSupport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The S3 provider on the S3 stand-in (S3Mock): storage, signed URLs and multipart upload.
 */
class S3AwsBinaryProviderTest {
    private static final String MISSING_SHA1 = "0123456789012345678901234567890123456789";
    private static final int MB = 1024 * 1024;

    @TempDir
    static File dataDir;

    private static S3AwsBinaryProvider provider(BinaryProviderCallbackService callback, String bucket, String... params) {
        S3AwsBinaryProvider provider = new S3AwsBinaryProvider();
        ProviderMetaData metaData = new ProviderMetaData("s3-" + bucket, "s3-storage-v3");
        S3MockSupport.params(bucket, params).forEach(metaData::addParam);
        provider.setProviderMetaData(metaData);
        provider.setCallbackService(callback);
        provider.initialize();
        return provider;
    }

    private static S3AwsBinaryProvider provider(String bucket, String... params) {
        return provider(new BinaryProviderCallbackService(
                new BinaryStoreContext(new BinaryStoreConfigService(dataDir)), () -> "trace-1"), bucket, params);
    }

    private static PostProcessChecksumBinaryStream knownLength(byte[] content, Map<String, String> headers) {
        return new PostProcessChecksumBinaryStream(new ByteArrayInputStream(content), content.length, headers);
    }

    private static byte[] read(S3AwsBinaryProvider provider, String sha1) throws Exception {
        try (InputStream in = provider.getStream(new BinaryElementRequestImpl(sha1))) {
            return in.readAllBytes();
        }
    }

    private static boolean exists(S3AwsBinaryProvider provider, String sha1) {
        return provider.exists(new BinaryElementRequestImpl(sha1)).exists();
    }

    @Test
    void storesReadsListsAndDeletesBinaries() throws Exception {
        // testConnection makes initialize do a round trip through the new bucket.
        S3AwsBinaryProvider provider = provider("add-bucket", "testConnection", "true", "path", "filestore",
                "rootFoldersNameLength", "2");
        File file = new File(dataDir, "upload");
        Files.writeString(file.toPath(), "from a file");
        BinaryElement fromFile = provider.addStream(new PreProcessChecksumBinaryStream(file));
        BinaryElement fromStream = provider.addStream(knownLength("known length".getBytes(), Map.of()));
        BinaryElement viaTempFile = provider.addStream(
                new PostProcessChecksumBinaryStream(new ByteArrayInputStream("unknown length".getBytes())));

        assertEquals("from a file", new String(read(provider, fromFile.getSha1())));
        assertEquals("known length", new String(read(provider, fromStream.getSha1())));
        assertEquals("unknown length", new String(read(provider, viaTempFile.getSha1())));
        assertTrue(exists(provider, viaTempFile.getSha1()));
        // A miss asks the next provider, the end of the chain here.
        assertFalse(exists(provider, MISSING_SHA1));
        assertThrows(BinaryNotFoundException.class, () -> provider.getStream(new BinaryElementRequestImpl(MISSING_SHA1)));

        ByteArrayOutputStream listing = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(listing)) {
            provider.collectFiles(null, Map.of(BinaryElementHeaders.SKIP_BLOBS.getHeaderName(), "1"), out);
        }
        List<String> listed = new ArrayList<>();
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(listing.toByteArray()))) {
            while (true) {
                listed.add(((BinaryElement) in.readObject()).getSha1());
            }
        } catch (EOFException end) {
            // the listing ended
        }
        assertEquals(2, listed.size());

        assertTrue(provider.collectMetrics().stream().anyMatch(metric -> "s3ApiCalls".equals(metric.getName())
                && "PutObject".equals(metric.getLabels().get("operation")) && metric.getValue() >= 3));
        assertTrue(provider.delete(new BinaryElementRequestImpl(fromFile.getSha1())));
        assertFalse(exists(provider, fromFile.getSha1()));
    }

    // The sync client (the default) is the first test's.
    @ParameterizedTest
    @ValueSource(strings = {"async", "crt", "strategy"})
    void eachClientStoresAndReadsBinaries(String client) throws Exception {
        S3AwsBinaryProvider provider = provider("client-" + client, "awsSdkV2Client", client);
        BinaryElement streamed = provider.addStream(knownLength(("streamed by " + client).getBytes(), Map.of()));
        BinaryElement fromFile = provider.addStream(
                new PostProcessChecksumBinaryStream(new ByteArrayInputStream(("file by " + client).getBytes())));
        assertEquals("streamed by " + client, new String(read(provider, streamed.getSha1())));
        assertEquals("file by " + client, new String(read(provider, fromFile.getSha1())));
        assertThrows(BinaryNotFoundException.class, () -> provider.getStream(new BinaryElementRequestImpl(MISSING_SHA1)));
        assertTrue(provider.delete(new BinaryElementRequestImpl(streamed.getSha1())));
        assertFalse(exists(provider, streamed.getSha1()));
        provider.contextDestroyed();
    }

    @Test
    void signedUrlsRedirectToS3OrCloudFront() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----";
        S3AwsBinaryProvider s3 = provider("signed-url-bucket", "enableSignedUrlRedirect", "true");
        S3AwsBinaryProvider cloudFront = provider("signed-url-bucket", "enableSignedUrlRedirect", "true",
                "cloudFrontDomainName", "cdn.example.test", "cloudFrontKeyPairId", "KEYPAIR1",
                "cloudFrontPrivateKey", pem, "httpsOnly", "true", "cloudFrontFileSizeLimit", "1KB");
        Map<String, String> name = Map.of(BinaryElementHeaders.ARTIFACT_NAME.getHeaderName(), "my file.txt");
        BinaryElement small = s3.addStream(knownLength("signed content".getBytes(), name));
        BinaryElement large = s3.addStream(knownLength(new byte[2048], name));

        SignedUrl presigned = s3.getSignedUrl(small);
        assertEquals(RedirectType.S3, presigned.redirectType());
        HttpURLConnection get = (HttpURLConnection) URI.create(presigned.url()).toURL().openConnection();
        assertEquals("signed content", new String(get.getInputStream().readAllBytes()));
        assertEquals("attachment;filename=\"my+file.txt\"", get.getHeaderField("Content-Disposition"));

        SignedUrl signed = cloudFront.getSignedUrl(small);
        assertEquals(RedirectType.CLOUD_FRONT, signed.redirectType());
        String url = signed.url();
        assertTrue(url.startsWith("https://cdn.example.test/" + s3.getRelativePath(small.getSha1()) + "?"), url);
        // The canned policy CloudFront checks: the URL without its signing params, and the expiry.
        String resource = url.substring(0, url.indexOf("&Expires="));
        String expires = url.replaceAll(".*&Expires=(\\d+).*", "$1");
        String policy = "{\"Statement\":[{\"Resource\":\"" + resource
                + "\",\"Condition\":{\"DateLessThan\":{\"AWS:EpochTime\":" + expires + "}}}]}";
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(keys.getPublic());
        verifier.update(policy.getBytes(StandardCharsets.UTF_8));
        String signature = URLDecoder.decode(url.replaceAll(".*&Signature=([^&]+).*", "$1"), StandardCharsets.UTF_8);
        assertTrue(verifier.verify(Base64.getDecoder().decode(
                signature.replace('-', '+').replace('_', '=').replace('~', '/'))));
        // Above the CloudFront size limit the URL is S3's, over https.
        SignedUrl overLimit = cloudFront.getSignedUrl(large);
        assertEquals(RedirectType.S3, overLimit.redirectType());
        assertTrue(overLimit.url().startsWith("https://"));

        // No URL when redirects are off, the binary is absent, or the expiry is not positive.
        assertNull(provider("signed-url-bucket").getSignedUrl(small));
        assertNull(s3.getSignedUrl(new BinaryElement(MISSING_SHA1, null, null, 1, name)));
        assertNull(provider("signed-url-bucket", "enableSignedUrlRedirect", "true", "signedUrlExpirySeconds", "0")
                .getSignedUrl(small));
    }

    @Test
    void multipartUploadCompletesVerifiesMovesAndAborts() throws Exception {
        // A copy threshold of 5MB makes the large upload move by multipart copy and the small one by a copy.
        S3AwsBinaryProvider provider = provider("multipart-bucket", "multipartCopyThreshold", String.valueOf(5 * MB));
        byte[] large = new byte[5 * MB + 100];
        new Random(7).nextBytes(large);
        String sha1 = upload(provider, large, 5 * MB);
        assertArrayEquals(large, read(provider, sha1));
        String smallSha1 = upload(provider, "one small part".getBytes(), MB);
        assertEquals("one small part", new String(read(provider, smallSha1)));

        MultipartUploadInitiateResponse aborted = provider.initiateMultipartUpload("repo1", 5);
        put(provider.generateUploadUrl(aborted.getPath(), parameters(aborted, 1)), "part".getBytes());
        provider.abortMultipartUpload(aborted.getUploadId(), aborted.getPath());
        assertThrows(MultipartUploadException.class,
                () -> provider.completeMultipartUpload(aborted.getUploadId(), aborted.getPath(), sha1));

        provider.cleanupFinalPath(sha1);
        assertFalse(exists(provider, sha1));
    }

    /**
     * Uploads content in parts of partSize through the generated URLs, completes, checks what the download
     * after completion computes, and moves the binary to its sha1's path.
     */
    private static String upload(S3AwsBinaryProvider provider, byte[] content, int partSize) throws Exception {
        MultipartUploadInitiateResponse upload = provider.initiateMultipartUpload("repo1", 5);
        int parts = (content.length + partSize - 1) / partSize;
        Map<Integer, String> urls = provider.generateUploadUrls(1, parts, upload.getPath(), parameters(upload, 0));
        for (int part = 1; part <= parts; part++) {
            int from = (part - 1) * partSize;
            put(urls.get(part), Arrays.copyOfRange(content, from, Math.min(content.length, from + partSize)));
        }
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content));
        provider.completeMultipartUpload(upload.getUploadId(), upload.getPath(), sha1);
        List<Double> progress = new ArrayList<>();
        MultipartUploadData data = provider.downloadBinaryAfterMultipartUpload(upload.getUploadId(), upload.getPath(),
                progress::add);
        assertEquals(sha1, data.getSha1());
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content)), data.getMd5());
        assertEquals(content.length, data.getSize());
        provider.moveObject(upload.getPath(), sha1, upload.getUploadId(), progress::add);
        // The move ends at 100 %, also when the last copied part is shorter than a full part.
        assertEquals(100d, progress.get(progress.size() - 1));
        // The temp object is gone after the move.
        assertThrows(MultipartUploadException.class, () -> provider.downloadBinaryAfterMultipartUpload(
                upload.getUploadId(), upload.getPath(), progress::add));
        return sha1;
    }

    private static MultipartUploadParameters parameters(MultipartUploadInitiateResponse upload, int partNumber) {
        return MultipartUploadParameters.builder().uploadId(upload.getUploadId()).partNumber(partNumber).build();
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

    @Test
    void initializeChecksPrefixLengthAndSkipsBucketCreationWhenAsked() {
        assertThrows(RuntimeException.class, () -> provider("bounds-bucket", "rootFoldersNameLength", "6"));
        assertThrows(RuntimeException.class, () -> provider("bounds-bucket", "rootFoldersNameLength", "-1"));
        assertTrue(provider("bounds-bucket", "rootFoldersNameLength", "5").doesContainerExist("bounds-bucket"));
        assertFalse(provider("skipped-bucket", "skipBucketCreation", "true").doesContainerExist("skipped-bucket"));
    }

    @Test
    void partSizeMustBeWithinFiveMbAndFiveGb() {
        S3AwsBinaryProvider provider = provider("parts-bucket");
        assertThrows(MultipartUploadException.class, () -> provider.initiateMultipartUpload("repo1", 4));
        assertThrows(MultipartUploadException.class, () -> provider.initiateMultipartUpload("repo1", 5121));
        assertNotNull(provider.initiateMultipartUpload("repo1", 5120).getUploadId());
    }

    @Test
    void refusesWithoutLicenceAfterContextCreated() {
        BinaryProviderCallbackService callback = new BinaryProviderCallbackService(
                new BinaryStoreContext(new BinaryStoreConfigService(dataDir)), () -> "trace-2");
        S3AwsBinaryProvider provider = provider(callback, "licence-bucket");
        BinaryElement element = provider.addStream(knownLength("before".getBytes(), Map.of()));
        callback.announceContextCreated();
        assertThrows(IllegalStateException.class, () -> provider.getStream(new BinaryElementRequestImpl(element.getSha1())));
        assertThrows(IllegalStateException.class, () -> provider.addStream(knownLength("after".getBytes(), Map.of())));
    }
}
