package org.jalrenor.storage.binstore;

import lombok.experimental.UtilityClass;

import org.jalrenor.storage.binstore.ifc.BinaryStream;

@UtilityClass
public class BinaryServiceUtils {

    /**
     * The length of the binary when known before it is read, else -1.
     */
    public static long resolveContentLength(BinaryStream binaryStream) {
        long length = binaryStream.getLength();
        return length >= 0 ? length : -1;
    }
}
