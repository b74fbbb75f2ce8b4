/*
 * Static helpers shared by cloud storage providers. The test method writes a fresh UUID to a local
 * file, uploads it through the given BinaryProvider, reads it back by the returned SHA-1 and
 * compares the text, then deletes the remote copy and the local file. deleteFile removes files
 * without throwing and only logs failures, and test relies on it for cleanup in its finally block.
 * The remaining helpers build a quoted attachment Content-Disposition value and check a signed URL
 * expiry.
 */
package org.jalrenor.type;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;

/**
 * Common methods for cloud storage providers.
 */
@Slf4j
@UtilityClass
public class CommonCloudProviderMethods {

    /**
     * Tests connectivity to a cloud storage service.<br>
     * The checks:
     * <ul>
     *     <li>Writes a random UUID to a temporary file and uploads it.</li>
     *     <li>Downloads the content of the file and makes sure randomly generated UUID is the same as uploaded one.</li>
     *     <li>Deletes the UUID after the test is finished.</li>
     * </ul>
     * <p>
     * This method either completes normally or throws an exception.
     */
    public static void test(BinaryProvider binaryProvider, String containerName, File dataDir) {
        // These are declared outside the try so the finally block can close or delete whatever was
        // created before a failure; each may still be null there.
        FileOutputStream fileOutputStream = null;
        File uuidFile = null;
        InputStream stream = null;
        try {
            File dir = new File(dataDir, "testProvider-startup");
            if (!dir.exists()) {
                // mkdir creates only the last directory level, so dataDir itself must already
                // exist.
                if (!dir.mkdir()) {
                    throw new RuntimeException("Failed to test connection with blob store. Reason: couldn't create " +
                            "directory : " + dataDir.getAbsolutePath());
                }
            }
            String outUUID = UUID.randomUUID().toString();
            uuidFile = new File(dir, outUUID);

            //write the uuid to a temp file
            fileOutputStream = new FileOutputStream(uuidFile);
            fileOutputStream.write(outUUID.getBytes(StandardCharsets.UTF_8));
            // Flushed before the provider reads the file, so the upload sees all 36 UUID bytes.
            fileOutputStream.flush();

            BinaryElement binary = binaryProvider.addStream(new PreProcessChecksumBinaryStream(uuidFile));
            // The content is fetched by the SHA-1 the provider reported, so one round trip
            // exercises both the write and the read paths.
            stream = binaryProvider.getStream(new BinaryElementRequestImpl(binary.getSha1()));
            byte[] buffer = new byte[1024];
            // A single read into a 1024-byte buffer, which is enough room for the 36-byte UUID
            // string.
            int read = stream.read(buffer);
            String inUUID = new String(buffer, 0, read, StandardCharsets.UTF_8);
            if (!outUUID.equals(inUUID)) {
                throw new RuntimeException("Failed to test connection with " + binaryProvider.getClass().getSimpleName()
                        + " server." + " Reason found mismatch between remote file " + inUUID + " and local file: " +
                        uuidFile.getAbsolutePath());
            }
            // A failed remote delete is only logged, and the test still counts as passed.
            if (!binaryProvider.delete(new BinaryElementRequestImpl(binary.getSha1()))) {
                log.error("Failed to delete " + inUUID + " file from cloud storage during startup test");
            }
        } catch (Exception e) {
            // Every failure is rethrown here, including the mismatch exception above, with the
            // container name added and the original exception kept as the cause.
            throw new RuntimeException("Failed to test connection with" + binaryProvider.getClass().getSimpleName() +
                    ", container:" + containerName, e);
        } finally {
            IOUtils.closeQuietly(fileOutputStream);
            IOUtils.closeQuietly(stream);
            // The local file is removed on success and on failure alike; deleteFile ignores null
            // when the failure came before uuidFile was assigned.
            deleteFile(uuidFile, binaryProvider.getClass().getSimpleName() + " startup test");
        }
    }

    public static void deleteTempFile(File tempFile) {
        deleteFile(tempFile, "temporary upload");
    }

    public static void deleteFile(File file, String context) {
        if (file != null) {
            try {
                // deleteIfExists treats a missing file as no error; other failures are logged at
                // warn, with the stack trace only at debug.
                Files.deleteIfExists(file.toPath());
            } catch (Exception e) {
                log.warn("Failed to delete file: {} during {}", file.getAbsolutePath(), context);
                log.debug("", e);
            }
        }
    }

    public static String getContentDisposition(String artifactName) {
        if (StringUtils.isEmpty(artifactName)) {
            throw new IllegalStateException("Filename is empty, can't generate signed url without it.");
        }
        // URLEncoder applies form encoding, so "my file.jar" becomes "my+file.jar", and a double
        // quote becomes %22, so it cannot end the quoted value early.
        String resultingArtifactName = URLEncoder.encode(artifactName, StandardCharsets.UTF_8);
        return "attachment;filename=" + "\"" + resultingArtifactName + "\"";
    }

    /**
     * Check that 'signedUrlExpirySeconds' is a valid positive integer
     */
    public static boolean isSignedUrlExpiryValid(int signedUrlExpirySeconds, String providerId) {
        // Zero and negative values are rejected and 1 is the smallest accepted value; callers get
        // false instead of an exception.
        if (signedUrlExpirySeconds < 1) {
            log.error("Provider {} cannot generate signed url since 'signedUrlExpirySeconds' parameter is not set to a positive integer " +
                    "in provider configuration", providerId);
            return false;
        }
        return true;
    }
}
