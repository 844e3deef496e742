// Stand-in for the YCSB client's ByteIterator (the YCSB client is not served by any registry).
package com.yahoo.ycsb;

import java.nio.charset.StandardCharsets;

/**
 * A field value that is read byte by byte.
 */
public abstract class ByteIterator {

    public abstract boolean hasNext();

    public abstract byte nextByte();

    public abstract long bytesLeft();

    /**
     * The bytes left, as text; reading them uses them up.
     */
    @Override
    public String toString() {
        byte[] bytes = new byte[(int) bytesLeft()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = nextByte();
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
