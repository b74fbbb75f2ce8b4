package org.jalrenor.storage.binstore.providers.internal;

import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.type.s3.S3AwsBinaryProvider;

/**
 * An S3 provider over a bucket that it only reads for its callers: what the bucket lacks is asked of
 * next(), and writes are the subclass's to route. A binary fetched from elsewhere is stored into the
 * shared bucket through addStreamAfterRemoteGet.
 */
public abstract class S3AwsReadOnlyAbstractBinaryProvider extends S3AwsBinaryProvider {

    /**
     * Stores a binary read from elsewhere into the bucket, so the next read finds it there.
     */
    protected BinaryElement addStreamAfterRemoteGet(PostProcessChecksumBinaryStream stream) {
        return super.addStream(stream);
    }
}
