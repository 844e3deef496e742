// Stand-in for the YCSB client's ByteArrayByteIterator (the YCSB client is not served by any registry).
package com.yahoo.ycsb;

public class ByteArrayByteIterator extends ByteIterator {
    private final byte[] bytes;
    private int offset;

    public ByteArrayByteIterator(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public boolean hasNext() {
        return offset < bytes.length;
    }

    @Override
    public byte nextByte() {
        return bytes[offset++];
    }

    @Override
    public long bytesLeft() {
        return bytes.length - offset;
    }
}
