/*
 * Adapts an OJAI Value to YCSB's ByteIterator for display only: it reports no bytes left, and
 * toString renders the value as JSON text.
 */
package com.galvitor.ycsb.db;

import com.yahoo.ycsb.ByteIterator;

import org.ojai.Value;
import org.ojai.util.Values;

public class ValueByteIterator extends ByteIterator {

    private Value value ;
    public ValueByteIterator(Value value) {
        this.value = value ;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public byte nextByte() {
        return 0;
    }

    @Override
    public long bytesLeft() {
        return 0;
    }

    @Override
    public String toString() {
        return Values.asJsonString(value);
    }
}
