/*
 * A testing variant of the read-only S3 provider that imitates S3 delete markers with empty marker
 * files on local disk, so a deleted binary reads as missing until it is added again. exists and
 * getStream check for a marker before asking the parent class. addStream writes to the next
 * provider and clears the marker, and delete sets the marker only when the next provider reports
 * success. initialize must run first, because it creates the marker handler that every other path
 * uses. Redirection and signed URLs are switched off.
 */
package org.jalrenor.storage.binstore.providers.internal;

import com.amazonaws.services.s3.model.S3ObjectInputStream;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.MeasuredInputStream;
import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryRejectedException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.SignedUrl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;

@BinaryProviderClassInfo(nativeName = "s3-readonly-testing")
@Slf4j
public class S3AwsReadyOnlyTestingBinaryProvider extends S3AwsReadOnlyAbstractBinaryProvider {
    /**
     * Set only in initialize; until then exists, getStream, addStream and delete would throw
     * NullPointerException.
     */
    private DeleteMarkerHandler deleteMarkerHandler;

    @Override
    public void initialize() {
        super.initialize();
        // Building the handler creates <baseDataDir>/s3_shared_test/_deleted; if that fails, its
        // IllegalStateException escapes from initialize.
        deleteMarkerHandler = new DeleteMarkerHandler();
    }

    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) throws BinaryStorageException {
        // A marker short-circuits to NOT_PRESENT without consulting the parent, so the binary
        // reads as absent even if the parent still holds it.
        if (deleteMarkerHandler.isMarkedAsDeleted(request.getSha1())) {
            return addResponse(BinaryElementState.NOT_PRESENT, request);
        }
        return super.exists(request);
    }

    @NonNull
    @Override
    public InputStream getStream(BinaryElementRequest request)
            throws BinaryStorageException, BinaryNotFoundException {
        // Binaries marked as deleted are reported as missing
        if (deleteMarkerHandler.isMarkedAsDeleted(request.getSha1())) {
            throw new BinaryNotFoundException(
                    "Binary provider has no content for '" + request.getSha1() + "'");
        }
        // Get from super
        try {
            InputStream response = super.getStream(request);
            // Do not store the stream again if it comes directly from s3 (possibly wrapped in a MeasuredInputStream)
            boolean isS3Stream = response instanceof S3ObjectInputStream;
            // The pattern match unwraps only one level of MeasuredInputStream; any deeper wrapping
            // of an S3 stream counts as non-S3 and gets stored.
            if (!isS3Stream && response instanceof MeasuredInputStream mis &&
                    mis.getInternalInputStream() instanceof S3ObjectInputStream) {
                isS3Stream = true;
            }

            // A non-S3 response is consumed by the add below, so the parent is asked again and
            // that fresh stream is returned instead.
            if (!isS3Stream) {
                // Add stream and calculate the checksums
                PostProcessChecksumBinaryStream stream = new PostProcessChecksumBinaryStream(response);
                addStreamAfterRemoteGet(stream);
                log.info("Saved sha: " + stream.getSha1() + " from remote to shared storage");
                // Get again now when it's stored
                response = super.getStream(request);
            }
            return response;
        } catch (RuntimeException e) {
            // Only unchecked exceptions land here, and they are replaced by a generic
            // RuntimeException without a cause; BinaryStorageException and BinaryNotFoundException
            // from the parent propagate unchanged.
            ExceptionLogUtils.debugOrError(log, e.getMessage(), e);
            throw new RuntimeException("Unable to get the requested stream");
        }
    }

    @Override
    public BinaryElement addStream(BinaryStream binaryStream)
            throws BinaryStorageException, BinaryRejectedException {
        BinaryElement binaryElement;
        try {
            // Writes go to the next provider rather than to S3, and an IOException from it is
            // rethrown as BinaryStorageException.
            binaryElement = next().addStream(binaryStream);
        } catch (IOException e) {
            throw new BinaryStorageException("Couldn't add stream", e);
        }
        // To simulate S3
        deleteMarkerHandler.unmarkAsDeleted(binaryElement.getSha1());
        // The marker is cleared only after a successful add, so re-adding a deleted sha1 makes it
        // visible again; if the add throws, the marker stays.
        return binaryElement;
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        // When the next provider returns false, no marker is written and the result is passed
        // through.
        boolean deleted = next().delete(request);
        // Simulate the S3 delete markers
        if (deleted) {
            deleteMarkerHandler.markAsDeleted(request.getSha1());
        }
        return deleted;
    }

    @Override
    public boolean allowedRedirection() {
        // All three redirection checks answer false, and getSignedUrl returns null, so reads
        // always go through getStream.
        return false;
    }

    @Override
    public boolean supportsRedirection() {
        return false;
    }

    @Override
    protected boolean canGenerateRedirection(BinaryElementRequest binaryElement) {
        return false;
    }

    @Nullable
    @Override
    public SignedUrl getSignedUrl(@NonNull BinaryElement request) {
        return null;
    }

    /**
     * A regular file named after the sha1 inside the marker folder is the whole marker; its
     * content is never read.
     */
    private class DeleteMarkerHandler {
        private final File deleteBinariesDir;

        public DeleteMarkerHandler() {
            File baseDir = new File(getParam("baseDataDir"),
                    "s3_shared_test");
            deleteBinariesDir = new File(baseDir, "_deleted");
            try {
                FileUtils.forceMkdir(deleteBinariesDir);
            } catch (IOException e) {
                throw new IllegalStateException("Unable to create folder for delete markers", e);
            }
        }

        public void markAsDeleted(String sha1) {
            try {
                // Writing an empty file creates or overwrites it, so marking the same sha1 twice
                // is harmless; an IOException becomes a RuntimeException.
                FileUtils.write(new File(deleteBinariesDir, sha1), "",
                        Charset.defaultCharset());
            } catch (IOException e) {
                throw new RuntimeException("Could not mark file as deleted: " + sha1, e);
            }
        }

        public void unmarkAsDeleted(String sha1) {
            // deleteQuietly ignores a missing file, so unmarking a sha1 that was never marked does
            // nothing.
            FileUtils.deleteQuietly(new File(deleteBinariesDir, sha1));
        }

        public boolean isMarkedAsDeleted(String sha1) {
            // isFile is false both for a missing entry and for a directory with that name.
            return new File(deleteBinariesDir, sha1).isFile();
        }
    }
}
