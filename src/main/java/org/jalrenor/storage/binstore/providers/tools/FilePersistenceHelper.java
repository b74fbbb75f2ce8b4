package org.jalrenor.storage.binstore.providers.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import lombok.experimental.UtilityClass;

import org.jalrenor.storage.binstore.common.Sha1Sha2Md5ChecksumInputStream;
import org.jalrenor.storage.binstore.ifc.BinaryStream;

@UtilityClass
public class FilePersistenceHelper {

    public static void saveStreamToTempFile(BinaryStream binaryStream, File tempFile) throws IOException {
        saveStreamToTempFile(binaryStream, tempFile, false);
    }

    /**
     * Writes the whole stream to the file (replacing it).
     *
     * @param localIntegrityCheck re-read the written file and compare its sha1 with the stream's
     * @throws IOException on a write failure or a sha1 mismatch
     */
    public static void saveStreamToTempFile(BinaryStream binaryStream, File tempFile, boolean localIntegrityCheck)
            throws IOException {
        Files.copy(binaryStream.getStream(), tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (localIntegrityCheck) {
            String written;
            try (Sha1Sha2Md5ChecksumInputStream in = new Sha1Sha2Md5ChecksumInputStream(new FileInputStream(tempFile))) {
                in.transferTo(OutputStream.nullOutputStream());
                written = in.getSha1();
            }
            if (!written.equals(binaryStream.getSha1())) {
                throw new IOException("Integrity check of " + tempFile + " failed: expected sha1 "
                        + binaryStream.getSha1() + " but the file has " + written);
            }
        }
    }

    /**
     * "ab12..." with prefix length 2 gives "ab/ab12..."; with 0 the sha1 itself.
     */
    public static String getRelativePath(String sha1, int prefixLength) {
        if (prefixLength == 0) {
            return sha1;
        }
        return sha1.substring(0, prefixLength) + "/" + sha1;
    }
}
