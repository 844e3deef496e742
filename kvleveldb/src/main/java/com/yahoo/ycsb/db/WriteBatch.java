/*
 * Native write batch handed whole to KVleveldb.writeBatch; its private cppPtr field is reachable
 * only from native code.
 */
package com.yahoo.ycsb.db;

public class WriteBatch {
    private long cppPtr;

    static {
        System.loadLibrary("kvleveldbjni");
    }

    protected native void init();
    protected native void destory();

    protected native void put(byte[] k, int klen, byte[] v, int vlen, byte action);
    protected native void clear();

}
