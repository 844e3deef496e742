/*
 * Java-side holder for native read options; only native code can reach its private cppPtr field.
 */
package com.yahoo.ycsb.db;

public class ReadOptions {
    private long cppPtr;

    static {
        System.loadLibrary("kvleveldbjni");
    }

    protected native void init(byte[] k, int len);
    protected native void destory();

}
