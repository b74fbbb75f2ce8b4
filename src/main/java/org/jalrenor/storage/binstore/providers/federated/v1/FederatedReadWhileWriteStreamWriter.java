package org.jalrenor.storage.binstore.providers.federated.v1;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jalrenor.storage.binstore.multi.ClosedAction;
import org.jalrenor.storage.binstore.multi.CommonReadWhileWriteStreamWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dedicated to allow use of {@link CommonReadWhileWriteStreamWriter}, but does not allow move of the temp file.
 */
final class FederatedReadWhileWriteStreamWriter extends CommonReadWhileWriteStreamWriter {

    private static final Logger log = LoggerFactory.getLogger(FederatedReadWhileWriteStreamWriter.class);

    private final String expectedSha1;
    private final String repoKey;
    private final PersistedTaskQueue<LocalTaskData> lazyBinaries;

    FederatedReadWhileWriteStreamWriter(InputStream in,
                                        File tempFile,
                                        ClosedAction closedAction,
                                        @Nullable String expectedSha1,
                                        String repoKey, PersistedTaskQueue<LocalTaskData> lazyBinaries) throws IOException {
        // Checksum validation is on only when an expected sha1 is given. A null sha1 therefore
        // skips the check below.
        super(in, tempFile, closedAction, expectedSha1, expectedSha1 != null);
        this.expectedSha1 = expectedSha1;
        this.repoKey = repoKey;
        this.lazyBinaries = lazyBinaries;
    }

    /**
     * Returning true discards the temp file and removes the entry. Returning false keeps the file,
     * which the task queued below then refers to.
     */
    @Override
    @SuppressWarnings("squid:S1147")
    protected boolean myAfterClose() {
        // Did something go wrong during saving to disk or reading from http?
        if (somethingWrong != null) {
            log.error("Something went wrong saving the file! for path {}", expectedSha1, somethingWrong);
            return true;
        }

        // Did we fully read the file from http, i.e. did we save everything to disk?
        if (!fullyRead) {
            log.debug("Did not fully read entry {}. Not using temp file.", expectedSha1);
            return true; // release the temp file, remove entry
        }

        // validate the sha1 to ensure we have calculated it correctly
        if (validateChecksum) {
            sha1Sum.calc();
            // expectedSha1 is non-null here, since validateChecksum is only set when it is.
            if (!sha1Sum.getChecksum().equals(expectedSha1)) {
                log.warn("Calculated wrong sha1 from stream. Expected: {}, Calculated: {}. The file will not be populated to filestore", expectedSha1, sha1Sum.getChecksum());
                return true;
            }
        }
        // Only the temp file name is recorded, so the file has to stay where it was written.
        lazyBinaries.add(new LocalTaskData(tempFile.getName(), expectedSha1, repoKey));
        return false;
    }

    @Override
    public void moveTempFileTo(File cachedFile) {
        // The temp file must stay in place for the queued task that names it, so moving it is
        // refused.
        throw new UnsupportedOperationException();
    }
}
